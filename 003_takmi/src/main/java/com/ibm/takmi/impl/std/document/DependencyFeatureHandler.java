/*
 * Builds a DependencyFeature from one feature element of type "dependency" and its entry children,
 * as SAX callbacks are forwarded to it. Each entry's src and dst attributes are integer IDs looked
 * up in a keyword feature, which must be passed to setPrerequisiteFeature before any entry
 * arrives. The two elements found, plus cat, become one DependencyFeatureElement. getFeature hands
 * out the built object and resets the handler so the next feature element can start.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.DependencyFeature;
import com.ibm.takmi.impl.common.document.DependencyFeatureElement;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * DependencyFeatureHandler class is for SAX parser to parser the MIML document and create a DependencyFeature object.
 */
public class DependencyFeatureHandler extends FeatureXMLHandler {
   private static final String FEATURE = "feature";
   private static final String ENTRY = "entry";
   private static final String CAT = "cat";
   private static final String SRC = "src";
   private static final String DST = "dst";
   /**
    * Set only by setPrerequisiteFeature; every entry looks up its src and dst elements here.
    */
   private KeywordFeature keywordFeature;
   /**
    * Non-null from the opening feature element until getFeature takes it; a second feature element
    * while it is set is rejected.
    */
   private DependencyFeature currentFeature;

   /**
    * The return value is <code>DependencyFeature.class</code>.
    *
    * @see FeatureXMLHandler#getFeatureClass()
    */
   public Class getFeatureClass() {
      return DependencyFeature.class;
   }

   /**
    * The return value is <code>"keyword"</code>.
    *
    * @see FeatureXMLHandler#getPrerequisiteFeatureType()
    */
   public String getPrerequisiteFeatureType() {
      return "keyword";
   }

   public void setPrerequisiteFeature(Feature prerequisiteFeature) {
      // A feature of any other type is ignored without error, and keywordFeature keeps its
      // previous value.
      if (prerequisiteFeature != null && prerequisiteFeature.getType().equals(getPrerequisiteFeatureType())) {
         keywordFeature = (KeywordFeature) prerequisiteFeature;
      }
   }

   /**
    * Text content is ignored, because every value of a dependency entry comes from attributes.
    */
   public void characters(char[] cdata, int offset, int length) throws SAXException {
   }

   public void startElement(String nameSpace, String simpleName, String qualifiedName, Attributes attributes)
           throws SAXException {
      // Elements with a namespace URI are skipped entirely.
      if (nameSpace == null || nameSpace.length() == 0) {
         if (DependencyFeatureHandler.FEATURE.equals(simpleName)) {
            if (currentFeature != null) {
               throw new SAXException("Please call getFeature before next call-back process.");
            }

            String featureType = attributes.getValue("", "type");
            if (featureType != null && featureType.equals("dependency")) {
               currentFeature = new DependencyFeature();
            } else {
               throw new SAXException("Invalid currentFeature for this FeatureHandler! type=" + featureType);
            }
         } else if (DependencyFeatureHandler.ENTRY.equals(simpleName)) {
            String cat = attributes.getValue("", "cat");
            String src = attributes.getValue("", "src");
            String dst = attributes.getValue("", "dst");
            if (cat == null || src == null || dst == null) {
               throw new SAXException("Invalid entry : (cat,src,dst)=(" + cat + "," + src + "," + dst + ")");
            } else {
               // A non-numeric src or dst makes parseInt throw NumberFormatException, which
               // reaches the caller as it is, not as a SAXException.
               int srcID = Integer.parseInt(src);
               int dstID = Integer.parseInt(dst);
               // For example, src="3" dst="5" looks up keyword elements 3 and 5; if either one is
               // missing, the parse stops.
               KeywordFeatureElement srcFE = keywordFeature.getFeatureElement(srcID);
               if (srcFE == null) {
                  throw new SAXException("Corresponding src KeywordFeatureElement of ID " + srcID + " does not exist.");
               }

               KeywordFeatureElement dstFE = keywordFeature.getFeatureElement(dstID);
               if (dstFE == null) {
                  throw new SAXException("Corresponding dst KeywordFeatureElement of ID " + dstID + " does not exist.");
               }

               try {
                  DependencyFeatureElement depFE = new DependencyFeatureElement(cat, srcFE, dstFE);
                  currentFeature.addFeatureElement(depFE);
               } catch (InternalMilneException e) {
                  // The original exception is kept as the cause.
                  throw new SAXException(e);
               }
            }
         }
      }

   }

   public void endElement(String nameSpace, String simpleName, String qualifiedName) throws SAXException {
   }

   public Feature getFeature() {
      // If no feature element has been seen since the last call, an empty DependencyFeature is
      // returned rather than null.
      if (currentFeature == null) {
         return new DependencyFeature();
      } else {
         DependencyFeature feature = currentFeature;
         // Clearing the field here lets the next feature element pass the check in startElement.
         currentFeature = null;
         return feature;
      }
   }

   public String getFeatureType() {
      return "dependency";
   }
}
