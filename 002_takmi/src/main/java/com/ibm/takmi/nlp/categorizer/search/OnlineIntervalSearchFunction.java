package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.search.query.IntervalSearchConditionNodeImpl;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

import java.util.logging.Logger;

/** Online search function class for interval (between operator).
 *
 */
public class OnlineIntervalSearchFunction implements OnlineSearchFunction {
	/**
	 * Held for the class but not used by any method shown here.
	 */
	private static final Logger logger = Logger.getLogger(OnlineIntervalSearchFunction.class.getName(), "com.ibm.takmi.docat.resource.Messages");
	
	/**
	 * Empty because this function needs neither the database configuration nor the category tree.
	 */
	public void init(DatabaseConfiguration dbc, CategoryTree categoryTree) throws MilneException {
	}
	
	/**
	 * Returns the implementation class, not the interface that search checks, so any other
	 * implementation of the interface still passes the instanceof test in search.
	 */
	public Class getSearchConditionNodeClass() {
		return IntervalSearchConditionNodeImpl.class;
	}
	
	/** Performs online search for given node.
	 *
	 * @param node search node (search condition)
	 * @param document source document
	 * @return result of online search
	 * @throws MilneException if error occurs
	 * @throws NullPointerException if node is null
	 * @throws IllegalStateException if document does not have SearchableFeature
	 */
	public OnlineSearchInterimResult search(SearchConditionNode node, Document document) throws MilneException {
		if (node == null) {
			throw new NullPointerException("Null node.");
		}

		// Checked before the document is read, so a wrong node type is reported even when the
		// document lacks its feature.
		if (!(node instanceof IntervalSearchConditionNode)) {
			throw new MilneException("Invalid node class: " + node.getClass().getName());
		}
		
		SearchableFeature searchableFeature = (SearchableFeature) document.getFeature(SearchableFeature.class);
		if (searchableFeature == null) {
			throw new IllegalStateException("SearchableFeature is not setted in document");
		}
		
		IntervalSearchConditionNode isc = (IntervalSearchConditionNode) node;
		Category c = isc.getCategory();
		int lowerBound = isc.getLowerBound();
		int upperBound = isc.getUpperBound();
		// Both bounds go to the feature unchanged; this code does not check that the lower bound
		// is at most the upper bound.
		IntegerFeatureElement[] ifes = searchableFeature.getIntegerFeatureElement(c.getCategoryId(), lowerBound, upperBound);
		
		// A null array means no integer value of this category falls in the interval; the result
		// is then true only for a negated condition.
		if (ifes == null) {
			return new OnlineSearchInterimResult(isc.isNot());
		}
		
		// A match yields true unless negated, and the matching elements are attached either way.
		OnlineSearchInterimResult result = new OnlineSearchInterimResult(!isc.isNot());
		result.addIntegerFeatureElements(ifes);
		return result;
	}
}
