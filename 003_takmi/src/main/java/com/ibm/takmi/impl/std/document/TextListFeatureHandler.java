/*
 * Rebuilds a text list feature from SAX callbacks. A feature element with type textlist starts a
 * new TextListFeature, and each following text element adds one element with a name and a
 * begin/end pair. The caller must collect the result with getFeature before the next feature
 * element arrives; getFeature hands over the built feature and clears the handler for reuse.
 * Character data, end tags and prerequisite features are ignored.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextListFeatureHandler extends FeatureXMLHandler {
	
	// Element and attribute names
	private static final String FEATURE	= "feature";
	private static final String TEXT		= "text";
	private static final String NAME				= "name";
	private static final String BEGIN		= "begin";
	private static final String END			= "end";
	
	/**
	 * Holds the feature under construction from its feature tag until getFeature takes it; while
	 * it is non-null a new feature tag is rejected.
	 */
	private TextListFeature currentFeature;
	private TextListFeatureElement currentElement;
	
	
	/**
	 * @see FeatureHandler#getFeatureClass()
	 */
	public Class getFeatureClass() {
		return TextListFeatureHandler.textListFeatureClass == null 
			? (TextListFeatureHandler.textListFeatureClass = TextListFeatureHandler.classForName("com.ibm.takmi.impl.common.document.TextListFeature")) 
			: TextListFeatureHandler.textListFeatureClass;
	}
	
	
	/**
	 * @see FeatureHandler#getPrerequisiteFeatureType()
	 */
	public String getPrerequisiteFeatureType() {
		return null;
	}
	
	
	/**
	 * @see FeatureHandler#setPrerequisiteFeature(Feature)
	 */
	public void setPrerequisiteFeature(Feature f) {
		return;
	}
	
	
	/**
	 * @see FeatureHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
		throws SAXException {
	}
	
	
	/**
	 * @see FeatureHandler#startElement(String, String, String, Attributes)
	 */
	public void startElement(
			String namespaceURI,
			String localName,
			String qualifiedName,
			Attributes attr)
		throws SAXException {
		
		// Only elements without a namespace are handled; all others pass through unchanged.
		if(namespaceURI == null || namespaceURI.length() == 0){
			
			if (FEATURE.equals(localName)) {
				
				// Guards against a second feature tag arriving before the previous feature was
				// taken by getFeature.
				if(currentFeature != null){
					throw new SAXException("Please call getFeature before next call-back process.");
				}
				
				String type = attr.getValue("", "type");
				
				if(type == null || !type.equals("textlist")){
					throw new SAXException("Invalid currentFeature for this FeatureHandler! type="
							+ type);
				}
				
				currentFeature = new TextListFeature();
				
			} else if (TEXT.equals(localName)) {
				String name = attr.getValue("", NAME);
				String begin = attr.getValue("", BEGIN);
				String end = attr.getValue("", END);
				
				if(name == null || begin == null || end == null){
					throw new SAXException("Invalid standard : (name,begin,end)=(" +
							name + "," + begin + "," + end + ")");
				}
			
				// The begin and end strings are parsed as decimal integers, e.g. begin "3" and end
				// "9" give an element spanning 3 to 9; a non-numeric value raises
				// NumberFormatException rather than SAXException.
				currentElement = new TextListFeatureElement(
						Integer.valueOf( begin ).intValue(),
						Integer.valueOf( end ).intValue());
				
				currentElement.setName(name);
				
				currentFeature.addFeatureElement(currentElement);
			}
		}
	}
	
	
	/**
	 * @see FeatureHandler#endElement(String, String, String)
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName)
		throws SAXException {
	}
	
	
	/**
	 * @see FeatureHandler#getFeature()
	 */
	public Feature getFeature() {
	
		if (currentFeature == null) { 
			// With no feature built, an empty TextListFeature is returned so that callers never
			// receive null.
			return new TextListFeature(); // MUST NOT return null
		}
		
		Feature feature = currentFeature; // Memorizing
		
		// Clearing the field lets the next feature tag start a fresh feature.
		currentFeature = null; // Ready for the next feature
		
		return feature;
	}
	
	
	/**
	 * @see FeatureHandler#getFeatureType()
	 */
	public String getFeatureType() {
		return "textlist";
	}
	
	
static Class textListFeatureClass;

static Class classForName(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException localClassNotFoundException) {
                throw (NoClassDefFoundError) new NoClassDefFoundError()
                  .initCause(localClassNotFoundException);
            }
    }

}
