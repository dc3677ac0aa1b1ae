/*
 * Collects category/key pairs for one document in a sorted set, so getElements returns them in
 * ascending order by category and then by key. Adding a pair equal to one already held leaves the
 * set unchanged, so each distinct pair appears only once.
 */
package com.ibm.takmi.impl.rdb.document;

import com.ibm.takmi.document.Feature;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class RdbCatKeyFeature implements Feature {
    private static final String TYPE = "rdbCatKey";

    /**
     * Elements are kept in their natural order, defined by RdbCatKeyFeatureElement.compareTo.
     */
    private SortedSet catKeySet;

    public RdbCatKeyFeature() {
        catKeySet = new TreeSet();
    }

    public void addElement(RdbCatKeyFeatureElement element) {
        catKeySet.add(element);
    }

    public RdbCatKeyFeatureElement[] getElements() {
        RdbCatKeyFeatureElement elements[] = new RdbCatKeyFeatureElement[catKeySet
                .size()];

        Iterator it = catKeySet.iterator();

        // The array is sized from the set, so the loop reads the iterator exactly to its end, e.g.
        // {(2,1),(1,5)} gives [(1,5),(2,1)].
        for (int i = 0; i < elements.length; i++) {
            elements[i] = (RdbCatKeyFeatureElement) it.next();
        }

        return elements;
    }

    public String getType() {
        return TYPE;
    }

}
