/*
 * A list of keyword entries that also holds its manager and the ordered chain of listing
 * operations that produced it. The entry list is kept by reference, so reads and clear act on the
 * list the caller passed in. getKeywordEntryList, by contrast, gives operations a fresh copy to
 * sort or filter. A further operation is applied through getList, which calls the operation back
 * with this list. The sort and filter operations here then build a new KeywordListImpl whose chain
 * is this list's chain plus themselves.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class KeywordListImpl implements KeywordList, KeywordListableImpl {
	private final DictionaryEditManagerImpl manager;
	private final List list; // KeywordEntryCollection

	/**
	 * Holds operations in the order they were applied; getAppliedListringOperations copies it into
	 * a new array on every call, so changes to the returned array don't reach this list.
	 */
	private final List listingOperationList = new ArrayList();


	public KeywordListImpl(DictionaryEditManagerImpl manager, List list,
			ListingOperation op) {
		this.manager = manager;
		this.list = list;
		this.listingOperationList.add(op);
	}


	public KeywordListImpl(DictionaryEditManagerImpl manager, List list,
			ListingOperation[] ops) {
		this.manager = manager;
		this.list = list;
		// ops must be non-null; its elements are appended in array order.
		for (int i = 0; i < ops.length; i++) {
			listingOperationList.add(ops[i]);
		}
	}


	public ListingOperation[] getAppliedListringOperations() {
		return toListingOperationArray();
	}


	private ListingOperation[] toListingOperationArray() {
		final ListingOperation[] lops = new ListingOperation[listingOperationList
				.size()];
		for (int i = 0; i < listingOperationList.size(); i++) {
			lops[i] = (ListingOperation) listingOperationList.get(i);
		}
		return lops;
	}


	public int size() {
		return list.size();
	}


	public boolean isEmpty() {
		return list.isEmpty();
	}


	public boolean contains(KeywordEntry o) {
		return list.contains(o);
	}


	public Iterator iterator() {
		return list.iterator();
	}


	public boolean containsAll(Collection c) {
		return list.containsAll(c);
	}


	public void clear() {
		list.clear();
	}


	public KeywordEntry get(int i) {
		return (KeywordEntry) list.get(i);
	}


	public boolean contains(EntryID id) {
		// Matches by entry ID rather than by entry equality, with a linear scan; contains, indexOf
		// and lastIndexOf taking an EntryID each cost O(n).
		for (int i = 0; i < size(); i++) {
			final KeywordEntry kw = get(i);
			if (kw.getEntryID().equals(id)) {
				return true;
			}
		}
		return false;
	}


	public int indexOf(EntryID id) {
		for (int i = 0; i < size(); i++) {
			final KeywordEntry kw = get(i);
			if (kw.getEntryID().equals(id)) {
				return i;
			}
		}
		return -1;
	}


	public int lastIndexOf(EntryID id) {
		// Scans from the end so the last match is found first; -1 means no match, and an empty
		// list also returns -1.
		for (int i = size() - 1; i >= 0; i--) {
			final KeywordEntry kw = get(i);
			if (kw.getEntryID().equals(id)) {
				return i;
			}
		}
		return -1;
	}


	public int indexOf(KeywordEntry o) {
		return list.indexOf(o);
	}


	public int lastIndexOf(KeywordEntry o) {
		return list.lastIndexOf(o);
	}


	public ListIterator listIterator() {
		return list.listIterator();
	}


	public ListIterator listIterator(int index) {
		// A negative index falls back to an iterator at the start instead of throwing.
		if (index < 0) {
			return list.listIterator();
		}
		return list.listIterator(index);
	}


	public KeywordList subList(int fromIndex, int toIndex) {
		// The sublist is a view backed by this list, so changes made through it show up here; it
		// keeps the same operation chain.
		return new KeywordListImpl(manager, list
				.subList(fromIndex, toIndex),
				getAppliedListringOperations());
	}


	public KeywordList getList(ListingOperation obj)
			throws DictionaryEditException {
		// The operation must implement ListingOperationImpl, or the cast throws
		// ClassCastException.
		return ((ListingOperationImpl) obj).getList(this);
	}


	public List getKeywordEntryList() {
		// Returns a copy, so operations can sort or filter it without reordering this list.
		return new ArrayList(list);
	}


	public DictionaryEditManagerImpl getManager() {
		return manager;
	}

}
