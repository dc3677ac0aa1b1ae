package com.ibm.takmi.category;

import com.ibm.takmi.InternalMilneException;

/**
 * This interface represents a standard facility to read category tree object 
 * from underlying physical media so that category tree editing operations can be performed.
 *
 */
public interface EditableCategoryTreeReader {

    /**
     * Use this method to read an editable category tree from physical media.
     * 
     * @return Returns editable category tree
     * @throws InternalMilneException
     *
     */
    public EditableCategoryTree read() throws InternalMilneException;

    /**
     * This operation terminates all the category tree reading operations and closes the reader. 
     * Calls to reading operations after the reader is once closed are not allowed.
     * @throws InternalMilneException
     */
    public void close() throws InternalMilneException;    
}
