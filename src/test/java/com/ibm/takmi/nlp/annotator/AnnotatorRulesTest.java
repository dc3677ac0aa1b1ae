/*
 * Builds UIMA analysis engines from the descriptor XML files on the classpath, optionally
 * overriding configuration parameters, fills small CASes by hand and runs process on them. Input
 * comes either as Word annotations with lex and pos under one Sentence, or as uima.tt tokens with
 * lemmas under a SentenceAnnotation. Results are turned into strings for comparison: words with
 * their sorted features and senses, ContiguousContext entries as category@representation
 * begin-end, or the text of written MIML files. The tests cover the POS maps and the two
 * converters, dictionary lookup, the pattern matcher with and without the PossibleTAKMIWord type,
 * and the MIML writer's rollover.
 */
package com.ibm.takmi.nlp.annotator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.lal.Sentence;
import com.ibm.lal.Word;
import com.ibm.takmi.base.nlp.model.POSMap;
import com.ibm.takmi.nlp.annotation_type.ContiguousContext;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.annotation_type.TAKMIWord;
import com.ibm.takmi.nlp.annotation_type.WordSense;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.metadata.TypeDescription;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.XMLInputSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uima.tt.Lemma;
import uima.tt.SentenceAnnotation;
import uima.tt.TokenAnnotation;

