/*
 * Leaf node that pairs a required category with a single int value. The two-argument constructor
 * validates the category through setCategory, stores the number without any check and clears the
 * negation flag.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.search.query.NumberSearchConditionNode;

public class NumberSearchConditionNodeImpl extends AbstractSearchConditionNode implements NumberSearchConditionNode {
	private Category category;
	private int number;
	/**
	 * Leaves category null and number 0 until the setters run, which toString prints as
	 * "category=null,number=0".
	 */
	public NumberSearchConditionNodeImpl() { super();}
	public NumberSearchConditionNodeImpl(Category category, int number) throws InternalMilneException {
		this();
		setCategory(category);
		setNumber(number);
		setNot(false);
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
	/**
	 * Any int is accepted, including zero and negative values.
	 */
	public void setNumber(int n) {
		number = n;
	}
	public int getNumber() {
		return number;
	}
	public String toString() {
		StringBuffer b = new StringBuffer("[NUMBER_SEARCH ");
		b.append("category=" + ((category != null) ? category.getName() : "null"));
		b.append(",number=" + number);
		b.append(",freq=" + freq);
		b.append(",isNot=" + isNot);	
		b.append("]");
		return new String(b);
	}
}
