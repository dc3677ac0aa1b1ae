/*
 * Measures how deeply a condition tree nests, with the root at level 1 and depth counted down to
 * the deepest node that is neither And nor Or.
 */
package com.ibm.takmi.base.search.query.util;

import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

public class SearchConditionNodeDepthCounter {
	public static int getMaxDepth(SearchConditionNode node) {
		return getMaxDepth(node, 1);
	}

	/**
	 * level is the depth of node. A leaf returns it, and And and Or return the largest value among
	 * their children. A leaf root gives 1, an And of two leaves gives 2, and null or an And or Or
	 * without children gives 0.
	 */
	private static int getMaxDepth(SearchConditionNode node, int level) {
		if (node==null) {
		  return 0;		
		}
		if (node instanceof AndSearchConditionNode) {
			SearchConditionNode[] nodes = ((AndSearchConditionNode) node).getChildren();
			int max = 0;
			for (int i = 0; i < nodes.length; i++) {
				max = Math.max(max, getMaxDepth(nodes[i], level+1));
			}
			return max;
		} else if (node instanceof OrSearchConditionNode) {
			SearchConditionNode[] nodes = ((OrSearchConditionNode) node).getChildren();
			int max = 0;
			for (int i = 0; i < nodes.length; i++) {
				max = Math.max(max, getMaxDepth(nodes[i], level+1));
			}
			return max;
		} else {
			return level;
		}
	}	
}
