package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;

/**
 * <p>Title: KeywordAddEvent</p>
 * <p>Description: This represents the event when the user adds
 * keywords to the dictionary. This is dispatched when user clicks the
 * ADD button on GUI.</p>
 */

public class KeywordAddEvent extends KeywordUpdateEvent {
    /**
     * Stored by reference, not copied; a null list from KeywordUpdate.toArray on an empty list
     * reaches listeners unchanged.
     */
    private final KeywordUpdate[] keywordUpdateList;

    /**
     * Constructor for <code>KeywordAddEvent</code>.
     * @param source            source of the event (add keyword panel)
     * @param keywordUpdateList KeywordUpdate[] of keyword entries and 
     *                          their synonyms which are being added from 
     *                          add keyword panel through the ADD button 
     *                          in the GUI
     */
    public KeywordAddEvent(Object source, ChangedEntryPreferableSortOperation op,
            KeywordUpdate[] keywordUpdateList) {
        // The operation is kept in the base class so every keyword event exposes it through
        // getOperation.
        super(source, op);
        this.keywordUpdateList = keywordUpdateList;
    }

    /**
     * <code>getKeywordUpdateList</code> returns the list of keywords
     * to be added within a <code>KeywordAddEvent</code>.The KeywordUpdate
     * encapsulates the keyword entry, its corresponding synonyms, and its
     * corresponding category ids.
     * @return KeywordUpdate[]      keywords to be added
     */
    public KeywordUpdate[] getKeywordUpdateList() {
        return keywordUpdateList;
    }

}
