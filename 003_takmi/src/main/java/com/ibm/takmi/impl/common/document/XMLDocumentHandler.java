/*
 * SAX handler base whose subclasses expose the parsed result as a Document.
 */
package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.Document;

import org.xml.sax.helpers.DefaultHandler;

abstract public class XMLDocumentHandler extends DefaultHandler {
	abstract public Document getDocument();
}
