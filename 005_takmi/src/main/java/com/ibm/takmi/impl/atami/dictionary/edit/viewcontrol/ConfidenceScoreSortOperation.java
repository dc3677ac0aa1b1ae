/*
 * Sorts candidate lists and keyword lists by candidate confidence score, highest first by default.
 * Each sort method sorts the entry list taken from its source with a comparator. It then wraps the
 * result in a new list object that carries the source's applied operations plus this one. Keyword
 * lists are ordered by the score of the candidate that shares each keyword's entry ID, found in
 * the manager's candidate set. The keyword comparator therefore only looks up candidates and hands
 * them to the candidate comparator. Both comparators read the inherited descendingOrder flag at
 * every comparison.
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
 * 候補の信頼スコアでソーティングを行うクラスです。
 */
public class ConfidenceScoreSortOperation extends SortOperationImpl {
	private static final String name = "confidence_score_sort";
	/**
	 * One comparator instance is reused for every candidate sort; it has no state of its own and
	 * reads descendingOrder on each call, so a later change to the flag affects later sorts.
	 */
	private final CandidateComparator candidateComparator = new CandidateComparator();

	/**
	 * 「信頼スコアが高い順」というソート順でオブジェクトを構築します。
	 */
	public ConfidenceScoreSortOperation() {
		super();
		descendingOrder = true;
	}


	/**
	 * ソーティングルールを示すの文字列を返します。
	 *
	 * @return 信頼スコアの順序を表す文字列
	 */
	public String getName() {
		return name;
	}


	/**
	 * 候補のリストを受け取り、信頼スコアの高い順にソートされた候補のリストを返します。
	 *
	 * @param candidateListable ソートの対象となる候補のリスト。
	 * @return ソート後の候補のリスト
	 * @throws DictionaryEditException
	 */
	public CandidateList sort(CandidateListableImpl candidateListable)
			throws DictionaryEditException {
		// リストを生成する
		final List list = candidateListable.getCandidateEntryList();

		// Collections.sort is stable, so candidates with equal scores keep their order from the
		// source list.
		Collections.sort(list, candidateComparator);
		return new CandidateListImpl(candidateListable.getManager(), list,
				createInheritedListringOperation(candidateListable));
	}


	/**
	 * キーワードのリストを受け取り、信頼スコアの高いの候補の順にソートされたキーワードのリストを返します。
	 *
	 * @param keywordListable ソートの対象となるキーワードのリスト。
	 * @return ソート後のキーワードのリスト
	 * @throws DictionaryEditException
	 */
	public KeywordList sort(KeywordListableImpl keywordListable)
			throws DictionaryEditException {
		// リストを生成する
		final List list = keywordListable.getKeywordEntryList();

		final DictionaryEditManagerImpl manager = keywordListable.getManager();
		// A new comparator is built on each call so that it uses the manager's current candidate
		// set; the cast requires that set to be a CandidateSetImpl.
		Collections.sort(list, new KeywordComparator((CandidateSetImpl) manager
				.getCandidateSet()));

		return new KeywordListImpl(keywordListable.getManager(), list,
				createInheritedListringOperation(keywordListable));
	}


	private class CandidateComparator implements Comparator {
		public int compare(Object arg1, Object arg2) {
			final CandidateEntry candidate1 = (CandidateEntry) arg1;
			final CandidateEntry candidate2 = (CandidateEntry) arg2;
			// 候補が存在しない場合は、一番大きな/小さないずれかとする
			double score1;
			double score2;
			score1 = getConfidenceScore(candidate1);
			score2 = getConfidenceScore(candidate2);

			if (descendingOrder) {
				// Swapping the arguments reverses the order: for scores 0.9 and 0.4 this calls
				// doubleCompare(0.4, 0.9), which returns -1, so 0.9 sorts first.
				return doubleCompare(score2, score1);
			} else {
				return doubleCompare(score1, score2);
			}
		}


		private int doubleCompare(double arg1, double arg2) {
			// ０と－０を区別する
			if (arg1 < arg2) {
				return -1;
			} else if (arg1 > arg2) {
				return 1;
			} else {
				// Reached when neither value is smaller, which covers equal values, 0.0 against
				// -0.0, and NaN; the raw bit patterns then decide, e.g. doubleCompare(0.0, -0.0)
				// compares 0 with Long.MIN_VALUE and returns 1, so -0.0 sorts before 0.0 in
				// ascending order.
				return (Double.doubleToLongBits(arg1) == Double
						.doubleToLongBits(arg2)) ? 0
						: ((Double.doubleToLongBits(arg1) < Double
								.doubleToLongBits(arg2)) ? -1 : 1);
			}
		}


		private double getConfidenceScore(CandidateEntry candidate) {
			// A null entry, or one whose class is exactly NullCandidateEntry (subclasses fail this
			// equality test), gets a sentinel that lands at the end either way: negative infinity
			// is last when descending, positive infinity is last when ascending.
			if ((candidate == null)
					|| candidate.getClass().equals(
							com.ibm.takmi.impl.atami.dictionary.edit.model.NullCandidateEntry.class)) {
				if (descendingOrder) {
					return Double.NEGATIVE_INFINITY;
				} else {
					return Double.POSITIVE_INFINITY;
				}
			} else {
				return candidate.getConfidenceScore();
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
			final KeywordEntry entry0 = (KeywordEntry) arg0;
			final KeywordEntry entry1 = (KeywordEntry) arg1;
			// Each keyword is mapped to the candidate with the same entry ID; if the lookup yields
			// null or a NullCandidateEntry, getConfidenceScore puts that keyword at the end.
			final CandidateEntry candidate0 = candidateSet.get(entry0
					.getEntryID());
			final CandidateEntry candidate1 = candidateSet.get(entry1
					.getEntryID());
			return super.compare(candidate0, candidate1);
		}
	}
}
