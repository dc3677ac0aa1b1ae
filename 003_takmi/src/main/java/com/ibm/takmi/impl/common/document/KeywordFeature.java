/*
 * Collects keyword elements and indexes them two ways: by occurrence id in an int-keyed table, and
 * by category in lists kept in insertion order. addElement rejects an unset id and skips a
 * duplicate id with a warning, so the first element with a given id wins. Both indexes are updated
 * together, so each stored element appears once in each. getSize counts distinct occurrence ids.
 */
package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Feature;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A implementaion class of Feature. KeywordFeature which contains keyword/named
 * entity data.
 */
public class KeywordFeature implements Feature {

	private final static Logger logger = Logger.getLogger(KeywordFeature.class.getName());

	/**
	 * KeywordFeature's type
	 */
	public static final String TYPE = "keyword";

	/**
	 * Maps occurrence id to element, one element per id.
	 */
	private final IntKeyHashTable idToFeatureElementTable = new IntKeyHashTable();

	private Map/* <String,List<KeywordFeatureElement> */categoryToFeatureElementsMap = new HashMap();

	/**
	 * for performance.
	 */
	private final static KeywordFeatureElement[] EMPTY_ELEMENT_ARRAY = new KeywordFeatureElement[0];

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.takmi.document.Feature#getType()
	 */
	public String getType() {
		return TYPE;
	}

	public int getSize() {
		return this.idToFeatureElementTable.size();
	}

	/**
	 * Add one KeywordFeatureElement object to this feature.
	 * 
	 * @param element
	 * @throws InternalMilneException
	 */
	public void addElement(final KeywordFeatureElement element) throws InternalMilneException {
		// A null element raises NullPointerException, not InternalMilneException.
		if (element == null) {
			throw new NullPointerException("Null element.");
		}

		final int occ_id = element.getOccurrenceID();
		// An element whose setOccurrenceID was never called still has -1 and is rejected.
		if (occ_id == KeywordFeatureElement.INVALID_OCCURRENCE_ID) {
			throw new InternalMilneException("Invalid occurrence id : " + occ_id);
		} else if (this.idToFeatureElementTable.containsKey(occ_id)) {
			// overriding the previous value disabled.
			logger.log(Level.WARNING, "IUSS0081W Duplicate id : " + occ_id + " and it does not override the previous element.");
			// Returning here keeps the dropped element out of the category lists too. For example,
			// adding two elements with id 5 keeps only the first in both indexes.
			return;
		}

		this.idToFeatureElementTable.put(occ_id, element);

		final String category = element.getCategory();
		List/* <KeywordFeatureElement> */featureElementList = null;

		// The list for a category is created on first use, so a stored list is never empty.
		if (this.categoryToFeatureElementsMap.containsKey(category)) {
			featureElementList = (List) this.categoryToFeatureElementsMap.get(category);
		} else {// not exist
			featureElementList = new ArrayList();
			this.categoryToFeatureElementsMap.put(category, featureElementList);
		}

		featureElementList.add(element);
	}

	/**
	 * getter of features
	 * 
	 * @param occurrenceID
	 * @return
	 */
	public KeywordFeatureElement getFeatureElement(final int occurrenceID) {
		return (KeywordFeatureElement) this.idToFeatureElementTable.get(occurrenceID);
	}

	/**
	 * Get KeywordFeatureElement objects contained in this feature.
	 * 
	 * @return KeywordFeatureElement[] .
	 */
	public KeywordFeatureElement[] getFeatureElements() {
		return (KeywordFeatureElement[]) this.idToFeatureElementTable.values(EMPTY_ELEMENT_ARRAY);
	}

	/**
	 * getter of features
	 * 
	 * @param category
	 * @return
	 */
	public KeywordFeatureElement[] getFeatureElements(final String category) {
		// An unknown or null category returns the shared empty array; element categories are never
		// null.
		if (!this.categoryToFeatureElementsMap.containsKey(category)) {
			return EMPTY_ELEMENT_ARRAY;
		} else {
			final List/* <KeywordFeatureElement> */featureElementList = (List) this.categoryToFeatureElementsMap
					.get(category);
			// toArray returns a new array, so callers cannot change the stored list through it.
			return (KeywordFeatureElement[]) featureElementList.toArray(EMPTY_ELEMENT_ARRAY);
		}
	}

}
