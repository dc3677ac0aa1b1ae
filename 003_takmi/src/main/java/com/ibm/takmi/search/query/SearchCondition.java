/*
 * Serializable holder for the root node of a search-condition tree.
 */
package com.ibm.takmi.search.query;

import java.io.Serializable;


public interface SearchCondition extends Serializable {

	public SearchConditionNode getRootNode();

	public void setRootNode(final SearchConditionNode node);

}
