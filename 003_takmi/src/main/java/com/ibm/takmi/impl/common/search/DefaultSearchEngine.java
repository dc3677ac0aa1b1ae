/*
 * Turns a search query's condition tree into a sorted or unsorted list of unit ids. Search
 * functions are registered per condition node class, and registering one also installs on the
 * shared index reader any index reader functions it needs. search validates the query, then
 * getIdList walks the tree through searchInterim, which sends AND and OR nodes to the combining
 * methods and leaf nodes to their registered function. Partial results may stay in a reverse form
 * that holds the excluded ids, and only the root result is turned back into matching ids.
 * Frequencies are written onto the condition nodes during evaluation.
 */
package com.ibm.takmi.impl.common.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.common.search.query.SearchConditionNodeFactoryImpl;
import com.ibm.takmi.impl.common.search.query.SearchQueryImpl;
import com.ibm.takmi.impl.common.search.query.SearchQueryValidator;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchFunction;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNodeFactory;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.SearchQueryOptimizer;
import com.ibm.takmi.search.query.SortCondition;
import com.ibm.takmi.util.IdSetOperationUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation of <code>SearchEngine</code> that evaluates condition
 * trees through the registered search functions.
 */
public abstract class DefaultSearchEngine implements SearchEngine {
    private static final Logger logger = Logger.getLogger
        (DefaultSearchEngine.class.getName());
    
    protected DatabaseConfiguration dbConfig;
    protected CategoryTree categoryTree;
    protected IndexReader indexReader;
    /**
     * Maps condition node classes to the search functions handling them.
     */
    private Map queryToFunctionMap;
    /**
     * Abstract search function classes registered so far.
     */
    private Set functionClassSet;
    /**
     * Held only for callers through the getter and setter; it is null until set and again after
     * close.
     */
    private SearchQueryOptimizer queryOptimizer;
    /** Names of the text entries. */
    protected String[] textEntries;
    
    public DefaultSearchEngine(DatabaseConfiguration dbConfig,
                               IndexReader indexReader)
        throws InternalMilneException {
        this.dbConfig = dbConfig;
        this.indexReader = indexReader;
        // Builds the category tree with the factory registered under "Indexer", which must be an
        // IndexerFactory or the cast fails.
        this.categoryTree = ((IndexerFactory)dbConfig.getFactory("Indexer")).newCategoryTree(this.dbConfig);
        queryToFunctionMap = new HashMap();
        functionClassSet = new HashSet();
        this.textEntries = dbConfig.getTextEntries();
    }
    
    public DefaultSearchEngine(DatabaseConfiguration dbConfig,
                               CategoryTree categoryTree,
                               IndexReader indexReader) {
        this.dbConfig = dbConfig;
        this.categoryTree = categoryTree;
        this.indexReader = indexReader;
        queryToFunctionMap = new HashMap();
        functionClassSet = new HashSet();
        this.textEntries = dbConfig.getTextEntries();
    }
    
    /**
     * Registers a function for the node class it reports. The function must be an instance of
     * abstractClass. Each required index reader function class that the reader lacks is created
     * with its no-argument constructor, initialized with this engine's configuration and category
     * tree, and added to the reader before the mapping is stored. If one of these steps fails, the
     * method throws and stores no mapping, but reader functions added earlier in the loop stay on
     * the reader.
     */
    public void addSearchFunction(Class abstractClass,
                                  SearchFunction function)
        throws InternalMilneException {
        // The function must implement the given abstract class.
        if (!abstractClass.isInstance(function)) {
            String message = new StringBuffer()
                .append("Search function registration error: impl class must be subclass of the abst class (specified by name attribute). abst_class=" + abstractClass.getName())
                .append(" impl_class=" + function.getClass().getName())
                .append(". See database_config.xml.")
                .toString();
            logger.log(Level.SEVERE, "IUSS0085E " + message);
            throw new InternalMilneException(message);
        }
        
        Class[] requiredIndexReaderFunctions
            = function.getRequiredIndexReaderFunctions();
        
        for (int i = 0; i < requiredIndexReaderFunctions.length; i++) {
            // Create and register index reader functions the reader lacks.
            if (!indexReader.containsFunction(requiredIndexReaderFunctions[i])) {
                IndexReaderFunction indexReaderFunction;
                try {
                    indexReaderFunction = (IndexReaderFunction)requiredIndexReaderFunctions[i].newInstance();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0086E Failed to initialize the index reader function. index_reader_function_class=" + requiredIndexReaderFunctions[i].getName());
                    throw new InternalMilneException("Failed to initialize the index reader function. index_reader_function_class=" + requiredIndexReaderFunctions[i].getName());
                }
                
                indexReaderFunction.init(dbConfig, categoryTree);
                indexReader.addIndexReaderFunction(indexReaderFunction);
            }
        }
        
        // A later function for the same node class replaces the earlier one, because the map keeps
        // one function per key.
        queryToFunctionMap.put(function.getSearchConditionNodeClass(), function);
        // A repeated abstract class is only logged; nothing is thrown, and the new function stays
        // registered in the map.
        if (!functionClassSet.add(abstractClass)) {
            logger.log(Level.SEVERE, "IUSS0087E Search function registration error: multiple entries for the interface. abst_class=" + abstractClass.getName() + ". See database_config.xml.");
        }
    }

