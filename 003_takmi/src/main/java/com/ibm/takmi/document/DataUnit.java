package com.ibm.takmi.document;

/**
 * Interface representing a data unit identified by an ID.
 *
 */
public interface DataUnit {

    /**
     * Returns the unique ID of a data unit.
     * 
     * @return unique ID
     */
    public int getID();
}
