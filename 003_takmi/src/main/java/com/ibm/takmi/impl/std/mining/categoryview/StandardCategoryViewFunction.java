package com.ibm.takmi.impl.std.mining.categoryview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.DefaultSearchEngine;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocFunction;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocQueryFreqArray;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocFunction;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocQueryFreqArray;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdFunction;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdQueryIdToStr;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.impl.std.idx.result.KeyStrArray;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.mining.categoryview.CategoryViewFunction;
import com.ibm.takmi.mining.categoryview.CategoryViewQuery;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.MutualInformation;
import com.ibm.takmi.util.QuickSort;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>StandardCategoryViewFunction</code> is the implementation of Category View Mining Function of MILNE Standard Engine.
 */
public class StandardCategoryViewFunction extends CategoryViewFunction {

    /** Logger. */
    private static final Logger logger = Logger.getLogger(StandardCategoryViewFunction.class.getName());

    /** Database configuration. */
    private DatabaseConfiguration dbConfig;

    /** Category tree. */
    private CategoryTree categoryTree;

    /** Search engine. */
    protected SearchEngine searchEngine;

    /** Index reader. */
    protected IndexReader indexReader;

    /**
     * Initializes this function.
     * @param   dbConfig            Database configuration
     * @param   categoryTree        Category tree
     * @param   searchEngine        Search engine
     * @param   indexReader         Index reader
     * @exception   InternalMilneException  Any milne error
     */
    public void init(DatabaseConfiguration dbConfig, CategoryTree categoryTree, SearchEngine searchEngine, IndexReader indexReader) throws InternalMilneException {
        // the database configuration
        this.dbConfig = dbConfig;
        // the category tree
        this.categoryTree = categoryTree;
        // the search engine
        this.searchEngine = searchEngine;
        // the index reader
        this.indexReader = indexReader;
    }

    /**
     * Returns "com.ibm.takmi.impl.std.mining.categoryview.StandardCategoryViewQuery" 
     * @return "com.ibm.takmi.impl.std.mining.categoryview.StandardCategoryViewQuery" 
     */
    public Class getQueryClass() {
        return StandardCategoryViewQuery.class;
    }

    /**
     * Creates the new query object. 
     * @return the new query object
     */
    protected CategoryViewQuery newCategoryViewQuery() {
        return new StandardCategoryViewQuery();
    }
    