    /**
     * Drops the category tree and optimizer references; registered functions, the index reader and
     * the text entries are kept.
     */
    public void close() throws InternalMilneException {
        categoryTree = null;
        queryOptimizer = null;
    }
    
    /**
     * Answers by the abstract class as passed to addSearchFunction, not by node class.
     */
    public boolean containsSearchFunction(Class abstractClass) {
        return functionClassSet.contains(abstractClass);
    }
    
    public SearchQueryOptimizer getSearchQueryOptimizer() {
        return queryOptimizer;
    }
    
    public void setSearchQueryOptimizer(SearchQueryOptimizer queryOptimizer) {
        this.queryOptimizer = queryOptimizer;
    }
    
    public SearchQuery newSearchQuery() {
        return new SearchQueryImpl();
    }
    
    public SearchConditionNodeFactory newSearchConditionNodeFactory() {
        return SearchConditionNodeFactoryImpl.newInstance();
    }
    
    public SearchResult search(SearchQuery query)
	    throws InternalMilneException {
        if (query == null) {
            throw new InternalMilneException("Null SearchQuery.");
        }
        
        // The validator signals an invalid query by returning null.
        if (SearchQueryValidator.validate(query) == null) {
            throw new InternalMilneException("Invalid SearchQuery is passed to SearchEngine.");
        }
        
        if (query.getSearchCondition() == null) {
            throw new InternalMilneException("Null SearchCondition.");
        }
        
        SortCondition sortCondition = query.getSortCondition();
        
        int[] idList = getIdList(query);
        SearchResult result = null;
        
        // Without a sort condition, hits keep the order of the evaluated id list.
        if (sortCondition != null) {
            result = sort(idList, sortCondition);
        } else {
            result = new SearchResultImpl(idList);
        }
        
        result.setSearchQuery(query);
        
        return result;
    }
    
    /**
     * Returns the same value as the no-argument getTotalUnitNum for any text entry name.
     */
    public int getTotalUnitNum(String textEntryName)
	    throws InternalMilneException {
        return getTotalUnitNum();
    }
    
    public abstract int[] getTotalUnitIdList()
	    throws InternalMilneException;
    
    /**
     * Returns the same ids as the no-argument form, whatever name is given.
     */
    public int[] getTotalUnitIdList(String textEntryName)
	    throws InternalMilneException {
        return getTotalUnitIdList();
    }
    
    /**
     * Subclasses order the given ids by the sort condition and wrap them in a result; search
     * attaches the query afterwards.
     */
    public abstract SearchResult sort(int[] idSet, SortCondition sortCondition)
	    throws InternalMilneException;
    
    /**
     * Evaluates the query condition and returns the matching ids.
     * A reverse result is resolved against all units.
     *
     * @param query search query
     * @return matching ids
     */
    private int[] getIdList(SearchQuery query)
	    throws InternalMilneException {
        int[] result = null;
        SearchConditionNode rootNode
            = query.getSearchCondition().getRootNode();
        if (rootNode == null) {
            throw new InternalMilneException("Null node.");
        }
        InterimSearchResult interimSearchResult
            = searchInterim(rootNode, query);
        // The matches are the text entry's unit ids minus the excluded ids: units {1,2,3,4,5} with
        // a reverse list {2,4} give {1,3,5} and a root frequency of 3.
        if (interimSearchResult.isReverseList()) {
            result = IdSetOperationUtil.
                andNot(getTotalUnitIdList(rootNode.getTextEntry()),
                       interimSearchResult.getIdList());
            rootNode.setFrequency(result.length);
            
        } else {
            result = interimSearchResult.getIdList();
            rootNode.setFrequency(result.length);
        }
        return result;
    }
    
