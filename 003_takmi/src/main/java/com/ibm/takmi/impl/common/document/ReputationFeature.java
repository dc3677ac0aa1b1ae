package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A implementaion class of Feature. ReputationFeature which contains parsed
 * result.
 */
public class ReputationFeature implements Feature {

	private final static Logger logger = Logger.getLogger(ReputationFeature.class.getName());

	/**
	 * ReputationFeature's type
	 */
	public static final String TYPE = "reputation";

	/**
	 * Elements keep insertion order, and duplicates are allowed.
	 */
	private List featureElementList = new ArrayList();

	/**
	 * for performance.
	 */
	private final static ReputationFeatureElement[] EMPTY_ELEMENT_ARRAY = new ReputationFeatureElement[0];

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.takmi.document.Feature#getType()
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * Add one ReputationFeatureElement object to this feature.
	 * 
	 * @param element
	 */
	public void addFeatureElement(final ReputationFeatureElement element) {
		// A null element is rejected so that the returned array never contains null.
		if (element == null) { throw new NullPointerException("Null element."); }

		this.featureElementList.add(element);
	}

	/**
	 * Get ReputationFeatureElement objects contained in this feature.
	 * 
	 * @return ReputationFeatureElement[] .
	 */
	public ReputationFeatureElement[] getFeatureElements() {
		// Each call returns a new array, so changes to it do not affect this feature.
		return (ReputationFeatureElement[]) this.featureElementList.toArray(EMPTY_ELEMENT_ARRAY);
	}
}
