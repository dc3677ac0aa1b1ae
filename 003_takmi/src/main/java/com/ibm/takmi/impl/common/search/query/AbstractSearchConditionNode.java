package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNodeWithChildren;

/**
 * Base for every search condition node: holds the negation flag, frequency, free text entry and
 * the link to the parent inner node.
 */
public abstract class AbstractSearchConditionNode implements SearchConditionNode {
	protected boolean isNot;
	protected int freq;
	protected SearchConditionNodeWithChildren parent;
	protected String textEntry;
	
	public AbstractSearchConditionNode() {
		super();
	}

	/**
	 * return if this node has a negative sign 
	 * @return boolean
	 */
	public boolean isNot() {
		return isNot;
	}
	/**
	 * set whether this node has a negative sign
	 * @param flag -- true if this node is negated
	 */
	public void setNot(boolean flag) {
		isNot = flag;
	}

	/**
	 * return the value for frequency
	 * @return frequency
	 */
	public int getFrequency() { return freq;}
	/**
	 * set the value for frequency
	 * @param f frequency
	 */
	public void setFrequency(int f) { freq = f;}
	/**
	 * return the parent node of this node.
	 * @return parent node
	 */
	public SearchConditionNode getParent() {
		return parent;		
	}
	/**
	 * set the parent node of this node, detaching it from the previous parent
	 * @param p parent node
	 */
	public void setParent(SearchConditionNodeWithChildren p) {		
		// A node with no parent just takes the new one. Otherwise it is first taken out of the old
		// parent's child list, so it is never listed under two parents.
		if (parent == null) {
			parent = p;
		}
		else {
			// removeChild calls setParent(null) back on this node, which ends with parent null.
			// The assignment below then sets the new parent.
			parent.removeChild(this);
			parent = p;
		}
	}

	public void setTextEntry(String textEntry) {
		this.textEntry = textEntry;
	}

	public String getTextEntry() {
		return textEntry;
	}
}
