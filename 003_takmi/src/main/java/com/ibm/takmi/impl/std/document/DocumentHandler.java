/*
 * Builds a Document from a parsed MIML stream by acting as a SAX content handler. startDocument
 * creates the DocumentImpl, the doc element supplies its ID, and the text of title and input is
 * gathered in cdataBuffer and stored when each element closes. A feature element selects a
 * FeatureXMLHandler by its type attribute. From then until that feature closes, every start and
 * end event goes to that handler, whose result is stored in the document. A handler that needs
 * another feature first, as the dependency handler needs keywords, gets that feature from the
 * document, so it must appear earlier in the input.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.DocumentImpl;
import com.ibm.takmi.impl.common.document.FeatureHandler;
import com.ibm.takmi.impl.common.document.XMLDocumentHandler;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * DocumentHandler class is for SAX parser to parser the MIML data and create a DocumentImpl object.
 */
public class DocumentHandler extends XMLDocumentHandler {
   private static final Logger logger = Logger.getLogger(DocumentHandler.class.getName());
   private static final String DOC = "doc";
   private static final String TITLE = "title";
   private static final String INPUT = "input";
   private static final String FEATURE = "feature";
   /**
    * Maps each handler's getFeatureType value to the handler; feature elements are dispatched by
    * looking up their type attribute here.
    */
   private Map typeToFeatureHandlerMap;
   /**
    * Non-null only between the start and end of a feature element whose type has a registered
    * handler.
    */
   private FeatureXMLHandler currentFeatureHandler;
   /**
    * Holds only null or one of the TITLE, INPUT and FEATURE constants, so identity comparisons
    * below are enough to match it.
    */
   private String currentStatus;
   private StringBuffer cdataBuffer;
   private DocumentImpl mimlDocument;

   /**
    * It creates the DocumentHandler.
    *
    * @throws InternalMilneException if fail to instantiate one of the five FeatureHandler instances.
    */
   public DocumentHandler() throws InternalMilneException {
      typeToFeatureHandlerMap = new HashMap();
      setFeatureHandler(new KeywordFeatureHandler());
      setFeatureHandler(new StandardFeatureHandler());
      setFeatureHandler(new DependencyFeatureHandler());
      setFeatureHandler(new ReputationFeatureHandler(new String[]{"arg1", "arg2", "pred"}));
      setFeatureHandler(new TextListFeatureHandler());
      cdataBuffer = new StringBuffer();
      currentFeatureHandler = null;
      currentStatus = null;
   }

   /**
    * It registers a FeatureHandler to this DocumentHandler.
    *
    * @param handler the FeatureHandler to be registered to this DocumentHandler.
    * @throws NullPointerException if the handler is null.
    */
   public void setFeatureHandler(FeatureXMLHandler handler) {
      if (handler == null) {
         throw new NullPointerException("Null FeatureHandler.");
      }
      // A duplicate type is not rejected: the warning is logged and the new handler replaces the
      // old one.
      if (typeToFeatureHandlerMap.containsKey(handler.getFeatureType())) {
         logger.log(Level.WARNING, "IUSS0251W FeatureHandler of type " + handler.getFeatureType() + " has been already registered.");
      }
      typeToFeatureHandlerMap.put(handler.getFeatureType(), handler);
   }

   public void characters(char[] cdata, int offset, int length) throws SAXException {
      // Text is kept only inside title and input and goes to the active handler inside a feature;
      // anywhere else, including a feature with no handler, it is dropped.
      if (currentStatus == DocumentHandler.TITLE || currentStatus == DocumentHandler.INPUT) {
         cdataBuffer.append(cdata, offset, length);
      } else if (currentStatus == DocumentHandler.FEATURE && currentFeatureHandler != null) {
         currentFeatureHandler.characters(cdata, offset, length);
      }

   }

   /**
    * Must run before any element callback, since startElement and endElement write into
    * mimlDocument.
    */
   public void startDocument() throws SAXException {
      mimlDocument = new DocumentImpl();
   }

   /**
    * Resets the parse state but keeps mimlDocument, so getDocument still returns it afterwards.
    */
   public void endDocument() throws SAXException {
      cdataBuffer = new StringBuffer();
      currentFeatureHandler = null;
      currentStatus = null;
   }

