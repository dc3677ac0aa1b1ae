/*
 * Stores documents as serialized XML rows in a DOCUMENT table and reads them back, keyed both by a
 * database-generated integer ID and by the document's own string ID. On insert, a date is taken
 * from the keyword whose category matches the configured date path, the document is written to XML
 * through a SAX serializer, and the generated key is written back into the document with setID.
 * Reads parse the stored XML back into a Document, set its integer ID and attach the raw XML as an
 * OriginalXmlFeature. init supplies the date path and parsers, so it must run before inserts to
 * get dates; each method works only on the Connection passed in and closes its own statements.
 * JDBC, SAX and IO errors are logged at SEVERE and rethrown as InternalMilneException.
 */
package com.ibm.takmi.impl.rdb.idx.idtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentSerializer;
import com.ibm.takmi.idx.date.DateStringParser;
import com.ibm.takmi.idx.date.TAKMIDate;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.OriginalXmlFeature;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.idx.date.DateStringParserImpl;
import com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent;
import com.ibm.takmi.impl.std.document.DocumentHandler;
import com.ibm.takmi.impl.std.document.DocumentSerializerImpl;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 文書オブジェクトを文書IDから逆引き可能としたSQL-RDBデータベースに関連づけるインデクサコンポーネント
 * このコンポーネントにより、以下が実行可能となる。
 * 
 * - ID指定による文書オブジェクトの取得
 * - SQL-RDBに関連づけた文書オブジェクトの挿入／削除
 * - TAKMI IndexBuilderによる取り込み
 */
public class RdbIdToDocIndexWriter implements RdbIndexerComponent {

    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";

    private static final Logger logger = Logger
        .getLogger(RdbIdToDocIndexWriter.class.getName(), RESOURCE_BUNDLE_NAME);

    /**
     * ID is not supplied here; it is read back after the insert as a generated value, through
     * IDENTITY_VAL_LOCAL in insertDocument and through getGeneratedKeys in insertDocuments.
     */
    private static final String SQL_INSERT =
        "INSERT INTO DOCUMENT (DOC_ID, DOC_DATE, ORIGINAL_XML) VALUES (?, ?, ?)";
    private static final String SQL_SELECT_IDENTITY_VAL_LOCAL =
        "SELECT IDENTITY_VAL_LOCAL() FROM DOCUMENT FOR READ ONLY";
    /**
     * Looks up by the generated integer ID, so getDocument reads at most the first matching row.
     */
    private static final String SQL_SELECT_WHERE_ID =
        "SELECT ORIGINAL_XML FROM DOCUMENT WHERE ID = ? FOR READ ONLY";
    /**
     * DOC_ID may match several rows, and ordering by ID makes getDocuments return them in
     * ascending ID order.
     */
    private static final String SQL_SELECT_WHERE_DOC_ID =
        "SELECT ID, ORIGINAL_XML FROM DOCUMENT WHERE DOC_ID = ? ORDER BY ID FOR READ ONLY";
    /**
     * Deletes by the generated integer ID, not by the DOC_ID string.
     */
    private static final String SQL_DELETE =
        "DELETE FROM DOCUMENT WHERE ID = ?";

    /**
     * Category path whose keyword values are parsed as the document date; while null, no date is
     * extracted and DOC_DATE is stored as NULL.
     */
    private String dateCategoryPath;
    /**
     * One parser per configured DateFormat, kept in configuration order because the insert methods
     * take the first parser that succeeds.
     */
    private DateStringParser[] dateStringParsers;
    /*
     * このメソッドは、IndexBuilderがDatabaseConfigurationからインデクシング規則
     * のパラメータを読み出した後に呼び出される.
     */
    public void init(DatabaseConfiguration config, CategoryTree ctree)
        throws InternalMilneException {
        // A null path disables date extraction, since both insert methods check it before
        // comparing categories.
        this.dateCategoryPath = config.getDateCategoryPath();
        DateFormat[] dfentries = config.getDateFormatEntries();
        // Without configured formats the parser array is left as it was, null on a fresh instance,
        // and no keyword value can become a date.
        if (dfentries != null) {
            dateStringParsers = new DateStringParser[dfentries.length];
            for (int i = 0; i < dfentries.length; i++) {
                dateStringParsers[i] = new DateStringParserImpl(dfentries[i]);
            }
        }
    }

