/*
 * Leaf node that matches a keyword within a category. The two-argument constructor and both
 * setters reject null with InternalMilneException, so a node built through that constructor holds
 * a non-null category and keyword.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;

public class KeywordSearchConditionNodeImpl extends AbstractSearchConditionNode implements KeywordSearchConditionNode {
	private Category category;
	private String keyword;
	public KeywordSearchConditionNodeImpl() { super();}
	/**
	 * Category is checked first, so when both arguments are null the exception reports the null
	 * category.
	 */
	public KeywordSearchConditionNodeImpl(Category category, String keyword) throws InternalMilneException {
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
	public void setKeyword(String aKey) throws InternalMilneException {
		// An empty string passes; only null is refused.
		if (aKey == null) throw new InternalMilneException("Null Keyword.");
		this.keyword = aKey;
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer("[KEYWORD_SEARCH ");
		b.append("category=" + ((category != null) ? category.getName() : "null"));
		b.append(",keyword=" + keyword);
		// Reads the inherited fields directly, giving the same values as getFrequency and isNot.
		b.append(",freq=" + freq);
		b.append(",isNot=" + isNot);	
		b.append("]");
		return new String(b);
	}
}
