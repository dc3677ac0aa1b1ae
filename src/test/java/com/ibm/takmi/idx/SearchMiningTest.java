/*
 * Indexes a copy of the sample database once, starts it, and checks each search node type and each
 * mining view against it. The static fields set in indexAndStart are shared by every test, and the
 * database is closed after the class. Most view tests recompute each reported frequency as the hit
 * count of an equivalent search built with the small helpers (kw, and, not, ids). One test runs
 * MiningExample as a separate JVM against the same copy and checks its printed output.
 */
package com.ibm.takmi.idx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.base.search.query.io.SearchQueryReader;
import com.ibm.takmi.base.search.query.io.SearchQueryWriter;
import com.ibm.takmi.base.search.query.util.SearchConditionNodeUtil;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.examples.MiningExample;
import com.ibm.takmi.mining.MiningEngine;
import com.ibm.takmi.mining.categoryview.CategoryViewFunction;
import com.ibm.takmi.mining.categoryview.CategoryViewQuery;
import com.ibm.takmi.mining.categoryview.CategoryViewResult;
import com.ibm.takmi.mining.doclistview.DocListViewFunction;
import com.ibm.takmi.mining.doclistview.DocListViewQuery;
import com.ibm.takmi.mining.doclistview.DocListViewResult;
import com.ibm.takmi.mining.iddocview.IdDocViewFunction;
import com.ibm.takmi.mining.iddocview.IdDocViewQuery;
import com.ibm.takmi.mining.iddocview.IdDocViewResult;
import com.ibm.takmi.mining.similardocview.SimilarDocViewFunction;
import com.ibm.takmi.mining.similardocview.SimilarDocViewQuery;
import com.ibm.takmi.mining.similardocview.SimilarDocViewResult;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewFunction;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewQuery;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewResult;
import com.ibm.takmi.mining.topicview.TopicViewFunction;
import com.ibm.takmi.mining.topicview.TopicViewQuery;
import com.ibm.takmi.mining.topicview.TopicViewResult;
import com.ibm.takmi.mining.topview.TopViewFunction;
import com.ibm.takmi.mining.topview.TopViewQuery;
import com.ibm.takmi.mining.topview.TopViewResult;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewResult;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNodeFactory;
import com.ibm.takmi.search.query.SearchQuery;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;

import com.ibm.takmi.impl.std.SampleDb;
import com.ibm.takmi.impl.std.batch.index.DataEntryIndexerBatch;
import com.ibm.takmi.impl.std.batch.index.FileMergerBatch;
import com.ibm.takmi.impl.std.batch.index.GroupMergerBatch;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Search and mining through Database.start on the sample database db1, indexed once on a copy.
 * Its five documents: 0 "The apple pie is sweet." (2007-01, price 300, .product.food), 1 "I bought
 * a cherry pie and soap." (2007-02, .product.soap), 2 "The red soap smells good." (2007-03,
 * .product.soap), 3 "Another pie with apple, ..." (2008-01, price 300, .product.food), 4 "A sweet
 * apple and a good pie." (2008-04).
 */
public class SearchMiningTest {
    /**
     * The temporary folder holds the database copy, the batch input file and the child process
     * output, and is removed after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File home;
    private static Database db;
    private static CategoryTree tree;
    private static SearchEngine se;
    private static MiningEngine me;
    private static SearchConditionNodeFactory f;

    @BeforeClass
    public static void indexAndStart() throws Exception {
        // The copy is made inside the temporary folder; its parent directory becomes the home
        // under which db1 lies.
        home = SampleDb.copy(tmp.getRoot()).getParentFile();
        // The three batches run in this order and each must return 0; the batch's name is the
        // assertion message.
        for (Class<?> batch : new Class<?>[] {DataEntryIndexerBatch.class, FileMergerBatch.class, GroupMergerBatch.class}) {
            assertEquals(batch.getName(), 0, SampleDb.run(new File(tmp.getRoot(), "index.txt"), batch, new File(home, "db1").getPath()));
        }
        // TAKMI_HOME points at the copy before the manager is reset and db1 is looked up.
        System.setProperty("TAKMI_HOME", home.getPath());
        DatabaseManager.getInstance().resetAllDatabases();
        db = DatabaseManager.getInstance().getDatabaseByName("db1");
        db.start();
        tree = db.getCategoryTree();
        se = db.getSearchEngine();
        me = db.getMiningEngine();
        f = se.newSearchConditionNodeFactory();
    }

    @AfterClass
    public static void close() throws Exception {
        if (db != null) {
            db.close();
        }
    }

    /**
     * The child uses this JVM's java executable and class path, with TAKMI_HOME set to the copy.
     * Output and errors are merged into out.txt, which each call overwrites.
     */
    private static Process java(String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-DTAKMI_HOME=" + home.getPath(), "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
    }

