/*
 * Declares a sort operation that can be composited with another of its kind into a
 * ListingOperation, and that exposes the changed candidate and keyword entries as arrays.
 */
package com.ibm.takmi.dic.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.KeywordEntry;

public interface ChangedEntryPreferableSortOperation extends SortOperation {

    public ListingOperation composite(ChangedEntryPreferableSortOperation op);

    public CandidateEntry[] getChangedCandidateEntryList();

    public KeywordEntry[] getChangedKeywordEntryList();
} // ChangedEntryPreferableSortOperation
