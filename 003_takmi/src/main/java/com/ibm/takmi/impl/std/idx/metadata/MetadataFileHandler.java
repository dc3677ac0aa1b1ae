/*
 * Builds a MetadataFeature from a metadata XML file as SAX events arrive. An <input> element opens
 * a document group from its path, min_doc_id, max_doc_id and doc_num attributes. Each <doc id>
 * inside it adds an id to that group. The closing </input> checks the doc count against doc_num
 * and appends the group to the feature. <param name val> elements set feature parameters. The
 * three fields currentInput, currentDocNum and isInInputTag carry the open group between
 * startElement and endElement. Any violation is logged and thrown as a SAXException, which stops
 * the parse.
 */
package com.ibm.takmi.impl.std.idx.metadata;

import com.ibm.takmi.util.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler class for the metadata file.
 */
public class MetadataFileHandler extends DefaultHandler {
	private static final Logger logger = Logger.getLogger(MetadataFileHandler.class.getName());

	/**
	 * Receives every finished input and all parameters; getMetadataFeature returns it once parsing
	 * ends.
	 */
	private MetadataFeature metadataFeature;
	/**
	 * Non-null only between an <input> start and its matching end.
	 */
	private MetadataFeature.Input currentInput;
	/**
	 * Declared doc_num of the open input, compared at </input>; -1 when no input is open.
	 */
	private int currentDocNum;
	private boolean isInInputTag;

	/** Constructor - Create MetadataFeature inside of a class */
	public MetadataFileHandler() {
		currentDocNum = -1;
		isInInputTag = false;
		metadataFeature = new MetadataFeature();
	}

	/** Constructor - Use external MetadataFeature */
	public MetadataFileHandler(MetadataFeature metadataFeature) {
		currentDocNum = -1;
		isInInputTag = false;
		// Inputs and parameters are added to the given feature, so anything it already holds is
		// kept.
		this.metadataFeature = metadataFeature;
	}

