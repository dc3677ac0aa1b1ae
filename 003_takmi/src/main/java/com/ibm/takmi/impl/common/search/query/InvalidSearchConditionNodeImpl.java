/*
 * Leaf node that carries string key/value properties instead of a search criterion, kept in a
 * StringProperties store and read back by key or as the list of keys.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.search.query.InvalidSearchConditionNode;
import com.ibm.takmi.util.StringProperties;

public class InvalidSearchConditionNodeImpl extends AbstractSearchConditionNode implements InvalidSearchConditionNode {
	private StringProperties prop = new StringProperties();
	public InvalidSearchConditionNodeImpl() { super();}	

	/**
	 * Null keys and values throw InternalMilneException, while getProperty answers a null key with
	 * null.
	 */
	public void setProperty(String key, String value) throws InternalMilneException {
		if (key == null) {
			throw new InternalMilneException("Null key.");
		}
		if (value == null) {
			throw new InternalMilneException("Null value.");
		}
		prop.setProperty(key, value);
	}
	public String getProperty(String key) {
		if (key == null) return null;
		return prop.getProperty(key);		
	}
	public String[] getKeys() {
		return prop.keys();		
	}
}
