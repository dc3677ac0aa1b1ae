/*
 * Empty marker type for the query optimizer that a SearchEngine can hold.
 */
package com.ibm.takmi.search.query;

public interface SearchQueryOptimizer {
}
