/*
 * Once per class, indexTheSample copies sample/home and runs the three batch mains over db1 in
 * child JVMs. That leaves under db/index the per-entry indexes docs1.miml and docs2.miml, the
 * range index 0_4 and final_0_4. Tests that only read use this shared fixture; tests that change
 * files take their own fresh copies and compare results with the fixture through assertSameIndex,
 * byte for byte. The interactive search and reader mains run in this JVM through SampleDb.runHere
 * with query lines ending in q, and regular expressions pick their results out of the
 * standard-error text.
 */
package com.ibm.takmi.impl.std.batch.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.common.idx.IndexReaderImpl;
import com.ibm.takmi.impl.std.SampleDb;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocIndexReader;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexReader;
import com.ibm.takmi.impl.std.idx.keytodoc.KeyToDocIndexReader;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocIndexReader;
import com.ibm.takmi.impl.std.search.StandardSearchEngine;

/**
 * The file-index commands from MIML to the final index, and the programs that read it back, on
 * copies of sample/home/db1. The class fixture is the sample indexed by DataEntryIndexerBatch,
 * FileMergerBatch and GroupMergerBatch.
 */
public class FileIndexCommandsTest {
    /**
     * Static, so the folder and the fixture built in it last for the whole class; tests must not
     * modify db or index.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File db;
    private static File index;

    @BeforeClass
    public static void indexTheSample() throws Exception {
        // Every newFolder call gives a distinct folder, so each copy has its own home directory.
        db = SampleDb.copy(tmp.newFolder());
        index = new File(db, "db/index");
        buildIndex(db);
    }

    private static void buildIndex(File dir) throws Exception {
        File log = tmp.newFile();
        // The three mains run in this order on the same directory and share one log file, which
        // each run overwrites; every one must exit 0.
        for (Class<?> main : new Class<?>[] {DataEntryIndexerBatch.class, FileMergerBatch.class, GroupMergerBatch.class}) {
            assertEquals(main.getSimpleName() + ": " + new String(Files.readAllBytes(log.toPath())), 0,
                    SampleDb.run(log, main, dir.getPath()));
        }
    }

    /** A copy of the sample holding the fixture's per-file indexes. */
    private static File copyWithFileIndexes() throws Exception {
        // Adds only the fixture's per-entry indexes and category tree, so a test on the copy
        // starts before any merge.
        File copy = SampleDb.copy(tmp.newFolder());
        for (String name : new String[] {"category_tree.xml", "docs1.miml", "docs2.miml"}) {
            copyTree(new File(index, name).toPath(), new File(copy, "db/index/" + name).toPath());
        }
        return copy;
    }

