/*
 * Holds one candidate's id, counts, flags and modification time, plus a list of synonym candidates
 * that is created on the first add. addSynonym refuses a second candidate with the same id and
 * links each added candidate back to this entry. The list getter hands out read-only views, and
 * toString renders everything on one line.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.SynonymCandidateEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CandidateEntryImpl implements CandidateEntry {

    private final EntryID entryID;

    private int frequency;

    private double confidenceScore;

    /**
     * Stays null until the first addSynonym or a setSynonymCandidateList call; readers treat null
     * as empty.
     */
    private List synonymCandidateList = null;

    private boolean compoundWord = false;

    private boolean newWord = false;

    private long modificationTime = 0;

    /**
     * Shared read-only empty list returned when no synonym list exists, so the getter never
     * returns null.
     */
    private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList(0));

    /**
     * Returns false without adding when a candidate with an equal EntryID is already present. The
     * check is skipped only when the list has just been created, since it is empty then. The
     * candidate must be a SynonymCandidateEntryImpl for the parent cast to succeed.
     */
    public boolean addSynonym(SynonymCandidateEntry candidate) {
        if (synonymCandidateList == null) {
            synonymCandidateList = new ArrayList();
        } else if (synonymExist(candidate.getEntryID())) {
            return false;
        }
        synonymCandidateList.add(candidate);
        ((SynonymCandidateEntryImpl) candidate).setParent(this);
        return true;
    } // addSynonym

    private boolean synonymExist(EntryID id) {
        for (int i = 0; i < synonymCandidateList.size(); i++) {
            if (((SynonymCandidateEntry) synonymCandidateList.get(i)).getEntryID().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public double getConfidenceScore() {
        return confidenceScore;
    } // getConfidenceScore

    public EntryID getEntryID() {
        return entryID;
    } // getEntryID

    public int getFrequency() {
        return frequency;
    } // getFrequency

    public List getSynonymCandidateList() {
        if (synonymCandidateList == null)
            return EMPTY_LIST;
        // Callers get an unmodifiable view of the live list, so changes go through addSynonym or
        // setSynonymCandidateList.
        return Collections.unmodifiableList(synonymCandidateList);
    } // getSynonymCandidateList

    public boolean hasSynonymCandidate() {
        return (synonymCandidateList != null && synonymCandidateList.size() > 0);
    } // hasSynonymCandidate

    public CandidateEntryImpl(EntryID entry) {
        this.entryID = entry;
    } // CandidateEntryImpl

    public void setConfidenceScore(double p) {
        confidenceScore = p;
    } // setConfidenceScore

    public void setFrequency(int m) {
        frequency = m;
    } // setFrequency

    /**
     * Stores the given list itself, without copying it or setting parents; null returns the entry
     * to the empty state.
     */
    public void setSynonymCandidateList(List synonyms) {
        this.synonymCandidateList = synonyms;
    } // setSynonymCandidateList

    public long getModificationTime() {
        return modificationTime;
    } // getModificationTime

    public void setModificationTime(long millis) {
        modificationTime = millis;
    } // setModificationTime

    /**
     * Example: the entry id text followed by ,freq=5,val=0.8,compound,=[...]. Flags and mtime
     * appear only when set, and the bracketed synonym part only when the list is non-empty.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(entryID.toString());
        buf.append(",freq=").append(frequency);
        buf.append(",val=").append(confidenceScore);
        if (isCompoundWord()) {
            buf.append(",compound");
        }
        if (isNewWord()) {
            buf.append(",newword");
        }
        if (modificationTime != 0) {
            buf.append(",mtime=").append(modificationTime);
        }

        if (synonymCandidateList != null && synonymCandidateList.size() > 0) {
            buf.append(",=[");
            for (int i = 0; i < synonymCandidateList.size(); i++) {
                if (i != 0) {
                    buf.append(",");
                }
                buf.append(synonymCandidateList.get(i).toString());
            }
            buf.append("]");
        }

        return new String(buf);
    }

    public boolean isCompoundWord() {
        return compoundWord;
    } // 複合語

    public void setCompoundWord(boolean value) {
        compoundWord = value;
    } // setCompoundWord

    public boolean isNewWord() {
        return newWord;
    } // 未登録語

    public void setNewWord(boolean value) {
        newWord = value;
    } // setNewWord()

    // Util

    public static CandidateEntry[] toArray(Collection c) {
        // Null in gives null out. Otherwise every element must be a CandidateEntry, or toArray
        // throws ArrayStoreException.
        if (c == null)
            return null;
        return (CandidateEntry[]) c.toArray(new CandidateEntry[c.size()]);
    }

} // CandidateEntryImpl
