package com.ibm.takmi.impl.std.mining.categoryview;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.categoryview.CategoryViewQuery;
import com.ibm.takmi.mining.categoryview.CategoryViewResult;
import com.ibm.takmi.search.SearchResult;

/**
 * <code>StandardCategoryViewResult</code> is the implementation of result object for Category View mining.
 */
public class StandardCategoryViewResult implements CategoryViewResult {
    
    /** Query. */
    private CategoryViewQuery query;
    
    /** Search result. */
    private SearchResult searchSearchResult;
    
    /** Base search result. */
    private SearchResult baseSearchResult;
    
    /** Subcategory list. */
    private Category[] categories;

    /** Keyword list. */
    private String[] keywords;

    /** Frequency list. */
    private int[] freqs;

    /** Base frequency list. */
    private int[] baseFreqs;
    
    /** Correlation list. */
    private double[] corrs;
    
    /**
     * Constructor.
     * @param   query               query object which spawns this result 
     * @param   searchSearchResult  search result
     * @param   baseSearchResult    base search result
     * @param   categories          subcategory list
     * @param   keywords            keyword list
     * @param   freqs               frequency list indexed by the same ordering of subcategories or keywords
     * @param   baseFreqs           the number of documents that hit the keywords in one category in all documents
     * @param   corrs               the correlation value indexed by the same ordering of subcategories or keywords
     */
    public StandardCategoryViewResult(CategoryViewQuery query, SearchResult searchSearchResult, SearchResult baseSearchResult, Category[] categories, String[] keywords, int[] freqs, int[] baseFreqs, double[] corrs) {
        // Category View query object
        this.query = query;
        // search result
        this.searchSearchResult = searchSearchResult;
        // base search result
        this.baseSearchResult = baseSearchResult;
        // subcategories (! keywords) result
        this.categories = categories;
        // keywords (! subcategories) result
        this.keywords = keywords;
        // occurrence of each keyword result
        this.freqs = freqs;
        // the number of documents that hit the keywords in one category in all documents
        this.baseFreqs = baseFreqs;
        // correlation values
        this.corrs = corrs;
    }

    /**
     * Returns the Category View query object that creates this result.
     * @return Category View query
     */
    public CategoryViewQuery getQuery() {
        return query;
    }
    
    /**
     * Returns the search result object.
     * @return Search Result
     */
    public SearchResult getSearchSearchResult() {
        return searchSearchResult;
    }
    
    /**
     * Returns the base search result object.
     * @return Base Result
     */
    public SearchResult getBaseSearchResult() {
        return baseSearchResult;
    }

    /**
     * Returns subcategories list. If the query specify keywords, null is returned.
     * @return Subcategory list
     */
    public Category[] getSubcategories() {
        // Non-null only for subcategory queries; indexes line up with the frequency, base
        // frequency and correlation arrays.
        return categories;
    }

    /**
     * Returns keywords list. If the query specify subcategories, null is returned.
     * @return Keyword list
     */
    public String[] getKeywords() {
        // Non-null only for keyword queries; indexes line up with the frequency, base frequency
        // and correlation arrays.
        return keywords;
    }
    
    /**
     * Returns the list of the occurrence of each record (keyword or category).
     * @return 頻度の配列
     */
    public int[] getFreqs() {
        // The stored array itself is returned, so changes made by a caller are seen by every other
        // holder of this result.
        return freqs;
    }

    /**
     * Returns the list of the total number of documents which hit each keywords in the whole search results and inexistence of the queries.
     * @return the number of documents which hit each keywords
     */
    public int[] getBaseFreqs() {
        // Entry i matches entry i of getFreqs, so the two can be compared row by row.
        return this.baseFreqs;
    }
    
    /**
     * Returns correlation values of keywords for the category specified by Category View query object that creates this result.
     * @return correlation values
     */
    public double[] getCorrs() {
        // Each value is 1 when the query had no search query; otherwise it is mutual information
        // over the narrowed unit counts.
        return corrs;
    }
}
