/*
 * Each test copies the sample home into its own temporary folder, loads its category tree and
 * works on the copy's categorization directory. One test drives the search-condition trigger
 * manager through reading a trigger, saving a new one, merging a second into an existing
 * category's file, and dropping a trigger whose category path no longer matches the tree. The
 * others read the annotation files with the list reader and the single-file reader, write one
 * category's annotations back, and check how a mismatched path, a broken entity and a declared DTD
 * are handled.
 */
package com.ibm.takmi.ie.model.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.ie.DocatSample;
import com.ibm.takmi.ie.model.AnnotationTypes;
import com.ibm.takmi.ie.model.DocumentAnnotation;
import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.impl.common.search.query.SearchConditionImpl;
import com.ibm.takmi.impl.common.search.query.SearchQueryImpl;
import com.ibm.takmi.impl.common.search.query.StringSearchConditionNodeImpl;
import com.ibm.takmi.search.query.StringSearchConditionNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The document annotation and search-condition trigger files of the sample's categorization directory. */
public class DocatFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CategoryTree tree;
    private File dir;

    @Before
    public void copySample() throws Exception {
        File db = DocatSample.copyHome(tmp.getRoot());
        tree = DocatSample.tree(db);
        dir = new File(db, "ie/categorization");
    }

    /**
     * A query whose whole condition is one string node holding the keyword; keyword() below reads
     * that keyword back.
     */
    private static SearchQueryImpl stringQuery(String keyword) throws Exception {
        SearchQueryImpl query = new SearchQueryImpl();
        query.setSearchCondition(new SearchConditionImpl(new StringSearchConditionNodeImpl(keyword)));
        return query;
    }

    private static String keyword(SearchConditionTrigger trigger, int i) {
        // Takes the i-th query of the trigger and casts its root node to a string node, so it
        // suits only triggers built from string queries.
        return ((StringSearchConditionNode) trigger.getSearchQueryFeatures()[i].getSearchCondition().getRootNode()).getKeyword();
    }

    private static void replace(File file, String from, String to) throws Exception {
        // Rewrites the file in place as UTF-8, replacing every occurrence; the tests use it to
        // edit the copied sample files on disk.
        String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void triggersAreSavedMergedAndReadBack() throws Exception {
        // The manager is looked up by database name, then pointed at this test's directory and
        // tree before any trigger is read.
        SearchConditionTriggerManager manager = SearchConditionTriggerManager.getInstance("dbja");
        manager.setCategorizationDirectory(dir);
        manager.setCategoryTree(tree);
        // The sample already holds a trigger for 53 whose first keyword is 香り.
        assertEquals("香り", keyword(manager.getSearchConditionTrigger(53), 0));

        SearchConditionTrigger trigger = new SearchConditionTrigger();
        trigger.setDbName("dbja");
        trigger.setCategory(tree.getCategory(52));
        trigger.addSearchQuery(stringQuery("おいしい"));
        manager.save(trigger);
        assertTrue(new File(dir, "52.scfeature.xml").isFile());
        // Two triggers now: the new one for 52 and the sample's one for 53.
        assertEquals(2, manager.getAllSearchConditionTriggers().length);
        assertEquals("おいしい", keyword(manager.getSearchConditionTrigger(52), 0));

        // a second trigger of the same category is merged into its file
        trigger.setCategory(tree.getCategory(53));
        // The same trigger object is reused, with its query replaced and its category moved to 53
        // before saving again.
        trigger.setSearchQuery(stringQuery("匂い"));
        manager.save(trigger);
        SearchConditionTrigger merged = manager.getSearchConditionTrigger(53);
        // Saving into 53 adds to the existing file rather than replacing it, so the sample's query
        // stays first and the new one is second.
        assertEquals(2, merged.getSearchQuerySize());
        assertEquals("匂い", keyword(merged, 1));

        // a trigger whose category path no longer matches the tree is dropped
        replace(new File(dir, "53.scfeature.xml"), ".voice.smell", ".voice.odor");
        // The file is edited without any call to the manager, so the null shows the lookup goes
        // back to the file.
        assertNull(manager.getSearchConditionTrigger(53));
    }

    @Test
    public void annotationsAreReadAndWrittenBack() throws Exception {
        List annotations = new DocumentAnnotationListReader(tree).readAll(dir);
        assertEquals(5, annotations.size());
        DocumentAnnotation d1 = (DocumentAnnotation) annotations.get(0);
        assertEquals("d1", d1.getDocument().getDocumentID());
        // d1 carries category 51 alone.
        assertTrue(Arrays.equals(new int[] {51}, d1.getDocumentCategoryIds()));
        LabeledPositions positions = (LabeledPositions) d1.getLabeledPositionsList().get(0);
        // Indexes 0 and 4 of the first labelled positions bound the five characters of 値段が高い; the
        // +1 is needed because substring's end is exclusive.
        assertEquals("値段が高い", d1.getDocument().getInput().substring(positions.getIndexes()[0], positions.getIndexes()[4] + 1));

        // the writer keeps only the documents labelled with its category
        File out = new File(tmp.getRoot(), "52.annotation.xml");
        // The writer gets category 52 with its path and the trigger annotation type, and is handed
        // all five annotations; the test needs write to return true.
        assertTrue(new DocumentAnnotationWriter(out, 52, ".voice.taste", AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER).write(annotations));
        DocumentAnnotationReader reader = new DocumentAnnotationReader(tree);
        List back = reader.read(out);
        assertEquals(2, back.size());
        assertEquals("d3", ((DocumentAnnotation) back.get(0)).getDocument().getDocumentID());
        assertEquals("このパンはとてもおいしいです。", ((DocumentAnnotation) back.get(0)).getDocument().getInput());

        // a file whose category path does not match the tree is skipped
        replace(new File(dir, "51.annotation.xml"), ".voice.price", ".voice.cost");
        // With 51's path no longer in the tree, the list reader skips that file and 3 of the 5
        // annotations remain.
        assertEquals(3, new DocumentAnnotationListReader(tree).readAll(dir).size());
        reader.read(new File(dir, "51.annotation.xml"));
        // The single-file reader reports the mismatch through isValidCategoryId after read; the
        // list that read returns is not checked.
        assertFalse(reader.isValidCategoryId());
    }

    @Test
    public void aBrokenDocumentLeavesTheNextFileReadable() throws Exception {
        // An undeclared entity inside d1's input makes the 51 file fail to parse.
        replace(new File(dir, "51.annotation.xml"), "値段が高いです。</input>", "値段が高いです。&broken;</input>");
        List annotations = new DocumentAnnotationListReader(tree).read(dir, new int[] {51, 52}, null);
        // The first annotation returned is d3, so nothing from the broken file came through, yet
        // the call went on to read the next file.
        assertEquals(2, annotations.size());
        assertEquals("d3", ((DocumentAnnotation) annotations.get(0)).getDocument().getDocumentID());
    }

    /** A file that names its DTD is read without the DTD being fetched (here there is none). */
    @Test
    public void aDeclaredDtdIsNotFetched() throws Exception {
        replace(new File(dir, "51.annotation.xml"), "<document_annotations ",
            "<!DOCTYPE document_annotations SYSTEM \"document_annotations.dtd\"><document_annotations ");
        // Only category 51 is asked for, so both annotations come from the file that now carries
        // the DOCTYPE.
        assertEquals(2, new DocumentAnnotationListReader(tree).read(dir, new int[] {51}, null).size());
    }
}
