/*
 * Builds a SearchQuery from the SAX events of a searchQuery element that holds nested node
 * elements, each optionally followed by a category element. startElement creates the query, builds
 * a condition node from each node element's type attribute, pushes it on a stack and attaches it
 * to the enclosing And or Or node. A category element fills in the category of the most recent
 * node that takes one. endElement pops one node per closing node element and, at the end of
 * searchQuery, wraps the first node created as the condition's root.
 */
package com.ibm.takmi.base.search.query.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.impl.common.category.CategoryImpl;
import com.ibm.takmi.impl.common.search.query.AndSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.CategorySearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.IntervalSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.KeywordSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.NumberSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.OrSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.SearchConditionImpl;
import com.ibm.takmi.impl.common.search.query.SearchQueryImpl;
import com.ibm.takmi.impl.common.search.query.StringSearchConditionNodeImpl;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.NumberSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchQueryReaderSAXHandler extends DefaultHandler {

	private static final Logger logger = Logger.getLogger(SearchQueryReaderSAXHandler.class.getName(),
			"com.ibm.takmi.docat.resource.Messages");

	/**
	 * Holds the node elements that are still open, in document order: the last entry is the
	 * innermost open node, and the entry before it is the parent of a newly started node.
	 */
	private List searchConditionNodeStack = new ArrayList();
	/**
	 * Holds the first node created since the last searchQuery ended; it is the outermost node
	 * because a parent element starts before its children.
	 */
	private SearchConditionNode rootSearchConditionNode;
	private SearchQuery searchQuery;
	/**
	 * Stays -1 unless a searchQuery element carries a vid attribute; a non-numeric vid throws
	 * NumberFormatException out of the parse.
	 */
	private int vid = -1;
	private String dbname;
	/**
	 * Holds the last Number, Keyword, Category or Interval node created; a following category
	 * element replaces the placeholder CategoryImpl(0, "", "") that node was built with.
	 */
	private SearchConditionNode categoryWaitingNode;

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Assumes startElement has already created searchQuery; root is reset so that a later
		// searchQuery starts a fresh tree.
		if ("searchQuery".equals(qName)) {
			SearchConditionImpl impl = new SearchConditionImpl();
			impl.setRootNode(this.rootSearchConditionNode);
			this.searchQuery.setSearchCondition(impl);
			this.rootSearchConditionNode = null;
		} else if ("node".equals(qName)) {
			// Popping the innermost node lets the node's later siblings find the correct parent at
			// the top of the stack.
			this.searchConditionNodeStack.remove(this.searchConditionNodeStack.size() - 1);
		} else if ("category".equals(qName)) {
		}
	}

	public void startDocument() throws SAXException {
	}

	public int getVid() {
		return vid;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}

	public SearchQuery getSearchQuery() {
		return searchQuery;
	}

	/**
	 * Elements other than searchQuery, node and category are ignored.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("searchQuery".equals(qName)) {
			this.searchQuery = new SearchQueryImpl();
			String tmpVid = attributes.getValue("vid");
			if (tmpVid != null) {
				vid = Integer.parseInt(tmpVid);
			}
		} else if ("node".equals(qName)) {
			SearchConditionNode tmpNode = null;
			String type = attributes.getValue("type");
			if ("OrSearchConditionNode".equals(type)) {
				tmpNode = new OrSearchConditionNodeImpl();
			} else if ("AndSearchConditionNode".equals(type)) {
				tmpNode = new AndSearchConditionNodeImpl();
			} else if ("NumberSearchConditionNode".equals(type)) {
				// The number attribute is required: Integer.parseInt throws NumberFormatException
				// for a missing or non-numeric value.
				int number = Integer.parseInt(attributes.getValue("number"));
				try {
					tmpNode = new NumberSearchConditionNodeImpl(new CategoryImpl(0, "", ""), number);
				} catch (InternalMilneException milne) {
					// A construction failure is only logged at INFO under the bundle key, and
					// tmpNode stays null.
					SearchQueryReaderSAXHandler.logger.log(Level.INFO, "IUSC0001I");
				}
				this.categoryWaitingNode = tmpNode;
			} else if ("KeywordSearchConditionNode".equals(type)) {
				String keyword = attributes.getValue("keyword");
				CategoryImpl category = new CategoryImpl(0, "", "");
				try {
					tmpNode = new KeywordSearchConditionNodeImpl(category, keyword);
				} catch (InternalMilneException milne) {
					SearchQueryReaderSAXHandler.logger.log(Level.INFO, "IUSC0002I");
				}
				this.categoryWaitingNode = tmpNode;
			} else if ("CategorySearchConditionNode".equals(type)) {
				try {
					tmpNode = new CategorySearchConditionNodeImpl(new CategoryImpl(0, "", ""));
				} catch (InternalMilneException milne) {
					SearchQueryReaderSAXHandler.logger.log(Level.INFO, "IUSC0003I");
				}
				this.categoryWaitingNode = tmpNode;
			} else if ("IntervalSearchConditionNode".equals(type)) {
				// Both bounds are required ints; for example, lowerBound="10" and upperBound="20"
				// give an interval node from 10 to 20 with the placeholder category.
				int lowerBound = Integer.parseInt(attributes.getValue("lowerBound"));
				int upperBound = Integer.parseInt(attributes.getValue("upperBound"));
				try {
					tmpNode = new IntervalSearchConditionNodeImpl(new CategoryImpl(0, "", ""), lowerBound, upperBound);
				} catch (InternalMilneException milne) {
					SearchQueryReaderSAXHandler.logger.log(Level.INFO, "IUSC0004I");
				}
				this.categoryWaitingNode = tmpNode;
			} else if ("StringSearchConditionNode".equals(type)) {
				// The string node reads its text from the keyword attribute and takes no category,
				// so categoryWaitingNode still points at the earlier node.
				String name = attributes.getValue("keyword");
				try {
					tmpNode = new StringSearchConditionNodeImpl(name);
				} catch (InternalMilneException milne) {
					SearchQueryReaderSAXHandler.logger.log(Level.INFO, "IUSC0005I");
				}
			}

			// new Boolean(String) is true only for "true" in any letter case, so a missing not
			// attribute gives false. frequency is required and must parse as an int.
			tmpNode.setNot(new Boolean(attributes.getValue("not")).booleanValue());
			tmpNode.setFrequency(Integer.parseInt(attributes.getValue("frequency")));

			this.searchConditionNodeStack.add(tmpNode);

			// attach the new node to its enclosing node, if any
			if (this.searchConditionNodeStack.size() > 1) {
				// Index size-2 is the enclosing node; for example, after pushing a Keyword onto
				// [And], the stack is [And, Keyword], size is 2 and the parent is the And at index
				// 0. A child whose parent is neither And nor Or is pushed but not attached.
				SearchConditionNode parent = (SearchConditionNode) this.searchConditionNodeStack.get(this.searchConditionNodeStack
						.size()
						- 1 - 1);
				if (parent instanceof AndSearchConditionNode) {
					try {
						((AndSearchConditionNode) parent).setChild(tmpNode);
					} catch (InternalMilneException milne) {
						SearchQueryReaderSAXHandler.logger.log(Level.INFO, "IUSC0006I fail to call setChild", milne);
					}
				} else if (parent instanceof OrSearchConditionNode) {
					try {
						((OrSearchConditionNode) parent).setChild(tmpNode);
					} catch (InternalMilneException milne) {
						SearchQueryReaderSAXHandler.logger.log(Level.INFO, "IUSC0007I fail to call setChild", milne);
					}
				}
			}

			// Only the first node of a searchQuery becomes the root; later nodes join the tree
			// only through setChild.
			if (this.rootSearchConditionNode == null) {
				this.rootSearchConditionNode = tmpNode;
			}

		} else if ("category".equals(qName)) {
			String id = attributes.getValue("id");
			String path = attributes.getValue("path");
			String name = attributes.getValue("name");
			// id must parse as an int; path and name are passed as given and may be null.
			CategoryImpl category = new CategoryImpl(Integer.parseInt(id), path, name);
			try {
				// If the waiting node is none of these four kinds, the category is built and then
				// dropped.
				if (this.categoryWaitingNode instanceof NumberSearchConditionNode) {
					((NumberSearchConditionNode) this.categoryWaitingNode).setCategory(category);
				} else if (this.categoryWaitingNode instanceof KeywordSearchConditionNode) {
					((KeywordSearchConditionNode) this.categoryWaitingNode).setCategory(category);
				} else if (this.categoryWaitingNode instanceof CategorySearchConditionNode) {
					((CategorySearchConditionNode) this.categoryWaitingNode).setCategory(category);
				} else if (this.categoryWaitingNode instanceof IntervalSearchConditionNode) {
					((IntervalSearchConditionNode) this.categoryWaitingNode).setCategory(category);
				}
			} catch (InternalMilneException milne) {
				SearchQueryReaderSAXHandler.logger.log(Level.INFO, "IUSC0008I fail to call setCategory", milne);
			}
		}
	}
}
