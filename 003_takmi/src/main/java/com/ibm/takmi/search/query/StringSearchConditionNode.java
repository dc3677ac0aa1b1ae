/*
 * Search-condition node with a keyword but no category, unlike the keyword node types.
 */
package com.ibm.takmi.search.query;

import com.ibm.takmi.InternalMilneException;


public interface StringSearchConditionNode extends SearchConditionNode {

	public String getKeyword();

	public void setKeyword(String keyword) throws InternalMilneException;

}
