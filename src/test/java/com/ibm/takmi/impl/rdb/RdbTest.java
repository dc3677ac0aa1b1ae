/*
 * Exercises the relational back end: the batch mains that index the sample MIML into six tables,
 * remove documents, and fill KEY_TO_DOC afterwards, plus the search and mining engines reading
 * those tables. Before each test the DDL resource runs, the six tables are truncated with their
 * identities reset, and sample/home is copied so rdb1 sits beside db1. Batches run in child JVMs
 * through run(), and tests query the tables directly with rows() and counts(). start() opens a
 * Database on the copy only for tests that go through the engines, and close() shuts it together
 * with the JDBC connection.
 */
package com.ibm.takmi.impl.rdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.Database;
import com.ibm.takmi.impl.std.SampleDb;
import com.ibm.takmi.impl.rdb.batch.index.RdbMimlIndexerBatch;
import com.ibm.takmi.impl.rdb.batch.index.RdbMimlIndexerWithoutKeyToDocBatch;
import com.ibm.takmi.impl.rdb.batch.index.RdbRemoveIndexBatch;
import com.ibm.takmi.impl.rdb.batch.index.RdbRenewKeyToDocIndexBatch;
import com.ibm.takmi.mining.MiningEngine;
import com.ibm.takmi.mining.categoryview.CategoryViewFunction;
import com.ibm.takmi.mining.categoryview.CategoryViewQuery;
import com.ibm.takmi.mining.categoryview.CategoryViewResult;
import com.ibm.takmi.mining.topicview.TopicViewFunction;
import com.ibm.takmi.mining.topicview.TopicViewQuery;
import com.ibm.takmi.mining.topicview.TopicViewResult;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchQuery;

/**
 * The RDB back end on sample/home/rdb1, against the PostgreSQL server its config names
 * (127.0.0.1:55432, database takmi; .ci/run starts it). Skipped when that server is not reachable.
 */
public class RdbTest {
    private static final String URL = "jdbc:postgresql://127.0.0.1:55432/takmi";
    /**
     * The order is significant. counts() reports in this order, so "3|15|33|27|9|19" means
     * DOCUMENT 3, KEYWORD 15, DOC_TO_KEY 33, KEY_TO_DOC 27, CAT_TO_DOC 9, NUM_TO_DOC 19.
     */
    private static final String TABLES = "DOCUMENT, KEYWORD, DOC_TO_KEY, KEY_TO_DOC, CAT_TO_DOC, NUM_TO_DOC";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection con;
    private File db;
    private Database database;

    @BeforeClass
    public static void serverReachable() {
        // The connection is opened only to prove the server answers, and try-with-resources closes
        // it at once.
        try (Connection c = DriverManager.getConnection(URL, "postgres", "")) {
            // reachable
        } catch (SQLException e) {
            // assumeNoException turns every test of the class into a skipped test instead of a
            // failure.
            Assume.assumeNoException("no PostgreSQL server at " + URL, e);
        }
    }

    @Before
    public void emptyTablesAndCopySample() throws Exception {
        // Kept open for the whole test; rows() runs every check query on it.
        con = DriverManager.getConnection(URL, "postgres", "");
        try (Statement st = con.createStatement();
                InputStream ddl = getClass().getResourceAsStream("ddl/postgresql.sql")) {
            // getResourceAsStream resolves the name relative to this class's package, and the
            // whole script runs as a single statement.
            st.execute(new String(ddl.readAllBytes(), StandardCharsets.UTF_8));
            // RESTART IDENTITY resets the sequences, so the three sample documents get ids 1, 2
            // and 3 in every test, which the assertions on IDs and DOC_ARRAY bytes rely on.
            st.execute("TRUNCATE " + TABLES + " RESTART IDENTITY");
        }
        // SampleDb.copy returns home/db1, so its parent is home and rdb1 is the sibling database.
        db = new File(SampleDb.copy(tmp.newFolder()).getParentFile(), "rdb1");
    }

    @After
    public void close() throws Exception {
        // database is set only when a test called start().
        if (database != null) {
            database.close();
        }
        con.close();
    }

    @Test
    public void indexerBatchFillsTheSixTables() throws Exception {
        run(RdbMimlIndexerBatch.class, db.getPath(), miml());
        assertIndexed();
    }

    @Test
    public void indexerBatchOfOneDocumentUpdatesTheRowsInPlace() throws Exception {
        // The extra argument "1" must leave exactly the same table contents as the plain run.
        run(RdbMimlIndexerBatch.class, db.getPath(), miml(), "1");
        assertIndexed();
    }

