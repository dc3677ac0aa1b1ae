/*
 * Runs the dictionary editor on fresh copies of the db1 and dbja samples: loading, listing and
 * filtering, editing under each policy, change events, saving and reloading. Before each test,
 * copy and copySamples put just the configuration, category tree, dictionary and candidate files
 * into the JUnit temporary folder, so saves never reach sample/home. open builds an unloaded
 * manager from the Dictionary factory. loaded registers an optional listener before reading both
 * stores, so events raised by loading are recorded as well. words, op and cat turn iterators into
 * word lists, find operations by name and resolve category paths to ids for the assertions.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.dic.edit.config.DatabaseConfigurationDictionary;
import com.ibm.takmi.dic.edit.config.DatabaseConfigurationDictionaryReader;
import com.ibm.takmi.dic.edit.config.DictionaryFactory;
import com.ibm.takmi.dic.edit.event.CandidateUpdateEvent;
import com.ibm.takmi.dic.edit.event.CandidateVisibleEvent;
import com.ibm.takmi.dic.edit.event.KeywordAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordCategoryAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordSynonymAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordUpdateEvent;
import com.ibm.takmi.dic.edit.event.ModelUpdateListener;
import com.ibm.takmi.dic.edit.model.DictionaryEditManager;
import com.ibm.takmi.dic.edit.model.Entry;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.KeywordSet;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CategorySearchOperation;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.dic.edit.viewcontrol.StringSearchOperation;
import com.ibm.takmi.examples.DictionaryEditorExample;
import com.ibm.takmi.impl.atami.dictionary.model.POSFeaturesImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the dictionary editor on copies of the sample databases: load, list and filter,
 * edit under each policy, change events, save and reload.
 */
public class DictionaryEditorTest {
    /**
     * The rule gives each test method a new root folder and deletes it afterwards, so db1 and dbja
     * are rebuilt for every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File db1;
    private File dbja;

    /**
     * Copies the five files from sample/home/<db> to the same relative paths under the temporary
     * root. The name argument picks the stem of the dictionary and candidate files. Parent folders
     * are created first because Files.copy does not create them. Without REPLACE_EXISTING it also
     * throws if a target exists, so each database is copied just once per test.
     */
    private File copy(String db, String name) throws Exception {
        File from = new File("sample/home", db);
        File to = new File(tmp.getRoot(), db);
        for (String path : new String[] {"conf/database_config.xml", "conf/database_config_dictionary.xml",
                "category/category_tree.xml", "dic/category/" + name + ".adic.xml", "dic/candidate/" + name + ".csv"}) {
            new File(to, path).getParentFile().mkdirs();
            Files.copy(new File(from, path).toPath(), new File(to, path).toPath());
        }
        return to;
    }

    @Before
    public void copySamples() throws Exception {
        // The database folder names double as the config names in open, and sample and sample_ja
        // match the stems used by loaded.
        db1 = copy("db1", "sample");
        dbja = copy("dbja", "sample_ja");
    }

    private DictionaryEditManager open(String db) throws Exception {
        // Any name other than "db1" selects the dbja copy.
        File dir = "db1".equals(db) ? db1 : dbja;
        DatabaseConfiguration config = new DatabaseConfiguration(dir, db);
        config.initFactory();
        DictionaryFactory factory = (DictionaryFactory) config.getFactory("Dictionary");
        // The manager is built over the factory's own category tree and has read no store yet.
        return factory.newDictionaryEditManager(factory.newCategoryTree());
    }

    private DictionaryEditManager loaded(String db, ModelUpdateListener listener) throws Exception {
        DictionaryEditManager m = open(db);
        // The listener is added before the stores are read so that it also receives the events
        // raised while loading; sendsChangeEvents depends on this.
        if (listener != null) m.addListener(listener);
        String name = "db1".equals(db) ? "sample" : "sample_ja";
        m.readDictionary(m.getDictionarySource(name + ".adic.xml"));
        m.readCandidateList(m.getCandidateListSource(name + ".csv"));
        return m;
    }