    /**
     * Dispatches on node type: AND and OR nodes go to the combining methods, and any other node is
     * a leaf handled by the function registered for its runtime class. A leaf with the NOT flag
     * keeps the function's matches as a reverse list instead of computing their complement here.
     */
    InterimSearchResult searchInterim(SearchConditionNode node,
					  SearchQuery query)
        throws InternalMilneException {
        if (node instanceof AndSearchConditionNode) {
            return searchInterimAnd((AndSearchConditionNode) node,
				    query);
        } else if (node instanceof OrSearchConditionNode) {
            return searchInterimOr((OrSearchConditionNode) node,
				   query);
        } else {
            InterimSearchResult searchResult
                = new InterimSearchResult(node);
            searchResult.setIsReverseList(node.isNot());
            
            // The lookup uses the node's exact class, so a subclass of a registered node class
            // finds no function and reaches the exception below.
            SearchFunction function
                = (SearchFunction)queryToFunctionMap.get(node.getClass());
            
            if (function != null) {
                int[] idList = function.search(node);
                searchResult.setIdList(idList);
                
                if(searchResult.isReverseList()){
                    // A reverse list counts the ids outside it: with 100 units and 30 ids
                    // returned, the frequency is 70.
                    searchResult.getOriginalConditionNode().setFrequency(getTotalUnitNum(node.getTextEntry()) - idList.length);
                } else {
                    searchResult.getOriginalConditionNode().setFrequency(idList.length);
                }
                return searchResult;
            } else {
                throw new InternalMilneException("Unexpected SearchConditionNode" + node.getClass());
            }
        }
    }

    /**
     * Evaluates an AND node. A reverse list holds the ids that do not
     * match, so each pair of child results is combined accordingly.
     */
    InterimSearchResult searchInterimAnd(AndSearchConditionNode node,
					 SearchQuery query)
	    throws InternalMilneException {
        SearchConditionNode[] childNodeList = node.getChildren();
        if (childNodeList.length == 0) {
            throw new InternalMilneException("AndConditionNode must have at least one children.");
        } else if (childNodeList.length == 1) {
            return searchInterim(childNodeList[0], query);
        } else {
            InterimSearchResult interimSearchResult
                = new InterimSearchResult(node);
            int[] resultIdList = null;
            boolean isReverseList = false;
            
            for (int i = 0; i < childNodeList.length; i++) {
                InterimSearchResult intermediateResult
                    = searchInterim(childNodeList[i], query);
                    
                // The first child seeds the running list and its form; each later child is merged
                // pairwise into it.
                if (resultIdList == null) {
                    resultIdList = intermediateResult.getIdList();
                    isReverseList = intermediateResult.isReverseList();
                } else {
                    int[] idList
                        = intermediateResult.getIdList();
                    boolean isPostReverseList
                        = intermediateResult.isReverseList();
                    if (!isReverseList && !isPostReverseList) {
                        resultIdList = IdSetOperationUtil.and(resultIdList, idList);
                        isReverseList = false;
                    } else  if (!isReverseList && isPostReverseList) {
                        resultIdList = IdSetOperationUtil.andNot(resultIdList, idList);
                        isReverseList = false;
                    } else  if (isReverseList && !isPostReverseList) {
                        // Mirror case: the running list's excluded ids are removed from the new
                        // child's matches, giving a plain list.
                        resultIdList = IdSetOperationUtil.andNot(idList, resultIdList);
                        isReverseList = false;
                    } else {
                        // Both excluded: the excluded sets are united.
                        resultIdList = IdSetOperationUtil.or(resultIdList, idList);
                        isReverseList = true;
                    }
                }
            }
            
            // A text entry narrows the list to that entry's unit ids, whichever form the list is
            // in.
            if(node.getTextEntry() != null){
                resultIdList = IdSetOperationUtil.and(getTotalUnitIdList(node.getTextEntry()), resultIdList);
            }
            
            interimSearchResult.setIdList(resultIdList);
            
            // The NOT flag flips the form instead of computing a complement: a plain list under
            // NOT becomes a reverse list of the same ids, and a reverse list under NOT becomes the
            // plain list of its ids.
            if (isReverseList) {
                interimSearchResult.setIsReverseList(!node.isNot());
            } else {
                interimSearchResult.setIsReverseList(node.isNot());
            }
            
            // Frequency counts matches, so a reverse list's length is subtracted from the text
            // entry's unit count.
            if(interimSearchResult.isReverseList()){
                interimSearchResult.getOriginalConditionNode().setFrequency(getTotalUnitNum(node.getTextEntry()) - resultIdList.length);
            } else {
                interimSearchResult.getOriginalConditionNode().setFrequency(resultIdList.length);
            }
            
            return interimSearchResult;
        }
    }
    
