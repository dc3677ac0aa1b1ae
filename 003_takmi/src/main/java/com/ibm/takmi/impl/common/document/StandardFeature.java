package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A implementaion class of Feature. StandardFeature which contains a part of
 * morpheme feature data.
 */
public class StandardFeature implements Feature {

	private final static Logger logger = Logger.getLogger(StandardFeature.class.getName());

	/**
	 * StandardFeature's type
	 */
	public static final String TYPE = "standard";

	/**
	 * Unlike KeywordFeature, this class does not check or deduplicate occurrence ids, so every
	 * added element is kept, in insertion order.
	 */
	private List featureElementList = new ArrayList();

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

	/**
	 * Add one KeywordFeatureElement object to this feature.
	 * 
	 * @param element
	 */
	public void addElement(final KeywordFeatureElement element) {
		if (element == null) { throw new NullPointerException("Null element."); }

		final String category = element.getCategory();

		// The element is added to the flat list and to its category list together, so getSize
		// equals the total of all category lists.
		this.featureElementList.add(element);

		List/* <KeywordFeatureElement> */featureElementList = null;

		// A null category is a valid HashMap key, but the KeywordFeatureElement constructor
		// already forbids a null category.
		if (this.categoryToFeatureElementsMap.containsKey(category)) {
			featureElementList = (List) this.categoryToFeatureElementsMap.get(category);
		} else {// not exist
			featureElementList = new ArrayList();
			this.categoryToFeatureElementsMap.put(category, featureElementList);
		}

		featureElementList.add(element);
	}

	/**
	 * Get KeywordFeatureElement objects contained in this feature.
	 * 
	 * @return KeywordFeatureElement[] .
	 */
	public KeywordFeatureElement[] getFeatureElements() {
		return (KeywordFeatureElement[]) this.featureElementList.toArray(EMPTY_ELEMENT_ARRAY);
	}

	/**
	 * Get the number of feature elements.
	 * 
	 * @return number of feature elements
	 */
	public int getSize() {
		return this.featureElementList.size();
	}

	/**
	 * getter of features
	 * 
	 * @param category
	 * @return
	 */
	public KeywordFeatureElement[] getFeatureElements(final String category) {
		if (!this.categoryToFeatureElementsMap.containsKey(category)) {
			// An unknown category yields the shared empty array, never null.
			return EMPTY_ELEMENT_ARRAY;
		} else {
			final List/* <KeywordFeatureElement> */featureElementList = (List) this.categoryToFeatureElementsMap
					.get(category);
			return (KeywordFeatureElement[]) featureElementList.toArray(EMPTY_ELEMENT_ARRAY);
		}
	}

}