   public void startElement(String nameSpace, String simpleName, String qualifiedName, Attributes attributes)
           throws SAXException {
      // While a feature handler is active, its nested elements are not interpreted here, even if
      // they are named doc, title or input.
      if (currentFeatureHandler == null && (nameSpace == null || nameSpace.length() == 0)) {
         if (DocumentHandler.DOC.equals(simpleName)) {
            String docid = attributes.getValue("", "id");
            if (docid == null) {
               throw new SAXException("No id is specified in the doc.");
            }

            mimlDocument.setDocumentID(docid);
            currentFeatureHandler = null;
         } else if (DocumentHandler.TITLE.equals(simpleName)) {
            currentStatus = DocumentHandler.TITLE;
            currentFeatureHandler = null;
         } else if (DocumentHandler.INPUT.equals(simpleName)) {
            currentStatus = DocumentHandler.INPUT;
            currentFeatureHandler = null;
         } else if (DocumentHandler.FEATURE.equals(simpleName)) {
            String type = attributes.getValue("", "type");
            if (type == null) {
               throw new SAXException("No type is specified in the doc id=" + mimlDocument.getDocumentID());
            }

            currentStatus = DocumentHandler.FEATURE;
            // An unregistered type leaves the handler null while the status stays FEATURE, so the
            // element's contents are skipped until it closes.
            currentFeatureHandler = (FeatureXMLHandler) typeToFeatureHandlerMap.get(type);
            if (currentFeatureHandler == null) {
               return;
            }

            String prerequisiteType = currentFeatureHandler.getPrerequisiteFeatureType();
            if (prerequisiteType != null) {
               if (typeToFeatureHandlerMap.containsKey(prerequisiteType) == false) {
                  throw new SAXException("Prerequisite type[" + prerequisiteType + "] for type[" + currentFeatureHandler.getFeatureType()
                                         + "] is not found.");
               }
               FeatureHandler prerequisiteFH = (FeatureHandler) typeToFeatureHandlerMap.get(prerequisiteType);
               // The prerequisite is found by the prerequisite handler's feature class among the
               // features already stored from earlier elements.
               Feature prerequisiteFeature = mimlDocument.getFeature(prerequisiteFH.getFeatureClass());
               if (prerequisiteFeature == null) {
                  throw new SAXException("Prerequisite feature of type[" + prerequisiteType + "] is not found before parsing the Feature of type[" + currentFeatureHandler.getFeatureType() + "].");
               }

               currentFeatureHandler.setPrerequisiteFeature(prerequisiteFeature);
            }
         }
      }

      // The opening feature element itself is forwarded as well, so the handler can create its
      // feature object from it.
      if (currentFeatureHandler != null) {
         currentFeatureHandler.startElement(nameSpace, simpleName, qualifiedName, attributes);
      }

   }

   public void endElement(String nameSpace, String simpleName, String qualifiedName) throws SAXException {
      if (currentFeatureHandler != null) {
         currentFeatureHandler.endElement(nameSpace, simpleName, qualifiedName);
         try {
            // Only a closing feature element while the status is FEATURE ends the handler's turn;
            // other end tags are just forwarded.
            if (DocumentHandler.FEATURE.equals(simpleName) && DocumentHandler.FEATURE == currentStatus) {
               Feature feature = currentFeatureHandler.getFeature();
               if (feature != null) {
                  mimlDocument.setFeature(feature);
               }
            }
         } catch (Exception e) {
            // Only the feature type is reported; the caught exception is not attached as the
            // cause.
            throw new SAXException("Failed to extract a feature from FeatureHandler of type " + currentFeatureHandler.getFeatureType() + ".");
         } finally {
            // The handler is cleared even when extraction fails, so no later events are forwarded
            // to it.
            if (DocumentHandler.FEATURE.equals(simpleName) && DocumentHandler.FEATURE == currentStatus) {
               currentFeatureHandler = null;
            }

         }
      }

      // The reset for feature below also runs when no handler was found, which ends the skipping
      // started in startElement.
      if (nameSpace == null || nameSpace.length() == 0) {
         if (DocumentHandler.TITLE.equals(simpleName) && DocumentHandler.TITLE == currentStatus) {
            mimlDocument.setTitle(new String(cdataBuffer));
            cdataBuffer = new StringBuffer();
            currentStatus = null;
         } else if (DocumentHandler.INPUT.equals(simpleName) && DocumentHandler.INPUT == currentStatus) {
            mimlDocument.setInput(new String(cdataBuffer));
            cdataBuffer = new StringBuffer();
            currentStatus = null;
         } else if (DocumentHandler.FEATURE.equals(simpleName) && DocumentHandler.FEATURE == currentStatus) {
            cdataBuffer = new StringBuffer();
            currentStatus = null;
         }
      }

   }

   /**
    * Hands over the document and clears the field, so a second call returns null until another
    * parse.
    */
   public Document getDocument() {
      DocumentImpl doc = mimlDocument;
      mimlDocument = null;
      return doc;
   }

   /**
    * Parses the file named by the first argument, in the encoding named by the second, with the
    * Xerces SAX parser, then prints the document's ID, title and input.
    */
   public static void main(String[] args) throws Exception {
      if (args.length != 2) {
         System.out.println("Usage : java DocumentHandler mimlFile encoding");
         System.exit(1);
      }

      String mimlFile = args[0];
      String encoding = args[1];
      System.out.println("Start.");
      BufferedInputStream in = new BufferedInputStream(new FileInputStream(mimlFile));
      InputSource source = new InputSource(in);
      source.setEncoding(encoding);
      XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
      DocumentHandler mimlDocHandler = new DocumentHandler();
      reader.setContentHandler(mimlDocHandler);
      reader.parse(source);
      Document doc = mimlDocHandler.getDocument();
      String docid = doc.getDocumentID();
      String title = doc.getTitle();
      String input = doc.getInput();
      System.out.println("docid=" + docid);
      System.out.println("title=" + title);
      System.out.println("input=" + input);
      System.out.println("Done.");
   }
}
