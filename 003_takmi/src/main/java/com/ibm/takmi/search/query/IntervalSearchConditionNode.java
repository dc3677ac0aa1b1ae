/*
 * Category search-condition node with an int lower bound and upper bound, each set and read
 * separately.
 */
package com.ibm.takmi.search.query;


public interface IntervalSearchConditionNode extends SearchConditionNodeWithCategory {

	public void setLowerBound(int lower_bound);

	public int getLowerBound();

	public void setUpperBound(int upper_bound);

	public int getUpperBound();

}
