package com.ibm.takmi.ie.model;

/**
 * Replacement of an expression range by category ids or strings
 */
public class ExpressionReplacement {
	/**
	 * Location data
	 */
	private final int begin;
	/**
	 * begin and end are stored without checks; nothing here enforces begin <= end.
	 */
	private final int end;
	/** CategoryIDList for label */
	private final Integer[] categoryIdList;
	/**
	 * StringList for label
	 */
	private String[] stringList;
	/**
	 * local unique ID
	 */
	int localID;

	/**
	 * @return Returns the localID.
	 */
	public int getLocalID() {
		return localID;
	}
	/**
	 * @param localID The localID to set.
	 */
	public void setLocalID(int localID) {
		this.localID = localID;
	}

	/**
	 * Constructor
	 * @param begin int
	 * @param end int
	 * @param categoryIdList Integer[]
	 * @param stringList String[]
	 */
	public ExpressionReplacement(int begin, int end, Integer[] categoryIdList,
			String[] stringList) {
		this.begin = begin;
		this.end = end;
		// The arrays are stored by reference, so the caller's later changes show up here.
		this.categoryIdList = categoryIdList;
		this.stringList = stringList;
	}

	/**
	 * @return Returns the begin.
	 */
	public int getBegin() {
		return begin;
	}

	/**
	 * @return Returns the end.
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * @return Returns the categoryIdList.
	 */
	public Integer[] getCategoryIdList() {
		return categoryIdList;
	}
	
	/**
	 * @return boolean
	 */
	public boolean hasCategoryIdList() {
	  // Null means the range has no category ids; an empty array still counts as present.
	  return (categoryIdList != null);
	}

	/**
	 * @return Returns the stringList.
	 */
	public String[] getStringList() {
		return stringList;
	}
	
	/**
	 * @return boolean
	 */
	public boolean hasStringList() {
		return (stringList != null);
	}
	
	/**
	 * @param stringList The stringList to set.
	 */
	public void setStringList(String[] stringList) {
		this.stringList = stringList;
	}
}
