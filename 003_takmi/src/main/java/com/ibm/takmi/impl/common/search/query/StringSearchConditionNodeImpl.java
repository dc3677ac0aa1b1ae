/*
 * Search condition node that holds a plain keyword string, refuses null when the keyword is set,
 * and prints the keyword with the inherited freq and isNot values in toString.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.search.query.StringSearchConditionNode;

/**
 * StringSearchConditionNodeの具象実装．<br>
 */
public class StringSearchConditionNodeImpl extends AbstractSearchConditionNode implements StringSearchConditionNode {

	/**
	 * Stays null after the no-argument constructor until setKeyword is called; every setter path
	 * forbids null.
	 */
	private String keyword = null;

	/**
	 * コンストラクタ．<br>
	 */
	public StringSearchConditionNodeImpl() {
		// do nothing.
	}

	/**
	 * コンストラクタ．<br>
	 * 
	 * @param keyword 引数で指定された検索キーワード．
	 *                null文字や空白文字を含む可能性がある．
	 * @throws InternalMilneException keywordがnull．<br>
	 */
	public StringSearchConditionNodeImpl(String keyword) throws InternalMilneException {
		this();
		// Routing through setKeyword applies the same null check as later updates.
		setKeyword(keyword);
	}

	/*
	 * @see com.ibm.takmi.search.query.StringSearchConditionNode#getKeyword()
	 */
	public String getKeyword() {
		return keyword;
	}

	/*
	 * @see com.ibm.takmi.search.query.StringSearchConditionNode#setKeyword(java.lang.String)
	 */
	public void setKeyword(String keyword) throws InternalMilneException {
		// Only null is refused; empty or whitespace-only strings are stored as given.
		if (keyword == null) {
			throw new InternalMilneException("Null keyword.");
		}
		this.keyword = keyword;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Produces text of the form [STRING_SEARCH keyword=XYZ,freq=...,isNot=...].
		StringBuffer buf = new StringBuffer("[STRING_SEARCH ");
		buf.append("keyword="+keyword);
		buf.append(",freq="+freq);
		buf.append(",isNot="+isNot);
		buf.append("]");
		return new String(buf);
	}
}
