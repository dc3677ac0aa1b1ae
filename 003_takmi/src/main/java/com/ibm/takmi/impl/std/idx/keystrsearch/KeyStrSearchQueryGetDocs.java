package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.idx.IndexReaderQuery;

/**
 * Query asking for the documents having a keyword of the given category whose string contains
 * keyword, optionally limited to one text entry.
 */
public class KeyStrSearchQueryGetDocs implements IndexReaderQuery {
	private Category category;
	private String keyword;
	private String textEntry;

	/**
	 * コンストラクタ
	 * 
	 * @param category 検索対象のカテゴリ
	 * @param keyword 検索文字列
	 */
	public KeyStrSearchQueryGetDocs(Category category, String keyword) {
		super();
		// textEntry stays null here, so a new query covers every text entry until setTextEntry is
		// called.
		this.category = category;
		this.keyword = keyword;
	}
	/**
	 * @return Returns the category.
	 */
	public Category getCategory() {
		return category;
	}
	/**
	 * @return Returns the keyword.
	 */
	public String getKeyword() {
		return keyword;
	}
	public String getTextEntry() {
		return this.textEntry;
	}
	/**
	 * Left null, the query targets the index of all text entries.
	 */
	public void setTextEntry(String textEntry) {
		this.textEntry = textEntry;
	}
}
