package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;

/**
 * <p>Title: KeywordRemoveEvent</p>
 * <p>Description: This represents the event when the user tries to remove
 * keywords (and its synonyms if any) from the dictionary.
 * This is dispatched when user clicks the REMOVE button on GUI.</p>
 */

public class KeywordRemoveEvent extends KeywordUpdateEvent {

    /**
     * Held by reference and may be null, because KeywordUpdate.toArray returns null for empty
     * input.
     */
    private final KeywordUpdate[] keywordUpdateList;

    /**
     * Constructor for <code>KeywordRemoveEvent</code>.
     * @param source            source of the event (table panel)
     * @param keywordUpdateList KeywordUpdate[] containing keywords and their
     *                          synonyms which are being removed from 
     *                          dictionary by the user
     */
    public KeywordRemoveEvent(Object source,
            ChangedEntryPreferableSortOperation op,
            KeywordUpdate[] keywordUpdateList) {
        super(source, op);
        this.keywordUpdateList = keywordUpdateList;
    }

    /**
     * <code>getAddKeywordUpdateList</code> returns the list of keywords
     * to be removed within a <code>KeywordRemoveEvent</code>. The KeywordUpdate
     * encapsulates  information on keyword entry, its synonyms and categories.
     * @return KeywordUpdate[]      keywords to be removed
     */
    public KeywordUpdate[] getAddKeywordUpdateList() {
        // Named like the add getter but returns the keywords to remove.
        return keywordUpdateList;
    }

}