    /*
     * このメソッドは、IndexBuilderがオペレータをコンフィグレーションに基づいて
     * セットアップする際に一度だけ呼び出され、
     * 依存関係のインデクサを返却する。
     */
    public Class[] requiredIndexers() {
        // Empty array: this indexer depends on no other indexer.
        return new Class[] { };
    }
    /*
     * このメソッドは、IndexBuilderが文書にインデクサを適用する際に
     * そのインデクサの実体である本オブジェクトを呼び出して
     * 文書を実際に取り込む。
     */
    public void insertDocument(Connection conn, Document doc) throws InternalMilneException {

        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        ResultSet rs = null;

        // The elapsed time is logged only when the method completes, because an exception leaves
        // before the log line.
        long s1 = System.currentTimeMillis();
        try {
            String docid = doc.getDocumentID();
            java.util.Date docdate = null;
            // A document without a StandardFeature gets a NULL date.
            StandardFeature sfeature = (StandardFeature)doc.getFeature(StandardFeature.class);
            if (sfeature != null) {
                KeywordFeatureElement[] kfes = sfeature.getFeatureElements();
                // Every element is checked; if several carry the date category and parse, the last
                // one wins, while an element no parser accepts leaves an earlier date untouched.
                for (int i = 0; i < kfes.length; i++) {
                    String cpath = kfes[i].getCategory();
                    if ((dateCategoryPath != null) && (dateCategoryPath.equals(cpath))) {
                        String text = kfes[i].getValue();
                        TAKMIDate date = null;
                        if (dateStringParsers != null) {
                            // Parsers are tried in order and the first non-null result is used;
                            // with two formats where the first returns null for the text and the
                            // second parses it, the second's date is stored.
                            for (int j = 0; j < dateStringParsers.length; j++) {
                                date = dateStringParsers[j].parse(text);
                                if (date != null) {
                                    break;
                                }
                            }
                        }
                        if (date != null) {
                            docdate = date.getDate();
                        }
                    }
                }
            }

            // The XML is built in memory so its exact character count is known when it is bound as
            // a stream.
            StringWriter out = new StringWriter();
            XMLSerializer serializer = new XMLSerializer();
            serializer.setOutputCharStream(out);
            serializer.startDocument();
            DocumentSerializer dserializer = new DocumentSerializerImpl(serializer);
            dserializer.serialize(doc);
            serializer.endDocument();

            String xmlstr = out.toString();
            StringReader sr = new StringReader(xmlstr);
            pstmt = conn.prepareStatement(SQL_INSERT);
            pstmt.setString(1, docid);
            if (docdate != null) {
                // The java.util.Date is converted through its millisecond value because setDate
                // takes a java.sql.Date.
                pstmt.setDate(2, new java.sql.Date(docdate.getTime()));
            } else {
                // The DATE type is given explicitly so the driver can bind the parameter without a
                // value.
                pstmt.setNull(2, java.sql.Types.DATE);
            }
            // The length is the string's char count, which matches what the StringReader will
            // deliver.
            pstmt.setCharacterStream(3, sr, xmlstr.length());
            pstmt.executeUpdate();

            // IDENTITY_VAL_LOCAL reads the identity value generated by the preceding insert on
            // this same connection, so this must run after executeUpdate and on conn.
            pstmt2 = conn.prepareStatement(SQL_SELECT_IDENTITY_VAL_LOCAL);
            rs = pstmt2.executeQuery();
            rs.next();
            int id = rs.getInt(1);

            // This integer ID is the key that getDocument and deleteDocument later use.
            doc.setID(id);

        } catch (SQLException se) {

            // An empty string stands in when the exception has no message so the log call gets
            // non-null text; the cause is kept both in the log record and in the wrapper.
            logger.log(Level.SEVERE, (se.getMessage() != null ? se.getMessage() : ""), se);
            throw new InternalMilneException(se);

        } catch (SAXException saxe) {

            logger.log(Level.SEVERE, (saxe.getMessage() != null ? saxe.getMessage() : ""), saxe);
            throw new InternalMilneException(saxe);

        } finally {

            // Each close has its own try so a failure closing one resource neither skips the
            // others nor replaces the exception already being thrown.
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (SQLException ex2) {
                pstmt = null;
            }

            try {
                if (pstmt2 != null) {
                    pstmt2.close();
                }
                pstmt2 = null;
            } catch (SQLException ex2) {
                pstmt2 = null;
            }

            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            } catch (SQLException ex2) {
                rs = null;
            }
        }
        long s2 = System.currentTimeMillis();
        logger.log(Level.FINEST, "Elaps time: " + (s2 - s1) + " ms.");
    }

    /*
     * 複数文書に対して取り込むためのメソッド
     */
    public void insertDocuments(Connection conn, Document[] docs)
        throws InternalMilneException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long s1 = System.currentTimeMillis();
        try {
            // One statement with generated keys enabled is prepared once and reused for every
            // document; only its parameters change per iteration.
            pstmt = conn.prepareStatement(SQL_INSERT,
                                         Statement.RETURN_GENERATED_KEYS);
            // Documents are inserted in array order; an exception on one ends the loop, so later
            // documents are not inserted and get no new ID.
            for (int i = 0; i < docs.length; i++) {
                try {
                    String docid = docs[i].getDocumentID();
                    java.util.Date docdate = null;
                    StandardFeature sfeature = (StandardFeature)docs[i].getFeature(StandardFeature.class);
                    if (sfeature != null) {
                        KeywordFeatureElement[] kfes = sfeature.getFeatureElements();
                        for (int j = 0; j < kfes.length; j++) {
                            String cpath = kfes[j].getCategory();
                            if ((dateCategoryPath != null) && (dateCategoryPath.equals(cpath))) {
                                String text = kfes[j].getValue();
                                TAKMIDate date = null;
                                if (this.dateStringParsers != null) {
                                    for (int k = 0; k < dateStringParsers.length; k++) {
                                        date = dateStringParsers[k].parse(text);
                                        if (date != null) {
                                            break;
                                        }
                                    }
                                }
                                if (date != null) {
                                    docdate = date.getDate();
                                }
                            }
                        }
                    }

                    StringWriter out = new StringWriter();
                    XMLSerializer serializer = new XMLSerializer();
                    serializer.setOutputCharStream(out);
                    serializer.startDocument();
                    DocumentSerializer dserializer = new DocumentSerializerImpl(serializer);
                    dserializer.serialize(docs[i]);
                    serializer.endDocument();

                    String xmlstr = out.toString();
                    StringReader sr = new StringReader(xmlstr);
                    // Every parameter, including the date as a value or as NULL, is set again for
                    // each document, so nothing carries over from the previous row on the reused
                    // statement.
                    pstmt.setString(1, docid);
                    if (docdate != null) {
                        pstmt.setDate(2, new java.sql.Date(docdate.getTime()));
                    } else {
                        pstmt.setNull(2, java.sql.Types.DATE);
                    }
                    pstmt.setCharacterStream(3, sr, xmlstr.length());
                    pstmt.executeUpdate();

                    // Keys are fetched right after each executeUpdate because each call reports
                    // only the keys of that execution.
                    rs = pstmt.getGeneratedKeys();
                    rs.next();
                    int id = rs.getInt(1);
                    docs[i].setID(id);

                } finally {
                    // The result set is closed after every document, so at most one is open at a
                    // time; close failures are ignored.
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        rs = null;
                    } catch (SQLException ex2) {
                        rs = null;
                    }
                }
            }

        } catch (SQLException se) {

            logger.log(Level.SEVERE, (se.getMessage() != null ? se.getMessage() : ""), se);

            throw new InternalMilneException(se);
        } catch (SAXException saxe) {

            logger.log(Level.SEVERE, (saxe.getMessage() != null ? saxe.getMessage() : ""), saxe);

            throw new InternalMilneException(saxe);

        } finally {

            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (SQLException ex) {
                pstmt = null;
            }
        }
        long s2 = System.currentTimeMillis();
        logger.log(Level.FINEST, "Elaps time: " + (s2 - s1) + " ms.");
    }

    /*
     * IDを指定して文書を取得する。
     * 文書が存在しない場合にはnullを返却する。
     * 
     */
    public Document getDocument(Connection conn, int docID) throws InternalMilneException {
        // Nulling these in finally is what the close blocks rely on to tell which resources were
        // actually opened.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(SQL_SELECT_WHERE_ID);
            pstmt.setInt(1, docID);
            rs = pstmt.executeQuery();
            // No matching row falls through to return null.
            if (rs.next()) {
                Clob xmlclob = rs.getClob(1);
                // CLOB positions start at 1, so for a 500-character CLOB this reads positions 1
                // through 500, the whole value; the length is cast to int.
                String xmlbuf =
                    xmlclob.getSubString(1, (int)xmlclob.length());
                // A fresh parser and handler are used per call; the handler builds the Document
                // from the SAX events.
                SAXParser parser = new SAXParser();
                DocumentHandler reader = new DocumentHandler();
                parser.setContentHandler(reader);
                parser.parse(new InputSource(new StringReader(xmlbuf)));
                Document doc = reader.getDocument();
                // The integer ID comes from the lookup key, and the raw XML is attached as
                // OriginalXmlFeature so callers have both the parsed and the stored form.
                doc.setID(docID);
                doc.setFeature(new OriginalXmlFeature(xmlbuf));
                return doc;
            }
            return null;
        } catch (IOException ioe) {

            // IOException can come from parse reading the InputSource; it is wrapped like the SQL
            // and SAX errors.
            logger.log(Level.SEVERE, (ioe.getMessage() != null ? ioe.getMessage() : ""), ioe);
            throw new InternalMilneException(ioe);

        } catch (SQLException se) {
            logger.log(Level.SEVERE, (se.getMessage() != null ? se.getMessage() : ""), se);
            throw new InternalMilneException(se);
        } catch (SAXException saxe) {
            logger.log(Level.SEVERE, (saxe.getMessage() != null ? saxe.getMessage() : ""), saxe);
            throw new InternalMilneException(saxe);
        } finally {
            // Closing uses the same per-resource pattern as the insert methods, so a close failure
            // is swallowed.
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (SQLException ex) {
                pstmt = null;
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            } catch (SQLException ex) {
                rs = null;
            }
        }
    }

    /*
     * 文書IDを指定して文書列を取得する。
     * 文書が存在しない場合には、空の文書列(size = 0)を返却する。
     */
    public Document[] getDocuments(Connection conn, String docID)
        throws InternalMilneException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The match is on the document's string ID, so one call can return several stored
            // versions.
            pstmt = conn.prepareStatement(SQL_SELECT_WHERE_DOC_ID);
            pstmt.setString(1, docID);
            rs = pstmt.executeQuery();
            // Rows are collected first because the count is unknown until the result set is
            // exhausted; no rows yields an array of length 0, never null.
            ArrayList doclist = new ArrayList();
            while (rs.next()) {
                // Each document gets the ID of its own row, not the DOC_ID string used for the
                // lookup.
                int id = rs.getInt(1);
                Clob xmlclob = rs.getClob(2);
                String xmlbuf =
                    xmlclob.getSubString(1, (int)xmlclob.length());
                SAXParser parser = new SAXParser();
                DocumentHandler reader = new DocumentHandler();
                parser.setContentHandler(reader);
                parser.parse(new InputSource(new StringReader(xmlbuf)));
                Document doc = reader.getDocument();
                doc.setID(id);
                doc.setFeature(new OriginalXmlFeature(xmlbuf));
                doclist.add(doc);
            }
            // The raw ArrayList holds Objects, so each element is cast back to Document while
            // copying into the typed array.
            Document[] docs = new Document[doclist.size()];
            for (int i = 0; i < doclist.size(); i++) {
                docs[i] = (Document)doclist.get(i);
            }
            return docs;
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, (ioe.getMessage() != null ? ioe.getMessage() : ""), ioe);
            throw new InternalMilneException(ioe);
        } catch (SQLException se) {
            logger.log(Level.SEVERE, (se.getMessage() != null ? se.getMessage() : ""), se);
            throw new InternalMilneException(se);
        } catch (SAXException saxe) {
            logger.log(Level.SEVERE, (saxe.getMessage() != null ? saxe.getMessage() : ""), saxe);
            throw new InternalMilneException(saxe);
        } finally {
            // A parse failure on any row discards the documents already built and closes both
            // resources here.
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (SQLException ex) {
                pstmt = null;
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            } catch (SQLException ex) {
                rs = null;
            }
        }
    }
 
    /**
     * Deletes the row for doc.getID(), the value insert set; an ID matching no row deletes nothing
     * and raises no error, since the update count is not checked.
     */
    public void deleteDocument(Connection conn, Document doc)
        throws InternalMilneException {
        PreparedStatement pstmt = null;
        long s1 = System.currentTimeMillis();
        try {
            pstmt = conn.prepareStatement(SQL_DELETE);
            // The document must carry a generated ID from insertion or retrieval; its DOC_ID
            // string is not used.
            pstmt.setInt(1, doc.getID());
            pstmt.executeUpdate();
        } catch (SQLException se) {
            logger.log(Level.SEVERE, (se.getMessage() != null ? se.getMessage() : ""), se);
            throw new InternalMilneException(se);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (SQLException ex) {
                pstmt = null;
            }
        }
        long s2 = System.currentTimeMillis();
        logger.log(Level.FINEST, "Elaps time: " + (s2 - s1) + " ms.");
    }

    /**
     * One prepared statement is reused for all documents in array order; an exception stops the
     * loop, leaving the rows deleted before it already executed.
     */
    public void deleteDocuments(Connection conn, Document[] docs)
        throws InternalMilneException {
        PreparedStatement pstmt = null;
        long s1 = System.currentTimeMillis();
        try {
            pstmt = conn.prepareStatement(SQL_DELETE);
            for (int i = 0; i < docs.length; i++) {
                // Only the ID parameter changes per iteration, so each executeUpdate removes the
                // row of one document.
                pstmt.setInt(1, docs[i].getID());
                pstmt.executeUpdate();
            }
        } catch (SQLException se) {
            logger.log(Level.SEVERE, (se.getMessage() != null ? se.getMessage() : ""), se);
            throw new InternalMilneException(se);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (SQLException ex) {
                pstmt = null;
            }
        }
        // As in the other methods, elapsed time is logged at FINEST only when every delete
        // succeeded.
        long s2 = System.currentTimeMillis();
        logger.log(Level.FINEST, "Elaps time: " + (s2 - s1) + " ms.");
    }

    /*
     * 保持するリソースはないため何もしない。
     */
    public void close() throws InternalMilneException {

    }

}
