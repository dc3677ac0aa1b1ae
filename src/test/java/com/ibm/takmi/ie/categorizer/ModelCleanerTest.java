/*
 * Checks that ModelCleaner.cleanup removes the files of a category deleted from an editable
 * category tree and keeps the other files. The test plants empty 53 files and old.model in the
 * copied sample's categorization folder, removes .voice.smell through a tree taken from the
 * NLPResource factory, and then compares the folder's contents.
 */
package com.ibm.takmi.ie.categorizer;

import static org.junit.Assert.assertEquals;

import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.ie.DocatSample;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelCleanerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void removesTheFilesOfACategoryGoneFromTheTree() throws Exception {
        File db = DocatSample.copyHome(tmp.getRoot());
        File dir = new File(db, "ie/categorization");
        new File(dir, "53.model").createNewFile();
        new File(dir, "53.feature.xml").createNewFile();
        new File(dir, "old.model").createNewFile();

        DatabaseConfiguration config = DocatSample.config(db);
        EditableCategoryTree tree = ((NLPResourceFactory) config.getFactory("NLPResource")).newEditableCategoryTree(config);
        tree.removeCategory(".voice.smell");
        ModelCleaner.cleanup(dir, tree);

        String[] left = dir.list();
        // File.list gives no defined order, so the listing is sorted before the list comparison.
        // The expected result has neither 53 file but still has old.model.
        Arrays.sort(left);
        assertEquals(Arrays.asList("51.annotation.xml", "52.annotation.xml", "54.annotation.xml", "old.model"), Arrays.asList(left));
    }
}
