package com.ibm.takmi.category;

import java.util.Comparator;

/**
 * This comparator compares two category names according to a dictionnary order of Java.
 * 
 */
public class CategoryComparatorByName implements Comparator {
	private boolean isAscending;

    public CategoryComparatorByName(boolean isAscending) {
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
		String name1 = ((Category)o1).getName();
		String name2 = ((Category)o2).getName();
		
		// Plain String.compareTo is case-sensitive, so "B" sorts before "a"; a null name throws
		// NullPointerException.
		return ( isAscending ? name1.compareTo(name2) : -name1.compareTo(name2));
    }
}
