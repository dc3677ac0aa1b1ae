/*
 * Search-condition node bound to a category, whose setter can throw InternalMilneException.
 */
package com.ibm.takmi.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;


public interface SearchConditionNodeWithCategory extends SearchConditionNode {

	public Category getCategory();

	public void setCategory(Category category) throws InternalMilneException;

}
