package com.ibm.takmi.category;

import java.io.Serializable;

/**
 * 
 * This interface represents a predefined category.
 * In the IS module, "category", "subclass" and "facet" are used in a synonymous manner. 
 *
 */
public interface Category extends Serializable {

    /**
     * Comparators below subtract these IDs and compare paths and names, so callers expect these
     * accessors to return stable, non-null values.
     */
    public int getCategoryId();

    public String getPath();

    public String getName();
}
