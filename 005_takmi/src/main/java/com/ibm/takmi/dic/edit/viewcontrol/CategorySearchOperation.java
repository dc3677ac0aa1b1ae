/*
 * Declares a filtering operation driven by category ids. The ids are given as one id, as an array,
 * or through setSearchSubcategoryIds, which may throw InternalMilneException. A CategoryTree can
 * also be supplied.
 */
package com.ibm.takmi.dic.edit.viewcontrol;

import com.ibm.takmi.category.CategoryTree;

public interface CategorySearchOperation extends FilteringOperation {

    public static final int EXACT_MATCH = 1;

    public void setSearchOption(int option);

    public int getSearchOption();

    public void setCategoryTree(CategoryTree tree);

    public void setSearchCategoryId(int catid);

    public void setSearchCategoryId(int[] catid);

    public void setSearchSubcategoryIds(int catid) throws com.ibm.takmi.InternalMilneException;

    public int[] getSearchCategoryIds();

} // CategorySearchOperation
