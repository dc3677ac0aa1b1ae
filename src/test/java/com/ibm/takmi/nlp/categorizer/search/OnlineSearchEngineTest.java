/*
 * Tests that the online search engine finds categories for a single Japanese sentence. The first
 * test reads the engine from the sample's categorization folder, and the second builds it from a
 * trigger made in code. Before each test, copySample gives the temporary root to
 * DocatSample.copyHome and derives the configuration, the category tree and the folder from the
 * File that call returns; both tests share these. jcas builds each input CAS, and query wraps a
 * condition tree so that a trigger can hold it.
 */
package com.ibm.takmi.nlp.categorizer.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.ie.DocatSample;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.impl.common.search.query.AndSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.InvalidSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.SearchConditionImpl;
import com.ibm.takmi.impl.common.search.query.SearchQueryImpl;
import com.ibm.takmi.impl.common.search.query.StringSearchConditionNodeImpl;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.search.query.SearchConditionNode;

import java.io.File;

import org.apache.uima.UIMAFramework;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.apache.uima.util.XMLInputSource;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OnlineSearchEngineTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so each test starts from
     * an empty root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DatabaseConfiguration config;
    private CategoryTree tree;
    private File dir;

    @Before
    public void copySample() throws Exception {
        File db = DocatSample.copyHome(tmp.getRoot());
        config = DocatSample.config(db);
        tree = DocatSample.tree(db);
        // Only the first test reads from this folder; the second test builds its engine without
        // it.
        dir = new File(db, "ie/categorization");
    }

    /** A CAS holding only the text and the metadata the pipeline's reader gives it. */
    private static JCas jcas(String text) throws Exception {
        TypeSystemDescription types = UIMAFramework.getXMLParser().parseTypeSystemDescription(
            new XMLInputSource(OnlineSearchEngineTest.class.getResource("/com/ibm/takmi/nlp/desc/TAKMITypeSystem.xml")));
        // No type priorities or index definitions are passed, so the CAS has only the indexes UIMA
        // builds by default.
        JCas jcas = CasCreationUtils.createCas(types, null, null).getJCas();
        jcas.setDocumentText(text);
        TAKMIMetaData metadata = new TAKMIMetaData(jcas);
        metadata.setId("d");
        // Without addToIndexes the metadata would exist in the CAS but could not be found through
        // its indexes.
        metadata.addToIndexes();
        return jcas;
    }

    private static SearchQueryImpl query(SearchConditionNode root) {
        SearchQueryImpl query = new SearchQueryImpl();
        query.setSearchCondition(new SearchConditionImpl(root));
        return query;
    }

    @Test
    public void theShippedTriggerFindsItsCategory() throws Exception {
        OnlineSearchEngine engine = new OnlineSearchEngineReader(tree, config, "dbja").read(dir);
        OnlineSearchResult found = engine.search(jcas("石けんの香りがとても良いです。"));
        // Exactly one category, id 53, is expected, and its feature id vector must be the single
        // value 0.
        assertArrayEquals(new int[] {53}, found.getFoundCategoryIds());
        assertArrayEquals(new int[] {0}, found.getFeatureIdVector(53));
        // A second sentence must yield no category at all, so the engine does not match every
        // document.
        assertFalse(engine.search(jcas("配達が遅かったです。")).isFound());
    }

    @Test
    public void anExcludedExpressionMatchesOnlyWhenNegated() throws Exception {
        InvalidSearchConditionNodeImpl excluded = new InvalidSearchConditionNodeImpl();
        excluded.setNot(true);
        AndSearchConditionNodeImpl and = new AndSearchConditionNodeImpl();
        and.setChild(new StringSearchConditionNodeImpl("香り"));
        // The AND node holds the plain string "香り", which the sentence contains, and a negated
        // invalid node.
        and.setChild(excluded);
        SearchConditionTrigger trigger = new SearchConditionTrigger();
        trigger.setCategory(tree.getCategory(52));
        trigger.addSearchQuery(query(and));
        // The second query holds the same invalid node type without negation, so the two queries
        // differ only in setNot.
        trigger.addSearchQuery(query(new InvalidSearchConditionNodeImpl()));

        // The factory builds the engine straight from the trigger array, not from files.
        OnlineSearchEngine engine = OnlineSearchEngineFactory.create(config, tree, new SearchConditionTrigger[] {trigger});
        OnlineSearchResult result = engine.search(jcas("石けんの香りがとても良いです。"));
        assertArrayEquals(new int[] {52}, result.getFoundCategoryIds());
        // Index 0 is the first query added, so the negated invalid node did not block the AND node
        // from matching.
        assertTrue(result.getInterimResults(52)[0].isMatched());
        // Index 1 is the bare invalid query, which must not match even though the category was
        // found through the first query.
        assertFalse(result.getInterimResults(52)[1].isMatched());
    }
}
