/*
 * Marker type for a search-condition node whose children are combined by AND.
 */
package com.ibm.takmi.search.query;


public interface AndSearchConditionNode extends SearchConditionNodeWithChildren {
}
