/*
 * Declares the facade an editor goes through: it hands out the KeywordSet and CandidateSet, the
 * available listing, sort, search and filtering operations, and the named dictionary and
 * candidate-list sources. Data moves by passing one of those sources to the read or write methods,
 * or a stream to readWordList. It also resolves words to EntryIDs, holds the category tree and
 * language, registers model-update listeners and exposes the three add and remove policies. Most
 * methods declare DictionaryEditException or its subtype DictionaryReadException; getLang, setLang
 * and addListener declare none.
 */
package com.ibm.takmi.dic.edit.model;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.dic.edit.event.ModelUpdateListener;
import com.ibm.takmi.dic.edit.policy.DuplicateKeywordEntryAddPolicy;
import com.ibm.takmi.dic.edit.policy.KeywordWithSynonymRemovePolicy;
import com.ibm.takmi.dic.edit.policy.PreexistingSynonymEntryAddPolicy;
import com.ibm.takmi.dic.edit.viewcontrol.CategorySearchOperation;
import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;
import com.ibm.takmi.dic.edit.viewcontrol.FilteringOperation;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.dic.edit.viewcontrol.SortOperation;
import com.ibm.takmi.dic.edit.viewcontrol.StringSearchOperation;
import com.ibm.takmi.dic.model.POSFeatures;

import java.io.InputStream;
import java.util.Locale;

public interface DictionaryEditManager {

	public abstract KeywordSet getKeywordSet()
			throws DictionaryEditException;

	public abstract ListingOperation[] getAvailableListingOperations()
			throws DictionaryEditException;

	public abstract SortOperation[] getSortOperations()
			throws DictionaryEditException;

	public abstract SortOperation getDefaultSortOperation()
			throws DictionaryEditException;

	public abstract StringSearchOperation[] getStringSearchOperations()
			throws DictionaryEditException;

	public abstract FilteringOperation[] getFilteringOperations()
			throws DictionaryEditException;

	public abstract CategorySearchOperation[] getCategorySearchOperations()
			throws DictionaryEditException;

	public abstract DictionarySource[] getAvailableDictionarySources()
			throws DictionaryEditException;

	public abstract DictionarySource getDictionarySource(String name)
			throws DictionaryEditException;

	public abstract CandidateSet getCandidateSet()
			throws DictionaryEditException;

	public abstract CandidateListSource[] getAvailableCandidateListSources()
			throws DictionaryEditException;

	/**
	 * Returns a ChangedEntryPreferableSortOperation, a separate type from the SortOperation array
	 * and default declared above.
	 */
	public abstract ChangedEntryPreferableSortOperation getIdentityOperation()
			throws DictionaryEditException;

	public abstract CandidateListSource getCandidateListSource(String name)
			throws DictionaryEditException;

	/**
	 * Takes a DictionarySource, such as one from getAvailableDictionarySources or
	 * getDictionarySource.
	 */
	public abstract void readDictionary(DictionarySource source)
			throws DictionaryEditException;

	/**
	 * Takes a CandidateListSource, such as one from getAvailableCandidateListSources or
	 * getCandidateListSource.
	 */
	public abstract void readCandidateList(CandidateListSource source)
			throws DictionaryEditException;

	public abstract void writeDictionary(DictionarySource source)
			throws DictionaryEditException;

	public abstract void writeCandidateList(CandidateListSource source)
			throws DictionaryEditException;

	/**
	 * Unlike the source-based readers, this takes a raw InputStream, a language String and an int
	 * option array, and narrows its declared failure to DictionaryReadException.
	 */
	public abstract void readWordList(InputStream in, String lang, int[] options)
			throws DictionaryReadException;

	public abstract EntryID getEntryID(String word)
			throws DictionaryReadException;

	/**
	 * Same lookup as the overload above, with POSFeatures added as a second key.
	 */
	public abstract EntryID getEntryID(String word, POSFeatures posFeatures)
			throws DictionaryReadException;

	public abstract CategoryTree getCategoryTree() throws DictionaryReadException;

	/**
	 * The setter declares DictionaryReadException, just as getCategoryTree does.
	 */
	public abstract void setCategoryTree(CategoryTree tree) throws DictionaryReadException;

	/**
	 * Language is a Locale here, while readWordList takes it as a String.
	 */
	public abstract Locale getLang();

	public abstract void setLang(Locale lang);

	// モデル更新時の EventListener
	public abstract void addListener(ModelUpdateListener listener);

	// キーワード、候補語登録ポリシー(追加、上書きの場合の動作を規定)
	public abstract DuplicateKeywordEntryAddPolicy getKeywordAddPolicy()
			throws DictionaryReadException;

	// キーワード、候補語削除ポリシー(シノニムを持っている場合の動作を規定)
	public abstract KeywordWithSynonymRemovePolicy getKeywordRemovePolicy()
			throws DictionaryReadException;

	// シノニム追加ポリシー（すでにキーワ−ドに登録されている単語が出てきた時の動作を規定）
	public abstract PreexistingSynonymEntryAddPolicy getSynonymAddPolicy()
			throws DictionaryReadException;
}
