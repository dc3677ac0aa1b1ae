package com.ibm.takmi.category;

import com.ibm.takmi.util.IntValueHashTable;

import java.util.Comparator;

/**
 * This comparator compares two categories based on a priority table keyed by category path.
 * This table is passed to the constructor of this class, and this class compares two categories
 * according to their priorities. Categories without an entry have priority 0.
 * 
 * If both have the same priority, they are compared alphabetically by their names.
 *
 */
public class CategoryComparatorByConfiguration implements Comparator {
    private IntValueHashTable categoryToPriority;
    private boolean isAscending;

    public CategoryComparatorByConfiguration(IntValueHashTable aCategoryToPriority, boolean isAscending) {
			categoryToPriority = aCategoryToPriority;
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

        int prio1 = 0;
        int prio2 = 0;
        // A null table is allowed and makes every category priority 0, so ordering falls back to
        // names alone.
        if (categoryToPriority != null) {
            if (categoryToPriority.containsKey(cat1.getPath())) {
                prio1 = categoryToPriority.get(cat1.getPath());
            } 
            if (categoryToPriority.containsKey(cat2.getPath())) {
                prio2 = categoryToPriority.get(cat2.getPath());
            }
        }

        int bigger = 0;
        if (prio1 > prio2) {
            // A higher priority maps to a negative result, so in ascending mode larger priority
            // values sort first; e.g. priorities 5 and 2 give -1.
            bigger = -1; // higher priority has lower number for sort purpose
        } else if (prio1 < prio2) {
            bigger = 1;
        } else {
            // Equal priorities, including both missing, compare by name; a null name here throws
            // NullPointerException.
            bigger = cat1.getName().compareTo(cat2.getName());
        }
        // Descending simply negates the result, which reverses both the priority order and the
        // name order.
        return (isAscending ? bigger : - bigger);
    }


}
