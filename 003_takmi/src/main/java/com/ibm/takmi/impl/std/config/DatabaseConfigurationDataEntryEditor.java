/*
 * Streams a database configuration XML through SAX into an XMLSerializer, copying everything
 * outside data_entries while rebuilding that element. Original data_entry children are collected
 * into a DataEntryList unless skipping is on, entries queued by appendDataEntry are added after
 * them, and the count set by setNumberOfRemoveEntries is dropped from the low-id end. The rebuilt
 * element carries min_doc_id and max_doc_id from the resulting list, plus one data_entry per
 * entry. setXMLSerializer must be called before parsing, and append and remove settings must be in
 * place before the parser reaches the end of data_entries.
 */
package com.ibm.takmi.impl.std.config;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class DatabaseConfigurationDataEntryEditor extends DefaultHandler implements LexicalHandler {

    private static final Logger logger;

    /**
     * Platform line ending put in place of each '\n' inside XML comments.
     */
    private static final String LINE_SEPARATOR;

    static {
        logger = Logger.getLogger(DatabaseConfigurationDataEntryEditor.class.getName());
        LINE_SEPARATOR = System.getProperty("line.separator");
    }

    /**
     * Holds the original entries, then the appended ones; written out when data_entries closes.
     */
    private DataEntryList dataEntryList;

    private List appendEntryList;

    /**
     * Number of entries to drop from the low-id end after appending.
     */
    private int removeEntryNum;

    private XMLSerializer mainSerializer;

    /**
     * True while the parser is inside data_entries; it gates whether content events are forwarded.
     */
    private boolean isDataEntryProcessBegin = false;

    /**
     * Set once data_entries has closed; a second data_entries then fails, and endDocument fails if
     * it was never set.
     */
    private boolean isDataEntryProcessEnd = false;

    /**
     * When true, original data_entry elements are read past, so the output holds only appended
     * entries.
     */
    private boolean isSkipOriginalDataEntry = false;

    public DatabaseConfigurationDataEntryEditor() {
        super();
        reset();
    }

    public DatabaseConfigurationDataEntryEditor(boolean isSkipOriginalDataEntry) {
        // this() runs reset, which clears the skip flag, so the flag must be set afterwards;
        // calling reset later turns skipping off again.
        this();
        this.isSkipOriginalDataEntry = isSkipOriginalDataEntry;
    }

    public boolean isSkipOriginalDataEntry() {
        return isSkipOriginalDataEntry;
    }

    /**
     * Clears every field including the serializer, so setXMLSerializer must be called again before
     * the editor is reused for another parse.
     */
    public void reset() {
        dataEntryList = new DataEntryList();

        appendEntryList = new Vector();
        mainSerializer = null;
        removeEntryNum = 0;

        isDataEntryProcessBegin = false;
        isDataEntryProcessEnd = false;
        isSkipOriginalDataEntry = false;
    }

    public void appendDataEntry(DataEntry entry) throws MilneException {
        if (entry == null) throw new MilneException("Null DataEntry.");
        // Entries are only queued here; their contiguity is checked when data_entries closes, and
        // a gap then makes the parse fail.
        appendEntryList.add(entry);
    }

    public void setNumberOfRemoveEntries(int numEntries) throws MilneException {
        if (numEntries < 0) throw new MilneException(
                "The number of entries to remove must be 0 or positive.");
        this.removeEntryNum = numEntries;
    }

    public void setXMLSerializer(XMLSerializer serializer) {
        this.mainSerializer = serializer;
    }

    // SAX :: ContentHandler

    @Override
    public void startDocument() throws SAXException {
        // Fails at the first event if no serializer was given.
        if (mainSerializer == null) throw new SAXException("XMLSerializer is not set yet.");
        mainSerializer.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        // The serializer is ended before the check, so output already written stays even when the
        // check fails.
        mainSerializer.endDocument();
        if (isDataEntryProcessEnd) {
        } else
            throw new SAXException("No <data_entries> is found in the original file.");
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // Character data is forwarded to the serializer only outside data_entries.
        if (!isDataEntryProcessBegin) {
            mainSerializer.characters(ch, start, length);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // The original data_entries start tag and its attributes are not forwarded; endElement
        // writes a replacement with recalculated min and max ids.
        if ("data_entries".equals(qName)) {
            isDataEntryProcessBegin = true;

            if (!isDataEntryProcessEnd) {
            } else { // normal end occurred before
                throw new SAXException(
                        "Base database_config.xml is invalid, multiple data_entries occur.");
            }
            isDataEntryProcessEnd = false;
        } else if (isDataEntryProcessBegin && "data_entry".equals(qName)) {
            // Inside data_entries only data_entry elements are read; any other element there is
            // neither recorded nor forwarded.
            if (!isSkipOriginalDataEntry) {
                String path = attributes.getValue("path");
                String pathType = attributes
                        .getValue("path_type");
                String dataType = attributes.getValue("type");
                String minDocId = attributes
                        .getValue("min_doc_id");
                String maxDocId = attributes
                        .getValue("max_doc_id");

                // A missing or non-numeric id attribute (parseInt on null or on text) and a range
                // not contiguous with the previous entry all become a SAXException listing the raw
                // attribute values.
                try {
                    DataEntry entry = new DataEntry(pathType, path, dataType, Integer
                            .parseInt(minDocId), Integer.parseInt(maxDocId));
                    dataEntryList.addEntryToLast(entry);
                } catch (Exception e) {
                    throw new SAXException("Invalid DataEntry:path=" + path + ",pathType="
                            + pathType + ",minId=" + minDocId + ",maxId=" + maxDocId);
                }

            }
        }

        else if (!isDataEntryProcessBegin) {
            mainSerializer.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // End tags inside data_entries are swallowed, matching the start tags withheld in
        // startElement.
        if (!isDataEntryProcessBegin) {
            mainSerializer.endElement(uri, localName, qName);
        } else if ("data_entries".equals(qName)) {
            isDataEntryProcessBegin = false;
            isDataEntryProcessEnd = true;
            try {
                // Appending runs before removal: with entries [0-99] and [100-199], one appended
                // [200-299] and a remove count of 1, the list ends as [100-199],[200-299] and the
                // tag gets min_doc_id 100 and max_doc_id 299.
                int size = appendEntryList.size();
                for (int i = 0; i < size; i++) {
                    DataEntry entry = (DataEntry) appendEntryList.get(i);
                    dataEntryList.addEntryToLast(entry);
                }
                for (int i = 0; i < removeEntryNum; i++) {
                    // Asking to remove more entries than exist empties the list, logs a warning
                    // and stops; an empty list then writes min_doc_id and max_doc_id of -1 and no
                    // children.
                    if (dataEntryList.size() <= 0) {
                        logger.log(Level.WARNING, "IUSS0227W All of DataEntry are removed.");
                        break;
                    }
                    dataEntryList.removeEntryFromFirst();
                }
            } catch (MilneException e) {
                throw new SAXException(e);
            }
            int minId = dataEntryList.getMinId();
            int maxId = dataEntryList.getMaxId();
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute("", "", "min_doc_id", "",
                    Integer.toString(minId));
            attrs.addAttribute("", "", "max_doc_id", "",
                    Integer.toString(maxId));
            // Written with a qualified name only and empty namespace and local names, as are the
            // child elements below.
            mainSerializer.startElement("", "", "data_entries", attrs);

            // getEntries returns the entries in ascending min-id order, so children are written
            // sorted.
            DataEntry[] entries = dataEntryList.getEntries();
            for (int i = 0; i < entries.length; i++) {
                AttributesImpl attrs2 = new AttributesImpl();
                String pathType = entries[i].getPathType();
                String path = entries[i].getPath();
                String dataType = entries[i].getType();
                String min = Integer.toString(entries[i].getMinDocId());
                String max = Integer.toString(entries[i].getMaxDocId());

                attrs2.addAttribute("", "", "path_type", "",
                        pathType);
                attrs2.addAttribute("", "", "path", "", path);
                attrs2.addAttribute("", "", "type", "",
                        dataType);
                attrs2.addAttribute("", "", "min_doc_id", "",
                        min);
                attrs2.addAttribute("", "", "max_doc_id", "",
                        max);

                // Each data_entry is written as an empty element that carries only attributes.
                mainSerializer.startElement("", "", "data_entry", attrs2);
                mainSerializer.endElement("", "", "data_entry");
            }
            mainSerializer.endElement("", "", "data_entries");
        }
    }

    // SAX :: LexicalHandler

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // ignored
    }

    public void endDTD() throws SAXException {
        // ignored
    }

    public void startEntity(String name) throws SAXException {
        // ignored
    }

    public void endEntity(String name) throws SAXException {
        // ignored
    }

    public void startCDATA() throws SAXException {
        // ignored
    }

    public void endCDATA() throws SAXException {
        // ignored
    }

    // SAX :: Utility

    private String getExt(String path) {
        // Returns the text after the last dot, so "a/b.miml" gives "miml"; a path with no dot or
        // ending in a dot gives "", and null gives null.
        if (path == null) return null;

        char dot = '.';
        int index = path.lastIndexOf(dot);

        if (index == -1 || index == path.length() - 1) return "";

        return path.substring(index + 1);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        mainSerializer.endPrefixMapping(prefix);
    }

    /**
     * Whitespace the parser reports as ignorable is not passed on, unlike character data outside
     * data_entries.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // ignored
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        mainSerializer.notationDecl(name, publicId, systemId);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        mainSerializer.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        mainSerializer.skippedEntity(name);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        mainSerializer.startPrefixMapping(prefix, uri);
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
            throws SAXException {
        mainSerializer.unparsedEntityDecl(name, publicId, systemId, notationName);
    }

    /**
     * Receives events only when the parser has this object registered as its lexical handler; each
     * '\n' becomes the platform line separator, so "a\nb" becomes "a\r\nb" where that separator is
     * "\r\n".
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < length; i++) {
            char c = ch[start + i];

            if (c == '\n') {
                buff.append(LINE_SEPARATOR);
            } else {
                buff.append(c);
            }
        }

        char[] comments = new String(buff).toCharArray();

        mainSerializer.comment(comments, 0, comments.length);
    }

    /**
     * Command-line run: reads the configuration in the given directory, passes it through an
     * editor that removes the first two entries, and writes the result to sample_config.xml in
     * that directory.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage : java DatabaseConfigurationDataEntryEditor database_directory");
            System.exit(1);
        }

        final File dbDir = new File(args[0]);
        DatabaseConfiguration config = new DatabaseConfiguration(dbDir, "");
        new DatabaseConfigurationReader(dbDir).read(config);

        XMLSerializer serializer = new XMLSerializer();
        serializer = new XMLSerializer();
        serializer.setOutputByteStream(new FileOutputStream(dbDir.getAbsolutePath() + "/"
                + "sample_config.xml"));
        OutputFormat format = new OutputFormat();

        format.setIndenting(true);
        format.setEncoding("UTF-8");

        DatabaseConfigurationDataEntryEditor editor = new DatabaseConfigurationDataEntryEditor();
        editor.setXMLSerializer(serializer);
        editor.setNumberOfRemoveEntries(2);

        XMLReader reader = null;
        try {
            // Falls back to the Xerces parser class by name when no default SAX driver can be
            // created; if that also fails, the run stops with a RuntimeException.
            reader = XMLReaderFactory.createXMLReader();
        } catch (SAXException e) {
            try {
                reader = XMLReaderFactory
                        .createXMLReader("org.apache.xerces.parsers.SAXParser");
                logger.log(Level.FINE,
                        "IUSS0228I Default XMLReader is specified : org.apache.xerces.parsers.SAXParser");
            } catch (SAXException ee) {
                logger.log(Level.SEVERE, "IUSS0229E Failed to initialize SAX parser", ee);
                throw new RuntimeException("Failed to initialize SAX parser", ee);
            }
        }
        try {
            final InputSource in = new InputSource(new FileInputStream(config.getFilePath()));
            // Only the content handler is set, so comment() gets no events in this run.
            reader.setContentHandler(editor);
            reader.parse(in);
        } catch (SAXException e) {
            // Parse errors, including a missing data_entries, are printed and "Done." is still
            // written.
            e.printStackTrace();
        }

        System.out.println("Done.");
    }
}
