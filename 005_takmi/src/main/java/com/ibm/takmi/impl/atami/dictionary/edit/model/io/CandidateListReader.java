/*
 * Reads a CSV candidate list from a stream whose columns are string, POS, comma-separated
 * features, frequency, confidence score, compound flag, new-word flag and then any number of
 * synonyms. Each string first goes through a locale-specific StringConverter and is then turned
 * into an EntryID by the manager. Rows with fewer than three cells become NullCandidateEntry
 * objects and the rest become CandidateEntryImpl objects, whose synonym cells are collected as
 * CandidateSynonymPair objects. Only after the whole stream has been read are the entries and then
 * the pairs added to the manager's candidate set, which is returned.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.dic.edit.model.CandidateReadException;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateEntryImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateSetImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateSynonymPair;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.NullCandidateEntry;
import com.ibm.takmi.impl.atami.dictionary.model.POSFeaturesImpl;
import com.ibm.takmi.util.CsvReader;
import com.ibm.takmi.util.StringConverter;
import com.ibm.takmi.util.StringConverterManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CandidateListReader {

    private static final Logger logger = Logger.getLogger(CandidateListReader.class.getName());

    private static final String BOM = new String(new char[] {'\uFEFF'});

    private final DictionaryEditManagerImpl manager;

    /**
     * Stamped on every entry created by read; stays 0 unless setDefaultModificationTime is called
     * first.
     */
    private long defaultModificationTime = 0L;

    /**
     * Column indexes within a row; index 0 is the candidate string itself.
     */
    private static final int POS = 1;

    private static final int FTRS = 2;

    private static final int FREQ = 3;

    private static final int CONF = 4;

    private static final int COMPOUND = 5;

    private static final int NEWWORD = 6;

    private static final int SYNONYM = 7;

    public CandidateListReader(final DictionaryEditManagerImpl manager) {
	this.manager = manager;
    }

    public CandidateSetImpl read(final InputStream in, final String encoding, final Locale locale)
	throws CandidateReadException, DictionaryEditException {
	StringConverter stringConverter;
	try {
	    // A missing converter for the locale is logged and aborts the read before any row is
	    // parsed.
	    stringConverter = StringConverterManager.getInstance().getConverter(locale);
	} catch (final InternalMilneException e) {
	    CandidateListReader.logger.log(Level.SEVERE, "IUSD0100E " + e.getMessage(), e);
	    throw new CandidateReadException(e);
	}

	final List list = new ArrayList();
	final List synonymCandidate = new ArrayList();

	try {
	    final BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding));
	    final CsvReader cr = new CsvReader(br);

	    while (cr.hasNext()) {

		final String[] lineArray = cr.next();
		if (lineArray == null || lineArray.length < 1 || lineArray[0].equals("")) {
		    continue;
		}
		// The BOM check runs after trim. A key that is empty after trimming and BOM removal, for
		// example only spaces, skips the row.
		String key = lineArray[0].trim();
		if (key.startsWith(CandidateListReader.BOM)) {
		    // CSV file(UTF-8+BOM) をよみこむ場合 先頭のBOMを消してからstringConverterに読ませる
		    key = key.substring(1, key.length());
		}
		if (key.length()==0) {
		    continue;
		}
		final String converted = stringConverter.convert(key);

		EntryID entryID = null;
		// Example: "abc,noun,aux" gives POS plus features, "abc,noun" gives POS only, and "abc"
		// gives a string-only id.
		if (lineArray.length > 2
		    && lineArray[2] != null
		    && !lineArray[2].equals("")) {
		    // pos and features
		    entryID =
			this.manager.getEntryID(converted, new POSFeaturesImpl(lineArray[1], POSFeaturesImpl.parseConmaSeparatedList(lineArray[2])));
		} else if (lineArray.length > 1 && lineArray[1] != null && !lineArray[1].equals("")) {
		    // pos only
		    entryID = this.manager.getEntryID(converted, new POSFeaturesImpl(lineArray[1]));
		} else {
		    // string only
		    entryID = this.manager.getEntryID(converted);
		}

		// A row of exactly two cells, such as "abc,noun", carries no candidate details and becomes
		// a NullCandidateEntry.
		if (lineArray.length < 3) {
		    // no features or candidate details
		    final NullCandidateEntry entry = new NullCandidateEntry(entryID);
		    entry.setModificationTime(this.defaultModificationTime); // modification time
		    list.add(entry);
		} else {
		    final CandidateEntryImpl newCandidateEntry = new CandidateEntryImpl(entryID);
		    newCandidateEntry.setModificationTime(this.defaultModificationTime); // modification time

		    // Empty cells leave the entry's defaults in place. For the compound and new-word
		    // columns, any non-empty value sets the flag, so "0" also sets it to true.
		    if (lineArray.length > FREQ && !lineArray[FREQ].equals("")) {
			newCandidateEntry.setFrequency(Integer.parseInt(lineArray[FREQ]));
		    }
		    if (lineArray.length > CONF && !lineArray[CONF].equals("")) {
			newCandidateEntry.setConfidenceScore(Double.parseDouble(lineArray[CONF]));
		    }
		    if (lineArray.length > COMPOUND && !lineArray[COMPOUND].equals("")) {
			newCandidateEntry.setCompoundWord(true);
		    }
		    if (lineArray.length > NEWWORD && !lineArray[NEWWORD].equals("")) {
			newCandidateEntry.setNewWord(true);
		    }
		    list.add(newCandidateEntry);

		    // Every non-empty cell from column 7 onward is a synonym; it gets a string-only
		    // EntryID with no POS.
		    for (int i = SYNONYM; i < lineArray.length; i++) {
			final String e = lineArray[i];
			if (e.equals("")) {
			    continue;
			}
			final String synonymString = stringConverter.convert(e);
			final CandidateSynonymPair newPair =
			    new CandidateSynonymPair(newCandidateEntry, this.manager.getEntryID(synonymString));
			synonymCandidate.add(newPair);
		    }
		}
	    }

	} catch (final FileNotFoundException e) {
	    throw new CandidateReadException(e);
	} catch (final IOException e) {
	    throw new CandidateReadException(e);
	}
	// Entries reach the candidate set only after the loop, so a read that fails midway leaves the
	// set unchanged. The input stream is not closed here.
	final CandidateSetImpl set = (CandidateSetImpl) this.manager.getCandidateSet();
	set.addAll(list, false);
	set.addSynonym(synonymCandidate);

	return set;
    }

    public void setDefaultModificationTime(final long time) {
	this.defaultModificationTime = time;
    }
}
