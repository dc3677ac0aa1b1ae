/*
 * Case-insensitive search filter that keeps entries whose ID string matches the search key under
 * the chosen option.
 */
package com.ibm.takmi.impl.atami.en.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.viewcontrol.StringSearchOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.StringMatchFilteringOperation;

import java.util.Locale;

public class StringSearchOperationImpl extends StringMatchFilteringOperation implements StringSearchOperation {
	private final static String name="string_search_filter";
	/**
	 * Defaults to 1, exact match.
	 */
	private int searchOption=1;
	private String searchKey=null;
	protected boolean match(String string) {
		// With no key set, nothing matches, so with isNot false the filter returns an empty list.
		if (string==null || searchKey==null) return false;
		return stringSearch(string,searchKey);
	}
	// options: 0 = partial, 1 = exact, 2 = prefix, 3 = suffix match
	private boolean stringSearch(String string,String key){
		// The key is already lower-cased by setSearchKey, so "Machine" matches key "mach" under
		// option 2.
		string=string.toLowerCase(Locale.ENGLISH);
		switch (searchOption){
			case 1:
				return string.equals(key);
			case 0:
				return string.indexOf(key)!=-1;
			case 2:
				return string.startsWith(key);
			case 3:
				return string.endsWith(key);
			default:
				// An unknown option fails only when a match is attempted, not when it is set.
				throw new UnsupportedOperationException("Unknown option "+searchOption);
		}
	}

	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String searchKey) {
		// Requires a non-null key.
		this.searchKey =searchKey.toLowerCase(Locale.ENGLISH).intern();
	}

	public void setSearchOption(int searchOption) {
		this.searchOption=searchOption;
	}

	public int getSearchOption() {
		return this.searchOption;
	}

	public String getName() {
		return name;
	}
}
