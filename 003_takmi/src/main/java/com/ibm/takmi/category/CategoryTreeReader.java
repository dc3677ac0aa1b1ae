package com.ibm.takmi.category;

import com.ibm.takmi.InternalMilneException;

/**
 * This interface represents a standard facility to read category tree object from any physical media
 * in the hierarchical order in which the categories appear in the tree.
 *
 */
public interface CategoryTreeReader {
    /**
     * Use this method to read a category tree in the hierarchical order.
     * 
     * @return a category tree in the hierarchical order in which the categories appear in the tree
     * @throws InternalMilneException
     */
    public CategoryTree read() throws InternalMilneException;
    
    /**
     * This operation terminates all the category tree reading operations and closes the reader. 
     * Calls to reading operations after the reader is once closed are not allowed.
     * @throws InternalMilneException
     */
    public void close() throws InternalMilneException;
    
}
