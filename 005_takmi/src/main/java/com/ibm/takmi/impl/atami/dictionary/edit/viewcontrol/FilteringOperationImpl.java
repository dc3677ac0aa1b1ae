/*
 * Base class for filters over candidate and keyword lists. Callers enter through the two getList
 * overloads. These accept only the implementation classes and pass them to the abstract filter
 * methods that subclasses supply. A subclass builds the filtered list and attaches the operation
 * chain from createInheritedListringOperation. The shared not flag inverts a filter's condition,
 * and xnor lets subclasses use one test for both the plain and the inverted case.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateListable;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordListable;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.FilteringOperation;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

/**
 * 候補・キーワードの絞り込みを行うクラスの基底クラスです。
 */
public abstract class FilteringOperationImpl implements
		ListingOperationImpl, FilteringOperation {
	/**
	 * False by default, so a new filter keeps entries that meet its condition; setNot(true) makes
	 * it keep the entries that don't.
	 */
	protected boolean not = false;

	public FilteringOperationImpl() {
		super();
	}


	/**
	 * 絞り込みの意味が反転(NOT)かどうかを判定します。
	 * 
	 * @return 絞り込みの意味が反転(NOT)の場合はtrueを、そうでない場合はfalseを返します。
	 */
	public boolean isNot() {
		return not;
	}


	/**
	 * 絞り込みを行う際の、意味を反転(NOT)するか否かを設定します。
	 * 
	 * @param not
	 *            絞り込みの意味が反転(NOT)の場合はtrueを、そうでない場合はfalseを指定します。
	 */
	public void setNot(boolean not) {
		this.not = not;
	}


	// 両方の値が等しい場合にtrueを返す
	protected static boolean xnor(boolean b1, boolean b2) {
		// Subclasses call it as xnor(condition, !isNot()): with not false an entry is kept when
		// the condition is true, and with not true it is kept when the condition is false.
		return (b1 && b2) || !(b1 || b2);
	}


	/**
	 * 候補に対して絞り込みを行います。
	 * 
	 * @param obj
	 *            絞り込む対象となる候補の一覧。
	 * @return 絞り込みの結果得られた候補の一覧。
	 * @throws DictionaryEditException
	 */
	public CandidateList getList(CandidateListable obj)
			throws DictionaryEditException {
		// Any other CandidateListable implementation is rejected with DictionaryEditException; a
		// null obj fails the instanceof test, and building the message then throws
		// NullPointerException.
		if (obj instanceof CandidateListableImpl) {
			return filter((CandidateListableImpl) obj);
		} else {
			throw new DictionaryEditException("Unkown implementation "
					+ obj.getClass().getName());
		}
	}


	/**
	 * 見出しに対して絞り込みを行います。
	 * 
	 * @param obj
	 *            絞り込む対象となる見出しの一覧。
	 * @return 絞り込みの結果得られた見出しの一覧。
	 * @throws DictionaryEditException
	 */
	public KeywordList getList(KeywordListable obj)
			throws DictionaryEditException {
		if (obj instanceof KeywordListableImpl) {
			return filter((KeywordListableImpl) obj);
		} else {
			throw new DictionaryEditException("Unkown implementation "
					+ obj.getClass().getName());
		}
	}


	protected ListingOperation[] createInheritedListringOperation(
			KeywordListable obj) {
		// Only a KeywordList records earlier operations, and its chain is extended: a list
		// produced by [sortA, filterB] yields [sortA, filterB, this]. Any other source starts a
		// new chain that holds just this operation.
		if (obj instanceof KeywordList) {
			final ListingOperation[] oldOp = ((KeywordList) obj)
					.getAppliedListringOperations();
			final ListingOperation[] newOp = new ListingOperation[oldOp.length + 1];
			System.arraycopy(oldOp, 0, newOp, 0, oldOp.length);
			// The copy is one element longer than the old array and this operation is appended as
			// its last element.
			newOp[oldOp.length] = this;
			return newOp;
		} else {
			return new ListingOperation[] { this };
		}
	}


	protected ListingOperation[] createInheritedListringOperation(
			CandidateListable obj) {
		// Same chain building as the keyword overload, for candidate lists.
		if (obj instanceof CandidateList) {
			final ListingOperation[] oldOp = ((CandidateList) obj)
					.getAppliedListringOperations();
			final ListingOperation[] newOp = new ListingOperation[oldOp.length + 1];
			System.arraycopy(oldOp, 0, newOp, 0, oldOp.length);
			newOp[oldOp.length] = this;
			return newOp;
		} else {
			return new ListingOperation[] { this };
		}
	}


	/**
	 * 候補のリストに対して絞り込みを行います。
	 * 
	 * @param candidateListable
	 *            絞り込みの対象となる候補のリスト
	 * @return 絞り込みの結果得られた候補のリスト
	 * @throws DictionaryEditException
	 */
	public abstract CandidateList filter(CandidateListableImpl candidateListable)
			throws DictionaryEditException;


	/**
	 * 見出しのリストに対して絞り込みを行います。
	 * 
	 * @param keywordListable
	 *            絞り込みの対象となるキーワードのリスト。
	 * @return 絞り込みの結果得られたキーワードのリスト。
	 * @throws DictionaryEditException
	 */
	public abstract KeywordList filter(KeywordListableImpl keywordListable)
			throws DictionaryEditException;
}
