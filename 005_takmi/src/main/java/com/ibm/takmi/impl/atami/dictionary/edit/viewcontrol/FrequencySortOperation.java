/*
 * Sorts candidate lists and keyword lists by candidate frequency, highest first by default. Each
 * sort method sorts the entry list from its source with a comparator. It then wraps the result in
 * a new list object that carries the source's applied operations plus this one. For keywords, a
 * comparator built on each call looks up each keyword's candidate by entry ID in the manager's
 * candidate set and hands it to the candidate comparator. Both comparators read the inherited
 * descendingOrder flag at every comparison.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateSetImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 頻度でソーティングを行うクラスです。
 */
public class FrequencySortOperation extends SortOperationImpl {
	private static final String name = "frequency_sort";
	private final CandidateComparator candidateComparator = new CandidateComparator();

	/**
	 * 「頻度が高い順」というソート順でオブジェクトを構築します。
	 */
	public FrequencySortOperation() {
		super();
		descendingOrder = true;
	}


	/**
	 * ソーティングルールを示すの文字列を返します。
	 * 
	 * @return 頻度の順序を表す文字列
	 */
	public String getName() {
		return name;
	}


	/**
	 * 候補のリストを受け取り、頻度の高い順にソートされた候補のリストを返します。
	 * 
	 * @param candidateListable
	 *            ソートの対象となる候補のリスト。
	 * @return ソート後の候補のリスト
	 * @throws DictionaryEditException
	 */
	public CandidateList sort(CandidateListableImpl candidateListable)
			throws DictionaryEditException {
		// リストを生成する
		final List list = candidateListable.getCandidateEntryList();

		// Collections.sort is stable, so candidates of equal frequency keep their source order.
		Collections.sort(list, candidateComparator);

		return new CandidateListImpl(candidateListable.getManager(), list,
				createInheritedListringOperation(candidateListable));
	}


	/**
	 * キーワードのリストを受け取り、頻度の高い候補の順にソートされたキーワードのリストを返します。
	 * 
	 * @param keywordListable
	 *            ソートの対象となるキーワードのリスト。
	 * @return ソート後のキーワードのリスト
	 * @throws DictionaryEditException
	 */
	public KeywordList sort(KeywordListableImpl keywordListable)
			throws DictionaryEditException {
		// リストを生成する
		final List list = keywordListable.getKeywordEntryList();

		final DictionaryEditManagerImpl manager = keywordListable.getManager();
		// The comparator is built on each call so it uses the manager's current candidate set,
		// which must be a CandidateSetImpl for the cast to succeed.
		Collections.sort(list, new KeywordComparator((CandidateSetImpl) manager
				.getCandidateSet()));

		return new KeywordListImpl(keywordListable.getManager(), list,
				createInheritedListringOperation(keywordListable));
	}


	private class CandidateComparator implements Comparator {
		public int compare(Object arg1, Object arg2) {
			final CandidateEntry candidate1 = (CandidateEntry) arg1;
			final CandidateEntry candidate2 = (CandidateEntry) arg2;
			int frequency1;
			int frequency2;

			frequency1 = getFrequency(candidate1);
			frequency2 = getFrequency(candidate2);

			// Explicit comparisons rather than subtraction keep the result right next to the
			// Integer.MAX_VALUE sentinel, where MAX_VALUE - (-1) would overflow. Descending
			// example: frequencies 7 and 3 return -1, so 7 sorts first.
			if (descendingOrder) {
				if (frequency1 > frequency2) {
					return -1;
				} else if (frequency1 < frequency2) {
					return 1;
				}
				return 0;
			} else {
				if (frequency1 < frequency2) {
					return -1;
				} else if (frequency1 > frequency2) {
					return 1;
				}
				return 0;
			}
		}


		private int getFrequency(CandidateEntry candidate) {
			// A null entry, or one whose class is exactly NullCandidateEntry, gets a sentinel.
			// When descending it is -1, which sorts after any non-negative frequency. When
			// ascending it is Integer.MAX_VALUE, which sorts after every smaller frequency and
			// ties with that value.
			if ((candidate == null)
					|| candidate.getClass().equals(
							com.ibm.takmi.impl.atami.dictionary.edit.model.NullCandidateEntry.class)) {
				if (descendingOrder) {
					return -1;
				} else {
					return Integer.MAX_VALUE;
				}
			} else {
				return candidate.getFrequency();
			}
		}
	}

	private class KeywordComparator extends CandidateComparator {

		private final CandidateSetImpl candidateSet;


		public KeywordComparator(CandidateSetImpl candidateSet) {
			super();
			this.candidateSet = candidateSet;
		}


		@Override
		public int compare(Object arg0, Object arg1) {
			final KeywordEntry keyword1 = (KeywordEntry) arg0;
			final KeywordEntry keyword2 = (KeywordEntry) arg1;
			// Keywords whose entry ID maps to null or to a NullCandidateEntry get the sentinel
			// frequency, so they gather together at the end of the sort.
			final CandidateEntry candidate1 = candidateSet.get(keyword1
					.getEntryID());
			final CandidateEntry candidate2 = candidateSet.get(keyword2
					.getEntryID());
			return super.compare(candidate1, candidate2);
		}
	}
}
