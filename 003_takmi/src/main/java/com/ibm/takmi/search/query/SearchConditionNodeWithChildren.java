/*
 * Search-condition node that holds child nodes: counted by size, added through setChild or at an
 * index through insertChildAt, returned as an array, and removed one node at a time.
 */
package com.ibm.takmi.search.query;

import com.ibm.takmi.InternalMilneException;


public interface SearchConditionNodeWithChildren extends SearchConditionNode {

	public int size();

	void setChild(SearchConditionNode node) throws InternalMilneException;

	void insertChildAt(final int index, final SearchConditionNode node)
							throws InternalMilneException;

	public SearchConditionNode[] getChildren();

	public SearchConditionNode removeChild(final SearchConditionNode node);

}
