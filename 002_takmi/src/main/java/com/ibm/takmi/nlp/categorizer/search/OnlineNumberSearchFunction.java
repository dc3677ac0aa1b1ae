package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.search.query.NumberSearchConditionNodeImpl;
import com.ibm.takmi.search.query.NumberSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

import java.util.logging.Logger;

/** Online search function class for specified number.
 *
 */
public class OnlineNumberSearchFunction implements OnlineSearchFunction {
	/**
	 * Held for the class but not used by any method shown here.
	 */
	private static final Logger logger = Logger.getLogger(OnlineNumberSearchFunction.class.getName(), "com.ibm.takmi.docat.resource.Messages");
	
	/**
	 * Empty because this function needs neither the database configuration nor the category tree.
	 */
	public void init(DatabaseConfiguration dbc, CategoryTree categoryTree) throws MilneException {
	}
	
	/**
	 * Returns the implementation class, while search accepts any implementation of the number node
	 * interface.
	 */
	public Class getSearchConditionNodeClass() {
		return NumberSearchConditionNodeImpl.class;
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
		if (!(node instanceof NumberSearchConditionNode)) {
			throw new MilneException("Invalid node class: " + node.getClass().getName());
		}
		
		SearchableFeature searchableFeature = (SearchableFeature) document.getFeature(SearchableFeature.class);
		if (searchableFeature == null) {
			throw new IllegalStateException("SearchableFeature is not setted in document");
		}
		
		NumberSearchConditionNode nsc = (NumberSearchConditionNode) node;
		Category c = nsc.getCategory();
		int number = nsc.getNumber();
		// An exact-value lookup, the single-number counterpart of the interval search; a null
		// array means no element of this category has that value.
		IntegerFeatureElement[] ifes = searchableFeature.getIntegerFeatureElement(c.getCategoryId(), number);
		
		// With no match the result is true only for a negated condition.
		if (ifes == null) {
			return new OnlineSearchInterimResult(nsc.isNot());
		}
		
		// Elements are attached for a match even when negation turns the result false.
		OnlineSearchInterimResult result = new OnlineSearchInterimResult(!nsc.isNot());
		result.addIntegerFeatureElements(ifes);
		return result;
	}
}
