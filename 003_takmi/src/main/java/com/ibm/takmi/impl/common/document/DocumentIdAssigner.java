package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;

/**
 * This interface can assign an id to a document object. (Note that this
 * assignment is unique in the lifespan of an implemented class.)
 */
public interface DocumentIdAssigner {

    /**
     * To assign an ID to the specified document.
     * 
     * @param document
     *            a document object to assign an ID
     * @throws InternalMilneException
     *             if no valid ID can be assigned
     */
    public void assignID(final Document document)
            throws InternalMilneException;
}