    /**
     * Casts each element to Entry and collects its ID string in iteration order. Tests use this as
     * a list where order is asserted and wrap it in a HashSet where it is not.
     */
    private static List<String> words(Iterator entries) throws Exception {
        List<String> words = new ArrayList<String>();
        while (entries.hasNext()) words.add(((Entry) entries.next()).getEntryID().getString());
        return words;
    }

    private static Set<String> set(String... words) {
        return new HashSet<String>(Arrays.asList(words));
    }

    private static ListingOperation op(DictionaryEditManager m, String name) throws Exception {
        ListingOperation[] ops = m.getAvailableListingOperations();
        // Linear search by name; an AssertionError carrying the name makes a missing operation
        // fail the test with a clear message.
        for (int i = 0; i < ops.length; i++) if (ops[i].getName().equals(name)) return ops[i];
        throw new AssertionError(name);
    }

    private static int cat(DictionaryEditManager m, String path) throws Exception {
        // Resolving dotted paths through the manager's tree keeps category ids out of the
        // assertions.
        return m.getCategoryTree().getCategoryId(path);
    }

    @Test
    public void loadsTheStoresIntoTheSets() throws Exception {
        DictionaryEditManager m = open("db1");
        // Even before loading, the manager lists the stores in the copied dic folders by file
        // name.
        assertEquals("sample.adic.xml", m.getAvailableDictionarySources()[0].getName());
        assertEquals("sample.csv", m.getAvailableCandidateListSources()[0].getName());
        m = loaded("db1", null);
        KeywordSet keywords = m.getKeywordSet();
        assertEquals(set("apple pie", "soap", "smell"), new HashSet<String>(words(keywords.iterator())));
        KeywordEntry pie = keywords.get(m.getEntryID("apple pie"));
        assertEquals(Arrays.asList("apple tart"), words(pie.getSynonymList().iterator()));
        // The array must equal exactly one id, so apple pie has no category other than
        // .product.food.
        assertTrue(Arrays.equals(new int[] {cat(m, ".product.food")}, pie.getCategoryIDList()));
        // This smell keyword is reached through an EntryID built with verb POS features;
        // sendsChangeEvents removes it through the same kind of ID.
        assertTrue(keywords.contains(m.getEntryID("smell", new POSFeaturesImpl("verb"))));
        // candidates that are keywords or synonyms are hidden
        assertEquals(set("cherry pie", "cherry tart", "bath soap", "cherry"),
            new HashSet<String>(words(m.getCandidateSet().iterator())));
        assertFalse(m.getCandidateSet().visible(m.getEntryID("apple pie")));
        // The candidate frequency comes from sample.csv; savesAndReloadsThroughTheExample checks
        // that it is still 7 after saving.
        assertEquals(7, m.getCandidateSet().get(m.getEntryID("cherry pie")).getFrequency());
    }

