/*
 * Base for filters that keep entries whose ID string passes a subclass's match test, honouring the
 * isNot flag from FilteringOperationImpl. Both filter overloads run the entry list through
 * getFilteredList. They then wrap the kept entries, in source order, in a new list that carries
 * the inherited operation history.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.Entry;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.EntryIDImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

import java.util.ArrayList;
import java.util.List;

public abstract class StringMatchFilteringOperation extends FilteringOperationImpl {
	public StringMatchFilteringOperation() {
		super();
	}

	public CandidateList filter(CandidateListableImpl src) throws DictionaryEditException {
		List list = getFilteredList(src.getCandidateEntryList());
		return new CandidateListImpl(src.getManager(), list, createInheritedListringOperation(src));
	}

	public KeywordList filter(KeywordListableImpl src) throws DictionaryEditException {
		List list = getFilteredList(src.getKeywordEntryList());
		return new KeywordListImpl(src.getManager(), list, createInheritedListringOperation(src));
	}

	/**
	 * Each entry is added at most once. A keyword entry whose own ID fails is still kept if any
	 * synonym passes, so with isNot set a keyword is kept when its own ID or any synonym does not
	 * match. For example, exact search "car" with isNot false keeps keyword "automobile" that has
	 * synonym "car". With isNot true it keeps keyword "car" that has synonym "auto".
	 */
	protected List getFilteredList(java.util.List from) throws DictionaryEditException {
		List result=new ArrayList();
		for (int i=0;i<from.size();i++){
			Entry entry=(Entry)from.get(i);
			// xnor with !isNot() yields match itself when isNot is false and its negation when
			// isNot is true.
			if (xnor(match(((EntryIDImpl)entry.getEntryID()).getString()),!isNot())){
				result.add(entry);
			}else{
				// a keyword entry also passes when one of its synonyms passes
				if (entry instanceof KeywordEntry){
					KeywordEntry key=(KeywordEntry)entry;
					if (key.hasSynonym()){
						List synonyms=key.getSynonymList();
						for (int j=0;j<synonyms.size();j++){
							SynonymEntry synonymEntry=(SynonymEntry)synonyms.get(j);
							if (xnor(match(((EntryIDImpl)synonymEntry.getEntryID()).getString()),!isNot())){
								result.add(entry);
								break;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Subclasses decide whether a single ID string matches; it is called for entry IDs and synonym
	 * IDs alike.
	 */
	protected abstract boolean match(String string);
}
