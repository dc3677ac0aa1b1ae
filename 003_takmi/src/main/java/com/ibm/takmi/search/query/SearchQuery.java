/*
 * Serializable query pairing a search condition with a sort condition, plus a flag for whether
 * interim nodes are calculated; toString is redeclared here as part of the contract.
 */
package com.ibm.takmi.search.query;

import java.io.Serializable;


public interface SearchQuery extends Serializable {

    public String toString(); 

	public SearchCondition getSearchCondition();

	public void setSearchCondition(SearchCondition condition);

	public SortCondition getSortCondition();

	public void setSortCondition(SortCondition condition);

	public void setCalculateInterimNode(boolean interim_node);
	public boolean isCalculateInterimNode();
}
