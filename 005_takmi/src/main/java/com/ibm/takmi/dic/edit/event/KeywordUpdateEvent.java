package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;

import java.util.EventObject;

/**
 * <p>Title: KeywordUpdateEvent</p>
 * <p>Description: This represents the event when keyword list changes
 * or new keywords are loaded in the table. The update event is dispatched
 * when user changes the categories associated with keywords using the GUI
 * dropdown list that is associated with categories in each keyword.</p>
 */

public class KeywordUpdateEvent extends EventObject {
    /**
     * The sort hint shared by all keyword events; null is accepted and passed on.
     */
    private final ChangedEntryPreferableSortOperation operation;

    /**
     * Constructor for <code>KeywordUpdateEvent</code>.
     * @param source    source of the event (dictionary edit panel holding the
     *                  candidate entry table)
     * @param op        operation performed on the keyword entry.
     */
    public KeywordUpdateEvent(Object source, ChangedEntryPreferableSortOperation op) {
        // EventObject throws IllegalArgumentException for a null source, so every event here needs
        // a source.
        super(source);
        this.operation = op;
    }

    public ChangedEntryPreferableSortOperation getOperation() {
        return operation;
    }

}
