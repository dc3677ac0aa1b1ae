/*
 * Checks a category against a CategoryTree: it counts as valid only when the tree holds a category
 * with that id and the stored path equals the given one.
 */
package com.ibm.takmi.base.search.query.util;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;

public class CategoryValidator {
	
	CategoryTree ct = null; 

	
	public CategoryValidator() {
	}
	/**
	 * setCategoryTree must be called first, because ct starts as null. The path comparison is
	 * exact and case-sensitive, and a null stored path gives false.
	 */
	public boolean isValid(int categoryId, String path) {
		
		Category category = ct.getCategory(categoryId);

		
		if (category == null) {
			return false;
		}
		String categoryPath = category.getPath();
		 if(categoryPath==null) {
		 	return false;
		 }
		
		if (categoryPath.equals(path)) {
			return true;
		}

		return false;
	}
	
	public boolean isValid(Category category) {
		return isValid(category.getCategoryId(), category.getPath());
	}
	public void setCategoryTree(CategoryTree ct) {
		this.ct = ct;
	}
	
	
	
	
}
