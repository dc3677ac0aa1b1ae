/*
 * Leaf node with the same category-and-keyword shape and null checks as the keyword node, kept as
 * its own type under KeywordStringSearchConditionNode and tagged KEYWORD_STRING_SEARCH in toString
 * so the two kinds can be told apart in a dump.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.search.query.KeywordStringSearchConditionNode;

public class KeywordStringSearchConditionNodeImpl extends AbstractSearchConditionNode implements KeywordStringSearchConditionNode {
	private Category category;
	private String keyword;
	public KeywordStringSearchConditionNodeImpl() { super();}
	/**
	 * Sets category before keyword, so when both are null the exception names the category.
	 */
	public KeywordStringSearchConditionNodeImpl(Category category, String keyword) throws InternalMilneException {
		this();
		this.setCategory(category);
		this.setKeyword(keyword);
	}

	public Category getCategory() {
		return category;
	}
	public void setCategory(Category category) throws InternalMilneException {
		if (category == null) throw new InternalMilneException("Null Category.");
		this.category = category;
	}

	public String getKeyword() {
		return keyword;
	}
	/**
	 * An empty keyword is accepted; only null throws.
	 */
	public void setKeyword(String aKey) throws InternalMilneException {
		if (aKey == null) throw new InternalMilneException("Null Keyword.");
		this.keyword = aKey;
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer("[KEYWORD_STRING_SEARCH ");
		b.append("category=" + ((category != null) ? category.getName() : "null"));
		b.append(",keyword=" + keyword);
		b.append(",freq=" + freq);
		b.append(",isNot=" + isNot);	
		b.append("]");
		return new String(b);
	}
}
