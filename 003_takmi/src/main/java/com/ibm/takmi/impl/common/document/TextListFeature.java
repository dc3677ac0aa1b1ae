/*
 * Collects, in insertion order, the text-list elements and name-value attributes of one feature
 * whose type is reported as "textlist". Callers add entries one at a time and read them back as
 * arrays built from the two internal lists.
 */
package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.Feature;
import com.ibm.takmi.util.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class TextListFeature implements Feature {
	public static final String TYPE = "textlist";

	private static final Logger logger = Logger.getLogger(TextListFeature.class.getName());

	/**
	 * Zero-length templates let toArray allocate a correctly typed array of the list's size, and
	 * an empty list returns this same shared empty array.
	 */
	private static final TextListFeatureElement[] EMPTY_ELEMENT_ARRAY = new TextListFeatureElement[0];

	private static final NameValuePair[] EMPTY_NVPAIR_ARRAY = new NameValuePair[0];

	private final List featureElementList = new ArrayList();

	private final List attributeList = new ArrayList();

	public String getType() {
		return TYPE;
	}

	public NameValuePair[] getAttributes() {
		return ((NameValuePair[]) (NameValuePair[]) attributeList.toArray(EMPTY_NVPAIR_ARRAY));
	}

	public void addAttribute(NameValuePair attr) {
		if (attr == null)
			throw new NullPointerException("Null attribute.");
		// Duplicates are kept, and null is rejected before it reaches the list, so every returned
		// entry is non-null.
		attributeList.add(attr);
	}

	public void addFeatureElement(TextListFeatureElement featureElem) {
		if (featureElem == null)
			throw new NullPointerException("Null element.");
		featureElementList.add(featureElem);
	}

	public TextListFeatureElement[] getFeatureElements() {
		return ((TextListFeatureElement[]) (TextListFeatureElement[]) featureElementList.toArray(EMPTY_ELEMENT_ARRAY));
	}

}
