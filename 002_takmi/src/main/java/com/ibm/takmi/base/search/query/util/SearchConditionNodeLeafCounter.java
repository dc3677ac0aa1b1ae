/*
 * Counts the leaf conditions in a tree: each node that is neither And nor Or counts as one, and
 * And and Or add up their children.
 */
package com.ibm.takmi.base.search.query.util;

import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

public class SearchConditionNodeLeafCounter {
	/**
	 * For example, Or(leaf, And(leaf, leaf)) gives 1 + 2 = 3, while null or an And or Or with no
	 * children gives 0.
	 */
	public static int getNumberOfLeavs(SearchConditionNode node) {
		if (node==null) {
		  return 0;		
		}
		if (node instanceof AndSearchConditionNode) {
			SearchConditionNode[] nodes = ((AndSearchConditionNode) node).getChildren();
			int count = 0;
			for (int i = 0; i < nodes.length; i++) {
				count += getNumberOfLeavs(nodes[i]);
			}
			return count;
		} else if (node instanceof OrSearchConditionNode) {
			SearchConditionNode[] nodes = ((OrSearchConditionNode) node).getChildren();
			int count = 0;
			for (int i = 0; i < nodes.length; i++) {
				count += getNumberOfLeavs(nodes[i]);
			}
			return count;
		} else {
			return 1;
		}
	}	
}
