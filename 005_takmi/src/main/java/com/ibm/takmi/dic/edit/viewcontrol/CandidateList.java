/*
 * Declares a list of candidate entries on top of CandidateListable. Entries are reached by
 * position, by entry object or by EntryID, through raw Iterator and ListIterator types, and
 * together with the ListingOperation objects reported for the list.
 */
package com.ibm.takmi.dic.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.CandidateListable;
import com.ibm.takmi.dic.edit.model.EntryID;

import java.util.Collection;

public interface CandidateList extends CandidateListable {

    ListingOperation[] getAppliedListringOperations();
    
    public int size();

    public boolean isEmpty();

    public boolean contains(CandidateEntry o);

    public boolean contains(EntryID id);

    public java.util.Iterator iterator();

    public boolean containsAll(Collection c);

    public void clear();

    public CandidateEntry get(int index);

    public int indexOf(EntryID id);

    public int indexOf(CandidateEntry o);

    public int lastIndexOf(EntryID id);

    public int lastIndexOf(CandidateEntry o);

    public java.util.ListIterator listIterator();

    public java.util.ListIterator listIterator(int index);

    /**
     * Slicing yields another CandidateList, so a slice keeps the EntryID lookups of the whole
     * list.
     */
    public CandidateList subList(int fromIndex, int toIndex);
} // CandidateList
