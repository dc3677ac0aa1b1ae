/*
 * Tests the CSV-to-ATML ingestion both end to end and piece by piece. The helpers write files into
 * a temporary folder that is new for each test. write stores UTF-8 text, config puts the sample
 * DTD beside the config so that its DOCTYPE resolves, and param builds multivalued param elements.
 * One test runs a DataIngester from a config and reads the resulting ATML back with
 * AtmlDocumentIteratorImpl. The others drive the CSV data source and the ATML converter directly
 * through MultiValueHashMap parameters, or check that a config which fails validation is refused.
 */
package com.ibm.takmi.impl.std.prenlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.atami.document.AtmlDocumentIteratorImpl;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.prenlp.PreNLPDataSourceCSV;
import com.ibm.takmi.impl.common.prenlp.PreNLPDocumentConverterATML;
import com.ibm.takmi.impl.common.prenlp.PreNLPDocumentImpl;
import com.ibm.takmi.prenlp.PreNLPDocument;
import com.ibm.takmi.util.MultiValueHashMap;
import com.ibm.takmi.util.NameValuePair;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataIngesterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Files.write with no options creates the file or truncates an existing one, so calling this
     * twice with the same name keeps only the last text.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A config beside a copy of the shipped DTD, which its DOCTYPE names. */
    private File config(String body) throws Exception {
        // Files.copy without REPLACE_EXISTING throws if the DTD is already in the folder, so
        // config can be called at most once per test.
        Files.copy(Paths.get("sample/ingest/ingester_config.dtd"), tmp.getRoot().toPath().resolve("ingester_config.dtd"));
        return write("ingester_config.xml", "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE ingester_config SYSTEM \"ingester_config.dtd\">\n" + body);
    }

    /**
     * Each value gets its own value element, and the param is marked multivalued even when only
     * one value is given.
     */
    private static String param(String name, String... values) {
        StringBuilder b = new StringBuilder("<param name=\"" + name + "\" multivalued=\"yes\">");
        for (String v : values) b.append("<value>").append(v).append("</value>");
        return b.append("</param>").toString();
    }

    @Test
    public void ingestsCsvIntoAtmlThatTheIndexerReadsBack() throws Exception {
        // The first row is a header, which csv.row.firstindex 2 skips. Row d2 has a quoted body
        // with a comma and an empty note, and row d3 has a date that no listed format parses.
        File csv = write("in.csv", ".id,.date,.title,.product,body,note\n"
                + "d1,20240105,First,soap,The red soap is good.,Cheap\n"
                + "d2,2024-02-10,Second,food,\"Apple pie, warm.\",\n"
                + "d3,soon,Third,food,Lemon pie.,\n");
        // Column indexes start at 1: id 1, date 2, title 3, and the texts are columns 5 and 6
        // (body, note). Column 4, .product, is not mapped, so it ends up as an item.
        File cfg = config("<ingester_config>"
                + "<data_source impl=\"com.ibm.takmi.impl.common.prenlp.PreNLPDataSourceCSV\">"
                + param("csv.input.file", csv.getPath()) + param("csv.character.encoding", "UTF-8")
                + param("csv.row.firstindex", "2") + param("csv.column.index.id", "1")
                + param("csv.column.index.date", "2") + param("csv.column.index.title", "3")
                + param("csv.column.text.indexes", "5", "6")
                + param("csv.date.format.list", "yyyyMMdd", "yyyy-MM-dd") + "</data_source>"
                + "<doc_converter_list><doc_converter impl=\"com.ibm.takmi.impl.common.prenlp.PreNLPDocumentConverterATML\">"
                + param("string.converter.locale", "en") + "</doc_converter></doc_converter_list>"
                + "<doc_serializer impl=\"com.ibm.takmi.impl.common.prenlp.PreNLPDocumentSerializerATML\"/>"
                + "</ingester_config>");
        File atml = new File(tmp.getRoot(), "out.atml");

        // The config names no output file. The dash-prefixed argument supplies the serializer's
        // doc_serializer.atml.output.file parameter.
        DataIngester ingester = new DataIngester(cfg, new String[] {"-doc_serializer.atml.output.file", atml.getPath()});
        assertEquals(DataIngester.SUCCESS, ingester.ingest());

        AtmlDocumentIteratorImpl it = new AtmlDocumentIteratorImpl(atml, "UTF-8");
        // Each row is id, title, joined input, date item and product. The empty note in d2 and d3
        // still leaves trailing spaces after the body. The date d3 could not parse comes out as
        // the current day, computed here at test time.
        String[][] expected = {
            {"d1", "First", "The red soap is good.  Cheap", "20240105", "soap"},
            {"d2", "Second", "Apple pie, warm.    ", "20240210", "food"},
            {"d3", "Third", "Lemon pie.    ", new SimpleDateFormat("yyyyMMdd").format(new Date()), "food"}};
        for (String[] e : expected) {
            assertTrue(it.hasNext());
            Document d = it.nextDocument();
            assertEquals(e[0], d.getDocumentID());
            assertEquals(e[1], d.getTitle());
            assertEquals(e[2], d.getInput());
            StandardFeature items = (StandardFeature) d.getFeature(StandardFeature.class);
            // the date item first, then one item per non-text column, id and title included
            assertEquals(".date", items.getFeatureElements()[0].getCategory());
            assertEquals(e[3], items.getFeatureElements(".date")[0].getValue());
            assertEquals(e[0], items.getFeatureElements(".id")[0].getValue());
            assertEquals(e[1], items.getFeatureElements(".title")[0].getValue());
            assertEquals(e[4], items.getFeatureElements(".product")[0].getValue());
            // Four items: .date, .id, .title and .product. The text columns body and note are not
            // counted.
            assertEquals(4, items.getSize());
        }
        // Exactly three documents, one per data row.
        assertFalse(it.hasNext());
        it.close();
    }

    @Test
    public void triesDateFormatsInOrderAndLeavesAnUnparsedDateUnset() throws Exception {
        // The source reads from a Reader here, so no csv.input.file parameter is needed.
        PreNLPDataSourceCSV source = new PreNLPDataSourceCSV(
                new StringReader(".date,body\n20240105,a\n2024-01-06,b\n2024/01/07,c\n"));
        MultiValueHashMap p = new MultiValueHashMap();
        p.put("csv.row.firstindex", "2");
        p.put("csv.column.index.date", "1");
        p.put("csv.column.text.indexes", "2");
        // A second put under the same key keeps both values in order, so yyyyMMdd is tried before
        // yyyy-MM-dd.
        p.put("csv.date.format.list", "yyyyMMdd");
        p.put("csv.date.format.list", "yyyy-MM-dd");
        source.init(p);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        assertEquals("20240105", f.format(source.next().getDate()));
        // "2024-01-06" fails yyyyMMdd and is parsed by the second format. "2024/01/07" matches
        // neither format, so its date stays null.
        assertEquals("20240106", f.format(source.next().getDate()));
        PreNLPDocument last = source.next();
        assertNull(last.getDate());
        // without an id column the id is the row count
        assertEquals("3", last.getDocumentID());
        // The source is exhausted after the three data rows.
        assertFalse(source.hasNext());
    }

    @Test
    public void truncatesTitleAndTextsToTheirLimits() throws Exception {
        MultiValueHashMap p = new MultiValueHashMap();
        p.put("string.converter.locale", "en");
        p.put("title.max.length", "5");
        p.put("text.max.length", "10");
        PreNLPDocumentConverterATML converter = new PreNLPDocumentConverterATML();
        converter.init(p);
        PreNLPDocumentImpl doc = new PreNLPDocumentImpl();
        doc.setDocumentID("d1");
        doc.setTitle("Long title");
        // Three texts are added so the cut lands in the middle one and leaves the last one empty.
        doc.addText("a", "abcdefg");
        doc.addText("b", "hijkl");
        doc.addText("c", "mno");

        PreNLPDocument out = converter.convert(doc)[0];
        assertEquals("Long ", out.getTitle());
        NameValuePair[] texts = out.getTexts();
        // English joins texts with two spaces; the running total is cut at 10 and later texts emptied
        assertEquals("abcdefg  ", texts[0].getValue());
        // "abcdefg" is 7 characters and the two joining spaces make 9, so only one character of
        // "hijkl" fits within 10.
        assertEquals("h", texts[1].getValue());
        assertEquals("", texts[2].getValue());
        // The emptied text keeps its name, so the converter still returns three texts.
        assertEquals("c", texts[2].getName());
    }

    @Test
    public void rejectsAConfigThatFailsValidation() throws Exception {
        // data_source lacks the impl attribute, so DataIngesterConfig.load refuses the config with
        // a MilneException.
        File cfg = config("<ingester_config><data_source/><doc_converter_list/><doc_serializer impl=\"x\"/></ingester_config>");
        try {
            DataIngesterConfig.load(cfg);
            fail("data_source without impl must be refused");
        } catch (MilneException expected) {
        }
        // This file has no DOCTYPE and uses "x" as every impl. The constructor does not throw; the
        // failure shows up as ingest returning FAIL_IN_PROCESS.
        File noDtd = write("plain.xml", "<ingester_config><data_source impl=\"x\"/><doc_converter_list/>"
                + "<doc_serializer impl=\"x\"/></ingester_config>");
        assertEquals(DataIngester.FAIL_IN_PROCESS, new DataIngester(noDtd).ingest());
    }
}
