/*
 * Declares a list of keyword entries on top of KeywordListable. Entries are reached by position,
 * by entry object or by EntryID, through raw Iterator and ListIterator types, and together with
 * the ListingOperation objects reported for the list.
 */
package com.ibm.takmi.dic.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.KeywordListable;

import java.util.Collection;

public interface KeywordList extends KeywordListable {

    ListingOperation[] getAppliedListringOperations();

    public int size();

    public boolean isEmpty();

    public boolean contains(KeywordEntry o);

    public boolean contains(EntryID id);

    public java.util.Iterator iterator();

    public boolean containsAll(Collection c);

    public void clear();

    public KeywordEntry get(int index);

    public int indexOf(KeywordEntry o);

    public int indexOf(EntryID id);

    public int lastIndexOf(KeywordEntry o);

    public int lastIndexOf(EntryID id);

    public java.util.ListIterator listIterator();

    public java.util.ListIterator listIterator(int index);

    /**
     * Slicing returns another KeywordList rather than a plain List.
     */
    public KeywordList subList(int fromIndex, int toIndex);
} // KeywordList
