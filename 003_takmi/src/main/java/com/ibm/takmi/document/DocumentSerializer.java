package com.ibm.takmi.document;

import com.ibm.takmi.InternalMilneException;

/**
 * An interface representing a serializer of a document.
 *
 */
public interface DocumentSerializer {

    /**
     * This method serializes the specified document.
     * 
     * @param document document to be serialized
     * @throws InternalMilneException when serialization failed.
     */
    public void serialize(Document document) throws InternalMilneException;
    
}
