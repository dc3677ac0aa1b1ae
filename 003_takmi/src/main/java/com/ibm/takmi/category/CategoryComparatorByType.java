package com.ibm.takmi.category;

import com.ibm.takmi.InternalMilneException;

import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This comparator compares categories by whether they have child categories:
 * in ascending order, categories with children come before categories without children.
 */
public class CategoryComparatorByType implements Comparator { 
  private static final Logger logger = Logger.getLogger(CategoryComparatorByType.class.getName()); 

	private CategoryTree categoryTree;
	private boolean isAscending;


    public CategoryComparatorByType(CategoryTree categoryTree, boolean isAscending) {
    	this.categoryTree = categoryTree;
    	this.isAscending = isAscending;
    }

    /*
     * This method returns the following positive or negative value. This is a
     * standard way to compare two objects in Java.
     * 
     * 1 : if this object is larger than parameter object 0 : if this object is
     * equal to parameter object -1 : if this object is smaller than parameter
     * object
     */
    public int compare(Object o1, Object o2) {
        Category cat1 = (Category) o1;
        Category cat2 = (Category) o2;
        
		int ret = 0;
		try {
			Category[] childCategories1 = categoryTree.getChildren(cat1);
			Category[] childCategories2 = categoryTree.getChildren(cat2);
			// Only the has-children versus leaf distinction matters; two parents or two leaves
			// compare as equal, so a stable sort keeps their input order.
			if (childCategories1.length > 0 && childCategories2.length == 0) {
				ret = -1;
			} else if (childCategories2.length > 0 && childCategories1.length == 0) {
				ret = 1; 
			}
		} catch (InternalMilneException e) {
			logger.log(Level.SEVERE, "IUSS0001E Failed to get child categories: "
                               + "category_id_1=" + cat1.getCategoryId() 
                               + " category_id_2=" + cat2.getCategoryId());
		}        
        // Descending order places leaf categories before categories with children.
        return (isAscending ? ret : -ret);
    }

}
