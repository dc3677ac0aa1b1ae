/*
 * Loads an XML dictionary into the manager's keyword set with a SAX parse. As the parser reports
 * elements, startElement turns each entry element into a KeywordEntryImpl keyed by its id
 * attribute. It turns each entryC element into an EntryID filed under every entry id that element
 * names. After the whole document is parsed, setSynonym attaches those candidate IDs to their
 * entries as synonyms, and only then are the entries added to the keyword set. Format and edit
 * errors raised during parsing end the parse and leave read as DictionaryReadException.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.DictionaryReadException;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordEntryImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordSetImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.SynonymEntryImpl;
import com.ibm.takmi.impl.atami.dictionary.model.POSFeaturesImpl;
import com.ibm.takmi.util.StringConverter;
import com.ibm.takmi.util.StringConverterManager;
import com.ibm.takmi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ATAMIXMLDictionaryReader extends DefaultHandler {
	private static final Logger logger
		= Logger.getLogger(ATAMIXMLDictionaryReader.class.getName());
	
	/**
	 * Supplies the converter language, entry IDs, category IDs and the keyword set that read
	 * fills.
	 */
	private final DictionaryEditManagerImpl manager;
	
	/**
	 * Modification time given to each entry whose mtime attribute is missing, empty or not a long;
	 * set it before read for it to take effect.
	 */
	private long defaultModificationTime = 0;
	
	/**
	 * Counts category paths dropped because the manager returned -1 for them, summed over the
	 * entries read.
	 */
	private int numOfUnknownCategoryPath = 0;
	
	/**
	 * Interned so that startElement can compare the interned qName with == instead of equals.
	 */
	private static final String DICTIONARY_ELEMENT = "dictionary".intern();
	private static final String ENTRY_ELEMENT = "entry".intern();
	private static final String CANDIDATE_ELEMENT = "entryC".intern();
	private static final String ID = "id".intern();
	private static final String LEX = "lex".intern();
	private static final String STR = "str".intern();
	private static final String POS = "pos".intern();
	private static final String CATEGORY = "cat".intern();
	private static final String FEATURES = "ftrs".intern();
	private static final String ENTRY_ID = "eid".intern();
	private static final String MODIFICATION_TIME = "mtime".intern();
	
	/**
	 * Set by the parser through setDocumentLocator; when it stays null, error messages leave out
	 * the line number and system ID.
	 */
	private Locator locator = null;
	/**
	 * Maps the id attribute of each entry element to its KeywordEntryImpl.
	 */
	private final Map idEntryMap = new HashMap();
	/**
	 * Maps an entry id named in an entryC eid attribute to the candidate EntryIDs that name it, in
	 * document order.
	 */
	private final Map idCandidateMap = new HashMap();
	
	public ATAMIXMLDictionaryReader(DictionaryEditManagerImpl manager) {
		this.manager = manager;
	}
	
	public KeywordSetImpl read(InputStream in)
								throws DictionaryReadException, DictionaryEditException {

		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			disableExternalEntities(reader);

			reader.setContentHandler(this);
			// Parsing calls startElement for each element and fills both maps; a fatal error
			// raised there ends the parse with a SAXException.
			reader.parse(new InputSource(in));

			// Synonyms are linked only after the whole document is read, so an entryC may come
			// before or after the entry it names.
			setSynonym();
			
			KeywordSetImpl keywordSet = (KeywordSetImpl)manager.getKeywordSet();
			
			// Entries reach the keyword set only after their synonyms are attached.
			keywordSet.addAll(idEntryMap.values(), false);
			
			if (numOfUnknownCategoryPath > 0
					&& logger.isLoggable(Level.WARNING)) {
				StringBuffer buf = new StringBuffer("IUSD0200W Unknown category paths of ");
				buf.append(numOfUnknownCategoryPath).append(" entries are ignored.");
				logger.log(Level.WARNING, new String(buf));
			}

			return keywordSet;
		}
		catch (IOException e) {
			throw new DictionaryReadException(e);
		}
		catch (SAXException e) {
			throw new DictionaryReadException(e);
		}
	}
	
	// Keeps the parser from resolving external entities and DTDs; unsupported features are skipped.
	private static void disableExternalEntities(XMLReader reader) {
		String[] features = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		for (int i = 0; i < features.length; i++) {
			try {
				reader.setFeature(features[i], false);
			}
			catch (SAXException e) {
				// feature not available in this parser
			}
		}
	}
	
	/**
	 * For each entry that has candidates filed under its id, this adds a SynonymEntryImpl for
	 * every candidate EntryID. It skips a candidate that is the same object as the entry's own ID,
	 * and any candidate the keyword set reports as not addable.
	 */
	private void setSynonym() throws DictionaryReadException, DictionaryEditException {
		KeywordSetImpl keywordSet = (KeywordSetImpl)manager.getKeywordSet();
		for (Iterator i = idEntryMap.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			String id = (String)entry.getKey();
			KeywordEntryImpl keywordEntry = (KeywordEntryImpl)entry.getValue();
			
			List eidList = (List)idCandidateMap.get(id);
			
			if (eidList == null || eidList.size() < 1)
				continue;
			
			for (int idx = 0; idx < eidList.size(); ++idx) {
				EntryID eid = (EntryID)eidList.get(idx);
				if (eid == keywordEntry.getEntryID())
					continue;
				if (! keywordSet.isAddableSynonymEntryID((EntryID)eidList.get(idx)))
					continue;
				
				keywordEntry.addSynonym(new SynonymEntryImpl((EntryID)eidList.get(idx)));
			}
		}
	}

	public void startElement(String uri, String name, String qName, Attributes atts)
						throws SAXException {

		// Errors from setEntry and setCandidate become SAXParseExceptions that carry the locator.
		// They go to fatalError, which in DefaultHandler throws them and so stops the parse.
		if (qName.intern() == ENTRY_ELEMENT) {
			try {
				setEntry(atts);
			}
			catch (DictionaryReadException e) {
				fatalError(new SAXParseException(e.getMessage(), locator, e));
			}
			catch (DictionaryEditException e) {
				fatalError(new SAXParseException(e.getMessage(), locator, e));
			}
		}
		else if (qName.intern() == CANDIDATE_ELEMENT) {
			try {
				setCandidate(atts);
			}
			catch (DictionaryReadException e) {
				fatalError(new SAXParseException(e.getMessage(), locator, e));
			}
		}
		else if (qName.intern() != DICTIONARY_ELEMENT){
			if (logger.isLoggable(Level.WARNING)) {
				StringBuffer buf = new StringBuffer("IUSD0201W Unknown tag name, ");
				buf.append(qName).append(" for ATAMI XML dictionary.");
				logger.log(Level.WARNING, new String(buf));
			}
		}
	}
	
	/**
	 * Builds one keyword entry. Its EntryID comes from lex, or from str with a warning, and an
	 * entry with neither is a format error.
	 */
	private void setEntry(Attributes atts) throws DictionaryReadException, DictionaryEditException {
		String id = atts.getValue(ID);
		EntryID eid = null;
		if (atts.getValue(LEX) != null) {
			eid = createEntryID(atts, atts.getValue(LEX));
		}
		else if (atts.getValue(STR) != null){
			eid = createEntryID(atts, atts.getValue(STR));
			if (logger.isLoggable(Level.WARNING)) {
				StringBuffer buf = new StringBuffer("IUSD0202W The value of str attribute is used in entry tag, id=");
				buf.append(id);
				logger.log(Level.WARNING, new String(buf));
			}
		}
		else {
			StringBuffer buf = new StringBuffer("No lex in entry tag, id=").append(atts.getValue(ID));
			if (locator != null)
				buf.append(" in line ").append(locator.getLineNumber()).append(" of ").append(locator.getSystemId());
			throw new ATAMIXMLDictionaryFormatException(new String(buf));
		}
		
		KeywordEntryImpl keywordEntry = new KeywordEntryImpl(eid);
		
		// cat holds a comma separated list of category paths; createCategoryIDList drops the paths
		// the manager does not know.
		List categoryPathList = POSFeaturesImpl.parseConmaSeparatedList(atts.getValue(CATEGORY));
		if (categoryPathList != null) {
			keywordEntry.setCategoryIDList(createCategoryIDList(categoryPathList));
		}
		// A second entry with the same id is a format error, and that includes two entries that
		// both lack an id and so share the null key.
		if (idEntryMap.containsKey(id)) {
			StringBuffer buf = new StringBuffer("Duplicated id, ").append(id);
			if (locator != null)
				buf.append(" in line ").append(locator.getLineNumber()).append(" of ").append(locator.getSystemId());
			throw new ATAMIXMLDictionaryFormatException(new String(buf));
		}
		
		// The default is set first, so it stays in place whenever mtime is missing, empty or
		// malformed.
		keywordEntry.setModificationTime(defaultModificationTime);
		
		String mtimeStr = atts.getValue(MODIFICATION_TIME);
		
		// An mtime that does not parse as a long is logged and the default kept; mtime="12a", for
		// example, leaves defaultModificationTime on the entry.
		if (mtimeStr != null && mtimeStr.length() > 0) {
			try {
				long mtime = Long.parseLong(mtimeStr);
				keywordEntry.setModificationTime(mtime);
			}
			catch (NumberFormatException x) {
				if (logger.isLoggable(Level.WARNING)) {
					StringBuffer buf = new StringBuffer("IUSD0203W The value of mtime attribute is not long type in entry tag, id=");
					buf.append(id);
					logger.log(Level.WARNING, new String(buf));
				}
			}
		}
		
		idEntryMap.put(id, keywordEntry);
	}
	
	/**
	 * Looks up each path and packs the known IDs to the front in their original order. For paths
	 * a, b, c where only b is unknown, the IDs fill slots 0 and 1, the array is trimmed to length
	 * 2, and the counter grows by 1. Returns null when no path is known.
	 */
	private int[] createCategoryIDList(List categoryPathList) throws DictionaryEditException {
		int[] categoryIDList = new int[categoryPathList.size()];
		int numOfNull = 0;
		for (int i = 0; i < categoryPathList.size(); ++i) {
			String categoryPath = (String)categoryPathList.get(i);
			int id = manager.getCategoryID(categoryPath);
			if (id != -1) {
				categoryIDList[i - numOfNull] = id;
			}
			else {
				++numOfNull;
			}
		}
		if (numOfNull > 0) {
			if (numOfNull == categoryPathList.size())
				return null;
			
			int[] tempList = new int[categoryPathList.size() - numOfNull];
			System.arraycopy(categoryIDList, 0, tempList, 0, tempList.length);
			categoryIDList = tempList;
			
			numOfUnknownCategoryPath += numOfNull;
		}
		return categoryIDList;
	}
	
	/**
	 * Normalizes the keyword with the converter for the manager's language. It then asks the
	 * manager for an ID from the keyword alone when pos is absent or empty. Otherwise it uses the
	 * keyword plus POS features built from pos and the optional ftrs list.
	 */
	private EntryID createEntryID(Attributes atts, String kw) throws DictionaryReadException {
		EntryID eid = null;
		
		StringConverter conv = null;
		try {
			conv = StringConverterManager.getInstance().getConverter(manager.getLang());
		}
		catch (InternalMilneException x) {
			logger.log(Level.SEVERE, "IUSD0204E " + x.getMessage(), x);
			throw new DictionaryReadException(x);
		}
		
		kw = conv.convert(kw);
		
		String pos = atts.getValue(POS);
		
		if (pos == null || pos.equals("") == true) {
			eid = manager.getEntryID(kw);
		}
		else {
			List ftrList = POSFeaturesImpl.parseConmaSeparatedList(atts.getValue(FEATURES));
			
			POSFeaturesImpl posFtrs = null;
			
			if (ftrList != null) {
				posFtrs = new POSFeaturesImpl(pos, ftrList);
			}
			else {
				posFtrs = new POSFeaturesImpl(pos);
			}
			eid = manager.getEntryID(kw, posFtrs);
		}
		
		return eid;
	}
	
	/**
	 * Reads one candidate. Its EntryID comes from str, or from lex with a warning, and it is filed
	 * under every entry id listed in eid; its own id attribute appears only in messages.
	 */
	private void setCandidate(Attributes atts) throws DictionaryReadException {
		String id = null;
		String kwstr = atts.getValue(STR);
		id = atts.getValue(ID);
		
		EntryID eid = null;
		if (kwstr != null) {
			eid = createEntryID(atts, atts.getValue(STR));
		}
		else if (atts.getValue(LEX) != null) {
			eid = createEntryID(atts, atts.getValue(LEX));
			if (logger.isLoggable(Level.WARNING)) {
				StringBuffer buf = new StringBuffer("IUSD0205W The value of lex attribute is used in entryC tag, id=");
				buf.append(id);
				logger.log(Level.WARNING, new String(buf));
			}
		}
		else {
			StringBuffer buf = new StringBuffer("No str attribute in entryC tag in id=").append(id);
			if (locator != null)
				buf.append(" in line ").append(locator.getLineNumber()).append(" of ").append(locator.getSystemId());
			throw new ATAMIXMLDictionaryFormatException(new String(buf));
		}

		String eidStr = atts.getValue(ENTRY_ID);

		// Each piece is the id of an entry element, and the same candidate EntryID is appended
		// once for each id named.
		String[] eids = StringUtils.split(eidStr);

		for (int i=0; i<eids.length; i++) {
			String relEid = eids[i];
			
			List list = (List)idCandidateMap.get(relEid);
			if (list == null) {
				list = new ArrayList();
				idCandidateMap.put(relEid, list);
			}
			list.add(eid);
		}
	}

	/**
	 * Keeps the locator so that format errors can cite the line number and system ID.
	 */
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
		this.locator = locator;
	}

	public void setDefaultModificationTime(long defaultModificationTime) {
		this.defaultModificationTime = defaultModificationTime;
	}

	public int getNumOfUnknownCategoryPath() {
		return numOfUnknownCategoryPath;
	}
}
