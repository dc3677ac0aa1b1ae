/*
 * Synonym candidate identified by a fixed EntryID, with a settable link to its owning
 * CandidateEntry.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.SynonymCandidateEntry;

public class SynonymCandidateEntryImpl implements SynonymCandidateEntry{

    private final EntryID entryID;
    /**
     * Null until setParent is called; nothing here checks or clears it.
     */
    private CandidateEntry parent;

    public EntryID getEntryID(){
        return entryID;
    }

    public SynonymCandidateEntryImpl(EntryID entryID){
        this.entryID = entryID;
    }

    public CandidateEntry getParent(){
        return parent;
    }

    public void setParent(CandidateEntry entry){
        this.parent = entry;
    }

    public String toString(){
        return entryID.toString();
    }
}
