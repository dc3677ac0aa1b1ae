package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;

/**
 * <p>Title: KeywordCategoryAddEvent</p>
 * <p>Description: This represents the event when the user tries to add
 * a new category to the set of categories in the dictionary. This is
 * dispatched when user clicks the "create subcategory" button on GUI.</p>
 */

public class KeywordCategoryAddEvent extends KeywordUpdateEvent {

    /**
     * Same reference as given; it may be null when KeywordUpdate.toArray got an empty or null
     * list.
     */
    private final KeywordUpdate[] keywordUpdateList;

    /**
     * Constructor for <code>KeywordCategoryAddEvent</code>.
     * @param source            source of the event (editable tree panel)
     * @param keywordUpdateList KeywordUpdate[] of keyword entries and 
     *                          their corresponding category id whose category id set 
     *                          changes as a result of adding new category to the
     *                          category tree.
     */
    public KeywordCategoryAddEvent(Object source,
            ChangedEntryPreferableSortOperation op, KeywordUpdate[] keywordUpdateList) {
        super(source, op);
        this.keywordUpdateList = keywordUpdateList;
    }

    /**
     * <code>getAddKeywordUpdateList</code> returns the list of newly added categories,
     * the keyword entries and their synonyms associated with new keyword set.
     * The encapsulated data is to be added within a <code>KeywordCategoryAddEvent</code>.
     * @return KeywordUpdate[]      keywords to be added
     */
    public KeywordUpdate[] getAddKeywordUpdateList() {
        // Returns the stored array itself, so a caller that changes it also changes what other
        // listeners see.
        return keywordUpdateList;
    }

}
