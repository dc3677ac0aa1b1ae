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
import com.ibm.takmi.nlp.atami.extractor.LALWord;
import com.ibm.takmi.nlp.atami.extractor.LinearWordProducer;
import com.ibm.takmi.nlp.atami.extractor.MatchedResult;
import com.ibm.takmi.nlp.atami.extractor.PatternCompiler;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatternGeneratorImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File db;
    private DatabaseConfiguration config;
    private NLPResourceFactory factory;
    private PatternGenerator generator;

    @Before
    public void setUp() throws Exception {
        db = copy("sample/home/db1");
        config = new DatabaseConfiguration(db, "db1");
        new DatabaseConfigurationReader(db).read(config);
        factory = (NLPResourceFactory) config.getFactory(NLPResourceFactory.APPLICATION_NAME);
        generator = factory.newPatternGenerator(copy("sample/apg"), config, factory.newCategoryTree(config));
    }

    @Test
    public void generatesEverySourceAndThePatternsMatch() throws Exception {
        CategoryTree tree = generator.generate(factory.newEditableCategoryTree(config));
        assertTrue(tree.containsCategory(".compound"));
        assertTrue(tree.containsCategory(".opinion.product.food"));
        assertTrue(tree.containsCategory(".opinion.product.soap"));
        assertTrue(tree.containsCategory(".product.soap"));

        // "the red soap smells", "apple pie": read, compiled and matched as the pattern matcher does
        PatternCompiler compiler = new PatternCompiler(800);
        compiler.readPatterns(Arrays.asList(pattern("compound").toURI().toString(), pattern("product").toURI().toString()));
        compiler.compile();
        List<LALWord> words = Arrays.asList(word("the", "determiner", null), word("red", "adjective", null),
            word("soap", "noun", ".product.soap"), word("smell", "verb", null),
            word("apple", "noun", null), word("pie", "noun", ".product.food"));
        List<MatchedResult> results = new ArrayList<MatchedResult>();
        compiler.getLinearPatternMatcher().match(results, new LinearWordProducer(new ArrayList<LALWord>(words)));
        List<String> found = new ArrayList<String>();
        for (MatchedResult r : results) {
            found.add(r.getCategory() + "=" + r.getValue());
        }
        assertTrue(found.toString(), found.contains(".opinion.product.soap=red soap"));
        assertTrue(found.toString(), found.contains(".compound=apple pie"));
        assertEquals(found.toString(), 2, found.size());
    }

    @Test
    public void generatesOneSource() throws Exception {
        CategoryTree tree = generator.generate(factory.newEditableCategoryTree(config), () -> "product");
        assertTrue(tree.containsCategory(".opinion.product"));
        assertFalse(tree.containsCategory(".compound"));
        assertFalse(pattern("compound").exists());
        String text = new String(Files.readAllBytes(pattern("product").toPath()), "UTF-8");
        assertTrue(text, text.contains("<mi category=\".opinion.product.food\" value=\"${A.lex} ${N.lex}\">"));
        assertTrue(text, text.contains("<w id=\"N\" category=\".product.food\"/>"));

        try {
            generator.generate(factory.newEditableCategoryTree(config), () -> "missing");
            fail();
        } catch (PatternGenerateException expected) {
        }
    }

    private File pattern(String name) {
        return new File(db, "ie/pattern/" + name + ".pat");
    }

    private static LALWord word(String lex, String pos, String category) {
        LALWord w = new LALWord();
        w.setStr(lex);
        w.setLex(lex);
        w.setPos(pos);
        if (category != null) {
            w.addCategory(category);
        }
        return w;
    }

    private File copy(String dir) throws Exception {
        Path from = Paths.get(dir);
        Path to = tmp.getRoot().toPath().resolve(from.getFileName());
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
        return to.toFile();
    }
}
