/*
 * Parses search-query XML from a file or a string into a SearchQuery. Each call runs a SAX parser
 * with a new SearchQueryReaderSAXHandler and returns the query that handler built. Any parse,
 * configuration or I/O failure becomes a null result, so callers must check for null.
 */
package com.ibm.takmi.base.search.query.io;

import com.ibm.takmi.search.query.SearchQuery;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SearchQueryReader {
	/**
	 * Also returns null when the document has no searchQuery element, because the handler creates
	 * the query only on that element.
	 */
	public SearchQuery read(File file) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// A new handler is needed per call because it keeps parse state in fields (node stack,
			// root, waiting node) that would otherwise carry over into the next document.
			SearchQueryReaderSAXHandler handler = new SearchQueryReaderSAXHandler();
			parser.parse(file, handler);

			return handler.getSearchQuery();
		} catch (SAXException e) {
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Works like the file variant, but reads the XML text through a StringReader wrapped in an
	 * InputSource.
	 */
	public SearchQuery read(String xml) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			SearchQueryReaderSAXHandler handler = new SearchQueryReaderSAXHandler();
			StringReader sr = new StringReader(xml);
			parser.parse(new InputSource(sr), handler);

			return handler.getSearchQuery();
		} catch (SAXException e) {
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
