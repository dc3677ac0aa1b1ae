/*
 * Category search-condition node carrying a keyword string whose setter can throw
 * InternalMilneException.
 */
package com.ibm.takmi.search.query;

import com.ibm.takmi.InternalMilneException;


public interface KeywordSearchConditionNode extends SearchConditionNodeWithCategory {


	public String getKeyword();

	public void setKeyword(String keyword) throws InternalMilneException;

}
