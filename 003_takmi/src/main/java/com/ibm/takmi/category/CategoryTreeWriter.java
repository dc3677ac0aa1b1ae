package com.ibm.takmi.category;

import com.ibm.takmi.InternalMilneException;

/**
 * This interface represents a standard facility to store category tree object into any physical media
 *
 */
public interface CategoryTreeWriter {

    /**
     * Use this method to store <code>tree</code> into any physical media.
     * 
     * @param tree category tree object
     * @throws InternalMilneException
     */
    public void write(CategoryTree tree) throws InternalMilneException;
}
