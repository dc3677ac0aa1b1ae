/*
 * Creates each kind of search-condition node. The leaf factories take the category, keyword,
 * number or bounds their node needs and may throw InternalMilneException. The AND, OR and invalid
 * node factories take no arguments and declare no exception.
 */
package com.ibm.takmi.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;


public interface SearchConditionNodeFactory {

    public AndSearchConditionNode newAndNode();

    public OrSearchConditionNode newOrNode();

    public KeywordSearchConditionNode newKeywordNode(Category category, String keyword) throws InternalMilneException;

    public CategorySearchConditionNode newCategoryNode(Category c) throws InternalMilneException;

    /**
     * String nodes take only a keyword, no category, matching StringSearchConditionNode, which
     * does not extend SearchConditionNodeWithCategory.
     */
    public StringSearchConditionNode newStringNode(String keyword) throws InternalMilneException;

    public NumberSearchConditionNode newNumberNode(Category c, int number) throws InternalMilneException;

    public IntervalSearchConditionNode newIntervalNode(Category c, int min_interval, int max_interval) throws InternalMilneException;

    public InvalidSearchConditionNode newInvalidNode();

    public KeywordStringSearchConditionNode newKeywordStringNode(Category category, String keyword) throws InternalMilneException;

}
