package com.ibm.takmi.impl.common.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.prenlp.PreNLPDocument;
import com.ibm.takmi.util.NameValuePair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An implementation class of the PrePNLPDocument interface.
 */
public class PreNLPDocumentImpl implements PreNLPDocument {
	/**
	 * Shared zero-length array used as the type hint for toArray, so both getters return
	 * NameValuePair arrays with no extra allocation when lists are empty.
	 */
	private static final NameValuePair[] EMPTY_ITEM_ARRAY = new NameValuePair[0];
	private String id;
	private String title;
	private Date date;
	private List itemList = new ArrayList();
	private List textList = new ArrayList();

	/**
	 * A constructor method.
	 */
	public PreNLPDocumentImpl() {
	}
	public String getDocumentID() {
		return id;
	}
	public void setDocumentID(String id) {
		this.id=id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title= title;
	}
	public Date getDate() {
		// A copy is returned so callers can't change the stored date.
		return (date==null) ? null : new Date(date.getTime());
	}
	public void setDate(Date date) {
		// A null date is ignored rather than clearing an earlier one, so the previous value stays
		// in place.
		if (date!=null) this.date =  new Date(date.getTime());
	}
	/**
	 * Each call returns a new array; the pairs inside are the stored objects, not copies.
	 */
	public NameValuePair[] getItems() {
		return (NameValuePair[])itemList.toArray(EMPTY_ITEM_ARRAY);
	}
	public NameValuePair[] getTexts() {
		return (NameValuePair[])textList.toArray(EMPTY_ITEM_ARRAY);
	}
	/**
	 * Adds an item to this PreNLPDocument object.
	 * @param name		an item name
	 * @param value	an item value
	 * @throws	com.ibm.takmi.MilneException
	 */
	public void addItem(String name, String value)throws MilneException {
		// Both parts must be non-null; a converter maps missing values to "" before calling this.
		if (name == null || value == null) {
			throw new MilneException("Invalid arguments : (name, value)=("+name+","+value+")");
		}
		NameValuePair npPair = new NameValuePair(name, value);
		itemList.add(npPair);
	}
	/**
	 * Adds an item to this PreNLPDocument object.
	 * @param item	a NameValuePair object to be added
	 * @throws	com.ibm.takmi.MilneException
	 */
	public void addItem(NameValuePair item)throws MilneException {
		if (item == null) {
			throw new MilneException("Null item.");
		}
		// The pair is stored as given, so later changes to it show through this document.
		itemList.add(item);
	}
	/**
	 * Adds a piece of text data to this PreNLPDocument object.
	 * @param	name	a text name
	 * @param	value	a text value
	 * @throws	com.ibm.takmi.MilneException
	 */
	public void addText(String name,String value)throws MilneException {
		if (name == null || value == null) {
			throw new MilneException("Invalid arguments : (name, value)=("+name+","+value+")");
		}
		NameValuePair npPair = new NameValuePair(name, value);
		// Texts keep insertion order, which the converter relies on when applying its running
		// length limit.
		textList.add(npPair);
	}
	/**
	 * Adds a piece of text data to this PreNLPDocument object.
	 * @param	text	a NameValue with a piece of text data
	 * @throws	com.ibm.takmi.MilneException
	 */
	public void addText(NameValuePair text)throws MilneException {
		if (text == null) {
			throw new MilneException("Null text.");
		}
		textList.add(text);
	}

	public static void main(String[] args) {
	}
}