    @Test
    public void listsWithSortsAndFilters() throws Exception {
        DictionaryEditManager m = loaded("db1", null);
        ListingOperation sort = m.getDefaultSortOperation();
        // The default sort is compared as an ordered list, so any change to its ordering rule
        // breaks this line.
        assertEquals(Arrays.asList("cherry pie", "cherry", "bath soap", "cherry tart"),
            words(m.getCandidateSet().getList(sort).iterator()));
        // keywords sort by the frequency of their candidates
        assertEquals(Arrays.asList("apple pie", "soap", "smell"), words(m.getKeywordSet().getList(sort).iterator()));
        ListingOperation compound = op(m, "compound_word_en");
        // getList returns a list that supports getList again, so the compound filter is applied
        // first and the default sort second.
        assertEquals(Arrays.asList("cherry pie", "bath soap", "cherry tart"),
            words(m.getCandidateSet().getList(compound).getList(sort).iterator()));
        assertEquals(Arrays.asList("apple pie"), words(m.getKeywordSet().getList(compound).iterator()));
        assertEquals(Arrays.asList("cherry"), words(m.getCandidateSet().getList(op(m, "single_word_en")).iterator()));
        StringSearchOperation search = m.getStringSearchOperations()[0];
        // With option 2 the upper-case key CHE matches the three lower-case cherry entries but not
        // bath soap.
        search.setSearchKey("CHE");
        search.setSearchOption(2);
        assertEquals(set("cherry pie", "cherry", "cherry tart"),
            new HashSet<String>(words(m.getCandidateSet().getList(search).iterator())));
        CategorySearchOperation categorySearch = m.getCategorySearchOperations()[0];
        // apple pie has only .product.food, yet it matches a search on .product, so entries in
        // subcategories are included; smell is left out.
        categorySearch.setSearchSubcategoryIds(cat(m, ".product"));
        assertEquals(set("apple pie", "soap"), new HashSet<String>(words(m.getKeywordSet().getList(categorySearch).iterator())));

        DictionaryEditManager ja = loaded("dbja", null);
        // On the Japanese sample each script filter applies to candidates and keywords alike.
        assertEquals(Arrays.asList("さくらんぼ"), words(ja.getCandidateSet().getList(op(ja, "hiragana_filter")).iterator()));
        assertEquals(set("りんご", "せっけん"),
            new HashSet<String>(words(ja.getKeywordSet().getList(op(ja, "hiragana_filter")).iterator())));
        assertEquals(set("アップルパイ", "チェリーパイ"),
            new HashSet<String>(words(ja.getCandidateSet().getList(op(ja, "katakana_filter")).iterator())));
        // half-width input is stored full-width
        List<String> alpha = words(ja.getCandidateSet().getList(op(ja, "alphanumeric_filter")).iterator());
        assertEquals(Arrays.asList("ＡＢＣ"), alpha);
        // The half-width key resolves to the same EntryID as the stored full-width word, so
        // lookups are normalized the same way as loaded entries.
        assertEquals(ja.getEntryID("ABC"), ja.getEntryID(alpha.get(0)));
    }

    /**
     * Sets both add policies and then adds a second apple pie with synonym apple cake and category
     * .product. Against the loaded apple pie (synonym apple tart, category .product.food) this
     * shows how each policy resolves the clash. The method returns whatever entry is stored
     * afterwards.
     */
    private KeywordEntry addDuplicate(DictionaryEditManager m, int policy, int merge) throws Exception {
        m.getKeywordAddPolicy().setPolicy(policy);
        m.getKeywordAddPolicy().setSynonymMergePolicy(merge);
        KeywordEntryImpl dup = new KeywordEntryImpl(m.getEntryID("apple pie"));
        dup.addSynonym(new SynonymEntryImpl(m.getEntryID("apple cake")));
        dup.addCategoryID(cat(m, ".product"));
        // add returns false under policy 1 alone; policies 2 and 3 report the entry as added.
        assertEquals(policy != 1, m.getKeywordSet().add(dup));
        return m.getKeywordSet().get(m.getEntryID("apple pie"));
    }

