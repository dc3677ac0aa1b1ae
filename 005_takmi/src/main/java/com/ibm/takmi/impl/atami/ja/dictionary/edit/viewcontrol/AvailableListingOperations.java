/*
 * Shared, single instances of every listing operation, created once when the interface is first
 * used. Callers that change state on one of them, such as the string search key, change it for
 * every user. LIST gives the nine operations it holds, in sort-then-filter-then-search order.
 * DEFAULT_SORT_OPERATION is the frequency sort instance viewed as a SortOperation.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.dic.edit.viewcontrol.SortOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.CategorySearchOperationImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ConfidenceScoreSortOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.FrequencySortOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ModificationTimeSortOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.NewWordFilteringOperation;

public interface AvailableListingOperations
{
    /**
     * One instance serves both as a LIST entry and as the default sort below.
     */
    public static final ListingOperation FREQUENCY_SORT_OEPRATION = new FrequencySortOperation();
    public static final ListingOperation CONFIDENCE_SCORE_SORT_OPERATION = new ConfidenceScoreSortOperation();
    public static final ListingOperation LEXICAL_SORT_OPERATION = new LexicalSortOperation();
    
    public static final ListingOperation COMPOUND_WORD_FILTERING_OPERATION = new CompoundWordJaFilteringOperation();
    public static final ListingOperation NEW_WORD_FILTERING_OPERATION = new NewWordFilteringOperation();

    public static final ListingOperation HIRAGANA_FILTERING_OPERATION = new HiraganaFilteringOperation();
    public static final ListingOperation KATAKANA_FILTERING_OPERATION = new KatakanaFilteringOperation();
    public static final ListingOperation ALPHA_NUMERIC_FILTERING_OPERATION = new AlphaNumericFilteringOperation();
    
    /**
     * This instance holds a mutable search key and option, so all code sharing it sees the last
     * values set.
     */
    public static final ListingOperation STRING_SEARCH_OPERATION = new StringSearchOperationImpl();
    public static final ListingOperation CATEGORY_SEARCH_OPERATION = new CategorySearchOperationImpl();
    public static final ListingOperation MODIFICATION_TIME_SORT_OPERATION =
        new ModificationTimeSortOperation();
    
    /**
     * FrequencySortOperation must implement SortOperation, or this cast throws ClassCastException
     * when the interface is initialized.
     */
    public static final SortOperation DEFAULT_SORT_OPERATION = 
        (SortOperation) FREQUENCY_SORT_OEPRATION;
    
    /**
     * Order here is the order in which the operations are exposed to callers that iterate the
     * array.
     */
    public static final ListingOperation[] LIST = new ListingOperation[]
    {
        FREQUENCY_SORT_OEPRATION,
        CONFIDENCE_SCORE_SORT_OPERATION,
        LEXICAL_SORT_OPERATION,
        MODIFICATION_TIME_SORT_OPERATION,
        HIRAGANA_FILTERING_OPERATION,
        KATAKANA_FILTERING_OPERATION,
        ALPHA_NUMERIC_FILTERING_OPERATION,
 	    STRING_SEARCH_OPERATION,
	    CATEGORY_SEARCH_OPERATION,
    };
}
