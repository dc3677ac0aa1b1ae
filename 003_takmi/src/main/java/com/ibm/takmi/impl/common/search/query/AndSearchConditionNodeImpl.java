/*
 * AND node of the search condition tree, which renders its frequency, negation flag and each
 * child's own toString in child order, giving a nested dump of the whole subtree.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

public class AndSearchConditionNodeImpl
	extends AbstractSearchConditionNodeWithChildren
	implements AndSearchConditionNode {
	public String toString() {
		final StringBuffer b = new StringBuffer("[AND ");
		b.append("freq=" + getFrequency());
		b.append(",isNot=" + isNot());
		final SearchConditionNode[] children = getChildren();
		if (children != null) {				
			b.append(",children=");
			for (int i=0; i<children.length; i++) {
				// Children are joined with no separator, e.g. ",children=[KEYWORD_SEARCH
				// ...][NUMBER_SEARCH ...]]".
				b.append(children[i].toString());
			}
		}		
		b.append("]");
		return new String(b);
	}
}
