package com.ibm.takmi.dic.edit.config;

/**
 * This class stores all the preferences for dictionary edit tool which should
 * be loaded from the dictionary.
 */

public class UserConfigurationDictionary {

	public static final int DEFAULT_KEYWORDS_PER_PAGE = 20;

	/**
	 * Starts at 20 until a setter changes it; the setter accepts any int, including zero or
	 * negatives.
	 */
	private int keywordsPerPage = DEFAULT_KEYWORDS_PER_PAGE;

	public int getKeywordsPerPage() {
		return keywordsPerPage;
	}

	public void setKeywordsPerPage(int cnt) {
		keywordsPerPage = cnt;
	}

}
