/*
 * OR node of the search condition tree, which lists frequency, negation and each child's toString
 * in order, walking the children list directly instead of copying it to an array.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

public class OrSearchConditionNodeImpl extends AbstractSearchConditionNodeWithChildren implements OrSearchConditionNode {
	public String toString() {
		final StringBuffer b = new StringBuffer("[OR ");
		b.append("freq=" + freq);
		b.append(",isNot=" + isNot);
		if (children != null) {		
			b.append(",children=");
			int s = children.size();
			for (int i=0; i<s; i++) {
				SearchConditionNode n = (SearchConditionNode)children.get(i);
				b.append(n.toString());
			}
		}
		b.append("]");
		return new String(b);
	}
}