    @Test
    public void withoutKeyToDocThenRenewFillsKeyToDoc() throws Exception {
        run(RdbMimlIndexerWithoutKeyToDocBatch.class, db.getPath(), miml());
        // Without key-to-doc, KEY_TO_DOC is empty while the other five tables match a full index.
        assertEquals("3|15|33|0|9|19", counts());
        run(RdbRenewKeyToDocIndexBatch.class, db.getPath());
        assertIndexed();
        // a second renew finds every row there already and overwrites it
        run(RdbRenewKeyToDocIndexBatch.class, db.getPath(), "1");
        assertIndexed();
        // rows() returns an empty string for no rows, so this asserts no index of that name is
        // left.
        assertEquals("", rows("SELECT indexname FROM pg_indexes WHERE indexname = 'idx_doc_to_key_2'"));
    }

    @Test
    public void removeBatchDropsDocumentsByIdAndByDocId() throws Exception {
        run(RdbMimlIndexerBatch.class, db.getPath(), miml());
        // The one-line file "1-2" selects ids 1 and 2. KEYWORD keeps all 15 rows, while every
        // document list shrinks.
        run(RdbRemoveIndexBatch.class, db.getPath(), "-id", file("1-2"));
        assertEquals("3|d3", rows("SELECT ID, DOC_ID FROM DOCUMENT"));
        assertEquals("1|15|10|10|8|7", counts());
        // every list left holds document 3 alone
        assertEquals("\\x00000003", rows("SELECT DISTINCT DOC_ARRAY FROM KEY_TO_DOC UNION SELECT DOC_ARRAY FROM CAT_TO_DOC"
                + " UNION SELECT DOC_ARRAY FROM NUM_TO_DOC"));
        assertEquals("3", rows("SELECT DISTINCT DOCUMENT FROM DOC_TO_KEY"));
        // This time the document is chosen by its DOC_ID, d3, and only the 15 KEYWORD rows remain.
        run(RdbRemoveIndexBatch.class, db.getPath(), "-doc_id", file("d3"), "1");
        assertEquals("0|15|0|0|0|0", counts());
    }

    @Test
    public void searchFindsDocumentsByKeywordAndByNumberRange() throws Exception {
        run(RdbMimlIndexerBatch.class, db.getPath(), miml());
        SearchEngine se = start();
        CategoryTree tree = database.getCategoryTree();
        assertEquals(3, se.getTotalUnitNum());
        // The returned ids are DOCUMENT.ID values. pie is in d1 and d2, soap in d2 and d3, and the
        // .price interval 100 to 250 also matches d2 and d3.
        assertArrayEquals(new int[] {1, 2}, search(se.newSearchConditionNodeFactory().newKeywordNode(tree.getCategory(".noun"), "pie")));
        assertArrayEquals(new int[] {2, 3}, search(se.newSearchConditionNodeFactory().newKeywordNode(tree.getCategory(".noun"), "soap")));
        assertArrayEquals(new int[] {2, 3}, search(se.newSearchConditionNodeFactory().newIntervalNode(tree.getCategory(".price"), 100, 250)));
        assertEquals("d2", ((com.ibm.takmi.document.Document)se.getDataUnit(2)).getDocumentID());
        // each connection the searches took is closed again, leaving only this test's own
        String open = null;
        // Polls up to 50 times, 100 ms apart (about 5 s), until only one session on takmi remains,
        // this test's own. The assignment inside the condition leaves the last count in open for
        // the assertion.
        for (int i = 0; i < 50 && !"1".equals(open = rows("SELECT COUNT(*) FROM pg_stat_activity WHERE datname = 'takmi'")); i++) {
            Thread.sleep(100);
        }
        assertEquals("1", open);
    }

    @Test
    public void categoryAndTopicViewsCountTheDocuments() throws Exception {
        run(RdbMimlIndexerBatch.class, db.getPath(), miml());
        start();
        MiningEngine me = database.getMiningEngine();
        CategoryTree tree = database.getCategoryTree();
        CategoryViewQuery cq = (CategoryViewQuery)me.newQuery(CategoryViewFunction.class);
        cq.setParameters(null, null, tree.getCategory(".noun"), false, CategoryViewQuery.SORT_FREQ, 10);
        CategoryViewResult cr = (CategoryViewResult)me.execute(cq);
        // Keywords under .noun come back by document frequency: soap and pie in two documents
        // each, cherry and apple in one.
        assertEquals("[soap, pie, cherry, apple]", Arrays.toString(cr.getKeywords()));
        assertArrayEquals(new int[] {2, 2, 1, 1}, cr.getFreqs());
        assertEquals("[[0, 1, 1], [1, 0, 0]]", topicViewOfProducts());
    }

