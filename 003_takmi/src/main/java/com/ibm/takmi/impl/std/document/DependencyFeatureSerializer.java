package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.DependencyFeature;
import com.ibm.takmi.impl.common.document.DependencyFeatureElement;
import com.ibm.takmi.impl.common.document.FeatureSerializer;

import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class is for serializing a DependencyFeature object into a XML format
 * associated with the MIML DTD. 
 */
public class DependencyFeatureSerializer implements FeatureSerializer {

   /**
    * These indexes must match the order in which the constructor adds attributes: cat, src, dst.
    */
   private static final int INDEX_ATTR_FEATURE_TYPE = 0;
   private static final int INDEX_ATTR_ENTRY_CAT = 0;
   private static final int INDEX_ATTR_ENTRY_SRC = 1;
   private static final int INDEX_ATTR_ENTRY_DST = 2;
   
   /**
    * The attribute sets are built once and rewritten for each entry, so one instance must not
    * serialize two features at the same time.
    */
   private final XMLSerializer xmlSerializer;
   private final AttributesImpl featureAttr;
   private final AttributesImpl elementAttr;

   /**
    * It creates the DependencyFeatureSerializer.
    *
    * @param xmlSerializer the XMLSerializer to output XML.
    * @throws NullPointerException if the xmlSerializer is null. 
    */
   public DependencyFeatureSerializer(XMLSerializer xmlSerializer) {
      if (xmlSerializer == null) {
         throw new NullPointerException("Null XMLSerializer.");
      }
      this.xmlSerializer = xmlSerializer;
      featureAttr = new AttributesImpl();
      elementAttr = new AttributesImpl();

      // The entry attributes start empty and are filled in for each element by serialize.
      featureAttr.addAttribute("", "type", "", "", "dependency");
      elementAttr.addAttribute("", "cat", "", "", "");
      elementAttr.addAttribute("", "src", "", "", "");
      elementAttr.addAttribute("", "dst", "", "", "");
   }

   /**
    * The return value is <code>"dependency"</code>
    *
    * @see com.ibm.takmi.impl.common.document.FeatureSerializer#getType()
    */
   public String getType() {
      return "dependency";
   }

   /**
    * The return value is <code>DependencyFeature.class</code>
    *
    * @see com.ibm.takmi.impl.common.document.FeatureSerializer#getFeatureClass()
    */
   public Class getFeatureClass() {
      return DependencyFeature.class;
   }

   /**
    * It converts the Feature into a XML.
    *
    * @see com.ibm.takmi.impl.common.document.FeatureSerializer#serialize(Feature)
    * @throws InternalMilneException if the type of the Feature is not "dependency",
    * or this method fail to output XML.
    */
   public void serialize(Feature feature) throws InternalMilneException {
      // This is a reference comparison, so it passes only when getType returns the same interned
      // "dependency" literal. An equal string built at run time would be rejected.
      if ("dependency" != feature.getType()) {
         throw new InternalMilneException("Tye type of the given feature [" + feature.getType() + "] is invalid.");
      }
      DependencyFeatureElement[] featureElements = ((DependencyFeature) feature).getFeatureElements();
      try {
         xmlSerializer.startElement("", "feature", "", featureAttr);
         for (int i = 0; i < featureElements.length; i++) {
            String category = featureElements[i].getCategory();
            // The entry stores the occurrence IDs of its two keyword elements, and
            // DependencyFeatureHandler resolves them when reading back, so the keyword feature
            // must be written too.
            int srcID = featureElements[i].getSource().getOccurrenceID();
            int dstID = featureElements[i].getDestination().getOccurrenceID();
            elementAttr.setAttribute(INDEX_ATTR_ENTRY_CAT, "", "cat", "", "", category);
            elementAttr.setAttribute(INDEX_ATTR_ENTRY_SRC, "", "src", "", "", Integer
                                     .toString(srcID));
            elementAttr.setAttribute(INDEX_ATTR_ENTRY_DST, "", "dst", "", "", Integer
                                     .toString(dstID));
            // Each entry is an empty element that carries all its data in attributes.
            xmlSerializer.startElement("", "entry", "", elementAttr);
            xmlSerializer.endElement("entry");
         }
         xmlSerializer.endElement("feature");
      } catch (SAXException e) {
         throw new InternalMilneException(e);
      }
   }
}
