package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNodeWithChildren;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents inner (non-leaf) node of the tree structure of the search condition. 
 */
public abstract class AbstractSearchConditionNodeWithChildren extends AbstractSearchConditionNode implements SearchConditionNodeWithChildren {
	/**
	 * Children are kept in insertion order and matched by identity, not equals.
	 */
	protected List children = new ArrayList();
	public AbstractSearchConditionNodeWithChildren() {
		super();		
	}
	/**
	 * return the number of children  
	 * @return number of children 
	 */
	public int size() {
		return children.size();
	}
	/**
	 * register this node as a child
	 * @param n - a node
	 * @exception InternalMilneException
	 */
	public void setChild(SearchConditionNode n) throws InternalMilneException {		
		if (n == null) throw new InternalMilneException("Null child.");		
		children.add(n);
		n.setParent(this);
	}
	/**
	 * insert this node in the specified place.
	 * @param index position to insert at
	 * @param n a node
	 * @exception InternalMilneException
	 */
	public void insertChildAt(int index, SearchConditionNode n) throws InternalMilneException {
		// index == size() is allowed and appends at the end, as List.add(int, Object) does.
		if (index < 0 || index > children.size()) {
			throw new InternalMilneException("Index is out of bound : " + index);
		}
		if (n == null) throw new InternalMilneException("Null node.");
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == n) {
				if (i < index) index--;
				removeChild(n);
				break;
			}
		}
		children.add(index, n);
		n.setParent(this);
	}
	
	public SearchConditionNode[] getChildren() {
		// Returns a new array, so changing the array does not change the child list.
		return (SearchConditionNode[])(SearchConditionNode[])children.toArray(new SearchConditionNode[0]);
	}
	/**
	 * Removes only the first entry identical to child and clears its parent. Returns null for a
	 * null or absent child.
	 */
	public SearchConditionNode removeChild(SearchConditionNode child) {
		if (child == null) return null;
		int s = children.size();
		for (int i = 0; i <s; i++) {
			if (children.get(i) ==  child) {			
				children.remove(i);
				child.setParent(null);
				return child;
			}			
		}
		return null;
	}
}