/** The annotators run through UIMA from their shipped descriptors on small hand-made CASes. */
public class AnnotatorRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parameters come in name, value pairs; an odd count fails at params[i + 1], and a name that
     * is not a String fails the cast.
     */
    private static AnalysisEngineDescription description(String name, Object... params) throws Exception {
        AnalysisEngineDescription d = UIMAFramework.getXMLParser().parseAnalysisEngineDescription(new XMLInputSource(
                AnnotatorRulesTest.class.getResource("/com/ibm/takmi/nlp/desc/" + name + ".xml")));
        for (int i = 0; i < params.length; i += 2) {
            // Values are set on the description, before any engine is produced, so the engine is
            // initialized with them.
            d.getAnalysisEngineMetaData().getConfigurationParameterSettings().setParameterValue((String) params[i], params[i + 1]);
        }
        return d;
    }

    private static AnalysisEngine engine(String name, Object... params) throws Exception {
        return UIMAFramework.produceAnalysisEngine(description(name, params));
    }

    /**
     * A sorted set of strings, so the comparison ignores index order and repeated equal contexts
     * count once.
     */
    private static TreeSet<String> contexts(JCas jcas) {
        TreeSet<String> found = new TreeSet<String>();
        for (Annotation a : jcas.getAnnotationIndex(ContiguousContext.type)) {
            ContiguousContext cc = (ContiguousContext) a;
            found.add(cc.getCategory() + "@" + cc.getRepresentation() + " " + cc.getBegin() + "-" + cc.getEnd());
        }
        return found;
    }

    /** A CAS of one Sentence whose Words are given as "text/pos" (lex = text), separated by spaces. */
    private static JCas words(AnalysisEngine ae, String spec) throws Exception {
        JCas jcas = ae.newJCas();
        StringBuilder text = new StringBuilder();
        List<Word> words = new ArrayList<Word>();
        for (String w : spec.split(" ")) {
            // A spec item without a slash leaves tp with one element, so tp[1] fails; a text
            // containing a slash is split wrongly.
            String[] tp = w.split("/");
            // Each word starts at the text's current length, and a space is appended after it; for
            // "pies/noun pie/verb cake/noun" the words span 0-4, 5-8 and 9-13, and the text is 14
            // characters with a trailing space.
            Word word = new Word(jcas, text.length(), text.length() + tp[0].length());
            word.setLex(tp[0]);
            word.setPos(tp[1]);
            // An empty feature array is set so that wordList can call toArray on every Word's
            // features.
            word.setFtrs(jcas.getStringArray0L());
            words.add(word);
            text.append(tp[0]).append(' ');
        }
        jcas.setDocumentText(text.toString());
        // The Sentence spans the whole text, trailing space included, and is indexed before the
        // Words.
        new Sentence(jcas, 0, text.length()).addToIndexes();
        for (Word w : words) w.addToIndexes();
        return jcas;
    }

    /** Adds a uima.tt token whose lemma has the given key and tag. */
    private static void token(JCas jcas, int begin, int end, String key, String tag) {
        Lemma lemma = new Lemma(jcas);
        lemma.setKey(key);
        lemma.setTag(tag);
        TokenAnnotation token = new TokenAnnotation(jcas, begin, end);
        token.setLemma(lemma);
        token.addToIndexes();
    }

    private static List<String> wordList(JCas jcas) {
        List<String> out = new ArrayList<String>();
        for (Annotation a : jcas.getAnnotationIndex(Word.type)) {
            Word w = (Word) a;
            // Renders a word as covered:lex/pos[features], the features sorted by the TreeSet, for
            // example Acme:Acme/noun[proper].
            String s = w.getCoveredText() + ":" + w.getLex() + "/" + w.getPos() + new TreeSet<String>(Arrays.asList(w.getFtrs().toArray()));
            if (w instanceof TAKMIWord) {
                // Only TAKMIWords carry senses; each is appended as " sense lex[categories]" in
                // list order.
                for (int i = 0; i < ((TAKMIWord) w).getWordSenseList().size(); i++) {
                    WordSense sense = (WordSense) ((TAKMIWord) w).getWordSenseList(i);
                    s += " sense " + sense.getLex() + Arrays.asList(sense.getCategories().toArray());
                }
            }
            out.add(s);
        }
        return out;
    }

    @Test
    public void posMapsGiveTheLalPosAndTheFeatureNames() throws Exception {
        POSMap en = new POSMap(getClass().getResourceAsStream("/com/ibm/takmi/nlp/annotator/resource/posmap_en.txt"));
        // PROPN maps to noun with the feature proper, while NNP maps to RESIDUAL.
        assertEquals("noun", en.getUIMAPOS("PROPN").getPosString());
        assertEquals(new TreeSet<String>(Arrays.asList("proper")), en.getUIMAPOS("PROPN").getFeatures());
        assertEquals("RESIDUAL", en.getUIMAPOS("NNP").getPosString());

        // the English converter: lemma key and mapped tag; without a lemma the covered text and SYM
        AnalysisEngine lw = engine("LWToLALConverter");
        JCas jcas = lw.newJCas();
        jcas.setDocumentText("Acme sells soaps #");
        // Each row is begin, end, lemma key and tag over "Acme sells soaps #"; Acme is 0-4, sells
        // 5-10 and soaps 11-16.
        String[][] tokens = { { "0", "4", "Acme", "PROPN" }, { "5", "10", "sell", "VERB" }, { "11", "16", "soap", "NOUN" } };
        for (String[] t : tokens) {
            token(jcas, Integer.parseInt(t[0]), Integer.parseInt(t[1]), t[2], t[3]);
        }
        // The token over # at 17-18 gets no lemma, which the expected output shows turned into
        // residual with the feature symbol.
        new TokenAnnotation(jcas, 17, 18).addToIndexes();
        new SentenceAnnotation(jcas, 0, 18).addToIndexes();
        lw.process(jcas);
        assertEquals(Arrays.asList("Acme:Acme/noun[proper]", "sells:sell/verb[]", "soaps:soap/noun[]", "#:#/residual[symbol]"),
                wordList(jcas));
        // After conversion there is one LAL Sentence, and no uima.tt tokens or sentences are left
        // in the indexes.
        assertEquals(1, jcas.getAnnotationIndex(Sentence.type).size());
        assertEquals(0, jcas.getAnnotationIndex(TokenAnnotation.type).size());
        assertEquals(0, jcas.getAnnotationIndex(SentenceAnnotation.type).size());

        // the Japanese converter: the analyzer's tag mapped, its features appended
        AnalysisEngine jsa = engine("JSAToLALConverter");
        // The analyzer's hyphenated tags are given as pos; the expected output shows them mapped
        // to a part of speech plus feature names.
        jcas = words(jsa, "アクメ/名詞-固有名詞-組織 が/助詞-格助詞-一般 売る/動詞-自立");
        jsa.process(jcas);
        assertEquals(Arrays.asList("アクメ:アクメ/noun[organization, proper]", "が:が/adposition[case]", "売る:売る/verb[]"),
                wordList(jcas));
    }

    @Test
    public void dictionaryLookupReplacesMatchingWordsByTakmiWords() throws Exception {
        Path from = Paths.get("sample/home/db1");
        Path db = tmp.getRoot().toPath().resolve("db1");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists the root before its contents, so each directory is copied, as an
            // empty directory, before the files inside it.
            for (Path p : (Iterable<Path>) paths::iterator) Files.copy(p, db.resolve(from.relativize(p).toString()));
        }
        String tree = db.resolve("category/category_tree.xml").toString();
        // Three words: a plural surface form, the dictionary's lex used with a different POS, and
        // a lex given directly.
        String spec = "pies/noun pie/verb cake/noun";

        // a surface form (pies) gives the entry's lex; the POS must match too
        AnalysisEngine ae = engine("AnalyzerDictionaryLookup", "CategoryTreePath", tree,
                "DictionaryDirectory", new String[] { db.resolve("dic/category").toString() });
        JCas jcas = words(ae, spec);
        ae.process(jcas);
        // pies and cake gain senses in .product.food, but pie as a verb gets none, and the covered
        // text and lex of each word stay as given.
        assertEquals(Arrays.asList("pies:pies/noun[] sense pie[.product.food]", "pie:pie/verb[]", "cake:cake/noun[] sense cake[.product.food]"),
                wordList(jcas));

        // no dictionary directory: the words stay as they are
        ae = engine("AnalyzerDictionaryLookup", "CategoryTreePath", tree);
        jcas = words(ae, spec);
        ae.process(jcas);
        // Without a dictionary directory no word gains a sense.
        assertEquals(Arrays.asList("pies:pies/noun[]", "pie:pie/verb[]", "cake:cake/noun[]"), wordList(jcas));

        // a missing dictionary directory fails the initialization
        try {
            engine("AnalyzerDictionaryLookup", "CategoryTreePath", tree, "DictionaryDirectory", new String[] { db.resolve("none").toString() });
            // Thrown when engine returns instead of failing; being an AssertionError, it is not
            // caught by the handler below and fails the test.
            throw new AssertionError("initialized");
        } catch (org.apache.uima.resource.ResourceInitializationException expected) {
        }
    }

    @Test
    public void patternMatcherMatchesTheBuiltInPatternsAlone() throws Exception {
        // Only the built-in English patterns are loaded, as no other pattern parameter is set.
        AnalysisEngine ae = engine("LALCASPatternMatcher", "SystemPatternLang", "en");
        // Offsets follow words(): the 0-3, red 4-7, soap 8-12, cake 13-17.
        JCas jcas = words(ae, "the/determiner red/adjective soap/noun cake/noun");
        ae.process(jcas);
        // Each adjective and noun gives a context, the two nouns also give one over 8-17, and the
        // determiner gives none.
        assertEquals(new TreeSet<String>(Arrays.asList(".adjective@red 4-7", ".noun@soap 8-12", ".noun@cake 13-17",
                ".noun@soap cake 8-17")), contexts(jcas));
    }

    /** A type system without PossibleTAKMIWord: the uima.tt tokens of a sentence are matched all the same. */
    @Test
    public void patternMatcherMatchesUimaTtTokensWithoutPossibleWords() throws Exception {
        AnalysisEngineDescription d = description("LALCASPatternMatcher", "SystemPatternLang", "en");
        TypeSystemDescription types = d.getAnalysisEngineMetaData().getTypeSystem();
        // Imports are resolved first so the types they bring are in the list being filtered.
        types.resolveImports();
        List<TypeDescription> kept = new ArrayList<TypeDescription>(Arrays.asList(types.getTypes()));
        kept.removeIf(t -> t.getName().endsWith(".PossibleTAKMIWord"));
        types.setTypes(kept.toArray(new TypeDescription[0]));
        // The engine is produced from the edited description, so its CAS has no PossibleTAKMIWord
        // type.
        AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(d);
        JCas jcas = ae.newJCas();
        jcas.setDocumentText("soap cake");
        token(jcas, 0, 4, "soap", "noun");
        token(jcas, 5, 9, "cake", "noun");
        // The CAS holds only uima.tt tokens and a SentenceAnnotation, no Words.
        new SentenceAnnotation(jcas, 0, 9).addToIndexes();
        ae.process(jcas);
        // contains rather than equals, as only the compound noun context is required.
        assertTrue(contexts(jcas).toString(), contexts(jcas).contains(".noun@soap cake 0-9"));
    }

    @Test
    public void mimlWriterWritesKeywordsAndRollsOverAfterDocumentsPerMiml() throws Exception {
        File out = tmp.newFolder("miml");
        // With two documents per file, the three documents processed below must go into two files.
        AnalysisEngine ae = engine("MIMLWriteAnnotator", "OutputDirectory", out.getPath(), "OutputBasename", "t", "DocumentsPerMIML", 2);
        for (String id : new String[] { "d1", "d2", "d3" }) {
            JCas jcas = ae.newJCas();
            jcas.setDocumentText("red soap");
            // The metadata annotation is empty (0-0) and carries the id and title written to the
            // doc element.
            TAKMIMetaData meta = new TAKMIMetaData(jcas, 0, 0);
            meta.setId(id);
            meta.setTitle("Soap " + id);
            meta.addToIndexes();
            WordSense sense = new WordSense(jcas);
            sense.setLex("soap");
            sense.setCategories(new StringArray(jcas, 1));
            sense.setCategories(0, ".product.soap");
            // A TAKMIWord over soap (4-8) with one sense in .product.soap.
            TAKMIWord word = new TAKMIWord(jcas, 4, 8);
            word.setWordSenseList(new FSArray(jcas, 1));
            word.setWordSenseList(0, sense);
            word.addToIndexes();
            // A noun context over the whole text, red soap at 0-8.
            ContiguousContext cc = new ContiguousContext(jcas, 0, 8);
            cc.setCategory(".noun");
            cc.setRepresentation("red soap");
            cc.addToIndexes();
            ae.process(jcas);
        }
        // The folder is listed only after destroy, once the engine has finished with its output.
        ae.destroy();
        File[] files = out.listFiles();
        // Sorting by name puts the file ending in _0 first.
        Arrays.sort(files);
        assertEquals(2, files.length);
        // The name is the basename, an eight-digit and a six-digit group, and a sequence number.
        assertTrue(files[0].getName(), files[0].getName().matches("t_\\d{8}_\\d{6}_0\\.miml"));
        List<String> docs = new ArrayList<String>();
        // (?s) lets .* cross lines, so everything through <miml> and the closing tag with trailing
        // whitespace is removed, leaving only the doc elements.
        for (File f : files) docs.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll("(?s).*<miml>|</miml>\\s*", ""));
        // %s and %1$s both take the single argument, so the id fills both the id attribute and the
        // title.
        String doc = "<doc id=\"%s\"><title>Soap %1$s</title><input>red soap</input><feature type=\"standard\"/><feature type=\"keyword\">"
                + "<kw cat=\".product.soap\" val=\"soap\"><occ id=\"0\" begin=\"4\" end=\"8\"/></kw>"
                + "<kw cat=\".noun\" val=\"red soap\"><occ id=\"1\" begin=\"0\" end=\"8\"/></kw></feature>"
                + "<feature type=\"textlist\" xmlns:lal=\"url:lal\"/></doc>";
        // The first file holds d1 and d2, and the second holds d3 alone; in each doc the
        // dictionary keyword is occurrence 0 and the context is occurrence 1.
        assertEquals(Arrays.asList(String.format(doc, "d1") + String.format(doc, "d2"), String.format(doc, "d3")), docs);
    }
}
