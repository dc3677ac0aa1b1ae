/*
 * Writes one text list feature into an XML stream through a caller-supplied XMLSerializer. The
 * feature element carries a fixed type and namespace declaration, and each feature element becomes
 * an empty text element with name, begin and end attributes, written in array order. One attribute
 * set is built in the constructor and overwritten for each text element. getFeatureClass resolves
 * the handled class by name once and caches it statically.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.FeatureSerializer;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;

import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a text list feature as XML.
 *
 */
public class TextListFeatureSerializer implements FeatureSerializer{
	
	/**
	 * Index slots in elementAttr; each must match the order in which the constructor adds name,
	 * begin and end, since serialize overwrites them by position.
	 */
	private static final int INDEX_ATTR_TEXT_NAME = 0;
	private static final int INDEX_ATTR_TEXT_BEGIN = 1;
	private static final int INDEX_ATTR_TEXT_END = 2;
	
	private final XMLSerializer xmlSerializer;
	private final AttributesImpl featureAttr;
	private final AttributesImpl elementAttr;
	
	
	/**
   * @param xmlSerializer
	 * @throws NullPointerException if the given xmlSerializer is null.
   */
	public TextListFeatureSerializer(XMLSerializer xmlSerializer) {
		if (xmlSerializer == null) {
			throw new NullPointerException("Null XMLSerializer.");
		}
		this.xmlSerializer = xmlSerializer;
		this.featureAttr = new AttributesImpl();
		this.elementAttr = new AttributesImpl();
		
		this.featureAttr.addAttribute("", "type", "", "", "textlist");
		// The namespace declaration is emitted as an ordinary attribute on every feature element
		// written.
		this.featureAttr.addAttribute("", "xmlns:lal", "", "", "url:lal");
		this.elementAttr.addAttribute("", "name", "", "", "");
		this.elementAttr.addAttribute("", "begin", "", "", "");
		this.elementAttr.addAttribute("", "end", "", "", "");
	}
	
	/**
	 * @see FeatureSerializer#getType()
	 */
	public String getType(){
		return "textlist";
	}
	
	/**
	 * @see FeatureSerializer#getFeatureClass()
	 */
	public Class getFeatureClass(){
		// Looks up the class on first use and caches it in the static field for later calls.
		return TextListFeatureSerializer.textListFeatureClass == null 
			? (TextListFeatureSerializer.textListFeatureClass = TextListFeatureSerializer.classForName("com.ibm.takmi.impl.common.document.TextListFeature")) 
			: TextListFeatureSerializer.textListFeatureClass;
	}
	
	
	/**
	 * @see FeatureSerializer#serialize(Feature)
	 */
	public void serialize(Feature feature) throws InternalMilneException {
		if ("textlist" != feature.getType()){
			throw new InternalMilneException("Tye type of the given feature [" + feature.getType() + "] is invalid.");
		}
		
		TextListFeatureElement[] elements = ((TextListFeature) feature).getFeatureElements();
		
		try {
			
			this.xmlSerializer.startElement("", "feature", "", this.featureAttr);
			
			// For an element named n spanning 3 to 9 this writes a text element with name="n"
			// begin="3" end="9"; an empty elements array yields an empty feature element.
			for (int i=0; i<elements.length; i++){
				
				this.elementAttr.setAttribute(
						INDEX_ATTR_TEXT_NAME, "", "name", "", null, elements[i].getName());
				this.elementAttr.setAttribute(
						INDEX_ATTR_TEXT_BEGIN, "", "begin", "", null, new Integer( elements[i].getBegin() ).toString());
				this.elementAttr.setAttribute(
						INDEX_ATTR_TEXT_END, "", "end", "", null, new Integer( elements[i].getEnd() ).toString());
				
				this.xmlSerializer.startElement("", "text", "", this.elementAttr);
				this.xmlSerializer.endElement("text");
			}
			
			this.xmlSerializer.endElement("feature");
		}catch(SAXException e){
			// Wraps any SAX failure so callers see only InternalMilneException.
			throw new InternalMilneException(e);
		}
		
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
