/*
 * Sorts keyword or candidate entries by their ID strings using an English Collator. Each sort
 * overload sorts the list returned by its source with one of two comparators, then wraps it in a
 * new list carrying the inherited operation history. Both comparators read the inherited
 * descendingOrder flag at comparison time, so the flag must be set before sort is called.
 */
package com.ibm.takmi.impl.atami.en.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.EntryIDImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.CandidateListImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.KeywordListImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.SortOperationImpl;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LexicalSortOperation extends SortOperationImpl {
	private final KeywordComparator keywordComparator=new KeywordComparator();
	private final static String name="lexical_sort";
	/**
	 * Shared by all instances. Collator ordering differs from String.compareTo: here "apple" comes
	 * before "Banana", while compareTo puts "Banana" first because 'B' (66) is less than 'a' (97).
	 */
	private final static Collator coll=Collator.getInstance(Locale.ENGLISH);
	private final CandidateComparator candidateComparator=new CandidateComparator();

	public LexicalSortOperation() {
		descendingOrder=false;
	}

	public String getName() {
		return name;
	}

	public CandidateList sort(CandidateListableImpl candidateListableImpl) throws DictionaryEditException {
		List list=candidateListableImpl.getCandidateEntryList();
		// Collections.sort is stable, so entries with equal IDs keep their prior relative order,
		// such as the order from an earlier frequency sort.
		Collections.sort(list,this.candidateComparator);
		return new CandidateListImpl(candidateListableImpl.getManager(),list,createInheritedListringOperation(candidateListableImpl));
	}

	public KeywordList sort(KeywordListableImpl src) throws DictionaryEditException {
		List list=src.getKeywordEntryList();
		Collections.sort(list,this.keywordComparator);
		return new KeywordListImpl(src.getManager(),list,createInheritedListringOperation(src));
	}
	/**
	 * Descending order swaps the arguments rather than negating the result. IDs must be
	 * EntryIDImpl, or the cast fails.
	 */
	private class KeywordComparator implements Comparator{
		public int compare(Object o1, Object o2) {
			KeywordEntry key1,key2;
			key1=(KeywordEntry)o1;
			key2=(KeywordEntry)o2;
			String keyword1=((EntryIDImpl)key1.getEntryID()).getString();
			String keyword2=((EntryIDImpl)key2.getEntryID()).getString();
			if (descendingOrder) 
				return coll.compare(keyword2,keyword1);
			else
				return coll.compare(keyword1,keyword2);
		}
	}
	private class CandidateComparator implements Comparator{
		public int compare(Object o1, Object o2) {
			CandidateEntry key1,key2;
			key1=(CandidateEntry)o1;
			key2=(CandidateEntry)o2;
			String keyword1=((EntryIDImpl)key1.getEntryID()).getString();
			String keyword2=((EntryIDImpl)key2.getEntryID()).getString();
			if (descendingOrder) 
				return coll.compare(keyword2,keyword1);
			else
				return coll.compare(keyword1,keyword2);
		}
	}
}