    private static void copyTree(Path src, Path dst) throws Exception {
        try (Stream<Path> paths = Files.walk(src).sorted()) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Files.copy does not create missing parents, and the copy's db/index may not
                // exist yet.
                Files.createDirectories(dst.resolve(src.relativize(p).toString()).getParent());
                Files.copy(p, dst.resolve(src.relativize(p).toString()));
            }
        }
    }

    /** Asserts both index directories hold the same files with the same bytes, metadata (times, paths) aside. */
    private static void assertSameIndex(File expected, File actual) throws Exception {
        List<Path> files;
        try (Stream<Path> paths = Files.walk(expected.toPath())) {
            files = paths.filter(Files::isRegularFile).filter(p -> !p.toString().contains("metadata"))
                    .collect(Collectors.toList());
        }
        // Guards against a walk that finds almost nothing and so passes without comparing
        // anything.
        assertTrue(files.size() > 20);
        for (Path p : files) {
            // The same relative path under actual; if a file is missing there, readAllBytes throws
            // NoSuchFileException.
            Path q = actual.toPath().resolve(expected.toPath().relativize(p).toString());
            assertArrayEquals(q.toString(), Files.readAllBytes(p), Files.readAllBytes(q));
        }
    }

    private static String[] list(File dir) {
        // File.list gives no defined order, so names are sorted to compare with a fixed array.
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Runs the interactive search on dir; one list of doc ids per input line. */
    private static List<List<Integer>> search(File dir, String... lines) throws Exception {
        // The lines are joined by newlines and followed by q, which ends the interactive loop.
        String out = SampleDb.runHere(StandardSearchEngine.class, String.join("\n", lines) + "\nq\n", dir.getPath());
        List<List<Integer>> results = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        // Each "Doc ID[n]" adds n, and each "results were found" closes the current list. For
        // example, "Doc ID[1] Doc ID[2] 2 results were found" gives [[1, 2]]; ids printed after
        // the last summary are dropped.
        Matcher m = Pattern.compile("Doc ID\\[(\\d+)\\]|results were found").matcher(out);
        while (m.find()) {
            if (m.group(1) != null) {
                ids.add(Integer.valueOf(m.group(1)));
            } else {
                results.add(ids);
                ids = new ArrayList<>();
            }
        }
        return results;
    }

    @Test
    public void dataEntryIndexerBatchIndexesEachEntry() throws Exception {
        // Each data entry gets the same nine sub-index directories.
        assertArrayEquals(new String[] {"cat_to_doc", "doc_to_key", "id_to_doc", "key_str_search", "key_to_doc",
                "keyword_id", "metadata", "num_to_doc", "str_search"}, list(new File(index, "docs1.miml")));
        // docs1 holds three documents and docs2 two, matching the configured ranges 0..2 and 3..4.
        assertTrue(read(new File(index, "docs1.miml/metadata/database_metadata.xml")).contains("doc_num=\"3\""));
        assertTrue(read(new File(index, "docs2.miml/metadata/database_metadata.xml")).contains("doc_num=\"2\""));
    }

    @Test
    public void fileAndGroupMergerBatchesWriteTheRangeAndTheFinalIndex() throws Exception {
        assertTrue(new File(index, "0_4/keyword_id").isDirectory());
        String metadata = read(new File(index, "final_0_4/metadata/database_metadata.xml"));
        assertTrue(metadata, metadata.contains("min_doc_id=\"3\" max_doc_id=\"4\""));
    }

    @Test
    public void searchEngineFindsKeywordCategoryNotAndStringTerms() throws Exception {
        // Queries pair with lists in order. For example, not.noun@apple takes {0, 3, 4} away from
        // ids 0..4 to leave [1, 2], and pie-and-not-apple leaves [1]. .noun@tart matches nothing,
        // so its list is empty.
        assertEquals(List.of(List.of(0, 3, 4), List.of(1, 2), List.of(1, 2), List.of(1), List.of(0, 3), List.of(1),
                List.of()), search(db, ".noun@apple", ".product@soap", "not.noun@apple",
                        ".noun@pie\tand\tnot.noun@apple", "FT\tapple pie", ".noun@soap\tor\t.noun@cherry\tand\t.noun@pie",
                        ".noun@tart"));
    }

    @Test
    public void keyIdIndexReaderGivesEveryKeywordBack() throws Exception {
        StringBuilder ids = new StringBuilder();
        // Sends ids 0 to 19 and 1000 to 1019, one per line. Only KEYWORD= lines are collected, so
        // ids that print none add nothing.
        for (int i = 0; i < 20; i++) {
            ids.append(i).append('\n').append(1000 + i).append('\n');
        }
        String out = SampleDb.runHere(KeyIdIndexReader.class, ids.toString(), db.getPath());
        TreeSet<String> keywords = new TreeSet<>();
        Matcher m = Pattern.compile("KEYWORD=(.*)").matcher(out);
        while (m.find()) {
            // trim drops trailing whitespace, and the set ignores order and duplicates; the
            // expected set has 19 keywords.
            keywords.add(m.group(1).trim());
        }
        assertEquals(new TreeSet<>(List.of("apple", "pie", "sweet", "apple pie", "cherry", "buy", "soap", "red", "smell",
                "good", "20070115", "20070220", "20070310", "20080105", "20080412", "300", "250", "120", "180")),
                keywords);
    }

    @Test
    public void keyToDocIndexReaderGivesDocsAndKeywordCounts() throws Exception {
        String out = SampleDb.runHere(KeyToDocIndexReader.class, "apple\t10\t5\tFREQ\nNULL\t20\t5\tFREQ\nq\n",
                db.getPath());
        assertTrue(out, out.contains("NUMBER_OF_DOCS=3 DOC_IDS: 0 3 4 \n"));
        // (?s) lets .* run across lines. apple pie and soap tie at 2 with the same score, so
        // either may come first.
        assertTrue(out, out.matches("(?s).*CATEGORY=Product .*\n2 +0\\.0835\\d* +(apple pie|soap)\n2 +0\\.0835\\d* +(apple pie|soap)\n.*"));
    }

    @Test
    public void catToDocIndexReaderListsTheChildrenByFrequency() throws Exception {
        // the root has eight children, Id and Title without documents
        String out = SampleDb.runHere(CatToDocIndexReader.class, "NULL\t0\nq\n", db.getPath());
        // Product, with 4, must follow three children with 5; with (?s), the .* parts may span
        // lines.
        assertTrue(out, out.matches("(?s).*CATEGORY=root .*\n5 .*\n5 .*\n5 .*\n4 +\\S+ +Product\n3 .*\n3 .*\nCAT_ID.*"));
    }

    @Test
    public void numToDocIndexReaderPutsANegativeValueInItsOwnGroup() throws Exception {
        File copy = SampleDb.copy(tmp.newFolder());
        File miml = new File(copy, "db/miml/docs2.miml");
        // Turns the price 180 into -200 in docs2.miml, then rebuilds every index of this copy.
        Files.write(miml.toPath(), read(miml).replace("val=\"180\"", "val=\"-200\"").getBytes("UTF-8"));
        buildIndex(copy);
        String out = SampleDb.runHere(NumToDocIndexReader.class, ".price\t0\t100\nq\n", copy.getPath());
        // Each line is a count, a tab and a value: one document at -200, none at -100 or 0.
        assertTrue(out, out.contains("\n1\t-200\n0\t-100\n0\t0\n"));
    }

    @Test
    public void byGroupIndexesTheSameAsTheBatch() throws Exception {
        File copy = SampleDb.copy(tmp.newFolder());
        for (String group : new String[] {"0", "1"}) {
            // Groups 0 and 1 are indexed by separate runs, each with its own log; together they
            // must equal the one-shot batch's per-entry indexes.
            assertEquals(0, SampleDb.run(tmp.newFile(), DataEntryIndexerBatchByGroup.class, copy.getPath(), group));
        }
        assertSameIndex(new File(index, "docs1.miml"), new File(copy, "db/index/docs1.miml"));
        assertSameIndex(new File(index, "docs2.miml"), new File(copy, "db/index/docs2.miml"));
    }

    @Test
    public void diffIndexesOnlyTheEntriesWithoutAnIndex() throws Exception {
        File copy = SampleDb.copy(tmp.newFolder());
        File done = new File(copy, "db/index/docs1.miml");
        // An existing, empty docs1.miml directory counts as already indexed, so the diff run must
        // leave it empty and build docs2.miml only.
        assertTrue(done.mkdirs());
        assertEquals(0, SampleDb.run(tmp.newFile(), DataEntryIndexerBatchDiff.class, copy.getPath()));
        assertEquals(0, done.list().length);
        assertSameIndex(new File(index, "docs2.miml"), new File(copy, "db/index/docs2.miml"));
    }

    @Test
    public void midMergerMergesTheIntervalsIntoTheRange() throws Exception {
        File copy = copyWithFileIndexes();
        // Both interval indexes are written alongside the merged 0_4, and 0_4 must equal the
        // fixture's.
        assertEquals(0, SampleDb.run(tmp.newFile(), FileMidMergerBatch.class, copy.getPath(), "-intervals", "0-2", "3-4",
                "-force"));
        assertArrayEquals(new String[] {"0_2", "0_4", "3_4", "category_tree.xml", "docs1.miml", "docs2.miml"},
                list(new File(copy, "db/index")));
        assertSameIndex(new File(index, "0_4"), new File(copy, "db/index/0_4"));
    }

    @Test
    public void removeInactiveIndexKeepsOnlyTheActiveFinalIndex() throws Exception {
        File copy = copyWithFileIndexes();
        for (String name : new String[] {"0_4", "final_0_4", "final_0_2"}) {
            // Three directories hold the same final index; after the run only final_0_4 is left of
            // them.
            copyTree(new File(index, "final_0_4").toPath(), new File(copy, "db/index/" + name).toPath());
        }
        assertEquals(0, SampleDb.run(tmp.newFile(), RemoveInactiveIndex.class, copy.getPath()));
        assertArrayEquals(new String[] {"category_tree.xml", "docs1.miml", "docs2.miml", "final_0_4"},
                list(new File(copy, "db/index")));
    }

    @Test
    public void mergedIdsOfTheSecondEntryStartAtItsMinId() throws Exception {
        DatabaseConfiguration conf = new DatabaseConfiguration(db, "");
        // initFactory must run before getFactory. The engine is closed before the reader it was
        // built on.
        conf.initFactory();
        CategoryTree tree = ((IndexerFactory) conf.getFactory("Indexer")).newCategoryTree(conf);
        IndexReaderImpl reader = new IndexReaderImpl(conf);
        StandardSearchEngine engine = new StandardSearchEngine(conf, tree, reader);
        try {
            assertEquals("d3", engine.getDocument(2).getDocumentID());
            assertEquals("d4", engine.getDocument(3).getDocumentID());
            // docs1 spans ids 0..2 (d1 to d3) and docs2 spans 3..4, so d4, the first document of
            // the second entry, gets id 3.
            assertEquals(3, engine.getDocument(3).getID());
            assertEquals("d5", engine.getDocument(4).getDocumentID());
        } finally {
            engine.close();
            reader.close();
        }
    }

    @Test
    public void aCategoryNotLiftedKeepsItsKeywordsFromItsParent() throws Exception {
        File copy = SampleDb.copy(tmp.newFolder());
        File config = new File(copy, "conf/database_config.xml");
        // Lists .product under category_path_not_lifted, then rebuilds. After that, soap is found
        // under .product.soap (d2, d3) but not under .product.
        Files.write(config.toPath(), read(config).replace("<category_entries/>",
                "<category_entries><category_entry name=\"category_path_not_lifted\" value=\".product\"/></category_entries>")
                .getBytes("UTF-8"));
        buildIndex(copy);
        assertEquals(List.of(List.of(), List.of(1, 2)), search(copy, ".product@soap", ".product.soap@soap"));
    }
}
