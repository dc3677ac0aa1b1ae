/*
 * Writes the manager's keyword set to an XML file whose root "dictionary" element holds one empty
 * "entry" element per keyword, each followed by one "entryC" element per synonym. Each "entryC"
 * element points back to its keyword through an "eid" attribute that repeats the keyword's "id".
 * Before anything is written, the target is checked and, when a backup extension is set and the
 * file exists, copied to the same path plus that extension. Both element kinds take their ids from
 * one counter kept on the writer, and part-of-speech features are cut down to a fixed list before
 * they are written.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.DictionaryWriteException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.model.POSFeatures;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionarySourceImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.EntryIDImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordSetImpl;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ATAMIXMLDictionaryWriter {

    private static final Logger logger = Logger.getLogger(ATAMIXMLDictionaryWriter.class.getName());

    /**
     * Suffix appended to the absolute path to name the backup copy, "~" by default; setting it to
     * null or an empty string turns backups off (see isBackupMode).
     */
    private String backupFileNameExtension = "~";

    private final DictionaryEditManagerImpl manager;

    private String encoding = "UTF-8";

    private boolean indent = true;

    /**
     * Passed as the namespace argument of every element and attribute written by this class.
     */
    private static final String ATAMI_XML_DICTIONARY_NAMESPACE = null;

    /**
     * Shared by keyword and synonym elements and never reset, so a second write on the same writer
     * starts numbering where the first one stopped.
     */
    private int id = 0;

    /**
     * Feature names allowed into the "ftrs" attribute; any other feature of an entry is dropped
     * when written.
     */
    private static final String[] SUPPORTED_POS_FEATURES = {
	"aux",
	"ky",
	"kd",
	"suffix",
	"synbol",
	"symbol"
    };

    public ATAMIXMLDictionaryWriter(final DictionaryEditManagerImpl manager) {
	this.manager = manager;
    }

    public void write(final DictionarySourceImpl dictionarySourceImpl) throws DictionaryWriteException,
	    DictionaryEditException {
	write(dictionarySourceImpl.getFile());
    }

    public boolean isBackupMode() {
	return this.backupFileNameExtension != null && this.backupFileNameExtension.length() > 0;
    }

    /**
     * The backup is taken before the FileOutputStream is opened, because opening that stream
     * truncates the existing file and its old contents would be lost.
     */
    public void write(final File file) throws DictionaryWriteException, DictionaryEditException {
	checkWritability(file);

	if (isBackupMode() && file.exists()) {
	    backup(file);
	}

	final KeywordSetImpl keywordSetImpl = (KeywordSetImpl) this.manager.getKeywordSet();

	final OutputFormat format =
	    new OutputFormat("xml", this.encoding, this.indent);
	// Uses the platform line separator, falling back to "\r\n" only when the property is unset.
	format.setLineSeparator(System.getProperty("line.separator", "\r\n"));

	OutputStream output = null;
	try {
	    output = new FileOutputStream(file);
	    final XMLSerializer serializer = new XMLSerializer(output, format);
	    serializer.startDocument();
	    serializer.startElement(ATAMIXMLDictionaryWriter.ATAMI_XML_DICTIONARY_NAMESPACE, "dictionary", null, null);

	    // Ids are handed out in this iteration order, so the keyword set's order decides every id
	    // in the output.
	    final Iterator iterator = keywordSetImpl.iterator();
	    while (iterator.hasNext()) {
		final KeywordEntry keywordEntry = (KeywordEntry) iterator.next();
		write(serializer, keywordEntry);
	    }
	    serializer.endElement(ATAMIXMLDictionaryWriter.ATAMI_XML_DICTIONARY_NAMESPACE, "dictionary", null);
	    serializer.endDocument();

	    ATAMIXMLDictionaryWriter.logger.log(Level.INFO, new StringBuffer()
		.append("IUSD0000I Dictionary wrote: ")
		.append(file.getAbsolutePath())
		.toString());
	} catch (final FileNotFoundException fe) {
	    throw new DictionaryWriteException(fe);
	} catch (final SAXException se) {
	    throw new DictionaryWriteException(se);
	} finally {
	    // The stream is closed whether or not writing succeeded; a failure on close is also
	    // reported as DictionaryWriteException.
	    if (output != null) {
		try {
		    output.close();
		} catch (final IOException ie) {
		    throw new DictionaryWriteException(ie);
		}
	    }
	}
    }

    /**
     * Post-increment returns the current value and then advances, so on a fresh writer the first
     * id is 0.
     */
    private int getNextId() {
	return id++;
    }

    /**
     * The entry element is closed before any synonym is written, so synonyms become siblings that
     * follow it, not children. Example: a keyword with two synonyms on a fresh writer gives entry
     * id=0, then entryC id=1 eid=0 and entryC id=2 eid=0.
     */
    private void write(final XMLSerializer serializer,
	final KeywordEntry keywordEntry) throws DictionaryWriteException {
	final AttributesImpl attrs = new AttributesImpl();
	final EntryIDImpl entryIDImpl = (EntryIDImpl) keywordEntry.getEntryID();

	final int idInt = getNextId();
	attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE, "id", "", null, String.valueOf(idInt));
	attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE, "lex", "", null, entryIDImpl.getString());

	addPOSFeaturesAttribute(entryIDImpl.getPosFeatures(), attrs);

	if (keywordEntry.hasCategory()) {
	    addCategoryPathList(keywordEntry.getCategoryIDList(), attrs);
	}
	// A modification time of 0 counts as unset, and then no "mtime" attribute is written.
	if (keywordEntry.getModificationTime() != 0L) {
	    attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE,
		"mtime",
		"",
		null,
		String.valueOf(keywordEntry.getModificationTime()));
	}

	try {
	    serializer.startElement(ATAMI_XML_DICTIONARY_NAMESPACE, "entry", null, attrs);
	    serializer.endElement(ATAMI_XML_DICTIONARY_NAMESPACE, "entry", null);
	} catch (final SAXException e) {
	    throw new DictionaryWriteException(e);
	}

	if (keywordEntry.hasSynonym()) {
	    final List synonymList = keywordEntry.getSynonymList();
	    for (int i = 0; i < synonymList.size(); i++) {
		write(serializer, idInt, (SynonymEntry) synonymList.get(i));
	    }
	}

    }

    /**
     * Writes one "entryC" element with its own id, the synonym string as "str", its POS attributes
     * and "eid" set to the owning keyword's id.
     */
    private void write(final XMLSerializer serializer,
	final int id,
	final SynonymEntry synonymEntry) throws DictionaryWriteException {
	final AttributesImpl attrs = new AttributesImpl();
	final int idInt = getNextId();
	attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE, "id", "", null, String.valueOf(idInt));

	final EntryIDImpl entryIDImpl = (EntryIDImpl) synonymEntry.getEntryID();
	attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE, "str", "", null, entryIDImpl.getString());

	addPOSFeaturesAttribute(entryIDImpl.getPosFeatures(), attrs);

	attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE, "eid", "", null, String.valueOf(id));

	try {
	    serializer.startElement(ATAMI_XML_DICTIONARY_NAMESPACE, "entryC", null, attrs);
	    serializer.endElement(ATAMI_XML_DICTIONARY_NAMESPACE, "entryC", null);
	} catch (final SAXException se) {
	    throw new DictionaryWriteException(se);
	}
    }

    /**
     * Looks up each category id's path in the manager's category tree and joins the paths with ","
     * into one "cat" attribute, keeping the order of the array. A lookup failure for any id aborts
     * the whole write.
     */
    private void addCategoryPathList(final int[] categoryIDList, final AttributesImpl attrs)
	throws DictionaryWriteException {
	final CategoryTree categoryTree = this.manager.getCategoryTree();
	final List collection = new ArrayList(categoryIDList.length);

	for (int i = 0; i < categoryIDList.length; i++) {
	    try {
		collection.add(categoryTree.getCategoryPath(categoryIDList[i]));
	    } catch (final InternalMilneException e) {
		throw new DictionaryWriteException(e);
	    }
	}
	attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE,
	    "cat",
	    "",
	    null,
	    StringUtils.concatenate(collection, ","));
    }

    /**
     * Keeps only the features listed in SUPPORTED_POS_FEATURES, so that only
     * those features are written. Returns null for a null or empty list.
     */
    private static List supportedFeaturesFilter(final List featureList) {
	// A null or empty list gives null, which the caller treats as "no features".
	if (null == featureList || featureList.size() < 1) {
	    return null;
	}
	List filteredFeatureList =  new ArrayList(featureList.size());
	// Keeps input order and duplicates. Example: ["aux", "x", "kd"] becomes ["aux", "kd"].
	for (int i = 0; i < featureList.size(); i++) {
	    for (int j = 0; j < SUPPORTED_POS_FEATURES.length; j ++) {
		if (featureList.get(i).equals(SUPPORTED_POS_FEATURES[j])) {
		    filteredFeatureList.add(featureList.get(i));
		}
	    }
	}
	return filteredFeatureList;
    }

    /**
     * "pos" is written for every entry, while "ftrs" appears only when at least one supported
     * feature survives the filter.
     */
    private static void addPOSFeaturesAttribute(final POSFeatures posFeatures, final AttributesImpl attrs) {
	attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE, "pos", "", null, posFeatures.getPosString());
	final List filteredFeatureList = supportedFeaturesFilter(posFeatures.getFeatures());
	if (null != filteredFeatureList && filteredFeatureList.size() > 0) {
	    attrs.addAttribute(ATAMI_XML_DICTIONARY_NAMESPACE,
		"ftrs",
		"",
		null,
		StringUtils.concatenate(filteredFeatureList, ","));
	}
    }

    /**
     * The backup name is the absolute path plus the extension. Example: /data/dic.xml with "~"
     * becomes /data/dic.xml~. The backup target passes the same writability check as the main
     * file.
     */
    private void backup(final File file) throws DictionaryWriteException {
	final File backupFile =
	    new File(new StringBuffer().append(file.getAbsolutePath()).append(this.backupFileNameExtension).toString());
	checkWritability(backupFile);

	try {
	    FileUtil.copy(file, backupFile);
	    FileUtil.copy(file, backupFile);
	    ATAMIXMLDictionaryWriter.logger.log(Level.INFO, new StringBuffer()
		.append("IUSD0001I Backup: ")
		.append(file.getAbsolutePath())
		.append(" to ")
		.append(backupFile.getAbsolutePath())
		.toString());
	} catch (final FileNotFoundException fe) {
	    throw new DictionaryWriteException(fe);
	} catch (final IOException ie) {
	    throw new DictionaryWriteException(ie);
	}
    }

    /**
     * An existing path must be writable and must not be a directory. For a path that does not
     * exist yet, missing parent directories are created so that the later FileOutputStream can
     * open it.
     */
    private static void checkWritability(final File file) throws DictionaryWriteException {
	if (file.exists()) {
	    if (!file.canWrite()) {
		throw new DictionaryWriteException(new StringBuffer()
		    .append(file.getAbsolutePath())
		    .append(" is not writable.")
		    .toString());
	    }
	    if (file.isDirectory()) {
		throw new DictionaryWriteException(new StringBuffer()
		    .append(file.getAbsolutePath())
		    .append(" is a directory.")
		    .toString());
	    }
	} else {
	    if (file.getParentFile() != null && !file.getParentFile().exists()) {
		file.getParentFile().mkdirs();
	    }
	}
    }

    public String getBackupFileNameExtension() {
	return this.backupFileNameExtension;
    }

    /**
     * Takes effect on the next write; null or empty disables the backup step.
     */
    public void setBackupFileNameExtension(final String backupFileNameExtension) {
	this.backupFileNameExtension = backupFileNameExtension;
    }

    public String getEncoding() {
	return this.encoding;
    }

    /**
     * Used both as the encoding of the output stream and in the XML declaration that OutputFormat
     * produces.
     */
    public void setEncoding(final String encoding) {
	this.encoding = encoding;
    }

    public boolean isIndent() {
	return this.indent;
    }

    public void setIndent(final boolean indent) {
	this.indent = indent;
    }
}