	/**
	 * Retrieves MetadataFeature
	 * @return MetadataFeature
	 */
	public MetadataFeature getMetadataFeature() {
		return metadataFeature;
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	/**
	 * Elements are matched by the local-name argument, not the qualified name; other element names
	 * are ignored.
	 */
	public void startElement(String namespaceURI, String simpleName, String qualifiedName, Attributes attrs) throws SAXException {
		if ("input".equals(simpleName)) {
			if (isInInputTag == true) {
				// <input> nest error
				logAndThrowException("Invalid input file : <input>");
			} else {
				// <input> is processed from now
				isInInputTag = true;
			}
			if (currentInput != null) {
				// <input> is already allocated
				logAndThrowException("Illegal input file : <input>");
			}
			currentInput = new MetadataFeature.Input();
			String path = attrs.getValue("path");
			if (path == null) {
				logAndThrowException("Null path in <input>.");
			}
			currentInput.setPath(path);
			String minDocIdStr = attrs.getValue("min_doc_id");
			if (minDocIdStr == null) {
				logAndThrowException("Null min_doc_id in <input>.");
			}
			// -1 is never used, because logAndThrowException always throws when parsing fails.
			int minDocId = -1;
			try {
				minDocId = Integer.parseInt(minDocIdStr);
			} catch (Throwable th) {
				logAndThrowException("Illegal minDocId : " + minDocIdStr, th);
			}
			currentInput.setMinDocId(minDocId);
			String maxDocIdStr = attrs.getValue("max_doc_id");
			if (maxDocIdStr == null) {
				logAndThrowException("Null max_doc_id in <input>.");
			}
			int maxDocId = -1;
			try {
				maxDocId = Integer.parseInt(maxDocIdStr);
			} catch (Throwable th) {
				logAndThrowException("Illegal maxdocId : " + maxDocIdStr, th);
			}
			currentInput.setMaxDocId(maxDocId);
			String docNumStr = attrs.getValue("doc_num");
			if (docNumStr == null) {
				logAndThrowException("Null doc_num in <input>.");
			}
			int docNum = -1;
			try {
				docNum = Integer.parseInt(docNumStr);
			} catch (Throwable th) {
				logAndThrowException("Illegal docnum : " + docNumStr, th);
			}
			// Kept until endElement, since the doc count is only known after all <doc> children
			// are seen.
			currentDocNum = docNum;
		} else if ("param".equals(simpleName)) {
			String name = attrs.getValue("name");
			String value = attrs.getValue("val");
			// An incomplete param only logs a warning and parsing continues. A repeated name
			// replaces the earlier value in the feature's map.
			if ((name != null) && (value != null)) {
				metadataFeature.setParameter(name, value);
			} else {
				logger.log(Level.WARNING, "IUSS0492W Incomplete param was found"
				+ " : name=[" + name + "]"
				+ ", value=[" + value + "]");
			}
		} else if ("doc".equals(simpleName)) {
			String idStr = attrs.getValue("id");
			if (idStr == null) {
				logAndThrowException("Null id in <doc>.");
			}
			// The id is parsed before the open-input check, so a bad id is reported even when no
			// <input> is open.
			int docId = -1;
			try {
				docId = Integer.parseInt(idStr);
			} catch (Throwable th) {
				logAndThrowException("Illegal docId : " + idStr, th);
			}
			// A <doc> outside any <input> is rejected, while <param> is accepted anywhere.
			if (currentInput == null) {
				// <input> is not allocated
				logAndThrowException("Invalid input file : <input>");
			}
			currentInput.addDocumentId(docId);
		}
	}

	public void endElement(String namespaceURI, String simpleName, String qualifiedName) throws SAXException {
		if ("input".equals(simpleName)) {
			if (isInInputTag == false) {
				// this </input> comes without <input> tag
				logAndThrowException("Invalid input file : <input>");
			} else {
				// finish processing <input>
				isInInputTag = false;
			}
			if (currentInput == null) {
				// <input> is not allocated
				logAndThrowException("Invalid input file : <input>");
			}
			int num = currentInput.getDocumentIdNum();
			// The count is the buffer size, so repeated ids each count. For example, doc_num="3"
			// with two <doc> children throws, reporting 2 against 3.
			if (num != currentDocNum) {
				logAndThrowException("Invalid input file : the number of doc tags [" + num
				+ "] is different from the doc_num in <input> tag [" + currentDocNum + "]\t!");
			}
			metadataFeature.addInput(currentInput);
			// Clearing these lets the next <input> pass the currentInput check at its start.
			currentInput = null;
			currentDocNum = -1;
		}
	}

	public void characters(char ch[], int start, int length) throws SAXException {
	}

	/**
	 * Outputs to the log, and then throw exception.
	 * @param message Message
	 */
	private void logAndThrowException(String message) throws SAXException {
		logger.log(Level.SEVERE, "IUSS0493E " + message);
		throw new SAXException(message);
	}

	/**
	 * Outputs to the log, and then throw exception.
	 * @param message Message
	 * @param cause Cause
	 */
	private void logAndThrowException(String message, Throwable cause) throws SAXException {
		logger.log(Level.SEVERE, "IUSS0494E " + message, cause);
		// The cause is wrapped in a plain Exception before it becomes the SAXException's embedded
		// exception.
		throw new SAXException(message, new Exception(cause));
	}

	/**
	 * Parses the file named by the first argument and prints each input and parameter. Any
	 * failure, including a missing argument, only prints a stack trace.
	 */
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		try {
			DefaultHandler handler = new MetadataFileHandler();
			XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			InputSource source = new InputSource(new FileInputStream(file));
			xr.setContentHandler(handler);
			xr.parse(source);
			MetadataFeature meta = ((MetadataFileHandler)handler).getMetadataFeature();
			MetadataFeature.Input[] inputs = meta.getInputList();
			for (int i = 0; i < inputs.length; i++) {
				MetadataFeature.Input input = inputs[i];
				System.out.print("input");
				System.out.print(" docNum=" + input.getDocumentIdNum());
				System.out.print(" minDocId=" + input.getMinDocId());
				System.out.print(" maxDocId=" + input.getMaxDocId());
				System.out.println(" path=[" + input.getPath() + "]");
			}
			NameValuePair[] pairs = meta.getParameters();
			for (int i = 0; i < pairs.length; i++) {
				NameValuePair pair = pairs[i];
				System.out.println("pair[" + i + "]=[" + pair.getName() + "," + pair.getValue() + "]");
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