    @Test
    public void editsUnderEachPolicy() throws Exception {
        // Each open call builds its own manager and tree; only the ids are kept for comparison.
        int food = cat(open("db1"), ".product.food");
        int product = cat(open("db1"), ".product");
        // a keyword added again: keep the old one, overwrite it, or merge with AND / OR
        KeywordEntry kept = addDuplicate(loaded("db1", null), 1, 2);
        assertEquals(Arrays.asList("apple tart"), words(kept.getSynonymList().iterator()));
        assertTrue(Arrays.equals(new int[] {food}, kept.getCategoryIDList()));
        DictionaryEditManager m = loaded("db1", null);
        KeywordEntry over = addDuplicate(m, 2, 2);
        assertEquals(Arrays.asList("apple cake"), words(over.getSynonymList().iterator()));
        assertTrue(Arrays.equals(new int[] {product}, over.getCategoryIDList()));
        // After an overwrite, apple tart is no longer a synonym of any keyword, not just absent
        // from apple pie.
        assertFalse(m.getKeywordSet().containsSynonym(m.getEntryID("apple tart")));
        // AND keeps what both entries share: {apple tart} and {apple cake} share no synonym, and
        // {food} and {product} share no category, so both results are empty.
        KeywordEntry and = addDuplicate(loaded("db1", null), 3, 1);
        assertEquals(0, and.getSynonymList().size());
        assertEquals(0, and.getCategoryIDList().length);
        KeywordEntry or = addDuplicate(loaded("db1", null), 3, 2);
        assertEquals(set("apple cake", "apple tart"), new HashSet<String>(words(or.getSynonymList().iterator())));
        // OR forms the union, and the categories come out with the existing food before the added
        // product.
        assertTrue(Arrays.equals(new int[] {food, product}, or.getCategoryIDList()));

        // a keyword with synonyms removed: the synonyms go too, or rise to keywords
        m = loaded("db1", null);
        // Under the default remove policy the synonyms are dropped with the keyword, and apple
        // tart reappears as a visible candidate.
        m.getKeywordSet().remove(m.getEntryID("apple pie"));
        EntryID tart = m.getEntryID("apple tart");
        assertFalse(m.getKeywordSet().contains(tart) || m.getKeywordSet().containsSynonym(tart));
        assertTrue(m.getCandidateSet().visible(tart));
        m = loaded("db1", null);
        m.getKeywordRemovePolicy().setPolicy(2);
        m.getKeywordSet().remove(m.getEntryID("apple pie"));
        assertEquals(set("apple tart", "soap", "smell"), new HashSet<String>(words(m.getKeywordSet().iterator())));
        // With remove policy 2 the former synonym becomes a keyword and inherits apple pie's
        // category, .product.food.
        assertTrue(Arrays.equals(new int[] {food}, m.getKeywordSet().get(m.getEntryID("apple tart")).getCategoryIDList()));

        // a word that is already a synonym elsewhere: refused, or added under both keywords
        m = loaded("db1", null);
        m.getSynonymAddPolicy().setPolicy(1);
        KeywordEntry soap = m.getKeywordSet().get(m.getEntryID("soap"));
        // apple tart is already a synonym of apple pie, so policy 1 refuses it for soap; policy 2
        // accepts it, and the word then maps to two synonym entries.
        assertFalse(m.getKeywordSet().addSynonym(soap, m.getEntryID("apple tart")));
        m.getSynonymAddPolicy().setPolicy(2);
        assertTrue(m.getKeywordSet().addSynonym(soap, m.getEntryID("apple tart")));
        assertEquals(2, m.getKeywordSet().getSynonym(m.getEntryID("apple tart")).size());
    }

    @Test
    public void removedKeywordKeepsAKeywordThatIsAlsoItsSynonym() throws Exception {
        // remove policy 2 raises the synonyms to keywords; add policy 1 keeps a keyword that exists
        DictionaryEditManager m = loaded("db1", null);
        KeywordEntry soap = m.getKeywordSet().get(m.getEntryID("soap"));
        // soap's categories are captured before it is added as a synonym of apple pie. Raising
        // that synonym on removal must not replace them with apple pie's.
        int[] soapCategories = soap.getCategoryIDList();
        assertTrue(m.getKeywordSet().addSynonym(m.getKeywordSet().get(m.getEntryID("apple pie")), m.getEntryID("soap")));
        m.getKeywordRemovePolicy().setPolicy(2);
        m.getKeywordAddPolicy().setPolicy(1);
        m.getKeywordSet().remove(m.getEntryID("apple pie"));
        assertTrue(Arrays.equals(soapCategories, m.getKeywordSet().get(m.getEntryID("soap")).getCategoryIDList()));
    }