    /**
     * No null check is made here; an unknown path passes null straight on to the factory.
     */
    private static Category cat(String path) throws InternalMilneException {
        return tree.getCategory(path);
    }

    private static SearchQuery query(SearchConditionNode node) {
        SearchQuery q = se.newSearchQuery();
        q.getSearchCondition().setRootNode(node);
        return q;
    }

    private static int[] ids(SearchConditionNode node) throws InternalMilneException {
        return se.search(query(node)).getIdList();
    }

    private static SearchConditionNode kw(String path, String keyword) throws InternalMilneException {
        return f.newKeywordNode(cat(path), keyword);
    }

    /**
     * Children are added in argument order, so getChildren indexes match the call.
     */
    private static SearchConditionNode and(SearchConditionNode... children) throws InternalMilneException {
        AndSearchConditionNode and = f.newAndNode();
        for (SearchConditionNode c : children) {
            and.setChild(c);
        }
        return and;
    }

    /**
     * The given node is changed and returned, not copied.
     */
    private static SearchConditionNode not(SearchConditionNode node) {
        node.setNot(true);
        return node;
    }

    /** (.noun=apple OR .noun=soap) AND NOT 2008 <= .date.yyyy <= 2008, as the example builds it */
    private static SearchConditionNode tree() throws InternalMilneException {
        OrSearchConditionNode or = f.newOrNode();
        or.setChild(kw(".noun", "apple"));
        or.setChild(kw(".noun", "soap"));
        return and(or, not(f.newIntervalNode(cat(".date.yyyy"), 2008, 2008)));
    }

