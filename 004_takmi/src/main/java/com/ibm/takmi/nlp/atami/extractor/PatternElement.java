/*
 * Builds a tree of word patterns: each node holds one pattern, addChild links parent and child
 * both ways, and depth comes from walking parent links. The tree prints as indented text and
 * serializes as nested w elements in pre-order.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * パターンの木構造の要素。LALPatternと子要素を保持する
 */
public class PatternElement {
	
	private static final String COPYRIGHT =
		"Example Confidential OCO Source Materials Program Number: 5724-V36 " +
		"(c) Copyright Example Corp. 2006, 2008. All Rights Reserved." +
		"The source code for this program is not published or otherwise " + 
		"divested of its trade secrets, irrespective of what has been " +
		"deposited with the U.S. Copyright Office.";
	
	private PatternElement parent = null;
	private List<PatternElement> children = null;
	private LALPattern wordPattern;
	
	public PatternElement(LALPattern wordPattern) {
		this.wordPattern = wordPattern;
	}

	public LALPattern getWordPattern() {
		return wordPattern;
	}
	
	protected void setParent(PatternElement parent) {
		this.parent = parent;
	}

	public PatternElement getParent() {
		return parent;
	}
	
	public void addChild(PatternElement child) {
		if (children == null) children = new ArrayList<PatternElement>();
		children.add(child);
		child.setParent(this);
	}
	
	public List<PatternElement> getChildren() {
		return children;
	}
	
	private int getLevel() {
		// The root is 0 and each parent step adds 1; this is recomputed on every call.
		return (parent != null)? parent.getLevel() + 1: 0;
	}
	
	/**
	 * Indents by depth + 1 spaces and closes each node with </w>; a root with one child prints "
	 * root", a newline, "  child</w>", then " </w>".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		int level = getLevel() + 1;
		for (int j = 0; j < level; j++) buf.append(" ");
		buf.append(wordPattern);
		if (children != null) {
			buf.append(System.getProperty("line.separator"));
			for (int i = 0; i < children.size(); i++) {
				buf.append(children.get(i));
			}
			for (int j = 0; j < level; j++) buf.append(" ");
		}
		buf.append("</w>").append(System.getProperty("line.separator"));
		return buf.toString();
	}

	public void serialize(XMLSerializer serializer, Iterator<String> ids) throws PatternMatcherException {
		String PATTER_NS = PatternWriter.PATTERN_NS;
		try {
			// the id comes from the pattern's reference names, which are in the same pre-order
			AttributesImpl attrs = wordPattern.getXMLAttributes();
			// ids.next() is called once per node, parent before children, so the iterator needs at
			// least as many ids as there are nodes or NoSuchElementException is thrown.
			attrs.addAttribute(PATTER_NS, null, "id", null, ids.next());
			serializer.startElement(PATTER_NS, "w", null, attrs);
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					PatternElement child = children.get(i);
					child.serialize(serializer, ids);
				}
			}
			serializer.endElement(PATTER_NS, "w", null);
		} catch (SAXException e) {
			// SAX errors are rewrapped, so callers see only PatternMatcherException.
			throw new PatternMatcherException(e);
		}
	}
}
