/*
 * Sort condition that also carries an array of categories.
 */
package com.ibm.takmi.search.query;

import com.ibm.takmi.category.Category;


public interface CategorySortCondition extends SortCondition {

	public Category[] getCategoryList();


}
