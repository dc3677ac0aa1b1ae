package com.ibm.takmi.category;

import com.ibm.takmi.impl.common.category.CategoryImpl;

import java.util.Arrays;
import java.util.Comparator;

/**
 * This comparator compares category IDs.
 *
 */

public class CategoryComparatorById implements Comparator {
	private boolean isAscending = true;

	public CategoryComparatorById(boolean isAscending) {
		this.isAscending = isAscending;
	}

	public CategoryComparatorById() {
		this(true);
	}

    /* This method returns the following positive or negative value.
     * This is a standard way to compare two objects in Java.
     *
     *    1 : if this object is larger than parameter object
     *    0 : if this object is equal to parameter object
     *   -1 : if this object is smaller than parameter object
     *
     */
    public int compare(Object o1, Object o2) {
        Category cat1 = (Category)o1;
        Category cat2 = (Category)o2;

        // Subtraction can overflow when IDs have opposite signs and large magnitude; with
        // non-negative IDs such as 100 and 200 it gives -100 in ascending mode.
        return (isAscending ? cat1.getCategoryId() - cat2.getCategoryId(): cat2.getCategoryId()-cat1.getCategoryId());
    }

    /**
     * for unit test purpose only
     */
    public static void main(String[] args) throws Exception {
		CategoryComparatorById cc = new CategoryComparatorById(true); //ascending order
        
        // Paths and names here are arbitrary; only the IDs 100 and 200 drive the expected order.
        CategoryImpl cat1 = new CategoryImpl(100,".a","b");
        CategoryImpl cat2 = new CategoryImpl(200,".b", "xx");
        Category[] cats = { cat1, cat2 };
        Arrays.sort(cats, (Comparator)cc);
        for (int i=0; i<cats.length; i++) {
        	System.out.println("cat id="+ cats[i].getCategoryId() + ",name="+cats[i].getName());
        }
        
    }
}
