/*
 * Reports whether a condition tree contains a category condition, recursing only through And and
 * Or nodes.
 */
package com.ibm.takmi.base.search.query.util;

import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

public class SearchConditionNodeChecker {

	/**
	 * Searches depth-first and returns true at the first CategorySearchConditionNode. Negation is
	 * ignored. Keyword, number and interval leaves give false even though they carry a category,
	 * and an And or Or with no children gives false.
	 */
	public static boolean hasCategoryCondition(SearchConditionNode node) {
		if (node instanceof AndSearchConditionNode) {
			SearchConditionNode[] nodes = ((AndSearchConditionNode) node).getChildren();
			AndSearchConditionNode n = (AndSearchConditionNode) node;
			for (int i = 0; i < nodes.length; i++) {
				if (hasCategoryCondition(nodes[i])) {
					return true;
				}
			}
			return false;
		} else if (node instanceof OrSearchConditionNode) {
			SearchConditionNode[] nodes = ((OrSearchConditionNode) node).getChildren();
			OrSearchConditionNode n = (OrSearchConditionNode) node;
			for (int i = 0; i < nodes.length; i++) {
				if (hasCategoryCondition(nodes[i])) {
					return true;
				}
			}
			return false;
		} else if (node instanceof CategorySearchConditionNode) {
			return true;
		} else {
			return false;
		}
	}

}
