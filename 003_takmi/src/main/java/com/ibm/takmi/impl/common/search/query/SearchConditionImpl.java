/*
 * Wraps the root node of a search condition tree. The no-argument constructor leaves the root null
 * until setRootNode is called.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.search.query.SearchCondition;
import com.ibm.takmi.search.query.SearchConditionNode;

public class SearchConditionImpl implements SearchCondition {
	private SearchConditionNode rootNode;
	
	public SearchConditionImpl() { super();}
	public SearchConditionImpl(SearchConditionNode root) {
		this();
		setRootNode(root);
	}		
	
	/**
	 * Null is refused with NullPointerException.
	 */
	public void setRootNode(SearchConditionNode root) {
		if (root == null) throw new NullPointerException("Null root.");
		rootNode = root;
	}
	public SearchConditionNode getRootNode() {
		return rootNode;
	}
}
