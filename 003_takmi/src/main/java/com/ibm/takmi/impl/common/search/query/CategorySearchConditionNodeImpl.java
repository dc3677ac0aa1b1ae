/*
 * Leaf node that matches by category alone, with the negation flag and frequency inherited from
 * the base node. The category must be non-null: the one-argument constructor and setCategory both
 * reject null with InternalMilneException.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.search.query.CategorySearchConditionNode;

public class CategorySearchConditionNodeImpl extends AbstractSearchConditionNode implements CategorySearchConditionNode {
	private Category category;
	public CategorySearchConditionNodeImpl() { super();}
	/**
	 * Chains to the no-argument constructor, then goes through setCategory so the null check is
	 * shared.
	 */
	public CategorySearchConditionNodeImpl(Category category) throws InternalMilneException {
		this();
		setCategory(category);
	}
	
	public void setCategory(Category category) throws InternalMilneException {
		if (category == null) {
			throw new InternalMilneException("Null category.");
		}	
		this.category = category;
	}
	public Category getCategory() {
		return category;
	}
	public String toString() {
		StringBuffer b = new StringBuffer("[CATEGORY_SEARCH ");
		// The guard covers nodes built with the no-argument constructor, whose category stays null
		// until setCategory runs.
		b.append("category=" + ((category != null) ? category.getName() : "null"));
		b.append(",freq=" + getFrequency());
		b.append(",isNot=" + isNot());		
		b.append("]");
		return new String(b);
	}
}
