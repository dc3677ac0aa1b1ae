/*
 * Wraps a list of candidate entries together with the listing operations that produced it,
 * forwarding most list queries to the wrapped list. Lookups by EntryID scan entries and compare
 * IDs with equals, while the CandidateEntry overloads use the list's own element equality. getList
 * hands this object back to a listing operation so it can build a new derived list, with the
 * manager carried along.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CandidateListImpl implements CandidateList, CandidateListableImpl{
	private final DictionaryEditManagerImpl manager;
	/**
	 * Stored by reference, not copied, so clear() empties the list the caller passed in.
	 */
	private final List list;
	private final List listingOperationList = new ArrayList();

	public CandidateListImpl(DictionaryEditManagerImpl manager, List list, ListingOperation operation){
		this.manager = manager;
		this.list = list;
		this.listingOperationList.add(operation);
	}

	public CandidateListImpl(DictionaryEditManagerImpl manager, List list, ListingOperation[] operation){
		this.manager = manager;
		this.list = list;
		for (int i=0; i < operation.length ; i++){
			this.listingOperationList.add(operation[i]);
		}
	}

	/**
	 * Returns a fresh array each call, so callers can change it without touching this list's
	 * record of operations.
	 */
	public ListingOperation[] getAppliedListringOperations(){
		return toListingOperationArray();
	}

	private ListingOperation[] toListingOperationArray(){
		ListingOperation[] operation = new ListingOperation[listingOperationList.size()];
		for (int i=0; i < listingOperationList.size() ; i++){
			operation[i] = (ListingOperation)listingOperationList.get(i);
		}
		return operation;
	}

	public int size(){
		return list.size();
	}

	public boolean isEmpty(){
		return list.isEmpty();
	}

	public boolean contains(CandidateEntry entry){
		return list.contains(entry);
	}

	public Iterator iterator(){
		return list.iterator();
	}

	public boolean containsAll(Collection col){
		return list.containsAll(col);
	}

	public void clear(){
		list.clear();
	}

	public CandidateEntry get(int index){
		return (CandidateEntry)list.get(index);
	}

	/**
	 * Linear scan from the front; each entry must return a non-null EntryID.
	 */
	public boolean contains(EntryID id){
		for (int i=0; i < list.size() ; i++){
			CandidateEntry entry = get(i);
			if (entry.getEntryID().equals(id)){
				return true;
			}
		}
		return false;
	}

	public int indexOf(EntryID id){
		for (int i=0; i < list.size() ; i++){
			CandidateEntry entry = get(i);
			if (entry.getEntryID().equals(id)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans from the end, so with IDs [x, y, x] it returns 2 where indexOf returns 0.
	 */
	public int lastIndexOf(EntryID id){
		for (int i=list.size()-1; i >= 0 ; i--){
			CandidateEntry entry = get(i);
			if (entry.getEntryID().equals(id)){
				return i;
			}
		}
		return -1;
	}

	public int indexOf(CandidateEntry entry){
		return list.indexOf(entry);
	}

	public int lastIndexOf(CandidateEntry entry){
		return list.lastIndexOf(entry);
	}

	public ListIterator listIterator(){
		return list.listIterator();
	}

	public ListIterator listIterator(int index){
		return list.listIterator(index);
	}

	/**
	 * The new list is a view backed by this one's list, so changes through either show in both,
	 * and it keeps the same applied operations.
	 */
	public CandidateList subList(int fromIndex, int toIndex){
		return new CandidateListImpl(
			manager,
			list.subList(fromIndex, toIndex),
			getAppliedListringOperations());
	}

	/**
	 * Only ListingOperationImpl operations are accepted; any other type fails the cast with
	 * ClassCastException.
	 */
	public CandidateList getList(ListingOperation operation) throws DictionaryEditException{
		return ((ListingOperationImpl)operation).getList(this);
	}

	/**
	 * Returns a copy, so operations may reorder or filter the result without changing this list.
	 */
	public List getCandidateEntryList() throws DictionaryEditException{
		return new ArrayList(list);
	}

	public DictionaryEditManagerImpl getManager() throws DictionaryEditException{
		return manager;
	}
}
