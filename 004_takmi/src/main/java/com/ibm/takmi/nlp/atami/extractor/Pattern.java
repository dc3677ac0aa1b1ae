/*
 * Holds one extraction pattern: category and value strings, reference names, and an ordered list
 * of pattern elements. LinearPatternMatcher.addPattern reads the element list and the reference
 * names. toString renders it as an "mi" element for display, and serialize writes the same element
 * through an XMLSerializer.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Pattern {

	private static final String COPYRIGHT = "Acme Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Acme Ltd. 2006, 2008. All Rights Reserved." +
	  "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been" +
	  " deposited with the U.S. Copyright Office.";

	
	private final String category;
	private final String value;
	private List<String> refNames;
	private List<PatternElement> patternElementList;
	/**
	 * Stored and returned only; LinearPatternMatcher does not read it.
	 */
	private boolean isTree;
	
	public Pattern(String category, String value) {
	    this.category = category;
	    this.value = value;
	    refNames = new ArrayList<String>();
	    patternElementList = new ArrayList<PatternElement>();
	    isTree = false;
	}
	
	public String getCategory() {
	    return category;
	}

	public String getValue() {
	    return value;
	}

	public void addRefName(String refName) {
	    // Names are interned, so the ones passed on to end states share String instances.
	    refNames.add(refName.intern());
	}

  public List<String> getRefNames() {
      return refNames;
  }

	public void addPatternElement(PatternElement patternElement) {
	  patternElementList.add(patternElement);
	}
	
	public List<PatternElement> getPatternElementList() {
	  return patternElementList;
	}

	public boolean isTree() {
	  return isTree;
	}
	public void setTree(boolean isTree) {
	  this.isTree = isTree;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("<mi");
		if (category != null)
			buf.append(" category=\"").append(category).append('"');
		if (value != null)
			buf.append(" value=\"").append(value).append('"');
		buf.append(">" + System.getProperty("line.separator"));
		
		/* selection elements */
        for (int i = 0; i < patternElementList.size(); ++i) {
            PatternElement patternElement = patternElementList.get(i);
            buf.append(patternElement.toString());
        }

		buf.append("</mi>");
		return buf.toString();
	}

  public void serialize(XMLSerializer serializer) throws  PatternMatcherException {
    try {

      // add mi attributes
      AttributesImpl attrs = new AttributesImpl();
      attrs.addAttribute(PatternWriter.PATTERN_NS, null, "category", null, getCategory());
      attrs.addAttribute(PatternWriter.PATTERN_NS, null, "value", null, getValue());

      serializer.startElement(PatternWriter.PATTERN_NS, "mi", null, attrs);

      //selection elements
      Iterator<String> ids = refNames.iterator();
      // Every element receives the same iterator, so names read by one element are not seen by the
      // ones after it.
      for (int i = 0; i < patternElementList.size(); ++i) {
          PatternElement patternElement = patternElementList.get(i);
          patternElement.serialize(serializer, ids);
      }
      serializer.endElement(PatternWriter.PATTERN_NS, "mi", null);

    } catch (SAXException e) {
      // SAX failures from the serializer are rethrown as PatternMatcherException.
      throw new PatternMatcherException(e);
    }
  }

}
