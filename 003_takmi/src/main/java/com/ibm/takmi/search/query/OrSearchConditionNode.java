/*
 * Marker type for a search-condition node whose children are combined by OR.
 */
package com.ibm.takmi.search.query;


public interface OrSearchConditionNode extends SearchConditionNodeWithChildren {
}
