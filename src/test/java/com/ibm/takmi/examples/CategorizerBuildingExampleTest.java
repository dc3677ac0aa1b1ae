/*
 * Runs the categorizer-building example once for the whole class on a temporary copy of the sample
 * home, asking it to remove .voice.delivery. It then checks the files the example leaves in
 * ie/categorization, the sizes and features of the models, and the categories the models give the
 * sample documents in MIML. System properties are saved before the build and restored after all
 * tests. Tests that need other input copy the sample again into a new folder, edit one file, point
 * TAKMI_HOME at the copy and reset the databases before rerunning the example on it.
 */
package com.ibm.takmi.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.takmi.idx.DatabaseManager;
import com.ibm.takmi.ie.DocatSample;
import com.ibm.takmi.impl.std.ml.io.ModelReader;
import com.ibm.takmi.impl.std.ml.maxent.ModelImpl;
import com.ibm.takmi.nlp.cas_consumer.AtmlToMiml;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Builds the sample's models with the example, removes .voice.delivery, then categorizes the sample documents. */
public class CategorizerBuildingExampleTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Properties saved;
    private static File db;
    private static File dir;

    @BeforeClass
    public static void build() throws Exception {
        // Cloned so that the setProperty calls below and in the tests do not change this snapshot,
        // which restore puts back whole.
        saved = (Properties) System.getProperties().clone();
        db = DocatSample.copyHome(tmp.getRoot());
        dir = new File(db, "ie/categorization");
        // TAKMI_HOME is the parent of the directory copyHome returns, so the home is the copy's
        // enclosing folder.
        System.setProperty("TAKMI_HOME", db.getParent());
        System.setProperty("uima.home", "sample/uima");
        // The reset comes after the property change; every test that switches TAKMI_HOME repeats
        // these two steps in the same order.
        DatabaseManager.getInstance().resetAllDatabases();
        CategorizerBuildingExample.main(new String[] {"dbja", ".voice.delivery"});
    }

    @AfterClass
    public static void restore() {
        System.setProperties(saved);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void buildsAModelPerCategoryAndCleansTheRemovedOne() throws Exception {
        String[] files = dir.list();
        Arrays.sort(files);
        // Categories 51 and 52 get an annotation, a feature and a model file, and 53 a model and a
        // search-condition feature file; no file is numbered 54.
        assertEquals(Arrays.asList("51.annotation.xml", "51.feature.xml", "51.model", "52.annotation.xml",
            "52.feature.xml", "52.model", "53.model", "53.scfeature.xml"), Arrays.asList(files));
        // 54 is the category the test expects the example to have taken out of the tree.
        assertNull(DocatSample.tree(db).getCategory(54));

        // 51: a string feature from d1 and a lex feature from d2; 53: one feature, its trigger's query
        ModelImpl price = new ModelReader(new FileReader(new File(dir, "51.model"))).read();
        assertEquals(2, price.getXIndexSize());
        assertEquals(2, price.getYIndexSize());
        String features = read(new File(dir, "51.feature.xml"));
        // The string trigger is kept as written, while the lex trigger comes out wrapped in a
        // non-capturing group.
        assertTrue(features, features.contains("regexp=\"値段が高い\"") && features.contains("regexp=\"(?:高い)\""));
        assertEquals(1, new ModelReader(new FileReader(new File(dir, "53.model"))).read().getXIndexSize());
    }

    @Test
    public void aBiasScaleOfTheDatabaseReachesItsModels() throws Exception {
        File other = DocatSample.copyHome(tmp.newFolder());
        File conf = new File(other, "conf/database_config_docat.xml");
        // Swaps the empty <params/> element for one setting bias_scale to 3.0; the assertion below
        // then needs 51.model to differ from the one built on the unedited sample.
        Files.write(conf.toPath(), read(conf).replace("<params/>",
            "<params><param name=\"bias_scale\" value=\"3.0\"/></params>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("TAKMI_HOME", other.getParent());
        DatabaseManager.getInstance().resetAllDatabases();
        CategorizerBuildingExample.main(new String[] {"dbja"});
        assertNotEquals(read(new File(dir, "51.model")), read(new File(other, "ie/categorization/51.model")));
    }

    /** Builds the models on a copy of the sample whose .voice.price annotations have from replaced by to; gives its features. */
    private static String priceFeaturesAfterEditing(String from, String to) throws Exception {
        File other = DocatSample.copyHome(tmp.newFolder());
        File annotations = new File(other, "ie/categorization/51.annotation.xml");
        Files.write(annotations.toPath(), read(annotations).replace(from, to).getBytes(StandardCharsets.UTF_8));
        System.setProperty("TAKMI_HOME", other.getParent());
        DatabaseManager.getInstance().resetAllDatabases();
        CategorizerBuildingExample.main(new String[] {"dbja"});
        return read(new File(other, "ie/categorization/51.feature.xml"));
    }

    @Test
    public void aStringTriggerOverAParenthesisIsQuoted() throws Exception {
        // Putting a parenthesis inside the annotated sentence makes the string trigger span it;
        // the expected regexp has it escaped with a backslash.
        String features = priceFeaturesAfterEditing("この石けんは値段が高いです。", "この石けんは値段(が高いです。");
        assertTrue(features, features.contains("regexp=\"値段\\(が高\""));
    }

    @Test
    public void aLexTriggerOverPartOfAWordKeepsOnlyThatPart() throws Exception {
        // Narrowing the lex trigger's indexes from 3,4 to 3 leaves it over part of a word; the
        // feature is then that part followed by a lazy .*?.
        String features = priceFeaturesAfterEditing("indexes=\"3,4\"", "indexes=\"3\"");
        assertTrue(features, features.contains("regexp=\"高.*?\""));
    }

    @Test
    public void theModelsCategorizeTheSampleDocumentsIntoTheMiml() throws Exception {
        File miml = new File(db, "db/miml/voice.miml");
        // The returned 8 matches the eight documents d1 to d8 checked below.
        assertEquals(8, AtmlToMiml.run(db, new File(db, "db/atml/voice.atml"), miml));

        TreeMap<String, String> categories = new TreeMap<String, String>();
        // Without DOTALL, .*? cannot cross line ends, so a doc element is matched only if it sits
        // on one line of the MIML.
        Matcher doc = Pattern.compile("<doc id=\"(\\w+)\">(.*?)</doc>").matcher(read(miml));
        while (doc.find()) {
            Matcher cat = Pattern.compile("cat=\"\\.voice\\.(\\w+)\"").matcher(doc.group(2));
            // Only the first .voice. category of each document is kept, and a document with none
            // is recorded as -; the TreeMap orders entries by id so the string comparison is
            // stable.
            categories.put(doc.group(1), cat.find() ? cat.group(1) : "-");
        }
        assertEquals("{d1=price, d2=price, d3=taste, d4=taste, d5=smell, d6=price, d7=taste, d8=-}", categories.toString());
    }
}
