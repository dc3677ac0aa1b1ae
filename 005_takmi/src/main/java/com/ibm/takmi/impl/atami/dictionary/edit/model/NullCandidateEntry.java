/*
 * Stands in as a candidate entry holding only an EntryID and a modification time. Score and
 * frequency return sentinel values, it has no synonym candidates, and adding one throws.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.SynonymCandidateEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NullCandidateEntry implements CandidateEntry{

    private final EntryID entryID;
    private long modificationTime = 0;

    public NullCandidateEntry(EntryID id){
        this.entryID = id;
    }

    public void addSynonymCandidate(SynonymCandidateEntry c){
        throw new UnsupportedOperationException();
    }

    /**
     * Negative infinity compares below every finite score.
     */
    public double getConfidenceScore(){
        return Double.NEGATIVE_INFINITY;
    }

    public EntryID getEntryID(){
        return entryID;
    }

    public int getFrequency(){
        return -1;
    }

    private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList(0));

    /**
     * One shared read-only empty list is returned to every caller.
     */
    public List getSynonymCandidateList(){
        return EMPTY_LIST;
    }

    public boolean hasSynonymCandidate(){
        return false;
    }

    public boolean isCompoundWord(){
        return false;
    }

    public boolean isNewWord(){
        return false;
    }

    public long getModificationTime(){
        return modificationTime;
    }

    public void setModificationTime(long l){
        this.modificationTime = l;
    }

    /**
     * The mtime part appears only for a non-zero time, while frequency and score always print as
     * null; an entry with time 5 gives its ID text followed by ",mtime=5,freq=null,val=null".
     */
    public String toString(){
        StringBuffer s = new StringBuffer();
        s.append(entryID.toString());

        if (modificationTime != 0) s.append(",mtime=").append(modificationTime);
        s.append(",freq=null").append(",val=null");

        return new String(s);
    }

}
