package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.FeatureElement;

/**
 * This class is a class of the feature element of keyword.
 */
public class KeywordFeatureElement implements FeatureElement {

	/**
	 * INVALID_OCCURRENCE_ID
	 */
	public static final int INVALID_OCCURRENCE_ID = -1;

	private final String category;

	private final String value;

	private int occ_id;

	private int begin;

	private int end;

	/**
	 * The constructor of a class of KeywordFeatureElement that is based on the
	 * contents of a designated category column value.
	 * 
	 * @param category
	 * @param value
	 */
	public KeywordFeatureElement(final String category, final String value) {
		// Both values must be non-null, because hashCode, equals and toString dereference them.
		if (category == null || value == null) { throw new NullPointerException("Null arguments : (category,value)=("
				+ category + "," + value + ")"); }

		this.category = category;
		this.value = value;
		// A new element starts with an occurrence id of -1 (invalid) and positions of -1 until the
		// setters are called.
		this.occ_id = INVALID_OCCURRENCE_ID;
		this.begin = -1;
		this.end = -1;
	}

	/**
	 * setter of begin
	 * 
	 * @param begin
	 */
	final public void setBegin(final int begin) {
		this.begin = begin;
	}

	/**
	 * getter of begin
	 * 
	 * @return int
	 */
	final public int getBegin() {
		return this.begin;
	}

	/**
	 * setter of end
	 * 
	 * @param end
	 */
	final public void setEnd(final int end) {
		this.end = end;
	}

	/**
	 * getter of end
	 * 
	 * @return int
	 */
	final public int getEnd() {
		return this.end;
	}

	/**
	 * The getter method to get category
	 * 
	 * @return category
	 */
	final public String getCategory() {
		return this.category;
	}

	/**
	 * The getter method to get value
	 * 
	 * @return value
	 */
	final public String getValue() {
		return this.value;
	}

	/**
	 * The setter method to set occ_id
	 * 
	 * @param occ_id
	 */
	final public void setOccurrenceID(final int occ_id) {
		this.occ_id = occ_id;
	}

	/**
	 * The getter method to get occ_id
	 * 
	 * @return occ_id
	 */
	final public int getOccurrenceID() {
		return this.occ_id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// hashCode uses only category and value, a subset of the fields that equals compares, so
		// equal elements always hash the same.
		return this.category.hashCode() + this.value.hashCode();
	}

	/*
	 * (non-Javdoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object o) {
		if (!(o instanceof KeywordFeatureElement)) { return false; }
		final KeywordFeatureElement another = (KeywordFeatureElement) o;
		// equals also compares the mutable id and positions, so changing them after insertion into
		// a hashed collection alters equality but not the hash.
		return this.category.equals(another.category) && this.value.equals(another.value)
				&& this.occ_id == another.occ_id && this.begin == another.begin && this.end == another.end;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The occurrence form is used only once an id has been set. The positions are printed as
		// stored, possibly -1.
		if (this.occ_id != INVALID_OCCURRENCE_ID) { return "<kw cat=\"" + this.category + "\" val=\"" + this.value
				+ "\"><occ id=\"" + this.occ_id + "\" begin=\"" + this.begin + "\" end=\"" + this.end + "\"/></kw>"; }
		return "<kw cat=\"" + this.category + "\" val=\"" + this.value + "\"/>";
	}
}
