/*
 * Category search-condition node holding a single int number.
 */
package com.ibm.takmi.search.query;


public interface NumberSearchConditionNode extends SearchConditionNodeWithCategory {

	public void setNumber(int number);

	public int getNumber();

}
