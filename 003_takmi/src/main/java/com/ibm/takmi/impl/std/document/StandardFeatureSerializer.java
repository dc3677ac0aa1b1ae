/*
 * Writes one standard feature into an XML stream through a caller-supplied XMLSerializer, as a
 * feature element holding one kw element per distinct category/value pair and one empty occ
 * element per occurrence. serialize first groups the feature's keyword elements into a HashMap
 * keyed by NameValuePair, then walks the keys and emits SAX start/end events. The attribute sets
 * are built once in the constructor and overwritten in place for every element written, so the
 * serializer's fields are shared state between calls. getFeatureClass resolves the handled feature
 * class by name once and caches it in a static field.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.FeatureSerializer;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.util.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a standard feature as XML. <p/>
 *
 */
public class StandardFeatureSerializer implements FeatureSerializer {
  
  /**
   * Passed to toArray only as a type hint, so the key set comes back as a NameValuePair[].
   */
  private static final NameValuePair[] EMPTY_PAIR_ARRAY = new NameValuePair[0];
  
  /**
   * Positions within the preset attribute sets; each must match the order in which the constructor
   * adds that attribute, because serialize overwrites values by index rather than by name.
   */
  private static final int INDEX_ATTR_FEATURE_TYPE = 0;
  private static final int INDEX_ATTR_KW_CAT = 0;
  private static final int INDEX_ATTR_KW_VAL = 1;
  private static final int INDEX_ATTR_OCC_ID = 0;
  private static final int INDEX_ATTR_OCC_BEGIN = 1;
  private static final int INDEX_ATTR_OCC_END = 2;
  
  private final XMLSerializer xmlSerializer;
  /**
   * Built once and refilled for each kw and occ element, so one instance can serve only one
   * serialize call at a time.
   */
  private final AttributesImpl featureAttr;
  private final AttributesImpl elementAttr;
  private final AttributesImpl occAttr;
  
  /**
   * @param xmlSerializer
   * @throws NullPointerException if the given xmlSerializer is null.
   */
  public StandardFeatureSerializer(XMLSerializer xmlSerializer) {
    if (xmlSerializer == null) {
      throw new NullPointerException("Null XMLSerializer.");
    }
    this.xmlSerializer = xmlSerializer;
    this.featureAttr = new AttributesImpl();
    this.elementAttr = new AttributesImpl();
    this.occAttr = new AttributesImpl();
    
    // The type value is fixed; the cat, val, id, begin and end entries start empty and only
    // reserve their index slots for later setAttribute calls.
    this.featureAttr.addAttribute("", "type", "", "", "standard");
    this.elementAttr.addAttribute("", "cat", "", "", "");
    this.elementAttr.addAttribute("", "val", "", "", "");
    this.occAttr.addAttribute("", "id", "", "", "");
    this.occAttr.addAttribute("", "begin", "", "", "");
    this.occAttr.addAttribute("", "end", "", "", "");
  }

  /**
   * @see FeatureSerializer#getType()
   */
  public String getType() {
    return "standard";
  }
  
 /**
  * @see FeatureSerializer#getFeatureClass()
  */
  public Class getFeatureClass() {
    // Resolves the class by name on first use and caches it in the static field, so later calls
    // skip the lookup.
    return StandardFeatureSerializer.standardFeatureClass == null 
    	? (StandardFeatureSerializer.standardFeatureClass = StandardFeatureSerializer.classForName("com.ibm.takmi.impl.common.document.StandardFeature")) 
    	: StandardFeatureSerializer.standardFeatureClass;
  }
  
  /**
   * @see FeatureSerializer#serialize(Feature)
   */
  public void serialize(Feature feature) throws InternalMilneException {
    if ("standard" != feature.getType()) {
      throw new InternalMilneException("Tye type of the given feature ["
          + feature.getType() + "] is invalid.");
    }
    KeywordFeatureElement[] elements = ((StandardFeature)feature).getFeatureElements();
    // Maps each category/value pair to the list of its elements that carry an occurrence, so a
    // pair seen several times yields one kw element with several occ children.
    Map map = new HashMap();
    List list;
    for (int i=0; i<elements.length; i++) {
      String cat = elements[i].getCategory();
      String val = elements[i].getValue();
      NameValuePair pair = new NameValuePair(cat, val);
      if (map.containsKey(pair)) {
        // An element with occurrence ID -1 still creates its pair's entry, so it produces a kw
        // element, but it adds no occ child.
        if (elements[i].getOccurrenceID() != -1)
          ((List)map.get(pair)).add(elements[i]);
      } else {
        list = new ArrayList();
        if (elements[i].getOccurrenceID() != -1)
          list.add(elements[i]);
        map.put(pair, list);
      }
    }
    
    NameValuePair[] keys;
    try {
      xmlSerializer.startElement("", "feature", "", this.featureAttr);
      // Keys come back in HashMap order, so kw elements need not follow the input order of the
      // elements.
      keys = (NameValuePair[])map.keySet().toArray(EMPTY_PAIR_ARRAY);
      for (int i=0; i<keys.length; i++) {
        this.elementAttr.setAttribute(INDEX_ATTR_KW_CAT, "", "cat", "", 
            null, keys[i].getName());
        this.elementAttr.setAttribute(INDEX_ATTR_KW_VAL, "", "val", "", 
            null, keys[i].getValue());
        xmlSerializer.startElement("", "kw", "", this.elementAttr);
        list = (List)map.get(keys[i]);
        int listSize = list.size();
        int occId, begin, end;
        KeywordFeatureElement element;
        // For elements (A,x,id 3,0-5), (A,x,id -1) and (B,y,id 7,10-12) this writes kw A/x with
        // one occ id=3 begin=0 end=5, and kw B/y with one occ id=7 begin=10 end=12.
        for (int j=0; j<listSize; j++) {
          element = (KeywordFeatureElement)list.get(j);
          occId = element.getOccurrenceID();
          begin = element.getBegin();
          end = element.getEnd();
          this.occAttr.setAttribute(INDEX_ATTR_OCC_ID, "", "id", "", 
              null, Integer.toString(occId));
          this.occAttr.setAttribute(INDEX_ATTR_OCC_BEGIN, "", "begin", "", 
              null, Integer.toString(begin));
          this.occAttr.setAttribute(INDEX_ATTR_OCC_END, "", "end", "", 
              null, Integer.toString(end));
          xmlSerializer.startElement("", "occ", "", this.occAttr);
          xmlSerializer.endElement("occ");
        }
        xmlSerializer.endElement("kw");
      }
      xmlSerializer.endElement("feature");
    } catch (SAXException e) {
      // Wraps any SAX failure, so callers see only InternalMilneException.
      throw new InternalMilneException(e);
    }
  }
  
static Class standardFeatureClass;

/**
 * Turns a missing class into an unchecked NoClassDefFoundError that keeps the
 * ClassNotFoundException as its cause.
 */
static Class classForName(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException localClassNotFoundException) {
                throw (NoClassDefFoundError) new NoClassDefFoundError()
                  .initCause(localClassNotFoundException);
            }
    }

}
