/*
 * Runs AtmlToMiml over a small ATML document against a copy of a sample database and checks the
 * keywords in the MIML it writes. run copies sample/home/<db> into the temporary folder, wraps the
 * given doc elements in an atml docset, expects AtmlToMiml.run to return 1, and returns the MIML
 * as UTF-8 text. Separate tests cover English, Japanese, and Japanese spans around the comma.
 */
package com.ibm.takmi.nlp.cas_consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AtmlToMimlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs AtmlToMiml on a copy of the sample database and returns the MIML it wrote. */
    private String run(String db, String docs) throws Exception {
        Path from = Paths.get("sample/home", db);
        Path to = tmp.getRoot().toPath().resolve(db);
        // Files.walk lists a directory before its contents. The first path is the root itself,
        // whose relative path is "" and which resolves to the target, so copying it creates the
        // target folder. Each later directory is likewise created before its files are copied into
        // it.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
        File atml = tmp.newFile("in.atml");
        Files.write(atml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><atml xmlns=\"urn:atami\"><docset>"
                + docs + "</docset></atml>").getBytes(StandardCharsets.UTF_8));
        // The output goes into the copy's db/miml folder, which has to come from the sample.
        File miml = to.resolve("db/miml/out.miml").toFile();
        assertEquals(1, AtmlToMiml.run(to.toFile(), atml, miml));
        return new String(Files.readAllBytes(miml.toPath()), StandardCharsets.UTF_8);
    }

    private static void assertKeyword(String miml, String cat, String val) {
        // Requires "><occ" right after the attributes, so a self-closing keyword with no
        // occurrences does not count.
        assertTrue(cat + "@" + val + " in " + miml, miml.contains("<kw cat=\"" + cat + "\" val=\"" + val + "\"><occ"));
    }

    @Test
    public void analysesEnglishAtmlIntoMiml() throws Exception {
        String miml = run("db1", "<doc id=\"a2\"><title>Banana cake</title><itemset><item name=\".date\" val=\"20080210\"/>"
                + "<item name=\".product\" val=\"food\"/></itemset><textlist><text name=\"body\">"
                + "I bought a banana cake. It was sweet.</text></textlist></doc>");
        assertTrue(miml.contains("<doc id=\"a2\"><title>Banana cake</title><input>I bought a banana cake. It was sweet.</input>"));
        // Items from the itemset appear as self-closing keywords with no occurrences.
        assertTrue(miml.contains("<kw cat=\".product\" val=\"food\"/>"));
        // built-in patterns on the POS-mapped lemmas, in both sentences
        assertKeyword(miml, ".verb", "buy");
        assertKeyword(miml, ".adjective", "sweet");
        assertKeyword(miml, ".noun", "banana cake");
        // dictionary (cake -> .product.food) and the database's pattern on it
        assertTrue(miml.contains("<kw cat=\".product.food\" val=\"cake\"><occ id=\"0\" begin=\"18\" end=\"22\"/></kw>"));
        assertKeyword(miml, ".product.food", "banana cake");
    }

    @Test
    public void analysesJapaneseAtmlIntoMiml() throws Exception {
        String miml = run("dbja", "<doc id=\"j3\"><title>チーズケーキ</title><itemset><item name=\".date\" val=\"20080320\"/>"
                + "</itemset><textlist><text name=\"body\">チーズケーキを買いました。値段が高いです。</text></textlist></doc>");
        assertKeyword(miml, ".verb", "買う");
        assertKeyword(miml, ".adjective", "高い");
        assertKeyword(miml, ".noun", "値段");
        // チーズ fills offsets 0–2, so ケーキ spans 3 to 6.
        assertTrue(miml.contains("<kw cat=\".product.food\" val=\"ケーキ\"><occ id=\"0\" begin=\"3\" end=\"6\"/></kw>"));
        assertKeyword(miml, ".product.food", "チーズケーキ");
    }

    @Test
    public void noJapaneseKeywordSpansAComma() throws Exception {
        String text = "紅茶、ケーキ、果物を買いました。";
        String miml = run("dbja", "<doc id=\"j4\"><title>紅茶</title><itemset><item name=\".date\" val=\"20080321\"/>"
                + "</itemset><textlist><text name=\"body\">" + text + "</text></textlist></doc>");
        assertKeyword(miml, ".noun", "紅茶");
        assertKeyword(miml, ".noun", "ケーキ");
        // Every begin/end pair in the MIML is read as offsets into the body text, and the span
        // between them must not include "、".
        Matcher occ = Pattern.compile("begin=\"(\\d+)\" end=\"(\\d+)\"").matcher(miml);
        while (occ.find()) {
            assertFalse(miml, text.substring(Integer.parseInt(occ.group(1)), Integer.parseInt(occ.group(2))).contains("、"));
        }
    }
}
