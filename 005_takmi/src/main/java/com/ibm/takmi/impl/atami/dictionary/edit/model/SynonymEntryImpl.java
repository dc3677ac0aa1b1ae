/*
 * Holds the EntryID of one synonym and a link back to the KeywordEntry it belongs to. The ID is
 * fixed at construction, while the parent is null until setParent is called.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;

import java.util.List;

public class SynonymEntryImpl implements SynonymEntry {

	private final EntryID entryID;
	private KeywordEntry parent;
	
	public SynonymEntryImpl(EntryID entryID) {
		this.entryID = entryID;
	}
	
	public EntryID getEntryID() {
		return entryID;
	}

	public KeywordEntry getParent() {
		return parent;
	}
	
	public void setParent(KeywordEntry parent) {
		this.parent = parent;
	}
	
	public String toString() {
		return entryID.toString();
	}
	
	/**
	 * Returns null rather than an empty array for a null or empty list; the cast holds only if
	 * every element is a SynonymEntry.
	 */
	public static SynonymEntry[] toArray(List list) {
		if (list == null || list.size() < 1)
			return null;
		SynonymEntry[] arrays = (SynonymEntry[])list.toArray(new SynonymEntry[list.size()]);
		return arrays;
	}
}
