/*
 * Sorts keyword lists and candidate lists by modification time, newest first by default. Unlike
 * the score and frequency sorts, it orders keywords by their own modification time, not by a
 * looked-up candidate. Both comparators are created once per operation and read the inherited
 * descendingOrder flag at each comparison. The keyword comparator extends the candidate comparator
 * only to reuse longCompare. Results are wrapped in new list objects that carry the source's
 * applied operations plus this one.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 修正時刻でソーティングを行うクラスです。
 */
public class ModificationTimeSortOperation extends SortOperationImpl {
	private static final String name = "modification_time_sort";
	private final CandidateComparator candidateComparator = new CandidateComparator();
	private final KeywordComparator keywordComparator = new KeywordComparator();

	/**
	 * 「修正時刻が新しい順」というソート順でオブジェクトを構築します。
	 */
	public ModificationTimeSortOperation() {
		super();
		descendingOrder = true;
	}


	public KeywordList sort(KeywordListableImpl keywordListable)
			throws DictionaryEditException {
		// リストを生成する
		final List list = keywordListable.getKeywordEntryList();
		// The sort is stable, so entries with equal times keep their source order.
		Collections.sort(list, keywordComparator);

		return new KeywordListImpl(keywordListable.getManager(), list,
				createInheritedListringOperation(keywordListable));
	}


	public CandidateList sort(CandidateListableImpl candidateListable)
			throws DictionaryEditException {
		final List list = candidateListable.getCandidateEntryList();
		Collections.sort(list, candidateComparator);

		return new CandidateListImpl(candidateListable.getManager(), list,
				createInheritedListringOperation(candidateListable));
	}


	/**
	 * ソーティングルールを示すの文字列を返します。
	 * 
	 * @return 修正時刻の順序を表す文字列
	 */
	public String getName() {
		return name;
	}

	private class KeywordComparator extends CandidateComparator {

		private KeywordComparator() {
			super();
		}


		@Override
		public int compare(Object arg0, Object arg1) {
			KeywordEntry entry1;
			KeywordEntry entry2;
			// A null entry compares as time 0, so in descending order it sorts after every
			// positive time.
			long time1 = 0;
			long time2 = 0;

			entry1 = (KeywordEntry) arg0;
			entry2 = (KeywordEntry) arg1;
			if (entry1 != null) {
				time1 = entry1.getModificationTime();
			}
			if (entry2 != null) {
				time2 = entry2.getModificationTime();
			}

			if (descendingOrder) {
				// Swapping the arguments gives newest first: times 200 and 100 call
				// longCompare(100, 200), which returns -1, so 200 sorts ahead.
				return longCompare(time2, time1);
			} else {
				return longCompare(time1, time2);
			}
		}

	}

	private class CandidateComparator implements Comparator {
		public int compare(Object arg1, Object arg2) {
			CandidateEntry candidate1;
			CandidateEntry candidate2;
			long time1 = 0;
			long time2 = 0;

			candidate1 = (CandidateEntry) arg1;
			candidate2 = (CandidateEntry) arg2;
			if (candidate1 != null) {
				time1 = candidate1.getModificationTime();
			}
			if (candidate2 != null) {
				time2 = candidate2.getModificationTime();
			}

			if (descendingOrder) {
				return longCompare(time2, time1);
			} else {
				return longCompare(time1, time2);
			}
		}


		protected int longCompare(long time1, long time2) {
			// Explicit comparisons avoid the overflow that subtracting two longs and casting to
			// int could cause.
			if (time1 < time2) {
				return -1;
			} else if (time1 > time2) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