    /**
     * Executes the query.
     * @param query the query which is defined by query class specified by this implementation
     * @return the MiningResult object
     * @exception InternalMilneException any error
     */
    public MiningResult execute(MiningQuery query) throws InternalMilneException {
        if (query == null) {
            logger.log(Level.SEVERE, "IUSS0613E Invalid query: query=null");
            throw new InternalMilneException("Invalid query: query=null");
        }
        // the given query
        StandardCategoryViewQuery cvQuery = (StandardCategoryViewQuery) query;
        SearchQuery searchSearchQuery = cvQuery.getSearchSearchQuery();
        SearchQuery baseSearchQuery = cvQuery.getBaseSearchQuery();
        Category category = cvQuery.getCategory();
        String sort = cvQuery.getSort();
        
        // check sort value vs category
        if (!categoryTree.isIntegerCategory(category) && "sort_intval".equals(sort)) {
            logger.log(Level.SEVERE, "IUSS0614E Inconsistent sort mode: category!=integer, sort=intval");
            throw new InternalMilneException("Inconsistent sort mode: category!=integer, sort=intval");
        }
            
        // execute the search queries
        SearchResult searchResult = null;
        int[] searchIdList = null;
        // A null search query leaves searchIdList null, which later makes every correlation value
        // 1.
        if (searchSearchQuery != null) {
            searchResult = searchEngine.search(searchSearchQuery);
            // if text entry is given
            if (cvQuery.getTextEntry() != null) {
                // obtain the total unit id list of this text entry.
                int[] totalUnitIdList = ((DefaultSearchEngine) searchEngine).getTotalUnitIdList(cvQuery.getTextEntry());
                // do "and" operation.
                searchIdList = IdSetOperationUtil.and(searchResult.getIdList(), totalUnitIdList);
            }
            // the result of search engine is what should be used.
            else {
                searchIdList = searchResult.getIdList();
            }
        }
            
        SearchResult baseResult = null;
        int[] baseIdList = null;
        // The base query is narrowed by the text entry in the same way as the search query, so
        // both sets share one population.
        if (baseSearchQuery != null) {
            baseResult = searchEngine.search(baseSearchQuery);
            // if text entry is given
            if (cvQuery.getTextEntry() != null) {
                // obtain the total unit id list of this text entry.
                int[] totalUnitIdList = ((DefaultSearchEngine) searchEngine).getTotalUnitIdList(cvQuery.getTextEntry());
                // do "and" operation.
                baseIdList = IdSetOperationUtil.and(baseResult.getIdList(), totalUnitIdList);
            }
            // the result of search engine is what should be used.
            else {
                baseIdList = baseResult.getIdList();
            }
        }
            
         
        // create freq array object
        Category[] cttList = null; // for subcategories
        String[] keyStrList = null; // names of subcategories or keywords
        FreqArray freqArray;
        // select two kind of query execution
        // if view subcategories query is set
        if (cvQuery.isSubcategoryFlag()) {
            Category[] subCtts = categoryTree.getChildren(category);
            int[] subcategoryIds = new int[subCtts.length];
            for (int i=0; i<subCtts.length; i++) {
                subcategoryIds[i] = subCtts[i].getCategoryId();
            }
            // QuickSort.sort returns a permutation of indexes into the array; for ids {7, 3, 5} it
            // gives {1, 2, 0}, which yields the ordered ids {3, 5, 7} below.
            int[] sortMap = QuickSort.sort(subcategoryIds);
            // map the subcategory id to sorted id order.
            int[] sortedSubcategoryIds = new int[subCtts.length];
            for (int i=0; i<sortMap.length; i++) {
                sortedSubcategoryIds[i] = subcategoryIds[sortMap[i]];
            }
            // The sorted id order is built here because this index query is given the ids in
            // ascending order.
            CatToDocQueryFreqArray query2 = new CatToDocQueryFreqArray(sortedSubcategoryIds, searchIdList, baseIdList, cvQuery.getMaxLinesToDisplay());
            query2.setTextEntry(cvQuery.getTextEntry());
            freqArray = (FreqArray) indexReader.execute(query2);
            cttList = new Category[freqArray.getSize()];
            keyStrList = new String[freqArray.getSize()];
            // Every id returned must exist in the category tree; one unknown id aborts the whole
            // query.
            for (int i=0; i<freqArray.getIds().length; i++) {
                Category subCtt = categoryTree.getCategory(freqArray.getIds()[i]);
                if (subCtt == null) {
                    logger.log(Level.SEVERE, "IUSS0615E Unexisting category id found. category_id=" + freqArray.getIds()[i]);
                    throw new InternalMilneException("Unexisting category id found. category_id=" + freqArray.getIds()[i]);
                }
                cttList[i] = subCtt;
                keyStrList[i] = subCtt.getName();
            }
        }
        // if the query does not want to view subcategories, it should want to view keywords. 
        else {
            // The keyword path fills only keyStrList; cttList stays null and is never read on this
            // path.
            KeyAndDocQueryFreqArray query3 = new KeyAndDocQueryFreqArray(category.getCategoryId(), searchIdList, baseIdList, cvQuery.getMaxLinesToDisplay());
            query3.setTextEntry(cvQuery.getTextEntry());
            freqArray = (FreqArray) indexReader.execute(query3);
            KeyIdQueryIdToStr query4 = new KeyIdQueryIdToStr(freqArray.getIds());
            KeyStrArray keyStrArray = (KeyStrArray) indexReader.execute(query4);
            keyStrList = keyStrArray.getKeyStrs();
        }

        // Compute the correlation value of each record
        int[] baseFreqList = freqArray.getBaseFreqs();
        double[] corrArray = new double[freqArray.getSize()];

        for (int i = 0; i < corrArray.length; i++) {
            // Without a search query there is nothing to correlate against, so every row scores 1.
            if (searchIdList == null) {
                corrArray[i] = 1;
            } else if (baseIdList == null) {
                corrArray[i] = MutualInformation.getMutualInformation(freqArray.getFreqs()[i], baseFreqList[i], searchIdList.length, searchEngine.getTotalUnitNum(cvQuery.getTextEntry()));
            } else {
                corrArray[i] = MutualInformation.getMutualInformation(freqArray.getFreqs()[i], baseFreqList[i], searchIdList.length, baseIdList.length);
            }
        }

        // Sort the result array by  frequency/mutual information score/alphabet/int value
        Category[] sortedSubCttList = null;
        String[] sortedKeyStrList = null;
        if (cvQuery.isSubcategoryFlag()) {
            sortedSubCttList = new Category[freqArray.getSize()];
        } else {
            sortedKeyStrList = new String[freqArray.getSize()];
        }
        int[] sortedFreqList = new int[freqArray.getSize()];
        int[] sortedBaseFreqList = new int[freqArray.getSize()];
        double[] sortedCorrArray = new double[freqArray.getSize()];
        int[] sortIntValArray = new int[freqArray.getSize()];
        int[] sortMap;
        if ("sort_freq".equals(sort)) {
            // reversePointers turns the ascending permutation into a descending one, so the
            // highest frequency or score comes first.
            sortMap = QuickSort.reversePointers(QuickSort.sort(freqArray.getFreqs()));
        } else if ("sort_corr".equals(sort)) {
            sortMap = QuickSort.reversePointers(QuickSort.sort(corrArray));
        } else if ("sort_intval".equals(sort)) {
            // the category is an integer category here, as checked above.
            int[] intvalArray = new int[freqArray.getSize()];
            int num;
            for (int i=0; i<freqArray.getSize(); i++) {
                try {
                    // A name that does not parse keeps the default 0 in intvalArray and sorts with
                    // the zeros instead of being dropped.
                    num = Integer.valueOf(keyStrList[i]).intValue();
                    intvalArray[i] = num;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "IUSS0616W Not int value (skipped): " + keyStrList[i]);
                }
            }
            // Integer values are sorted ascending, unlike frequency and correlation.
            sortMap = QuickSort.sort(intvalArray);
        } else {
            // if the query wants to be sorted by alphabetical order.
            sortMap = QuickSort.sort(keyStrList);
        }
        // The same permutation reorders every parallel array, so entry i of each sorted array
        // still describes one record.
        for (int i=0; i<sortMap.length; i++) {
            if (cvQuery.isSubcategoryFlag()) {
                sortedSubCttList[i] = cttList[sortMap[i]];
            } else {
                sortedKeyStrList[i] = keyStrList[sortMap[i]]; 
            }
            sortedFreqList[i] = freqArray.getFreqs()[sortMap[i]];
            sortedBaseFreqList[i] = baseFreqList[sortMap[i]];
            sortedCorrArray[i] = corrArray[sortMap[i]];
        }
        // finish
        return new StandardCategoryViewResult(cvQuery, searchResult, baseResult, sortedSubCttList, sortedKeyStrList, sortedFreqList, sortedBaseFreqList, sortedCorrArray);
    }

    /**
     * Returns the array of index reader function class, which must be implemented.
     * @return the required array of index reader function class 
     */
    public Class[] getRequiredIndexReaderFunctions() {
        // The engine creates and registers these index reader functions before this function is
        // added, so execute can rely on all three.
        return new Class[] { KeyIdFunction.class, KeyAndDocFunction.class, CatToDocFunction.class };
    }

}
