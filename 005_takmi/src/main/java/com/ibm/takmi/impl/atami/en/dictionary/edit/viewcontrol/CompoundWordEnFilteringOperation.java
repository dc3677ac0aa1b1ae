/*
 * Filters keyword or candidate lists by whether an ID string contains a space, which is treated
 * here as a compound word. With isNot false the matching entries are kept; with isNot true the
 * rest are kept. Results keep source order and carry the inherited operation history.
 */
package com.ibm.takmi.impl.atami.en.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.CandidateListImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.FilteringOperationImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.KeywordListImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompoundWordEnFilteringOperation extends FilteringOperationImpl {
	private final static String NAME="compound_word_en";

	public String getName() {
		return NAME;
	}

	/**
	 * Candidates are judged on their own ID only, without synonyms.
	 */
	public CandidateList filter(CandidateListableImpl src) throws DictionaryEditException {
		List source=src.getCandidateEntryList();
		List list=new ArrayList();
		for (Iterator i=source.iterator();i.hasNext();){
			CandidateEntry entry=(CandidateEntry)i.next();
			if (xnor(this.isCompoundWord(entry.getEntryID()),!isNot())) list.add(entry);
		}
		return new CandidateListImpl(src.getManager(),list,createInheritedListringOperation(src));
	}

	public KeywordList filter(KeywordListableImpl src) throws DictionaryEditException {
		java.util.List source=src.getKeywordEntryList();
		List list=new ArrayList();
		for (Iterator i=source.iterator();i.hasNext();){
			KeywordEntry entry=(KeywordEntry) i.next();
			// True when the keyword or any of its synonyms is compound; once it is true, || skips
			// the remaining checks. For example, keyword "car" with synonym "motor car" is kept
			// when isNot is false and dropped when isNot is true.
			boolean deletable=false;
			deletable=deletable||isCompoundWord(entry.getEntryID());
			List synonymList=entry.getSynonymList();
			if (synonymList!=null){
				SynonymEntry synonym;
				for (Iterator j=synonymList.iterator();j.hasNext();){
					synonym=(SynonymEntry)j.next();
					deletable=deletable||isCompoundWord(synonym.getEntryID());
				}
			}
			if (xnor(deletable,!isNot())) list.add(entry);
		}
		return new KeywordListImpl(src.getManager(),list,createInheritedListringOperation(src));
	}

	/**
	 * A null ID or null ID string counts as not compound, so such entries are kept only when isNot
	 * is true.
	 */
	private boolean isCompoundWord(EntryID id) throws DictionaryEditException{
		if (id==null || id.getString()==null) return false;
		return (id.getString().indexOf(" ")>=0);
	}
}
