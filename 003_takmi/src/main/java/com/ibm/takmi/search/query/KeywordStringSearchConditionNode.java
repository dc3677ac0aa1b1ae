/*
 * Same shape as KeywordSearchConditionNode, a category plus a keyword, but a distinct type, so it
 * can be matched or registered by its own class.
 */
package com.ibm.takmi.search.query;

import com.ibm.takmi.InternalMilneException;


public interface KeywordStringSearchConditionNode extends SearchConditionNodeWithCategory {


	public String getKeyword();

	public void setKeyword(String keyword) throws InternalMilneException;

}
