/*
 * Holds one integer category and one integer key, and orders pairs by category first and by key
 * only when the categories are equal; for example, (1,9) sorts before (2,0), and (2,0) sorts
 * before (2,3).
 */
package com.ibm.takmi.impl.rdb.document;

import com.ibm.takmi.document.FeatureElement;

public class RdbCatKeyFeatureElement implements FeatureElement, Comparable {
    private int cat;

    private int key;

    public RdbCatKeyFeatureElement(int cat, int key) {
        this.cat = cat;
        this.key = key;
    }

    public int getCat() {
        return cat;
    }

    public int getKey() {
        return key;
    }

    /**
     * This is the raw Comparable entry point, and any argument that is not an element throws
     * ClassCastException here.
     */
    public int compareTo(Object o) {
        return compareTo((RdbCatKeyFeatureElement) o);
    }

    public int compareTo(RdbCatKeyFeatureElement element) {
        if (cat != element.cat) {
            return cat - element.cat;
        } else {
            return key - element.key;
        }
    }
}
