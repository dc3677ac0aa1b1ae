/*
 * Search-condition node that stores string properties by key; setProperty can throw, and getKeys
 * lists the keys stored.
 */
package com.ibm.takmi.search.query;

import com.ibm.takmi.InternalMilneException;


public interface InvalidSearchConditionNode extends SearchConditionNode {
	public void setProperty(String key, String value)
		throws InternalMilneException;
	public String getProperty(final String key);
	public String[] getKeys();
}