    @Test
    public void exampleRunsEverySearchAndView() throws Exception {
        // the last keyword is the search query of the views
        Process p = java(MiningExample.class.getName(), "db1", ".noun", "apple,soap,cherry");
        // A nonzero exit means main printed its usage or an exception escaped it.
        assertEquals(0, p.waitFor());
        String out = new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath()), StandardCharsets.UTF_8);
        // keyword-string 2008 under .date hits the two 2008 documents, 3 and 4.
        assertTrue(out, out.contains("keyword-string 2008 in .date: 2 hits [3, 4]"));
        // This is the 2D map row for cherry: only document 1, of .product.soap, holds it, so its
        // cells over .product.food and .product.soap are 0 and 1.
        assertTrue(out, out.contains("  cherry freq=1 [0, 1]"));
        assertTrue(out, out.contains("similar doc view, \"a sweet apple pie\": 4 hits"));
        // The and/or/not tree built from apple and soap is this class's tree(); the trailing
        // newline keeps the match on one whole line.
        assertTrue(out, out.contains("))): 3 hits [0, 1, 2]\n"));
        // The last keyword, cherry, is the views' query, and only document 1 holds it.
        assertTrue(out, out.contains("top view, .noun=cherry: 1 hits [1]"));
        // Every search and view in the example is expected to have been accepted by its engine.
        assertTrue(out, !out.contains("refused"));
    }

    @Test
    public void searchesWithEachNodeType() throws Exception {
        assertArrayEquals(new int[] {0, 3, 4}, ids(kw(".noun", "apple")));
        assertArrayEquals(new int[] {1, 2}, ids(f.newCategoryNode(cat(".product.soap"))));
        // The string node matches the text "pie" and hits the four pie documents, but not document
        // 2.
        assertArrayEquals(new int[] {0, 1, 3, 4}, ids(f.newStringNode("pie")));
        assertArrayEquals(new int[] {0, 3}, ids(f.newNumberNode(cat(".price"), 300)));
        // 200701 to 200712 takes the three 2007 documents.
        assertArrayEquals(new int[] {0, 1, 2}, ids(f.newIntervalNode(cat(".date.yyyymm"), 200701, 200712)));
        assertArrayEquals(new int[] {3, 4}, ids(f.newKeywordStringNode(cat(".date"), "2008")));
        // The invalid node hits nothing.
        assertArrayEquals(new int[0], ids(f.newInvalidNode()));
    }

    @Test
    public void andOrNotTreeFillsEveryNodeFrequency() throws Exception {
        SearchConditionNode root = tree();
        assertArrayEquals(new int[] {0, 1, 2}, ids(root));
        SearchConditionNode[] children = ((AndSearchConditionNode) root).getChildren();
        SearchConditionNode[] leaves = ((OrSearchConditionNode) children[0]).getChildren();
        // OR of apple [0, 3, 4] and soap [1, 2] gives 5; the AND with NOT 2008 keeps [0, 1, 2],
        // which is 3.
        assertEquals(3, root.getFrequency());
        assertEquals(5, children[0].getFrequency());
        assertEquals(3, leaves[0].getFrequency());
        assertEquals(2, leaves[1].getFrequency());
        // a NOT leaf counts the documents it lets through: 5 minus the 2 of 2008
        assertEquals(3, children[1].getFrequency());
    }

    @Test
    public void queryXmlRoundTripsAndSearchesAlike() throws Exception {
        SearchConditionNode root = tree();
        StringWriter xml = new StringWriter();
        new SearchQueryWriter().write(query(root), xml);
        SearchQuery read = new SearchQueryReader().read(xml.toString());
        // The plain strings are compared to check that the tree survives the XML round trip.
        assertEquals(SearchConditionNodeUtil.toPlainString(root),
                SearchConditionNodeUtil.toPlainString(read.getSearchCondition().getRootNode()));
        assertArrayEquals(new int[] {0, 1, 2}, se.search(read).getIdList());
    }

    @Test
    public void categoryViewKeywordFrequenciesAreHitCountsOfTheKeywordSearch() throws Exception {
        CategoryViewQuery q = (CategoryViewQuery) me.newQuery(CategoryViewFunction.class);
        q.setParameters(query(kw(".noun", "pie")), null, cat(".noun"), false, CategoryViewQuery.SORT_FREQ, 10);
        CategoryViewResult r = (CategoryViewResult) me.execute(q);
        // Within the pie documents: pie 4, apple 3, cherry 1, soap 1.
        assertArrayEquals(new String[] {"pie", "apple", "cherry", "soap"}, r.getKeywords());
        for (int i = 0; i < r.getKeywords().length; i++) {
            // freq equals the hits of pie AND the keyword; baseFreq equals the keyword's hits
            // alone.
            assertEquals(r.getKeywords()[i], ids(and(kw(".noun", "pie"), kw(".noun", r.getKeywords()[i]))).length, r.getFreqs()[i]);
            assertEquals(r.getKeywords()[i], ids(kw(".noun", r.getKeywords()[i])).length, r.getBaseFreqs()[i]);
        }
    }

    @Test
    public void categoryViewSubcategoryFrequenciesAreHitCountsOfTheCategorySearch() throws Exception {
        CategoryViewQuery q = (CategoryViewQuery) me.newQuery(CategoryViewFunction.class);
        q.setParameters(query(kw(".noun", "pie")), null, cat(".product"), true, CategoryViewQuery.SORT_ALPHA, 10);
        CategoryViewResult r = (CategoryViewResult) me.execute(q);
        // The subcategories are sorted alphabetically, so .product.food comes at 0 and
        // .product.soap at 1.
        assertEquals(".product.soap", r.getSubcategories()[1].getPath());
        for (int i = 0; i < 2; i++) {
            assertEquals(ids(and(kw(".noun", "pie"), f.newCategoryNode(r.getSubcategories()[i]))).length, r.getFreqs()[i]);
        }
        // Pie documents [0, 1, 3, 4] meet food {0, 3} for 2 and soap {1, 2} for 1.
        assertArrayEquals(new int[] {2, 1}, r.getFreqs());
    }

    @Test
    public void docListViewGivesOnePageOfTheHits() throws Exception {
        DocListViewQuery q = (DocListViewQuery) me.newQuery(DocListViewFunction.class);
        q.setParameters(query(kw(".noun", "pie")), 1, 2);
        DocListViewResult r = (DocListViewResult) me.execute(q);
        assertEquals(4, r.getSearchResult().size());
        assertEquals(2, r.getDocuments().length);
        // Offset 1 into the hits [0, 1, 3, 4] gives document 1 first, then document 3.
        assertEquals(1, r.getDocuments()[0].getID());
        assertEquals("Pie again", r.getDocuments()[1].getTitle());
    }

    @Test
    public void idDocViewOpensTheDocumentsInTheOrderAsked() throws Exception {
        IdDocViewQuery q = (IdDocViewQuery) me.newQuery(IdDocViewFunction.class);
        // The ids are asked for in descending order, and the documents must keep that order.
        q.setParameters(new int[] {4, 2});
        Document[] docs = ((IdDocViewResult) me.execute(q)).getDocuments();
        assertEquals("d5", docs[0].getDocumentID());
        assertEquals("Red soap", docs[1].getTitle());
    }

    @Test
    public void timeSeriesViewCountsByMonthAndByFiscalHalf() throws Exception {
        TimeSeriesViewQuery q = (TimeSeriesViewQuery) me.newQuery(TimeSeriesViewFunction.class);
        q.setParameters(query(kw(".noun", "pie")), TimeSeriesViewQuery.TYPE_YYYYMM, TimeSeriesViewQuery.SORT_ASC);
        TimeSeriesViewResult r = (TimeSeriesViewResult) me.execute(q);
        // These are the five document months; 200703 stays listed with count 0 because document 2
        // has no pie.
        assertArrayEquals(new int[] {200701, 200702, 200703, 200801, 200804}, r.getTimeValues());
        assertArrayEquals(new int[] {1, 1, 0, 1, 1}, r.getFreqs());
        // the year starts in April (date_year_start_month): January to March 2008 is the second
        // half of 2007
        q.setParameters(null, TimeSeriesViewQuery.TYPE_HALF, TimeSeriesViewQuery.SORT_ASC);
        r = (TimeSeriesViewResult) me.execute(q);
        // The null query counts all five: the three early 2007 months fall in 20062, 2008-01 in
        // 20072 and 2008-04 in 20081.
        assertArrayEquals(new int[] {20062, 20072, 20081}, r.getTimeValues());
        assertArrayEquals(new int[] {3, 1, 1}, r.getFreqs());
    }

    @Test
    public void topicViewTakesItsParametersInTheInterfaceOrder() throws Exception {
        TopicViewQuery q = (TopicViewQuery) me.newQuery(TopicViewFunction.class);
        q.setParameters(null, TopicViewQuery.TYPE_YYYY, TopicViewQuery.INDICATOR_TOPIC, cat(".noun"), false,
                TopicViewQuery.SORT_FREQ, 10);
        TopicViewResult r = (TopicViewResult) me.execute(q);
        assertArrayEquals(new int[] {2007, 2008}, r.getTimeValues());
        assertEquals("soap", r.getKeywords()[2]);
        assertArrayEquals(new int[] {2, 0}, r.getFreqMatrix()[2]);
        // The 2007 cell equals the hits of soap AND year 2007, that is documents 1 and 2.
        assertEquals(ids(and(kw(".noun", "soap"), f.newNumberNode(cat(".date.yyyy"), 2007))).length, r.getFreqMatrix()[2][0]);
        // soap falls from its peak to nothing: 1 at the peak, then 1 - |1/2 - 0|
        assertArrayEquals(new float[] {1.0f, 0.5f}, r.getTopicIndicatorMatrix()[2], 1e-6f);
    }

    @Test
    public void topViewRunsTheSearch() throws Exception {
        TopViewQuery q = (TopViewQuery) me.newQuery(TopViewFunction.class);
        q.setParameters(query(kw(".noun", "pie")));
        // The top view's result equals a plain search for pie.
        assertArrayEquals(new int[] {0, 1, 3, 4}, ((TopViewResult) me.execute(q)).getSearchResult().getIdList());
    }

    @Test
    public void twoDMapCellsAreHitCountsOfBothConditions() throws Exception {
        TwoDMapViewQuery q = (TwoDMapViewQuery) me.newQuery(TwoDMapViewFunction.class);
        q.setParameters(null, cat(".noun"), false, TwoDMapViewQuery.SORT_FREQ, 10, cat(".product"), true,
                TwoDMapViewQuery.SORT_ALPHA, 10);
        TwoDMapViewResult r = (TwoDMapViewResult) me.execute(q);
        assertEquals(4, r.getVerticalKeywords().length);
        for (int i = 0; i < r.getVerticalKeywords().length; i++) {
            for (int j = 0; j < r.getHorizontalSubcategories().length; j++) {
                // Cell [i][j] is the hit count of keyword i AND subcategory j, each checked by a
                // separate search.
                assertEquals(ids(and(kw(".noun", r.getVerticalKeywords()[i]), f.newCategoryNode(r.getHorizontalSubcategories()[j]))).length,
                        r.getFreqMatrix()[i][j]);
            }
        }
    }

    @Test
    public void similarDocViewRanksTheSearchResultByTheWordsItShares() throws Exception {
        SimilarDocViewQuery q = (SimilarDocViewQuery) me.newQuery(SimilarDocViewFunction.class);
        q.setParameters(null, "a sweet apple pie", 0, 10);
        SimilarDocViewResult r = (SimilarDocViewResult) me.execute(q);
        // 0 and 4 hold sweet, apple and pie; 3 apple and pie; 1 pie; 2 none
        assertEquals(4, r.getHitCount());
        // Documents 0 and 4 tie at the top, so only places 2 and 3 have a fixed id.
        assertEquals(3, r.getDocuments()[2].getID());
        assertEquals(1, r.getDocuments()[3].getID());
        assertEquals(r.getMaxScore(), r.getScores()[0], 0f);
        assertEquals(r.getScores()[0], r.getScores()[1], 0f);
        assertTrue(r.getScores()[1] > r.getScores()[2] && r.getScores()[2] > r.getScores()[3]);
        // within .product.soap only document 1 shares a word; pages past the end are empty
        q.setParameters(query(f.newCategoryNode(cat(".product.soap"))), "a sweet apple pie", 0, 10);
        r = (SimilarDocViewResult) me.execute(q);
        // The search result is documents 1 and 2, but only document 1 shares a word with the text,
        // so one is ranked.
        assertEquals(1, r.getHitCount());
        assertEquals(1, r.getDocuments()[0].getID());
        assertEquals(2, r.getSearchResult().size());
        // Offset 5 is past the four hits.
        q.setParameters(null, "a sweet apple pie", 5, 10);
        assertEquals(0, ((SimilarDocViewResult) me.execute(q)).getDocuments().length);
    }

    @Test
    public void notIsResolvedAgainstAllDocumentsAtTheRootOnly() throws Exception {
        // At the root, NOT takes the complement within all five: apple [0, 3, 4] leaves [1, 2].
        assertArrayEquals(new int[] {1, 2}, ids(not(kw(".noun", "apple"))));
        // apple AND pie is [0, 3, 4] as well, so its complement is again [1, 2].
        assertArrayEquals(new int[] {1, 2}, ids(not(and(kw(".noun", "apple"), kw(".noun", "pie")))));
        // The invalid node hits nothing, so its NOT hits all five.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, ids(not(f.newInvalidNode())));
        // inside an AND, NOT removes its hits from the other children
        assertArrayEquals(new int[] {4}, ids(and(kw(".noun", "apple"), not(f.newCategoryNode(cat(".product.food"))))));
    }

    @Test
    public void aTextEntryLimitsTheHitsToThatEntrysDocuments() throws Exception {
        // db1 configures no text entries, so an entry holds no documents
        SearchConditionNode leaf = kw(".noun", "apple");
        // The entry is set on a leaf here and on an AND node below; both give no hits.
        leaf.setTextEntry("comment");
        assertArrayEquals(new int[0], ids(leaf));
        SearchConditionNode both = and(kw(".noun", "apple"), kw(".noun", "pie"));
        both.setTextEntry("comment");
        assertArrayEquals(new int[0], ids(both));
        // The unit count for the entry confirms it holds no documents.
        assertEquals(0, se.getTotalUnitNum("comment"));
    }

    @Test
    public void theValidatorRefusesAnEmptyAndOrTooManyNodes() throws Exception {
        try {
            // An AND node without children has to be refused by the validator.
            se.search(query(f.newAndNode()));
            fail();
        } catch (InternalMilneException e) {
            assertTrue(e.getMessage().contains("Invalid SearchQuery"));
        }
        OrSearchConditionNode or = f.newOrNode();
        // An OR with this many children is expected to be refused by the same validator.
        for (int i = 0; i < 9999; i++) {
            or.setChild(f.newInvalidNode());
        }
        try {
            se.search(query(or));
            fail();
        } catch (InternalMilneException e) {
            assertTrue(e.getMessage().contains("Invalid SearchQuery"));
        }
    }
}