    /**
     * Evaluates an OR node, combining reverse lists like the AND case.
     */
    InterimSearchResult searchInterimOr(OrSearchConditionNode node,
					SearchQuery query)
	    throws InternalMilneException {
        SearchConditionNode[] childNodeList = node.getChildren();
        
        if (childNodeList.length == 0) {
            throw new InternalMilneException("OrConditionNode must have at least one children.");
        } else if (childNodeList.length == 1) {
	        return searchInterim(childNodeList[0], query);
        } else {
            InterimSearchResult interimSearchResult
                = new InterimSearchResult(node);
            int[] resultIdList = null;
            boolean isReverseList = false;
            
            
            for (int i = 0; i < childNodeList.length; i++) {
                InterimSearchResult intermediateResult
                    = searchInterim(childNodeList[i], query);
                    
                // Same pairwise merge as the AND case, using the set rules of union.
                if (resultIdList== null) {
                    resultIdList = intermediateResult.getIdList();
                    isReverseList = intermediateResult.isReverseList();
                } else{
                    int[] idList
                        = intermediateResult.getIdList();
                    boolean
                        isPostReverseList
                        = intermediateResult.isReverseList();
                    if (!isReverseList && !isPostReverseList) {
                        resultIdList= IdSetOperationUtil.or(resultIdList, idList);
                        isReverseList = false;
                    } else if (!isReverseList && isPostReverseList) {
                        resultIdList = IdSetOperationUtil.andNot(idList, resultIdList);
                        isReverseList = true;
                    } else if (isReverseList && !isPostReverseList) {
                        // Mirror case: excluded ids of the running list that the new child matches
                        // stop being excluded.
                        resultIdList= IdSetOperationUtil.andNot(resultIdList, idList);
                        isReverseList = true;
                    } else{
                        // Both excluded: only ids excluded by both stay excluded.
                        resultIdList = IdSetOperationUtil.and(resultIdList, idList);
                        isReverseList = true;
                    }
                }
            }
            
            // As in the AND case, the text entry narrows either form of the list.
            if(node.getTextEntry() != null){
                resultIdList = IdSetOperationUtil.and(getTotalUnitIdList(node.getTextEntry()), resultIdList);
            }
            
            interimSearchResult.setIdList(resultIdList);
            
            if (isReverseList) {
                interimSearchResult.setIsReverseList(!node.isNot());
            } else {
                interimSearchResult.setIsReverseList(node.isNot());
            }
            if(interimSearchResult.isReverseList()){
                interimSearchResult.getOriginalConditionNode().setFrequency(getTotalUnitNum(node.getTextEntry()) - resultIdList.length);
            } else {
                interimSearchResult.getOriginalConditionNode().setFrequency(resultIdList.length);
            }
            
            return interimSearchResult;
        }
    }
    
    /**
     * Loads a class by name and rethrows a missing class as NoClassDefFoundError, keeping the
     * original exception as its cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Holds one node's partial result: its id list, whether that list holds excluded ids instead
     * of matches, and the node whose frequency gets set. The id list stays null until setIdList is
     * called.
     */
    static class InterimSearchResult {
        private SearchConditionNode originalConditionNode;
        private int[] idList;
        private boolean isReverseList;
        
        InterimSearchResult(SearchConditionNode originalConditionNode) {
            this.originalConditionNode = originalConditionNode;
        }
        
        void setIdList(int[] idList) {
            this.idList = idList;
        }
        
        void setIsReverseList(boolean isReverseList) {
            this.isReverseList = isReverseList;
        }
        
        SearchConditionNode getOriginalConditionNode() {
            return originalConditionNode;
        }
        
        int[] getIdList() {
            return idList;
        }
        
        boolean isReverseList() {
            return isReverseList;
        }
    }
}
