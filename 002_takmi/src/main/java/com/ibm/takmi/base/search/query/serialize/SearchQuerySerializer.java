/*
 * Turns a search query into SAX events on an XMLSerializer, so the condition tree becomes nested
 * "node" elements. Each leaf's category becomes an empty "category" element inside its node. The
 * two counters are state shared across calls on one instance: the query overload advances the
 * query number and restarts node numbering before walking the tree from its root. Calling the node
 * overload directly continues the numbering of the last query written.
 */
package com.ibm.takmi.base.search.query.serialize;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.NumberSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.StringSearchConditionNode;

import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SearchQuerySerializer {
	/**
	 * Counts the queries written by this instance, so the first query gets prefix 1.
	 */
	int idcount1 = 0;
	/**
	 * Numbers the nodes of the current query in visiting order; it restarts at 0 for each query.
	 */
	int idcount2 = 0;

	/**
	 * Writes the category as an empty element with id, path and name attributes. The "" +
	 * concatenation writes a null path or name as the text "null" rather than failing.
	 */
	public void serialize(XMLSerializer serializer, Category category) throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(null, "id", "", null, "" + category.getCategoryId());

		attributes.addAttribute(null, "path", "", null, "" + category.getPath());

		attributes.addAttribute(null, "name", "", null, "" + category.getName());

		serializer.startElement(null, "category", null, attributes);
		serializer.endElement(null, "category", null);
	}

	public void serialize(XMLSerializer serializer, SearchQuery searchQuery) throws SAXException {
		// Bumping one counter and resetting the other gives each query its own prefix: the second
		// query on this instance labels its root "2-0" and the root's first child "2-1".
		idcount1++;
		idcount2 = 0;
		serialize(serializer, searchQuery.getSearchCondition().getRootNode());
	}

	public void serialize(XMLSerializer serializer, SearchConditionNode node) throws SAXException {
		AttributesImpl attributes = new AttributesImpl();

		attributes.addAttribute(null, "not", "", null, "" + node.isNot());
		attributes.addAttribute(null, "frequency", "", null, "" + node.getFrequency());
		// The id is taken before any child is visited, so numbering is preorder: an And of two
		// leaves in the first query gets "1-0", and its leaves get "1-1" and "1-2".
		attributes.addAttribute(null, "id", "", null, "" + idcount1 + "-" + idcount2);
		idcount2++;

		if (node instanceof OrSearchConditionNode) {
			SearchConditionNode[] nodes = ((OrSearchConditionNode) node).getChildren();
			OrSearchConditionNode n = (OrSearchConditionNode) node;
			attributes.addAttribute(null, "type", "", null, "OrSearchConditionNode");
			// Children are written after startElement and before the endElement at the bottom, so
			// they nest as child elements of this node.
			serializer.startElement(null, "node", null, attributes);
			for (int i = 0; i < nodes.length; i++) {
				serialize(serializer, nodes[i]);
			}
		} else if (node instanceof AndSearchConditionNode) {
			SearchConditionNode[] nodes = ((AndSearchConditionNode) node).getChildren();
			AndSearchConditionNode n = (AndSearchConditionNode) node;
			attributes.addAttribute(null, "type", "", null, "AndSearchConditionNode");
			serializer.startElement(null, "node", null, attributes);
			for (int i = 0; i < nodes.length; i++) {
				serialize(serializer, nodes[i]);
			}
		} else if (node instanceof NumberSearchConditionNode) {
			NumberSearchConditionNode n = (NumberSearchConditionNode) node;
			attributes.addAttribute(null, "type", "", null, "NumberSearchConditionNode");
			attributes.addAttribute(null, "number", "", null, "" + n.getNumber());
			serializer.startElement(null, "node", null, attributes);
			// Writing the category after startElement places the category element inside this
			// leaf's node element.
			serialize(serializer, n.getCategory());

		} else if (node instanceof KeywordSearchConditionNode) {
			KeywordSearchConditionNode n = (KeywordSearchConditionNode) node;
			attributes.addAttribute(null, "type", "", null, "KeywordSearchConditionNode");
			attributes.addAttribute(null, "keyword", "", null, n.getKeyword());
			serializer.startElement(null, "node", null, attributes);
			serialize(serializer, n.getCategory());

		} else if (node instanceof CategorySearchConditionNode) {
			CategorySearchConditionNode n = (CategorySearchConditionNode) node;
			attributes.addAttribute(null, "type", "", null, "CategorySearchConditionNode");
			serializer.startElement(null, "node", null, attributes);
			serialize(serializer, n.getCategory());

		} else if (node instanceof IntervalSearchConditionNode) {
			IntervalSearchConditionNode n = (IntervalSearchConditionNode) node;
			attributes.addAttribute(null, "type", "", null, "IntervalSearchConditionNode");
			attributes.addAttribute(null, "lowerBound", "", null, "" + n.getLowerBound());
			attributes.addAttribute(null, "upperBound", "", null, "" + n.getUpperBound());
			serializer.startElement(null, "node", null, attributes);
			serialize(serializer, n.getCategory());
		} else if (node instanceof StringSearchConditionNode) {
			StringSearchConditionNode n = (StringSearchConditionNode) node;
			attributes.addAttribute(null, "type", "", null, "StringSearchConditionNode");
			attributes.addAttribute(null, "keyword", "", null, "" + n.getKeyword());
			// Unlike the other leaf types, no category element is written for a string condition.
			serializer.startElement(null, "node", null, attributes);
		}
		// Closes the element opened by whichever branch matched, after its children or category
		// have been written inside it.
		serializer.endElement(null, "node", null);

	}

}
