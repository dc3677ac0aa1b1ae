/*
 * Marker sort condition adding nothing beyond SortCondition's ascending flag.
 */
package com.ibm.takmi.search.query;


public interface ScoreSortCondition extends SortCondition {
}
