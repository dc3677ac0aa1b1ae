package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;

/**
 * This class is an implementation of DocumentIdAssigner interface. It assigns
 * sequential numerical ids from minId up to maxId.
 */
public final class DocumentIdAssignerImpl implements DocumentIdAssigner {

    /**
     * minId, maxId, and currentId are variables representing Ids of a document
     * in running this program.
     */
    private final int minId;

    /**
     * minId, maxId, and currentId are variables representing Ids of a document
     * in running this program.
     */
    private final int maxId;

    /**
     * minId, maxId, and currentId are variables representing Ids of a document
     * in running this program.
     */
    private int currentId;

    /**
     * The constructor of a class of DocumentIDAssignerImpl. minId and maxId
     * represent the minimum and maximum values of the Ids.
     * 
     * @param minId
     * @param maxId
     * @throws InternalMilneException
     *             if minId is negative or greater than maxId
     */
    public DocumentIdAssignerImpl(final int minId, final int maxId)
            throws InternalMilneException {
        // An equal minId and maxId is allowed and yields exactly one id. For example, 5/5 assigns
        // 5 once, and the next call fails.
        if (minId < 0 || minId > maxId) {
            throw new InternalMilneException("Invalid minId/maxId : " + minId
                    + "/" + maxId);
        }

        this.minId = minId;
        this.maxId = maxId;
        this.currentId = this.minId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.impl.common.document.DocumentIdAssigner#assignID(com.ibm.takmi.document.Document)
     */
    public void assignID(final Document document)
            throws InternalMilneException {
        // Once maxId has been assigned, currentId is maxId+1 and every further call throws. If
        // maxId is Integer.MAX_VALUE, the increment overflows to a negative value, so this check
        // never fires.
        if (this.currentId > this.maxId) {
            throw new InternalMilneException(
                    "Too many documents in the iterator, maxId = " + this.maxId);
        }
        // The id is set before the increment, so a failing document.setID does not use up an id.
        document.setID(this.currentId);
        this.currentId++;
    }

    /**
     * Get the minimum value for the id.
     * 
     * @return id
     */
    public int getMinID() {
        return this.minId;
    }

    /**
     * Get the maximum value for the id.
     * 
     * @return id
     */
    public int getMaxID() {
        return this.maxId;
    }
}
