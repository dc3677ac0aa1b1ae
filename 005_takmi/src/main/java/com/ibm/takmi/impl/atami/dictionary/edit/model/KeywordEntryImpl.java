/*
 * Holds one dictionary keyword entry: its EntryID, a modification time, a list of Integer category
 * IDs and a list of synonym entries. Both lists stay null until the first add or set, and readers
 * treat null as empty by returning a shared empty array or list. The add methods skip category IDs
 * already present. Synonyms are unique by EntryID and never carry this entry's own ID. Each added
 * synonym is given this entry as its parent.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class KeywordEntryImpl implements KeywordEntry {
	
	private EntryID entryID;
	/**
	 * Holds Integer objects; null means no categories to hasCategory, getCategoryIDList and
	 * removeCategory.
	 */
	private List categoryIdList = null;
	private List synonymList = null;
	private long modificationTime = 0;
	
	private static final int[] EMPTY_INT_ARRAY = new int[0];
	private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList(0));
	
	public KeywordEntryImpl(EntryID entryID) {
		super();
		this.entryID = entryID;
	}
	
	public int[] getCategoryIDList() {
		if(categoryIdList == null) return EMPTY_INT_ARRAY;
		return toIntArray(categoryIdList);
	}
	public long getModificationTime(){
		return modificationTime;
	}
	public void setModificationTime(long modificationTime){
		this.modificationTime = modificationTime;
	}
	/**
	 * Keeps the given list itself rather than a copy; its elements must be Integer, since
	 * hasCategory and toIntArray cast them.
	 */
	public void setCategoryIDList(List list) {
		this.categoryIdList = list;
	}
	/**
	 * If the event already have the category, do nothing. 
	 * 
	 * @return true is it's new category ID, otherwise false.
	 */
	public boolean addCategoryID(Integer catID){
		// A null catID throws NullPointerException here, before the list changes.
		if(hasCategory(catID.intValue())) return false;
		if(categoryIdList==null) categoryIdList = new ArrayList();
		categoryIdList.add(catID);	
		return true;
	}
	
	/**
	 * A null array leaves the current list untouched; otherwise the list is replaced as given, so
	 * {3,7,3} becomes [3, 7, 3] with the repeat kept.
	 */
	public void setCategoryIDList(int[] catIDList) {
		if(catIDList == null) return;
		categoryIdList = new ArrayList(catIDList.length);
		for(int i=0; i<catIDList.length; i++){
			categoryIdList.add(new Integer(catIDList[i]));
		}
	}
	public boolean addCategoryID(int catID){
		if(hasCategory(catID)) return false;
		if(categoryIdList==null) categoryIdList = new ArrayList();
		categoryIdList.add(new Integer(catID));	
		return true;
	}
	
	public boolean hasCategory(int catID){
		if(!hasCategory()) return false;
		for(int i=0;i<categoryIdList.size();i++){
			if(((Integer)categoryIdList.get(i)).intValue() == catID) return true;
		}
		return false;
	}

	public boolean hasCategory(){
		return (categoryIdList!= null && categoryIdList.size()>0);
	}
	
	
	public boolean removeCategory(int id){
		if(categoryIdList == null) return false;
		// Passing an Integer selects List.remove(Object), so this removes by value, not by index:
		// removeCategory(7) on [3, 7] drops the 7 rather than position 7.
		if(!categoryIdList.remove(new Integer(id))) return false;
		return true;
	}
	
	
	public boolean addSynonym(SynonymEntry synEntry) {
		// Rejects a synonym whose ID equals this entry's own ID, then one whose ID is already
		// listed.
		if(getEntryID().equals(synEntry.getEntryID())) return false;
		if(containsSynonym(synEntry.getEntryID())) return false;
		if(synonymList == null) synonymList = new ArrayList();  	
		// 加えるsynonymEntryのparentをsetし、circular referenceにする
		((SynonymEntryImpl)synEntry).setParent(this);
		synonymList.add(synEntry);
		return true;
	}
	
	public boolean removeSynonym(EntryID eid){
		if(synonymList == null) return false;
		EntryID synID;
		for(int i=0; i<synonymList.size(); i++){
			synID = ((SynonymEntry)synonymList.get(i)).getEntryID();
			if(synID.equals(eid)){
				Object result = synonymList.remove(i);
				if(result != null) return true; // removed.
			}
		}
		return false;
	}
	
	
	public EntryID getEntryID() {
		return entryID;
	}
	public void setEntryID(EntryID id){ entryID = id;}

	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(entryID.toString());
		// A zero time counts as unset and is left out, so mtime=5 with categories [1,2] prints
		// "<id>,mtime=5,[1,2]".
		if(modificationTime != 0){
			buffer.append(",mtime=");
			buffer.append(modificationTime);
		}		
		// An empty category list still prints ",[]", while an empty synonym list prints nothing.
		if(categoryIdList != null){
			buffer.append(",[");
			for(int i=0; i<categoryIdList.size(); i++){
				if(i!=0) buffer.append(",");
				buffer.append(categoryIdList.get(i));
			}
			buffer.append("]");
		}
		if((synonymList != null) && (synonymList.size() > 0)){
			buffer.append(",=[");
			for(int i=0; i<synonymList.size(); i++){
				if(i!=0) buffer.append(",");
				buffer.append(synonymList.get(i).toString());
			}
			buffer.append("]");
		}
		return new String(buffer);
	}
	
	
	private int[] toIntArray(List a){
		int out[] = new int[a.size()];
		for(int i=0;i<a.size();i++){
			out[i]=((Integer)a.get(i)).intValue();
		}
		return out;
	}
	
	public List getSynonymList()
	{
		// Callers get a read-only view, so changes must go through addSynonym and removeSynonym,
		// which keep the uniqueness and parent rules.
		if(synonymList == null)
			return EMPTY_LIST; // null object pattern
		else
			return Collections.unmodifiableList(synonymList); 
	}
	
	public boolean hasSynonym(){
		return (synonymList != null) && (synonymList.size() > 0);
	}	
	
	/** whether the list includes the entry as synonym.
	 */
	public boolean containsSynonym(EntryID eid) {
		if(synonymList == null) return false;
		for(int i=0;i<synonymList.size();i++){
			if(((SynonymEntry)synonymList.get(i)).getEntryID().equals(eid)) return true;
		}
		return false;
	}

	public static KeywordEntry[] toArray(Collection col){
		// Returns null rather than an empty array for a null or empty collection; a
		// non-KeywordEntry element makes toArray throw ArrayStoreException.
		if(col==null || col.size()<1) return null;
		KeywordEntry[] out = (KeywordEntry[])col.toArray(new KeywordEntry[col.size()]);
		return out;
	}
}
