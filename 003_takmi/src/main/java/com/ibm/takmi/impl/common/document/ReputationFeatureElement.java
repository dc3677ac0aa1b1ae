package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.FeatureElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a class of the each elemnt data of ReputationFeature.
 */
public class ReputationFeatureElement implements FeatureElement {

	private String category;

	private Map attributes;

	/**
	 * The constructor of a class of ReputationFeatureElement.
	 * 
	 * @param category
	 */
	public ReputationFeatureElement(final String category) {
		if (category == null) { throw new NullPointerException("Null category."); }

		// Later calls with the same key replace the earlier value, so each key holds one value.
		this.attributes = new HashMap();
		this.category = category;
	}

	/**
	 * Get the cagtegory of this element.
	 * 
	 * @return category of this element
	 */
	public String getCategory() {
		return this.category;
	}

	/**
	 * Set the specified attribute into this element.
	 * 
	 * @param key
	 * @param value
	 */
	public void setAttribute(final String key, final String value) {
		// Null keys and values are refused, because hashCode and equals call methods on both
		// without checks.
		if (key == null || value == null) { throw new NullPointerException(
				"Null key/value is not allowed."); }

		this.attributes.put(key, value);
	}

	/**
	 * Set the specified attribute into this element.
	 * 
	 * @param key
	 * @param value
	 */
	public void setAttribute(final String key, final int value) {
		if (key == null) { throw new NullPointerException("Null key/value is not allowed."); }

		// Integer values are stored as decimal strings, so setAttribute("n", 3) and
		// setAttribute("n", "3") are indistinguishable.
		this.attributes.put(key, Integer.toString(value));
	}

	/**
	 * Get the value of the specified attribute.
	 * 
	 * @param key
	 * @return value of the attribute
	 */
	public String getAttribute(final String key) {
		return (String) this.attributes.get(key);
	}

	/**
	 * Get keys of attributes set to this element.
	 * 
	 * @return String[]
	 */
	public String[] getAttributeKeys() {
		// The key order follows the HashMap and is unspecified.
		return (String[]) this.attributes.keySet().toArray(new String[0]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// The hash is a sum over the entries, so it does not depend on iteration order, and equal
		// maps give equal hashes.
		int hash = this.category.hashCode();
		final Map.Entry[] entry = (Map.Entry[]) this.attributes.entrySet().toArray(new Map.Entry[0]);

		for (int i = 0; i < entry.length; i++) {
			hash += entry[i].getKey().hashCode() + entry[i].getValue().hashCode();
		}
		return hash;
	}

	/*
	 * (non-Javdoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object o) {
		if (!(o instanceof ReputationFeatureElement)) { return false; }
		final ReputationFeatureElement another = (ReputationFeatureElement) o;
		if (!this.category.equals(another.category)) { return false; }
		// The sizes are checked first, so the one-directional key loop below is enough to prove
		// both maps hold the same entries.
		if (this.attributes.size() != another.attributes.size()) { return false; }

		for (final Iterator iter = this.attributes.keySet().iterator(); iter.hasNext();) {
			final String key = (String) iter.next();
			if (!another.attributes.containsKey(key)
					|| !((String) this.attributes.get(key)).equals((String) another.attributes.get(key))) { return false; }
		}
		return true;
	}
}
