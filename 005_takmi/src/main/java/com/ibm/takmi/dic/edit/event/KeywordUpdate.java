package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;

import java.util.List;

/**
 * <p>Title: KeywordUpdate</p>
 * 
 * <p>Description: The class provides a convenience wrapper class for 
 * KeywordEvent's related class KeywordEntry, SynonymEntry and categoryID. It encapsulates
 * a KeywordEntry and its associated SynonymEntry and categoryID list.</p>
 */

public class KeywordUpdate {
    private final KeywordEntry keywordEntry;

    private final SynonymEntry[] synonymEntryList;
    
    private final int[]categoryIdList;

    /**
     * Shared empty arrays returned in place of null, so callers can loop without a null check;
     * being length zero, they cannot be changed.
     */
    private static final SynonymEntry[] EMPTY_SYNONYM = new SynonymEntry[0];
    private static final int[] EMPTY_CATEGORY = new int[0];

    /**
     * Constructor for <code>KeywordUpdate</code>.
     * @param1 keywordEntry     object representing keyword entry to be added (or
     *                          removed)
     * @param2 synonymEntryList synonyms associated with the keyword entry  
     * @param3 categoryIdList 	array of integer category ids 
     */

    public KeywordUpdate(KeywordEntry keywordEntry,
            SynonymEntry[] synonymEntryList, int[] categoryIdList) {
        this.keywordEntry = keywordEntry;
        // Arrays are stored by reference; a null passed here is later read back as an empty array.
        this.synonymEntryList = synonymEntryList;
        this.categoryIdList = categoryIdList;
    }

    /**
     * Constructor for <code>KeywordUpdate</code>.
     * @param1 keywordEntry     object representing keyword entry to be added (or
     *                          removed)
     * While giving the KeywordEntry, the synonym Entry List and Category Id List 
     * will be automatically assigned 
     */

    public KeywordUpdate(KeywordEntry keywordEntry) {
        this.keywordEntry = keywordEntry;
        // Null here means "none"; the getters turn it into the shared empty array.
        this.synonymEntryList = null;
        this.categoryIdList = null;
    }
    
    
    /**
     * Constructor for <code>KeywordUpdate</code>.
     * @param1 keywordEntry     object representing keyword entry to be added 
     * @param2 categoryIdList	array of integer category ids  
     * While giving the KeywordEntry and Category Id List 
     * The synonym Entry List will be automatically assigned for this
     */

    public KeywordUpdate(KeywordEntry keywordEntry, int[] categoryIdList) {
        this.keywordEntry = keywordEntry;
        this.synonymEntryList = null;
        this.categoryIdList = categoryIdList;
    }

    /**
     * <code>getKeywordEntry</code> returns object representing keyword entry
     * in the context of <code>KeywordUpdate</code>.
     * @return KeywordEntry     object representing keyword entry 
     */

    public KeywordEntry getKeywordEntry() {
        return keywordEntry;
    }

    /**
     * <code>getSynonymEntryList</code> returns object representing its corresponding
     * synonym in the context of <code>KeywordUpdate</code> in an array
     * @return SynonymEntry[] array of synonym entry objects
     */

    public SynonymEntry[] getSynonymEntryList() {
        // Never returns null: for example, new KeywordUpdate(entry).getSynonymEntryList().length
        // is 0.
        if (synonymEntryList == null)
            return EMPTY_SYNONYM;
        else
            return synonymEntryList;
    }
    
    /**
     * <code>getCategoryIdList</code> returns the corresponding list of
     * category IDs for the given keyword entry
     * @return int[] category id for the given keyword entry
     */
    public int[] getCategoryIdList() {
        if (categoryIdList == null) {
            // The single-argument constructor gives zero category ids here rather than null.
            return EMPTY_CATEGORY;
        } else
            return categoryIdList;
    }

    /**
     * Utility Function <code>toArray</code> returns list of keyword updates
     * given list of keyword updates.
     * @param list         list of keyword updates given as individual entries of type KeywordUpdate.
     * @returnKeywordUpdate[]     list of keyword updates as in the format returned by 
     *                          <code>getKeywordUpdateList()</code> method.
     */
    public static KeywordUpdate[] toArray(List list) {
        // Null or empty input gives null, not an empty array, so callers must check; two items
        // give an array of length 2.
        if (list != null) {
            if (list.size() >= 1) {
                KeywordUpdate[] keywordUpdateList = new KeywordUpdate[list
                        .size()];
                for (int i = 0; i < list.size(); i++)
                    keywordUpdateList[i] = (KeywordUpdate) list.get(i);
                return keywordUpdateList;
            }
        }
        return null;
    }

}
