package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.Feature;

/**
 * A implementaion class of Feature. OriginalXmlFeature which contains entire
 * original XML style string.
 */
public class OriginalXmlFeature implements Feature {

	/**
	 * OriginalXMLFeature's type
	 */
	public static final String TYPE = "originalxml";

	/**
	 * The transient modifier means this string is not carried through Java serialization and is
	 * null after deserialization.
	 */
	private transient String originalXml;

	/**
	 * The constructor of OriginalXMLFeature object. This constructor allows to
	 * get a string such as "<aaa></aaa>".
	 * 
	 * @param originalXml
	 */
	public OriginalXmlFeature(final String originalXml) {
		// The string is stored as given, including null, and is not parsed or checked.
		this.originalXml = originalXml;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.takmi.document.Feature#getType()
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * Get a string of entire XML style string.
	 * 
	 * @return
	 */
	public String getOriginalXmlString() {
		return this.originalXml;
	}

}