    @Test
    public void topicViewAloneReadsTheCategoryIndex() throws Exception {
        run(RdbMimlIndexerBatch.class, db.getPath(), miml());
        Path config = db.toPath().resolve("conf/database_config.xml");
        // The lookahead keeps only function entries whose name begins with the topic view package.
        // It deletes every other search or mining entry, with its leading whitespace, so the topic
        // view must work on its own.
        Files.writeString(config, Files.readString(config).replaceAll(
                "\\s*<(search|mining)_function_entry name=\"(?!com.ibm.takmi.mining.topicview)[^\"]*\" impl=\"[^\"]*\"/>", ""));
        start();
        assertEquals("[[0, 1, 1], [1, 0, 0]]", topicViewOfProducts());
    }

    /** Months 2007/01-03 by sub-category of .product: soap (d2, d3), then food (d1). */
    private String topicViewOfProducts() throws Exception {
        MiningEngine me = database.getMiningEngine();
        TopicViewQuery tq = (TopicViewQuery)me.newQuery(TopicViewFunction.class);
        tq.setParameters(null, TopicViewQuery.TYPE_YYYYMM, TopicViewQuery.INDICATOR_TOPIC,
                database.getCategoryTree().getCategory(".product"), true, TopicViewQuery.SORT_FREQ, 10);
        TopicViewResult tr = (TopicViewResult)me.execute(tq);
        assertArrayEquals(new int[] {200701, 200702, 200703}, tr.getTimeValues());
        assertEquals(".product.soap", tr.getSubcategories()[0].getPath());
        // deepToString gives one bracketed row per subcategory, so callers compare the whole
        // matrix as one string.
        return Arrays.deepToString(tr.getFreqMatrix());
    }

    /** The tables as the three documents of the sample MIML index them. */
    private void assertIndexed() throws Exception {
        // Same as the count after the without-key-to-doc batch, except that KEY_TO_DOC now holds
        // its 27 rows.
        assertEquals("3|15|33|27|9|19", counts());
        assertEquals("1|d1|2007-01-15;2|d2|2007-02-20;3|d3|2007-03-10", rows("SELECT ID, DOC_ID, DOC_DATE FROM DOCUMENT ORDER BY ID"));
        // pie under .noun and under the root category
        assertEquals("0|2|\\x0000000100000002;10|2|\\x0000000100000002", rows("SELECT CATEGORY, DOC_COUNT, DOC_ARRAY"
                + " FROM KEY_TO_DOC WHERE KEYWORD = (SELECT ID FROM KEYWORD WHERE KEYWORD = 'pie') ORDER BY CATEGORY"));
        // DOC_ARRAY is bytea, printed as \x plus hex; each id takes four bytes, so documents 1, 2
        // and 3 read 000000010000000200000003.
        assertEquals("0|3|\\x000000010000000200000003", rows("SELECT * FROM CAT_TO_DOC WHERE CATEGORY = 0"));
        // Each month value of category 3 is held by exactly one document.
        assertEquals("200701|1;200702|1;200703|1", rows("SELECT KEYWORD, DOC_COUNT FROM NUM_TO_DOC WHERE CATEGORY = 3 ORDER BY 1"));
    }

    private String counts() throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (String table : TABLES.split(", ")) {
            // "SELECT " is 7 characters, so a comma is added only from the second table on; the
            // query returns one row of six scalar subqueries.
            sql.append(sql.length() > 7 ? ", " : "").append("(SELECT COUNT(*) FROM ").append(table).append(')');
        }
        return rows(sql.toString());
    }

    /** The rows of a query, columns joined by '|' and rows by ';'. */
    private String rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Every column is read with getString; a SQL NULL becomes the text "null" when joined, and
        // no rows give "".
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return String.join(";", rows);
    }

    private SearchEngine start() throws Exception {
        // A new Database each call; the field lets close() shut it after the test.
        database = new Database(new DatabaseConfiguration(db, "rdb1"));
        database.start();
        return database.getSearchEngine();
    }

    private int[] search(SearchConditionNode node) throws Exception {
        SearchQuery q = database.getSearchEngine().newSearchQuery();
        q.getSearchCondition().setRootNode(node);
        return database.getSearchEngine().search(q).getIdList();
    }

    private String miml() {
        return new File(db, "db/miml/docs.miml").getPath();
    }

    /**
     * Writes the line, with a newline, to a fresh temp file and returns its path for the batch's
     * list options.
     */
    private String file(String line) throws Exception {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), line + "\n");
        return f.getPath();
    }

    /** Runs a batch program in its own JVM, as it ends with System.exit; it must exit with 0. */
    private void run(Class<?> main, String... args) throws Exception {
        // Every batch shares batch.txt, and each run overwrites it with only its own output.
        assertEquals(main.getSimpleName() + " exit status", 0, SampleDb.run(new File(tmp.getRoot(), "batch.txt"), main, args));
    }
}
