/*
 * Leaf node that pairs a required category with an integer range given by a lower and an upper
 * bound. Null categories are rejected with InternalMilneException, while the bounds are stored as
 * given, with no ordering check between them.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;

public class IntervalSearchConditionNodeImpl extends AbstractSearchConditionNode implements IntervalSearchConditionNode {
	private Category category;
	private int lowerBound;
	private int upperBound;
	public IntervalSearchConditionNodeImpl() { super();}
	/**
	 * Clears the negation flag explicitly once category and bounds are set.
	 */
	public IntervalSearchConditionNodeImpl(Category category, int lowerBound, int upperBound) throws InternalMilneException {
		this();
		setCategory(category);
		setLowerBound(lowerBound);
		setUpperBound(upperBound);
		setNot(false);
	}
	/**
	 * Defaults the bounds to Integer.MIN_VALUE and Integer.MAX_VALUE, leaving them to be narrowed
	 * later through setLowerBound and setUpperBound.
	 */
	public IntervalSearchConditionNodeImpl(Category category) throws InternalMilneException {
		this(category, Integer.MIN_VALUE, Integer.MAX_VALUE);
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
	 * No comparison with upperBound, so a lower bound above the upper one is kept as is.
	 */
	public void setLowerBound(int lower) {
		lowerBound = lower;
	}
	public int getLowerBound() {
		return lowerBound;
	}
	public void setUpperBound(int upper) {
		upperBound = upper;
	}
	public int getUpperBound() {
		return upperBound;
	}
	public String toString() {
		StringBuffer b = new StringBuffer("[INTERVAL_SEARCH ");
		b.append("category=" + ((category != null) ? category.getName() : "null"));
		b.append(",lowerbound=" + lowerBound);
		b.append(",upperbound=" + upperBound);
		b.append(",freq=" + getFrequency());
		b.append(",isNot=" + isNot());	
		b.append("]");
		return new String(b);
	}
}
