/*
 * Abstract SAX handler that each feature parser extends; a subclass reports the feature type it
 * reads, an optional prerequisite feature, and the feature it built.
 */
package com.ibm.takmi.impl.std.document;

public abstract class FeatureXMLHandler extends org.xml.sax.helpers.DefaultHandler implements com.ibm.takmi.impl.common.document.FeatureHandler{
	public abstract String getFeatureType();
	
	public abstract String getPrerequisiteFeatureType ();
	
	public abstract void setPrerequisiteFeature(com.ibm.takmi.document.Feature f);
	
	public abstract com.ibm.takmi.document.Feature getFeature()
	throws com.ibm.takmi.InternalMilneException;

}
