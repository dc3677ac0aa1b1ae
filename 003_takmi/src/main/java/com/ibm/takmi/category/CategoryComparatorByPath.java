package com.ibm.takmi.category;

import java.util.Comparator;

/**
 * This comparator compares two category paths according to a dictionnary order of Java.
 * 
 */

public class CategoryComparatorByPath implements Comparator {
	private boolean isAscending;

    public CategoryComparatorByPath(boolean isAscending) {
    	this.isAscending = isAscending;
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
		String path1 = ((Category)o1).getPath();
		String path2 = ((Category)o2).getPath();
		
		// Case-sensitive ordering of the full path string, so ".a.b" sorts after ".a" and before
		// ".ab".
		return ( isAscending ? path1.compareTo(path2) : -path1.compareTo(path2));
    }
}
