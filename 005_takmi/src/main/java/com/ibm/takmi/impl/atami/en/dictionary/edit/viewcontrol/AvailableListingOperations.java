/*
 * Registry of the operation instances offered for English dictionary editing. Each constant is a
 * single instance created when the interface is initialized. Settings such as sort direction or
 * search key made on one are therefore seen by every user of that constant.
 */
package com.ibm.takmi.impl.atami.en.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.dic.edit.viewcontrol.SortOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.CategorySearchOperationImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ConfidenceScoreSortOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.FrequencySortOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ModificationTimeSortOperation;

public interface AvailableListingOperations {
	public static final ListingOperation FREQUENCY_SORT_OEPRATION	=new FrequencySortOperation();
	public static final ListingOperation CONFIDENCE_SCORE_SORT_OPERATION=new ConfidenceScoreSortOperation();
	public static final ListingOperation LEXICAL_SORT_OPERATION		=new LexicalSortOperation();
	public static final ListingOperation COMPOUND_WORD_EN_FILTERING_OPERATION=new CompoundWordEnFilteringOperation();
	public static final ListingOperation SINGLE_WORD_EN_FILTERING_OPERATION=new SingleWordEnFilteringOperation();
	public static final ListingOperation STRING_SEARCH_OPERATION=new StringSearchOperationImpl();
	public static final ListingOperation CATEGORY_SEARCH_OPERATION=new CategorySearchOperationImpl();
  public static final ListingOperation MODIFICATION_TIME_SORT_OPERATION = new ModificationTimeSortOperation();
	/**
	 * Same object as the frequency sort, cast to SortOperation. Initialization fails with
	 * ClassCastException if that class does not implement SortOperation.
	 */
	public static final SortOperation DEFAULT_SORT_OPERATION=(SortOperation)FREQUENCY_SORT_OEPRATION;
	/**
	 * Eight entries, with sorts listed before filters and searches; the default is not listed a
	 * second time.
	 */
	public static final ListingOperation LIST[]={
		FREQUENCY_SORT_OEPRATION,
		CONFIDENCE_SCORE_SORT_OPERATION,
		LEXICAL_SORT_OPERATION,
		MODIFICATION_TIME_SORT_OPERATION,
		COMPOUND_WORD_EN_FILTERING_OPERATION,
		SINGLE_WORD_EN_FILTERING_OPERATION,
		STRING_SEARCH_OPERATION,
		CATEGORY_SEARCH_OPERATION
	};
}
