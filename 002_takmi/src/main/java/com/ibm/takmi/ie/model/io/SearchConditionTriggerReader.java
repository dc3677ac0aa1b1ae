/*
 * Parses a search condition trigger XML document, from a file or from a string, with a SAX parser
 * whose factory has external general and parameter entities switched off, and builds the result in
 * a SearchConditionTriggerReaderSAXHandler. Both overloads handle errors the same way: parse,
 * configuration and I/O failures are logged at INFO with distinct message codes and turned into a
 * null return instead of an exception, so callers must check for null.
 */
package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.ie.model.SearchConditionTrigger;

import java.io.File;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SearchConditionTriggerReader {
    
    private static final Logger logger = Logger.getLogger(SearchConditionTriggerReader.class.getName(), "com.ibm.takmi.docat.resource.Messages");

    public SearchConditionTriggerReader() { }
    
    
    public SearchConditionTrigger read(File file) { 

        try {
            // A new factory, parser and handler are created on every call, so no parser state
            // carries over between reads.
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // external entities are not resolved
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = parserFactory.newSAXParser();
            SearchConditionTriggerReaderSAXHandler handler = new SearchConditionTriggerReaderSAXHandler();
            
            // The handler assembles the trigger during parsing, and its result is read only after
            // parse returns without error.
            parser.parse(file, handler);
            
            return handler.getSearchConditionTrigger();
            
        } catch (org.xml.sax.SAXException e) {
            logger.log(Level.INFO, "IUSC0264I error in read", e);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            logger.log(Level.INFO, "IUSC0265I error in read", e);
        } catch (java.io.IOException e) {
            logger.log(Level.INFO, "IUSC0266I error in read", e);
        }

        // Reached only after one of the logged failures.
        return null;
    }
    
    
    public SearchConditionTrigger read(String st) { 
        try {

    		SAXParserFactory spf = SAXParserFactory.newInstance();
    		// external entities are not resolved
    		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		SAXParser parser = spf.newSAXParser();

    		SearchConditionTriggerReaderSAXHandler handler = new SearchConditionTriggerReaderSAXHandler();
        
            // The string is the XML text itself, not a file path, and is wrapped in an InputSource
            // for the parser.
            StringReader in = new StringReader(st);
            org.xml.sax.InputSource is = new org.xml.sax.InputSource(in);	
                
    		parser.parse(is, handler);
            return handler.getSearchConditionTrigger();

        } catch (org.xml.sax.SAXException e) {
            logger.log(Level.INFO, "IUSC0267I error in read",e);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            logger.log(Level.INFO, "IUSC0268I error in read",e);
        } catch (java.io.IOException e) {
            logger.log(Level.INFO, "IUSC0269I error in read",e);
        }

        // Reached only after one of the logged failures; as with the file overload, callers get
        // null instead of an exception.
        return null;
    }    
    
    
}
