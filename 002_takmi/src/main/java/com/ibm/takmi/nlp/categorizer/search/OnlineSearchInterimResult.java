/*
 * Holds the outcome of testing one search condition against a document: a matched flag and three
 * lists of keyword, integer and string feature elements that record where the match came from.
 * Evaluators create a result, set the flag and add elements through the list, array or
 * single-element add methods. The combining constructor merges the lists of child results, so a
 * compound condition carries all of its children's elements. Each list stays null until something
 * non-null is added, so the getters can return null.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.impl.common.document.KeywordFeatureElement;

import java.util.ArrayList;
import java.util.List;

public class OnlineSearchInterimResult {
	
	/**
	 * Starts false, but each constructor overwrites it, and setMatched can change it at any time
	 * regardless of whether any list holds elements.
	 */
	private boolean matched = false; 
	/**
	 * These lists are created on the first non-null add; they hold KeywordFeatureElement,
	 * IntegerFeatureElement and StringFeatureElement objects respectively, matching the typed add
	 * and get methods.
	 */
	private List keywordFeatureElementList;
	private List integerFeatureElementList;
	private List stringFeatureElementList;
	
	public OnlineSearchInterimResult(boolean matched) {
		this.matched = matched;
	}
	
	/**
	 * The matched flag comes from the caller, not from the children, and every child's three lists
	 * are appended in list order. A child whose lists are null adds nothing, because the add
	 * methods return early on null. A non-result entry throws ClassCastException.
	 */
	public OnlineSearchInterimResult(boolean matched, List interimResultList) {
		this.matched = matched;
		for (int i = 0; i < interimResultList.size(); ++i) {
			OnlineSearchInterimResult result = (OnlineSearchInterimResult)interimResultList.get(i);
			this.addKeywordFeatureElements(result.keywordFeatureElementList);
			this.addIntegerFeatureElements(result.integerFeatureElementList);
			this.addStringFeatureElements(result.stringFeatureElementList);
		}
	}
	
	public boolean isMatched() {
		return matched;
	}
	
	public void setMatched(boolean matched) {
		this.matched = matched;
	}
	
	public void addKeywordFeatureElements(List elementList) {
		if (elementList == null) {
			return;
		}
		if (this.keywordFeatureElementList == null) {
			this.keywordFeatureElementList = new ArrayList();
		}
		// addAll copies the references into this result's own list, so later changes to the
		// argument list do not show here; the element objects themselves are shared.
		this.keywordFeatureElementList.addAll(elementList);
	}
	
	public void addIntegerFeatureElements(List elementList) {
		if (elementList == null) {
			return;
		}
		if (this.integerFeatureElementList == null) {
			this.integerFeatureElementList = new ArrayList();
		}
		this.integerFeatureElementList.addAll(elementList);
	}
	
	public void addStringFeatureElements(List elementList) {
		if (elementList == null) {
			return;
		}
		if (this.stringFeatureElementList == null) {
			this.stringFeatureElementList = new ArrayList();
		}
		this.stringFeatureElementList.addAll(elementList);
	}
	
	/**
	 * The array variants add entries one by one, so null entries inside the array are kept; only a
	 * null array is ignored.
	 */
	public void addKeywordFeatureElements(KeywordFeatureElement[] elements) {
		if (elements == null) {
			return;
		}
		if (this.keywordFeatureElementList == null) {
			this.keywordFeatureElementList = new ArrayList();
		}
		for (int i = 0; i < elements.length; ++i) {
			keywordFeatureElementList.add(elements[i]);
		}
	}
	
	public void addIntegerFeatureElements(IntegerFeatureElement[] elements) {
		if (elements == null) {
			return;
		}
		if (this.integerFeatureElementList == null) {
			this.integerFeatureElementList = new ArrayList();
		}
		for (int i = 0; i < elements.length; ++i) {
			integerFeatureElementList.add(elements[i]);
		}
	}
	
	public void addStringFeatureElements(StringFeatureElement[] elements) {
		if (elements == null) {
			return;
		}
		if (this.stringFeatureElementList == null) {
			this.stringFeatureElementList = new ArrayList();
		}
		for (int i = 0; i < elements.length; ++i) {
			stringFeatureElementList.add(elements[i]);
		}
	}
	
	/**
	 * A null element is ignored, unlike a null entry inside an array passed to the array variant.
	 */
	public void addStringFeatureElement(StringFeatureElement element) {
		if (element == null) {
			return;
		}
		if (this.stringFeatureElementList == null) {
			this.stringFeatureElementList = new ArrayList();
		}
		stringFeatureElementList.add(element);
	}
	
	/**
	 * Returns the internal list itself, or null, so a caller that modifies it changes this result.
	 */
	public List getIntegerFeatureElementList() {
		return integerFeatureElementList;
	}
	
	public List getKeywordFeatureElementList() {
		return keywordFeatureElementList;
	}
	
	public List getStringFeatureElementList() {
		return stringFeatureElementList;
	}
	
	/**
	 * Builds a new typed array on each call. Null means no integer list was ever created, while an
	 * addAll of an empty list creates the list and yields a zero-length array.
	 */
	public IntegerFeatureElement[] getIntegerFeatureElements() {
		if (this.integerFeatureElementList == null) {
			return null;
		}
		return (IntegerFeatureElement[])this.integerFeatureElementList.toArray(new IntegerFeatureElement[this.integerFeatureElementList.size()]);
	}
	
	public KeywordFeatureElement[] getKeywordFeatureElements() {
		if (this.keywordFeatureElementList == null) {
			return null;
		}
		return (KeywordFeatureElement[])this.keywordFeatureElementList.toArray(new KeywordFeatureElement[this.keywordFeatureElementList.size()]);
	}
	
	public StringFeatureElement[] getStringFeatureElements() {
		if (this.stringFeatureElementList == null) {
			return null;
		}
		return (StringFeatureElement[])this.stringFeatureElementList.toArray(new StringFeatureElement[this.stringFeatureElementList.size()]);
	}

}
