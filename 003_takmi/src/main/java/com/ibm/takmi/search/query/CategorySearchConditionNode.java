/*
 * Marker type for a search-condition node that carries a category and nothing more.
 */
package com.ibm.takmi.search.query;


public interface CategorySearchConditionNode extends SearchConditionNodeWithCategory {
}
