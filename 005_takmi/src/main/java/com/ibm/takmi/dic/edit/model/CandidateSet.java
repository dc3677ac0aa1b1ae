/*
 * Declares the mutable collection of candidate words. It inherits iteration, size, containment and
 * listener registration from EntrySet and list building from CandidateListable. It adds lookup,
 * adding, removal and synonym attachment by EntryID or by entry. Every method here that touches
 * entries declares DictionaryEditException.
 */
package com.ibm.takmi.dic.edit.model;

import java.util.Collection;

public interface CandidateSet extends EntrySet, CandidateListable {

	// visibleField=falseのエントリーを取り除いてから、該当エントリーが存在するか調べる。
	// true:存在した場合、false:visibleField=trueが存在しない場合
	public abstract boolean visible(EntryID entryID)
			throws DictionaryEditException;

	public abstract CandidateEntry get(EntryID entryID)
			throws DictionaryEditException;

	public abstract boolean add(EntryID entryID)
			throws DictionaryEditException;

	public abstract boolean add(CandidateEntry entry)
			throws DictionaryEditException;

	public abstract boolean addSynonym(CandidateEntry candidateEntry,
			EntryID candidateSynonymID) throws DictionaryEditException;

	public abstract boolean addAll(Collection collection)
			throws DictionaryEditException;

	public abstract boolean remove(EntryID entryID)
			throws DictionaryEditException;

	public abstract boolean remove(CandidateEntry entry)
			throws DictionaryEditException;

	/**
	 * Array counterpart of the single addSynonym, with the same CandidateEntry-then-EntryID
	 * parameter order.
	 */
	public abstract boolean addSynonym(CandidateEntry[] synonymCandidateList,
			EntryID[] parentEntryIDList) throws DictionaryEditException;

}
