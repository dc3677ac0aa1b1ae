/*
 * Declares the mutable keyword collection. On top of EntrySet iteration and KeywordListable
 * listing, it looks keywords up by EntryID, adds and removes them singly or in bulk, attaches and
 * removes synonyms, and adds or removes category IDs on a given keyword. Most mutators come in a
 * single form and an array or Collection form.
 */
package com.ibm.takmi.dic.edit.model;

import java.util.Collection;

public interface KeywordSet extends EntrySet, KeywordListable {

	/**
	 * Returns a raw Collection, whereas KeywordEntry.getSynonymList returns a List.
	 */
	public abstract Collection getSynonym(EntryID entryID)
			throws DictionaryEditException;

	public abstract KeywordEntry get(EntryID entryID)
			throws DictionaryEditException;

	// synonym削除
	public abstract boolean removeSynonym(SynonymEntry remove)
			throws DictionaryEditException;

	public abstract boolean removeSynonym(SynonymEntry[] remove)
			throws DictionaryEditException;

	public abstract boolean containsSynonym(EntryID synonymID)
			throws DictionaryEditException;

	/**
	 * Category IDs are plain ints, matching KeywordEntry.getCategoryIDList and hasCategory(int).
	 */
	public abstract boolean addCategoryId(KeywordEntry keywordX,
			int categoryId) throws DictionaryEditException;

	public abstract boolean addCategoryId(KeywordEntry keywordX,
			int[] categoryIds) throws DictionaryEditException;

	public abstract boolean removeCategoryId(KeywordEntry keywordX,
			int categoryId) throws DictionaryEditException;

	public abstract boolean removeCategoryId(KeywordEntry keywordX,
			int[] categoryIds) throws DictionaryEditException;

	public abstract boolean addAll(Collection coll)
			throws DictionaryEditException;

	// remove関連
	public abstract boolean remove(EntryID entryID)
			throws DictionaryEditException;

	public abstract boolean remove(KeywordEntry keywordX)
			throws DictionaryEditException;

	public abstract boolean removeAll(Collection coll)
			throws DictionaryEditException;

	// add関連
	public abstract boolean add(KeywordEntry keywordX)
			throws DictionaryEditException;

	/**
	 * Unlike add(KeywordEntry), which returns a boolean, this overload returns a KeywordEntry.
	 */
	public abstract KeywordEntry add(EntryID entryID)
			throws DictionaryEditException;

	public abstract boolean addSynonym(KeywordEntry keywordX,
			EntryID candidateSynonymID) throws DictionaryEditException;

	public abstract boolean addSynonym(KeywordEntry keywordX,
			EntryID[] candidateSynonymID) throws DictionaryEditException;

}
