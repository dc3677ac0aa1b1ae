package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;

/**
 * <p>Title: CandidateVisibleEvent</p>
 * <p>Description: This represents the event when the display
 * status of keyword list and its synonyms changes 
 * from "invisible" to "visible" state in the GUI table.</p>
 */

public class CandidateVisibleEvent extends CandidateUpdateEvent {
    /**
     * The array is kept by reference and handed back as is, so changes by the sender or a listener
     * are seen by all.
     */
    private final CandidateEntry[] visibledEntryList;
    /**
     * The sort operation travels with the event so the receiver can reorder the table after
     * showing the entries; it may be null if the sender passed none.
     */
    private final ChangedEntryPreferableSortOperation operation;

    /**
     * Constructor for <code>CandidateVisibleEvent</code>.
     * @param source                source of the event (dictionary edit panel holding the
     *                              candidate entry table)
     * @param visibledEntryList     the keyword list and its synonyms which have
     *                              potential space for data modification operation
     *                              like addition and removal.
     */
    public CandidateVisibleEvent(Object source,
            ChangedEntryPreferableSortOperation op,
            CandidateEntry[] visibledEntryList) {
        super(source);
        this.operation = op;
        this.visibledEntryList = visibledEntryList;
    }

    /**
     * <code>getVisibledEntryList</code> returns list of keyords and its
     * synonyms to be shown in the GUI table.
     * @return CandidateEntry[]      list of keywords and its synonyms
     */
    public CandidateEntry[] getVisibledEntryList() {
        return visibledEntryList;
    }

    public ChangedEntryPreferableSortOperation getOperation() {
        return operation;
    }

}
