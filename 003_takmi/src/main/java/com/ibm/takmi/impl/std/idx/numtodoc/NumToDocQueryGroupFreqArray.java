/*
 * Holds the parameters of one index-reader query: a category ID, an optional list of document IDs
 * to search, an offset and width, a reduced flag and a text entry. Both constructors pass through
 * the three-argument one, so category, offset and width are always set, while docIdList stays null
 * when the all-documents constructor is used. Fields are plain mutable state with no validation.
 */
package com.ibm.takmi.impl.std.idx.numtodoc;

import com.ibm.takmi.idx.IndexReaderQuery;

public class NumToDocQueryGroupFreqArray implements IndexReaderQuery {

	private int categoryID;
	private int[] docIdList;

	private int offset;
	private int width;
	private boolean isReduced; 

	private String textEntry;

	/**
	 * サーチをする文書IDのリストを指定するコンストラクタ
	 * @param categoryID
	 * @param docIdList
	 * @param offset
	 * @param width
	 */
	public NumToDocQueryGroupFreqArray(int categoryID, int[] docIdList, int offset, int width) {
		this(categoryID, offset, width);
		// The array is kept by reference as passed; a null here leaves the query in the same state
		// as the all-documents constructor.
		this.docIdList = docIdList;
	}

	/**
	 * すべての文書を対象にする場合のコンストラクタ
	 * @param categoryID
	 * @param offset
	 * @param width
	 */
	public NumToDocQueryGroupFreqArray(int categoryID, int offset, int width) {
		this.categoryID = categoryID;
		setOffset(offset);
		setWidth(width);
	}
	
	public int getCategoryId(){
		return categoryID;
	}

	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	public void setIsReduced(boolean isReduced)
	{
		this.isReduced = isReduced;
	}
	public boolean getIsReduced()
	{
		return this.isReduced;
	}

	/**
	 * @return Returns the docIdList.
	 */
	public int[] getDocIdList() {
		return docIdList;
	}
	public String getTextEntry(){
		return textEntry;
	}
	public void setTextEntry(String textEntry){
		this.textEntry = textEntry;
	}
}
