/*
 * Exercises the pattern tools: the PatternReader and PatternWriter command lines, the linear and
 * tree matchers of PatternCompiler, StringExpression and StringTemplate, and how the reader
 * handles errors. A @Before method writes five mi patterns to a temporary file that most tests
 * read. stdout captures what a main method prints and restores System.out afterwards. Linear
 * matching feeds lists of LALWord through a LinearWordProducer. Tree matching builds a UIMA CAS
 * with a minimal com.ibm.lal type system, links Word annotations into a dependency tree, and feeds
 * the annotation index through a TreeWordProducer. Results are compared as sorted "category=value"
 * sets, so the order of matches does not matter.
 */
package com.ibm.takmi.nlp.atami.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.lal.Word;
import com.ibm.takmi.nlp.annotator.patternmatcher.OAEWordFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.CAS;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.resource.metadata.TypeDescription;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class PatternProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rewritten before every test inside that test's own temporary folder.
     */
    private File patterns;

    @Before
    public void writePatterns() throws Exception {
        patterns = new File(tmp.getRoot(), "test.pat");
        // The five patterns are: .an, an adjective followed by a noun; .soap, a noun whose lex
        // ends in "soap"; .verb, a verb whose lex is not "be"; .subj, a verb with a nested subj
        // word; and .vcs, a verb with a comp word then a subj word. Nested w elements describe
        // words attached below the outer word.
        Files.write(patterns.toPath(), ("<pattern-list lang=\"en\">\n"
                + "<mi category=\".an\" value=\"${A.lex} ${N.lex}\"><w id=\"A\" pos=\"adjective\"/><w id=\"N\" pos=\"noun\"/></mi>\n"
                + "<mi category=\".soap\" value=\"${N.str}\"><w id=\"N\" pos=\"noun\" lex=\"/soap$/\"/></mi>\n"
                + "<mi category=\".verb\" value=\"${V.lex}\"><w id=\"V\" pos=\"verb\" lex=\"!be\"/></mi>\n"
                + "<mi category=\".subj\" value=\"${S.lex} ${V.lex}\"><w id=\"V\" pos=\"verb\"><w id=\"S\" rel=\"subj\"/></w></mi>\n"
                + "<mi category=\".vcs\" value=\"${V.lex} ${C.lex} ${S.lex}\"><w id=\"V\" pos=\"verb\"><w id=\"C\" rel=\"comp\"/><w id=\"S\" rel=\"subj\"/></w></mi>\n"
                + "</pattern-list>\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A Runnable cannot throw checked exceptions, so callers wrap them in RuntimeException. The
     * finally block restores System.out even when main fails. Replacing CRLF with LF lets the
     * expected strings use LF on any platform.
     */
    private static String stdout(Runnable r) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8").replace("\r\n", "\n");
    }

    @Test
    public void readerPrintsEachPattern() throws Exception {
        String out = stdout(() -> {
            try {
                PatternReader.main(new String[] {patterns.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // split with limit -1 keeps a trailing empty piece, so the number of pieces minus one
        // counts every "<mi " occurrence: five, one per pattern.
        assertEquals(5, out.split("<mi ", -1).length - 1);
        // The reader prints patterns without id attributes, as open and close tags, indented one
        // space per nesting level.
        assertTrue(out, out.contains("<mi category=\".subj\" value=\"${S.lex} ${V.lex}\">\n <w pos=\"verb\">\n  <w rel=\"subj\"></w>\n </w>\n</mi>"));
        assertTrue(out, out.contains(" <w pos=\"verb\" lex=\"!be\"></w>"));
    }

    @Test
    public void writerOutputReadsBackAsTheSamePatterns() throws Exception {
        String out = stdout(() -> {
            try {
                PatternWriter.main(new String[] {patterns.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The writer, unlike the reader, keeps ids and writes an empty w as a self-closing tag,
        // with pos before id.
        assertTrue(out, out.contains("<w pos=\"adjective\" id=\"A\"/>"));
        assertTrue(out, out.trim().endsWith("</pattern-list>"));
        // Reading the writer's output from a string and the original from its path, then comparing
        // their toString forms, checks the round trip. Index 3 is the .subj pattern: the outer V
        // comes before the nested S.
        List<Pattern> again = new PatternReader(new InputSource(new StringReader(out))).read();
        List<Pattern> original = new PatternReader(patterns.getPath()).read();
        assertEquals(original.toString(), again.toString());
        assertEquals(Arrays.asList("V", "S"), again.get(3).getRefNames());
    }

    /**
     * Sets only str, lex and pos; rel is left unset.
     */
    private static LALWord word(String str, String lex, String pos) {
        LALWord w = new LALWord();
        w.setStr(str);
        w.setLex(lex);
        w.setPos(pos);
        return w;
    }

    /**
     * The TreeSet sorts the results and collapses duplicate matches.
     */
    private static TreeSet<String> results(List<MatchedResult> results) {
        TreeSet<String> s = new TreeSet<String>();
        for (MatchedResult r : results) s.add(r.getCategory() + "=" + r.getValue());
        return s;
    }

    @Test
    public void compiledLinearPatternsMatchAWordSequence() throws Exception {
        // up to the size limit the network is compiled to a DFA, above it matching walks the trie
        for (int maxCompilationSize : new int[] {800, 0}) {
            // Both sizes, 800 and 0, report HYBRID_MATCH, so the size changes only the matching
            // path described above, not the reported type.
            PatternCompiler compiler = new PatternCompiler(maxCompilationSize);
            compiler.readPatterns(patterns.getPath());
            compiler.compile();
            assertEquals(PatternCompiler.HYBRID_MATCH, compiler.getMatchType());

            // "The red Soap is sold": .an joins lexes into "red soap", .soap takes the surface
            // "Soap", and "is", whose lex is "be", is rejected by "!be", leaving only .verb=sell.
            // The tree patterns add nothing here.
            List<LALWord> words = new ArrayList<LALWord>(Arrays.asList(word("The", "the", "determiner"),
                    word("red", "red", "adjective"), word("Soap", "soap", "noun"), word("is", "be", "verb"),
                    word("sold", "sell", "verb")));
            List<MatchedResult> found = new ArrayList<MatchedResult>();
            compiler.getLinearPatternMatcher().match(found, new LinearWordProducer(words));
            assertEquals("size " + maxCompilationSize,
                    new TreeSet<String>(Arrays.asList(".an=red soap", ".soap=Soap", ".verb=sell")), results(found));
        }
    }

    /**
     * JCas Word objects can be created only when the CAS type system defines com.ibm.lal.Word, so
     * the Base and Word types are declared in code with their features.
     */
    private static TypeSystemDescription lalTypes() {
        TypeSystemDescription ts = UIMAFramework.getResourceSpecifierFactory().createTypeSystemDescription();
        TypeDescription base = ts.addType("com.ibm.lal.Base", "", CAS.TYPE_NAME_ANNOTATION);
        base.addFeature("lang", "", CAS.TYPE_NAME_STRING);
        base.addFeature("modifiers", "", CAS.TYPE_NAME_FS_ARRAY);
        base.addFeature("children", "", CAS.TYPE_NAME_FS_ARRAY);
        for (String f : new String[] {"mod", "parent", "head"}) base.addFeature(f, "", "com.ibm.lal.Base");
        TypeDescription word = ts.addType("com.ibm.lal.Word", "", "com.ibm.lal.Base");
        for (String f : new String[] {"lex", "pos", "rel", "sem"}) word.addFeature(f, "", CAS.TYPE_NAME_STRING);
        word.addFeature("ref", "", "com.ibm.lal.Base");
        word.addFeature("ftrs", "", CAS.TYPE_NAME_STRING_ARRAY);
        word.addFeature("bgh", "", CAS.TYPE_NAME_STRING_ARRAY);
        return ts;
    }

    /**
     * Every word gets an empty feature array rather than a null one. addToIndexes puts it in the
     * annotation index that TreeWordProducer iterates.
     */
    private static Word word(JCas jcas, int begin, int end, String lex, String pos, String rel) {
        Word w = new Word(jcas, begin, end);
        w.setLex(lex);
        w.setPos(pos);
        w.setRel(rel);
        w.setFtrs(new StringArray(jcas, 0));
        w.addToIndexes();
        return w;
    }

    @Test
    public void compiledTreePatternsMatchADependencyTree() throws Exception {
        // the second pattern takes the next sibling after the first modifier
        assertEquals(new TreeSet<String>(Arrays.asList(".subj=soap smell", ".vcs=smell good soap")), matchSoapSmellsGood(0));
    }

    @Test
    public void treePatternsSkipAnEmptyModifierSlot() throws Exception {
        // the empty first slot shifts neither the next sibling nor the child evicted after matching
        assertEquals(new TreeSet<String>(Arrays.asList(".subj=soap smell", ".vcs=smell good soap")), matchSoapSmellsGood(1));
    }

    /** Runs the compiled tree patterns over "soap smells good", whose verb has emptySlots null modifiers before good and soap. */
    private TreeSet<String> matchSoapSmellsGood(int emptySlots) throws Exception {
        // A fresh CAS is built for each call, so the two tests share no annotations.
        JCas jcas = CasCreationUtils.createCas(lalTypes(), null, null).getJCas();
        jcas.setDocumentText("soap smells good");
        // The offsets match the text: soap 0–4, smells 5–11, good 12–16.
        Word soap = word(jcas, 0, 4, "soap", "noun", "subj");
        Word smells = word(jcas, 5, 11, "smell", "verb", null);
        Word good = word(jcas, 12, 16, "good", "adjective", "comp");
        // Slots before emptySlots stay null; for example, 1 gives [null, good, soap].
        FSArray modifiers = new FSArray(jcas, emptySlots + 2);
        modifiers.set(emptySlots, good);
        modifiers.set(emptySlots + 1, soap);
        // The head points down to its dependents through modifiers, and each dependent points back
        // up through mod.
        smells.setModifiers(modifiers);
        soap.setMod(smells);
        good.setMod(smells);

        PatternCompiler compiler = new PatternCompiler(800);
        compiler.readPatterns(patterns.getPath());
        compiler.compile();
        List<MatchedResult> found = new ArrayList<MatchedResult>();
        // Only the tree matcher runs here, so the linear .verb pattern does not show up in these
        // results.
        compiler.getTreePatternMatcher().match(found,
                new TreeWordProducer(jcas.getAnnotationIndex(Word.type).iterator(), new OAEWordFactory(null)));
        return results(found);
    }

    @Test
    public void stringExpressionsMatchExactNegatedAndRegex() {
        // A plain expression must equal the value exactly; "soaps" fails.
        assertTrue(new StringExpression("soap").match("soap"));
        assertFalse(new StringExpression("soap").match("soaps"));
        assertTrue(new StringExpression("!be").match("sell"));
        assertFalse(new StringExpression("!be").match("be"));
        // a regex is found anywhere in the value unless anchored
        assertTrue(new StringExpression("/oa/").match("soap"));
        assertFalse(new StringExpression("/^oa/").match("soap"));
        assertFalse(new StringExpression("!/oa/").match("soap"));
        assertTrue(new StringExpression("!/oa/").match("pie"));
        // no expression matches anything; a set matches when one member does
        assertTrue(new StringExpression(null).match((String) null));
        // "proper" starts with "prop", which is enough for the set.
        assertTrue(new StringExpression("/^prop/").match(new TreeSet<String>(Arrays.asList("plural", "proper"))));
    }

    @Test
    public void templatesFillReferencesAndRejectUnknownNames() throws Exception {
        // Names line up with words by position: A→Red, N→Soap, A→Hot. That is why ${A.lex} becomes
        // "redhot", with no separator.
        List<String> names = Arrays.asList("A", "N", "A");
        List<MatchedWord> words = Arrays.asList(new MatchedWord(word("Red", "red", "adjective"), 0),
                new MatchedWord(word("Soap", "soap", "noun"), 0), new MatchedWord(word("Hot", "hot", "adjective"), 0));
        // a name given twice yields each of its words; an unknown attribute is written back as it was
        assertEquals("redhot+Soap/noun ${N.rel}",
                new StringTemplate("${A.lex}+${N.str}/${N.pos} ${N.rel}", names).toString(words));
        // An unknown name, a name without an attribute, and an attribute without a name are each
        // refused in the constructor.
        for (String bad : new String[] {"${X.lex}", "${A}", "${.lex}"}) {
            try {
                new StringTemplate(bad, names);
                fail(bad);
            } catch (PatternMatcherException expected) {
            }
        }
    }

    @Test
    public void readerStopsAtUndefinedTagsAndDuplicateIds() throws Exception {
        // The broken cases are a duplicate id A, an undefined tag x, and an mi element without a
        // category.
        String[] broken = {
            "<pattern-list><mi category=\".a\" value=\"${A.lex}\"><w id=\"A\"/><w id=\"A\"/></mi></pattern-list>",
            "<pattern-list><mi category=\".a\" value=\"${A.lex}\"><x/></mi></pattern-list>",
            "<pattern-list><mi value=\"${A.lex}\"><w id=\"A\"/></mi></pattern-list>"};
        PrintStream err = System.err;
        // System.err goes to a discarded buffer while the broken inputs are read, and is restored
        // in finally.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            for (String xml : broken) {
                try {
                    new PatternReader(new InputSource(new StringReader(xml))).read();
                    fail(xml);
                } catch (RuntimeException expected) {
                }
            }
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void builtInPatternFilesLoadByName() throws Exception {
        for (String lang : new String[] {"en", "ja"}) {
            for (String kind : new String[] {"word", "phrase"}) {
                // Four classpath resources are loaded: English and Japanese, each with a word file
                // and a phrase file.
                String name = "/com/ibm/takmi/nlp/annotator/resource/tkm_" + lang + "_base_" + kind + ".pat";
                List<Pattern> list = new PatternReader(new InputSource(getClass().getResourceAsStream(name))).read();
                assertFalse(name, list.isEmpty());
            }
        }
    }
}
