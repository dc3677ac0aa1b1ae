/*
 * A SAX handler that reads one adic XML file. Each "entry" element becomes an ADicEntryImpl
 * appended to the caller's list, and each "entryC" element adds one more surface to an entry named
 * by its eid. read resets the per-file fields, parses, then turns every problem that startElement
 * recorded into a single exception. All state lives in fields, so one instance can be reused for
 * file after file, but not concurrently.
 */
package com.ibm.takmi.impl.std.nlprsc.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.impl.common.nlprsc.model.ADicEntryImpl;
import com.ibm.takmi.impl.common.nlprsc.model.ADicSurfaceImpl;
import com.ibm.takmi.nlprsc.model.ADicEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StandardADicFileReader
extends DefaultHandler{
	private static final Logger logger = Logger.getLogger(StandardADicFileReader.class.getName());

	/**
	 * These are matched against the raw qName, since the parser is not set to be namespace-aware.
	 */
	public static final String TAG_ENTRY = "entry";
	public static final String TAG_ENTRY_C = "entryC";

	public static final String ATT_ID = "id";
	public static final String ATT_LEX = "lex";
	public static final String ATT_POS = "pos";
	/**
	 * cat and ftrs hold comma-separated lists, which toArray splits.
	 */
	public static final String ATT_CAT = "cat";
	public static final String ATT_FEATURES = "ftrs";
	public static final String ATT_M_TIME = "mtime";
	public static final String ATT_STR = "str";
	public static final String ATT_EID = "eid";

	// read buffers
	private CategoryTree categoryTree;
	/**
	 * The list belongs to the caller, and entries are appended as they parse, so they stay in it
	 * even when read later throws for this file.
	 */
	private ArrayList aDicEntryList;
	/**
	 * Maps entry ids to entries for the current file only, so an entryC can refer only to an entry
	 * earlier in the same file.
	 */
	private HashMap idToEntry;
	/**
	 * Problems are collected here instead of thrown, so parsing goes on and every problem in the
	 * file is reported at once.
	 */
	private ArrayList errMsgList;
	private long defaultLastModifiedTime;
	/**
	 * Counts both entries and added surfaces: an entry followed by two entryC elements for it
	 * gives 3.
	 */
	private int count = 0;

	/**
	 * Every field is reassigned here before parsing, so nothing carries over from a previous file.
	 */
	public synchronized int read(File inputFile, CategoryTree _ct, ArrayList _aDicEntryList) throws InternalMilneException {
		// read input file into memory
		long fileModTime = inputFile.lastModified();
		// This is the fallback modification time for entries whose mtime cannot be parsed;
		// lastModified gives 0 for a file that does not exist.
		this.defaultLastModifiedTime = fileModTime;
		this.categoryTree = _ct;
		this.aDicEntryList = _aDicEntryList;
		idToEntry = new HashMap();
		this.errMsgList = new ArrayList();
		count = 0;
		FileInputStream input = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Validation is on, but recoverable validation errors go to DefaultHandler's error
			// callback, which this class does not override, so only fatal errors reach the
			// SAXException catch.
			spf.setValidating(true);
			SAXParser saxParser = spf.newSAXParser();
			input = new FileInputStream(inputFile);
			saxParser.parse(new InputSource(input), this);
		}catch (SAXException se) {
			String context = "Failed to read adic file: "+inputFile.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0661E "+context);
			throw new InternalMilneException(context, se);
		}catch (ParserConfigurationException pce){
			String context = "Failed to read adic file: "+inputFile.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0662E "+context);
			throw new InternalMilneException(context, pce);
		}catch (IOException ie){
			String context = "Failed to read adic file: "+inputFile.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0663E "+context);
			throw new InternalMilneException(context, ie);
		}finally{
			// If close throws, its exception replaces any exception already thrown from the try
			// block.
			if (input != null) {
				try {
					input.close();
				}catch (IOException ie) {
					String context = "Failed to close the file input stream: "+inputFile.getAbsolutePath();
					logger.log(Level.SEVERE, "IUSS0664E "+context);
					throw new InternalMilneException(context, ie);
				}
			}
		}
		// The messages are numbered and joined, so two messages "a" and "b" become "(1) a (2) b".
		if (errMsgList.size() > 0) {
			String errMsg = "";
			Iterator errMsgListIterator = errMsgList.iterator();
			for (int errMsgCount=1; errMsgListIterator.hasNext(); errMsgCount++) {
				errMsg += "("+errMsgCount+")"+" ";
				errMsg += ((String)errMsgListIterator.next());
				errMsg += (errMsgListIterator.hasNext() ? " " : "");//separator only between messages
			}
			// log and exception
			logger.log(Level.SEVERE, "IUSS0665E "+errMsg);
			throw new InternalMilneException(errMsg);
		}
		return count;
	}

    public void startElement(String namespaceURI, String sName, String qName,
			Attributes attrs) {
		if (TAG_ENTRY.equals(qName)) {

			String id = attrs.getValue(ATT_ID);
			// A missing required attribute skips only this element, and the error surfaces after
			// the whole file is parsed.
			if (id == null || "".equals(id)) {
				this.errMsgList.add("entry@id is null or length = 0.");
				return;
			}
			String lex = attrs.getValue(ATT_LEX);
			if (lex == null || "".equals(lex)) {
				this.errMsgList.add("entry@lex is null or length = 0. id="+id);
				return;
			}
			String pos = attrs.getValue(ATT_POS);
			if (pos == null || "".equals(pos)) {
				this.errMsgList.add("entry@pos is null or length = 0. id="+id);
				return;
			}
			// An absent or empty cat gives an empty array, so the entry gets no categories.
			String[] strCats = toArray(attrs.getValue(ATT_CAT));

			ArrayList categoryList = new ArrayList();
			try {
				for (int catIndex=0; catIndex<strCats.length; catIndex++) {
					Category category = this.categoryTree.getCategory(strCats[catIndex]);
					// Category names the tree does not know are dropped without recording an
					// error.
					if (category != null ) {
						categoryList.add(category);
					}
				}
			}catch (InternalMilneException ie) {
				String context = "Failed to get the categories. entry_id="+id;
				logger.log(Level.SEVERE, "IUSS0666E "+context, ie);
				this.errMsgList.add(context);
				return;
			}

			String[] features = toArray(attrs.getValue(ATT_FEATURES));
			long mTime;
			String mTimeStr = attrs.getValue(ATT_M_TIME);
			try{
				// A missing mtime makes parseLong throw, the same as malformed text, so both fall
				// back to the file's modification time.
				mTime = Long.parseLong(mTimeStr);
			}catch (Exception e) {
				logger.log(Level.WARNING, "IUSS0667W Failed to parse entry@mtime. Modification time is set to 0. id="+id);
				mTime = defaultLastModifiedTime;
			}

			try {
				ADicSurfaceImpl surface = new ADicSurfaceImpl(lex, pos, features);
				ADicEntryImpl entry = new ADicEntryImpl(surface, (Category[])categoryList.toArray(new Category[0]), mTime);
				// The entry is appended and counted before the duplicate check, so a repeated id
				// still adds an entry and later entryC elements bind to the last one, while the
				// duplicate is recorded as an error.
				aDicEntryList.add(entry);
				this.count++;
				if (this.idToEntry.containsKey(id)) {
					this.errMsgList.add("Multiple entries found for an id. id="+id);
				}
				this.idToEntry.put(id, entry);
			} catch (InternalMilneException ie) {
				String context = "Failed to create the entry object. entry_id="+id;
				logger.log(Level.SEVERE, "IUSS0668E "+context, ie);
				this.errMsgList.add(context);
				return;
			}
		}else if (TAG_ENTRY_C.equals(qName)) {
			String id = attrs.getValue(ATT_ID);
			if (id == null || "".equals(id)) {
				this.errMsgList.add("entryC@id is null or length = 0.");
				return;
			}
			String str = attrs.getValue(ATT_STR);
			if (str == null || "".equals(str)) {
				this.errMsgList.add("entryC@str is null or length = 0. id="+id);
				return;
			}
			String pos = attrs.getValue(ATT_POS);
			if (pos == null || "".equals(pos)) {
				this.errMsgList.add("entryC@pos is null or length = 0. id="+id);
				return;
			}
			String[] features = toArray(attrs.getValue(ATT_FEATURES));
			String eid = attrs.getValue(ATT_EID);
			// Only null is rejected here. An empty eid matches nothing, because empty entry ids
			// are never stored, so it is reported as a non-existent id.
			if (eid == null) {
				this.errMsgList.add("entryC@eid is null.");
				return;
			}

			try {
				ADicSurfaceImpl surface = new ADicSurfaceImpl(str, pos, features);
				// The lookup works only for entries that appear earlier in the same file; a
				// forward reference fails.
				ADicEntry entry = (ADicEntry)this.idToEntry.get(eid);
				if (entry != null) {
					entry.addSurface(surface);
					this.count++;
				}else {
					this.errMsgList.add("entryC@eid points non-existent id.");
					return;
				}
			} catch (InternalMilneException ie) {
				String context = "Failed to create the entry object. entry_id="+id;
				logger.log(Level.SEVERE, "IUSS0669E "+context, ie);
				this.errMsgList.add(context);
				return;
			}
		}
    }

    /**
     * Nothing happens at element end, because all the work is done from the attributes in
     * startElement.
     */
    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName)
	{
    }

    /**
     * StringTokenizer skips empty tokens and does not trim, so "a,,b" gives ["a","b"] and "a, b"
     * gives ["a"," b"].
     */
    private static String[] toArray(String strArray) {
		if (strArray == null || "".equals(strArray)) {
			return new String[0];
		}
		ArrayList strList = new ArrayList();
		for (StringTokenizer strTokenizer = new StringTokenizer(strArray, ","); strTokenizer.hasMoreTokens();) {
			strList.add(strTokenizer.nextToken());
		}
		return (String[])strList.toArray(new String[0]);
	}
}
