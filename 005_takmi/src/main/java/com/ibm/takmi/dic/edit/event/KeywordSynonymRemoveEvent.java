package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;

/**
 * <p>Title: KeywordSynonymRemoveEvent</p>
 * <p>Description: This represents the event when the user tries to remove
 * synonyms associated with keywords from the dictionary. 
 * This is dispatched when user clicks the REMOVE SYNONYM button on GUI.</p>
 */

public class KeywordSynonymRemoveEvent extends KeywordUpdateEvent {
    /**
     * Constructor for <code>KeywordSynonymRemoveEvent</code>.
     * @param source            source of the event (table panel)
     */
    public KeywordSynonymRemoveEvent(Object source,
            ChangedEntryPreferableSortOperation op) {
        // Names no synonyms; the receiver decides what to remove from its own state.
        super(source, op);
    }

}
