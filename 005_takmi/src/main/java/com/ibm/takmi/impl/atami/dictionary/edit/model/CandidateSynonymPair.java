/*
 * Holds, in two final fields, a candidate entry and the EntryID to attach to it as a synonym
 * candidate; CandidateSetImpl.addSynonym(List) attaches each pair's ID, then stores the accepted
 * IDs as candidates.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.EntryID;

public class CandidateSynonymPair {
    private final CandidateEntry candidateEntry;
    private final EntryID synonymCandidateEntryID;

    public CandidateSynonymPair(CandidateEntry candidateEntry, EntryID synonymCandidateEntryID) {
        this.candidateEntry = candidateEntry;
        this.synonymCandidateEntryID = synonymCandidateEntryID;
    }

    public CandidateEntry getCandidateEntry() {
        return candidateEntry;
    }

    public EntryID getSynonymCandidateEntryID() {
        return synonymCandidateEntryID;
    }
}
