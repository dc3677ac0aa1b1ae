/*
 * Tests pattern generation on temporary copies of the sample db1 database and the sample apg
 * directory. setUp reads the copied database's configuration and asks its NLP resource factory for
 * a generator, giving it the apg copy and a category tree. Each test then calls generate on a
 * fresh editable tree and checks the categories it adds. The first test also runs the ATML-to-MIML
 * analysis on the copied database, which shows the generated patterns tagging keywords. The second
 * test generates one named source and expects a PatternGenerateException for an unknown name.
 */
package com.ibm.takmi.impl.atami.extractor.pattern.generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerateException;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerator;
import com.ibm.takmi.nlp.cas_consumer.AtmlToMiml;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatternGeneratorImplTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so pattern files written
     * by one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File db;
    private DatabaseConfiguration config;
    private NLPResourceFactory factory;
    private PatternGenerator generator;

    @Before
    public void setUp() throws Exception {
        // The relative path resolves against the working directory, so the test must run from the
        // project root; the copy lands at tmp/db1.
        db = copy("sample/home/db1");
        config = new DatabaseConfiguration(db, "db1");
        new DatabaseConfigurationReader(db).read(config);
        factory = (NLPResourceFactory) config.getFactory(NLPResourceFactory.APPLICATION_NAME);
        // The apg copy lands at tmp/apg. The generator holds a tree from newCategoryTree, while
        // each test passes generate its own editable tree.
        generator = factory.newPatternGenerator(copy("sample/apg"), config, factory.newCategoryTree(config));
    }

    @Test
    public void generatesEverySourceAndThePatternsMatchInTheAnalysis() throws Exception {
        // With no source selector, generate adds categories from every source, so categories of
        // the compound, opinion and product kinds all appear.
        CategoryTree tree = generator.generate(factory.newEditableCategoryTree(config));
        assertTrue(tree.containsCategory(".compound"));
        assertTrue(tree.containsCategory(".opinion.product.food"));
        assertTrue(tree.containsCategory(".opinion.product.soap"));
        assertTrue(tree.containsCategory(".product.soap"));

        // the generated patterns in the text analysis of the database (its pattern directory)
        File atml = tmp.newFile("in.atml");
        // The single document's body holds "sweet pie" and "banana cake", which the generated
        // patterns should tag as an opinion on food and as a compound.
        Files.write(atml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><atml xmlns=\"urn:atami\"><docset>"
            + "<doc id=\"p1\"><title>Pies</title><itemset><item name=\".date\" val=\"20080210\"/></itemset>"
            + "<textlist><text name=\"body\">I ate a sweet pie and a banana cake.</text></textlist></doc>"
            + "</docset></atml>").getBytes("UTF-8"));
        // The output goes inside the copied database, next to the pattern directory the analysis
        // reads.
        File miml = new File(db, "db/miml/out.miml");
        assertEquals(1, AtmlToMiml.run(db, atml, miml));
        String text = new String(Files.readAllBytes(miml.toPath()), "UTF-8");
        // Passing the whole MIML as the message shows the actual output whenever the keyword is
        // missing.
        assertTrue(text, text.contains("<kw cat=\".opinion.product.food\" val=\"sweet pie\"><occ"));
        assertTrue(text, text.contains("<kw cat=\".compound\" val=\"banana cake\"><occ"));
    }

    @Test
    public void generatesOneSource() throws Exception {
        // The lambda names the one source to generate, so only product.pat is written, and neither
        // the .compound category nor compound.pat is produced.
        CategoryTree tree = generator.generate(factory.newEditableCategoryTree(config), () -> "product");
        assertTrue(tree.containsCategory(".opinion.product"));
        assertFalse(tree.containsCategory(".compound"));
        assertFalse(pattern("compound").exists());
        String text = new String(Files.readAllBytes(pattern("product").toPath()), "UTF-8");
        // The pattern joins the lex values of the words bound as A and N, and N must be a word of
        // category .product.food.
        assertTrue(text, text.contains("<mi category=\".opinion.product.food\" value=\"${A.lex} ${N.lex}\">"));
        assertTrue(text, text.contains("<w id=\"N\" category=\".product.food\"/>"));

        // generate must throw for the source "missing"; fail() is reached only if it returns
        // normally.
        try {
            generator.generate(factory.newEditableCategoryTree(config), () -> "missing");
            fail();
        } catch (PatternGenerateException expected) {
        }
    }

    private File pattern(String name) {
        return new File(db, "pattern/" + name + ".pat");
    }

    /**
     * Files.walk yields each directory before its contents, so Files.copy creates every directory
     * (empty) before the files inside it. The target is tmp/<last name of dir>, so copying two
     * dirs with the same last name would hit an existing file and throw.
     */
    private File copy(String dir) throws Exception {
        Path from = Paths.get(dir);
        Path to = tmp.getRoot().toPath().resolve(from.getFileName());
        try (Stream<Path> s = Files.walk(from)) {
            // Casting the stream's iterator method to Iterable lets a for-each loop, which may
            // throw checked IOExceptions, run over the stream.
            for (Path p : (Iterable<Path>) s::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
        return to.toFile();
    }
}