    @Test
    public void sendsChangeEvents() throws Exception {
        // Each event is recorded as its class's simple name followed by the sorted words it
        // carries. Only add, category-add, synonym-add and visible events contribute words; every
        // other event is recorded with [].
        final List<String> events = new ArrayList<String>();
        ModelUpdateListener recorder = new ModelUpdateListener() {
            public void keywordUpdated(KeywordUpdateEvent e) {
                List<String> w = new ArrayList<String>();
                try {
                    if (e instanceof KeywordAddEvent) {
                        for (int i = 0; i < ((KeywordAddEvent) e).getKeywordUpdateList().length; i++)
                            w.add(((KeywordAddEvent) e).getKeywordUpdateList()[i].getKeywordEntry().getEntryID().getString());
                    } else if (e instanceof KeywordCategoryAddEvent) {
                        // Just the first entry of the category-add list is recorded.
                        w.add(((KeywordCategoryAddEvent) e).getAddKeywordUpdateList()[0].getKeywordEntry().getEntryID().getString());
                    } else if (e instanceof KeywordSynonymAddEvent) {
                        w = words(Arrays.asList(((KeywordSynonymAddEvent) e).getKeywordSynonymEntries()).iterator());
                    }
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
                // Sorting makes the order of entries inside one event irrelevant to the
                // assertions.
                Collections.sort(w);
                events.add(e.getClass().getSimpleName() + w);
            }

            public void candidateUpdated(CandidateUpdateEvent e) {
                List<String> w = new ArrayList<String>();
                try {
                    if (e instanceof CandidateVisibleEvent)
                        w = words(Arrays.asList(((CandidateVisibleEvent) e).getVisibledEntryList()).iterator());
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
                Collections.sort(w);
                events.add(e.getClass().getSimpleName() + w);
            }
        };
        DictionaryEditManager m = loaded("db1", recorder);
        // contains is used here because loading may raise more events than these two.
        assertTrue(events.toString(), events.contains("KeywordAddEvent[apple pie, smell, soap]"));
        assertTrue(events.toString(), events.contains("CandidateVisibleEvent[bath soap, cherry, cherry pie, cherry tart]"));
        // Cleared so that the list that follows holds exactly the events of the edits below, in
        // order.
        events.clear();
        KeywordSet keywords = m.getKeywordSet();
        // Adding a keyword or synonym that is a candidate hides that candidate, so an invisible
        // event follows each of the first two edits.
        KeywordEntry pie = keywords.add(m.getEntryID("cherry pie"));
        keywords.addSynonym(pie, m.getEntryID("cherry tart"));
        keywords.addCategoryId(pie, cat(m, ".product.food"));
        // Removing apple pie's only synonym, apple tart, makes it visible as a candidate again.
        keywords.removeSynonym((SynonymEntry) keywords.get(m.getEntryID("apple pie")).getSynonymList().get(0));
        keywords.removeCategoryId(keywords.get(m.getEntryID("soap")), cat(m, ".noun"));
        // The visible event for smell is expected before KeywordRemoveEvent, which is the reverse
        // of the order used when adding.
        keywords.remove(m.getEntryID("smell", new POSFeaturesImpl("verb")));
        assertEquals(Arrays.asList(
            "KeywordAddEvent[cherry pie]", "CandidateInvisibleEvent[]",
            "KeywordSynonymAddEvent[cherry tart]", "CandidateInvisibleEvent[]",
            "KeywordCategoryAddEvent[cherry pie]",
            "KeywordSynonymRemoveEvent[]", "CandidateVisibleEvent[apple tart]",
            "KeywordCategoryRemoveEvent[]",
            "CandidateVisibleEvent[smell]", "KeywordRemoveEvent[]"), events);
    }

    @Test
    public void savesAndReloadsThroughTheExample() throws Exception {
        // System.out is swapped for a UTF-8 buffer so the example's output can be searched, and it
        // is restored in finally even if the example throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            DictionaryEditorExample.main(new String[] {db1.getPath(), "sample.adic.xml", "sample.csv", "cherry pie", "cherry flan"});
            DictionaryEditorExample.main(new String[] {dbja.getPath()});
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8");
        // The read-back line shows cherry pie stored with synonym cherry flan under the Food
        // category.
        assertTrue(printed, printed.contains("read back: cherry pie(noun:{})=cherry flan(noun:{}) @ {Food}"));

        File dic = new File(db1, "dic/category/sample.adic.xml");
        // The file with the ~ suffix keeps the pre-save content, which still mentions smell; the
        // saved dictionary no longer does.
        assertTrue(new String(Files.readAllBytes(new File(dic.getPath() + "~").toPath()), "UTF-8").contains("smell"));
        assertFalse(new String(Files.readAllBytes(dic.toPath()), "UTF-8").contains("smell"));
        assertTrue(new File(db1, "dic/candidate/sample.csv~").exists());
        // Saving db1 writes no dic/jsa folder; the Japanese check below shows dbja does get one.
        assertFalse(new File(db1, "dic/jsa").exists());
        DictionaryEditManager m = loaded("db1", null);
        assertEquals(set("apple pie", "cherry pie", "soap"), new HashSet<String>(words(m.getKeywordSet().iterator())));
        KeywordEntry pie = m.getKeywordSet().get(m.getEntryID("cherry pie"));
        assertEquals(Arrays.asList("cherry flan"), words(pie.getSynonymList().iterator()));
        assertTrue(Arrays.equals(new int[] {cat(m, ".product.food")}, pie.getCategoryIDList()));
        // After reload, apple tart and smell are visible candidates again, while cherry pie is
        // hidden because it is now a keyword.
        assertEquals(set("apple tart", "bath soap", "cherry", "cherry tart", "smell"), new HashSet<String>(words(m.getCandidateSet().iterator())));
        assertEquals(7, m.getCandidateSet().get(m.getEntryID("cherry pie")).getFrequency());

        // Japanese also writes the user dictionary of the morphological analyzer beside it
        List<String> jma = Files.readAllLines(new File(dbja, "dic/jsa/sample_ja.user.jma").toPath(), Charset.forName("Windows-31J"));
        // Read as Windows-31J and compared as a set, so line order is not checked.
        assertEquals(set("せっけん 19", "りんご 19", "チェリーパイ 19", "さくらんぼパイ 19", "洗 10", "石鹸 19"), new HashSet<String>(jma));
        // The user dictionary's lines end with CRLF, including the last one.
        assertTrue(new String(Files.readAllBytes(new File(dbja, "dic/jsa/sample_ja.user.jma").toPath()), "Windows-31J").endsWith("\r\n"));
        DictionaryEditManager ja = loaded("dbja", null);
        assertEquals(set("せっけん", "りんご", "チェリーパイ", "洗う"), new HashSet<String>(words(ja.getKeywordSet().iterator())));
    }

    @Test
    public void missingStoresAndConfiguration() throws Exception {
        File empty = tmp.newFolder("empty");
        try {
            // The reader throws InternalMilneException for a folder without the dictionary
            // configuration; reaching fail means it did not.
            new DatabaseConfigurationDictionaryReader(empty).read(new DatabaseConfigurationDictionary());
            fail();
        } catch (InternalMilneException e) {
            // no conf/database_config_dictionary.xml
        }
        // A manager over an empty folder reports no dictionary sources as null and a missing
        // candidate file as a null source. Reading an absent dictionary leaves the keyword set
        // empty instead of throwing.
        DictionaryEditManagerImpl m = new DictionaryEditManagerImpl(empty);
        assertNull(m.getAvailableDictionarySources());
        assertNull(m.getCandidateListSource("none.csv"));
        m.readDictionary(m.getDictionarySource("none.adic.xml"));
        assertEquals(0, m.getKeywordSet().size());
    }
}
