/*
 * Base sort condition, holding only whether the order is ascending.
 */
package com.ibm.takmi.search.query;


public interface SortCondition {

	public void setAscending(boolean order);

	public boolean isAscending();

}
