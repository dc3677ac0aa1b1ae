/*
 * Filters candidate and keyword lists by the new-word flag of candidates. Both filter methods walk
 * the source entries in order. They keep the entries whose flag agrees with the not setting,
 * tested through xnor. The kept entries are wrapped in a new list with the source's operation
 * chain plus this filter. Keyword entries are not checked for a flag of their own here, so each
 * one is resolved to the candidate with the same entry ID in the manager's candidate set.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.CandidateSet;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 新語フラグに従って、フィルタリングを行うクラスです。
 */
public class NewWordFilteringOperation extends FilteringOperationImpl {
	private static final String name = "new_word_filter";

	public NewWordFilteringOperation() {
	}


	/**
	 * フィルタリングルールを表わす文字列を返します。
	 * 
	 * @return 新語フィルタを表す文字列
	 */
	public String getName() {
		return name;
	}


	/**
	 * 候補のリストを受け取り、新語フラグが指定された候補の一覧の部分リストを返します。
	 * 
	 * @param obj
	 *            絞り込み対象となる候補のリスト。
	 * @return 絞り込み後の候補リスト。
	 * @throws DictionaryEditException
	 */
	public CandidateList filter(CandidateListableImpl obj)
			throws DictionaryEditException {
		// 基となるリストを取得
		final List inList = obj.getCandidateEntryList();
		// 絞り込み後のリストをつくる
		final List outList = new ArrayList();

		for (int i = 0; i < inList.size(); i++) {
			final CandidateEntry candidate = (CandidateEntry) inList.get(i);
			// 絞り込み条件の一致を確認する
			if (xnor(candidate.isNewWord(),
					!isNot())) {
				outList.add(candidate);
			}
		}

		return new CandidateListImpl(obj.getManager(), outList,
				createInheritedListringOperation(obj));
	}


	/**
	 * キーワードのリストを受け取り、対応する候補の新語フラグに従って絞り込んだキーワードのリストを返します。
	 * 
	 * @param obj
	 *            絞り込み対象となるキーワードのリスト。
	 * @return 絞り込み後のキーワードリスト。
	 * @throws DictionaryEditException
	 */
	public KeywordList filter(KeywordListableImpl obj)
			throws DictionaryEditException {
		// 基となるリストを取得
		final List inList = obj.getKeywordEntryList();
		// 絞り込み後のリストをつくる
		final List outList = new ArrayList();
		// 新語フラグを取得するための候補集合
		final CandidateSet candidateSet;

		candidateSet = obj.getManager().getCandidateSet();
		for (int i = 0; i < inList.size(); i++) {
			final KeywordEntry keyword = (KeywordEntry) inList.get(i);
			final CandidateEntry candidate = candidateSet.get(keyword
					.getEntryID());
			// キーワードリスト中のワードと一致する候補を取得し，
			// その新語フラグにより判定
			// キーワードが候補中に存在しない場合は，falseとする
			boolean newFlag = false;
			// A keyword with no matching candidate counts as not new, so the plain filter drops it
			// and the inverted filter keeps it.
			if (candidate != null) {
				newFlag = candidate.isNewWord();
			}

			if (xnor(newFlag, !isNot())) {
				outList.add(keyword);
			}
		}

		return new KeywordListImpl(obj.getManager(), outList,
				createInheritedListringOperation(obj));
	}
}
