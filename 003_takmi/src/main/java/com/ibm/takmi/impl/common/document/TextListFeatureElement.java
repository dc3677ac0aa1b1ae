/*
 * Holds one span of text, given by begin and end offsets fixed at construction, with an optional
 * name and an optional attached object. Equality, hashing and an XML-like rendering are defined
 * over all four values.
 */
package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.FeatureElement;

public class TextListFeatureElement implements FeatureElement {
	private final int begin;

	private final int end;

	private String name;

	/**
	 * Marked transient, so Java serialization skips it and a deserialized element has it null.
	 */
	private transient Object lal;

	public TextListFeatureElement(int begin, int end) {
		this.begin = begin;
		this.end = end;
	}

	public int getBegin() {
		return begin;
	}

	public int getEnd() {
		return end;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setLal(Object lal) {
		this.lal = lal;
	}

	public Object getLal() {
		return lal;
	}

	public int hashCode() {
		// Sums the offsets and the hash codes of the non-null parts, so elements that are equal
		// under equals always get the same hash.
		return (begin + end + (name == null ? 0 : name.hashCode()) + (lal == null ? 0 : lal
				.hashCode()));
	}

	public boolean equals(Object o) {
		if (!(o instanceof TextListFeatureElement))
			return false;
		TextListFeatureElement e = (TextListFeatureElement) o;

		if (lal != null) {
			if (!lal.equals(e.lal))
				return false;
		}
		if (name != null) {
			if (!name.equals(e.name))
				return false;
		}

		// Two elements match only when both offsets agree and the name and the attached object are
		// each equal or both null.
		return (begin == e.begin && end == e.end
				&& (lal == null ? e.lal == null : lal.equals(e.lal)) && (name == null ? e.name == null
				: name.equals(e.name)));
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<text ");
		if (name != null) {
			sb.append("name=\"" + name + "\" ");
		}
		// For example, name "a", begin 3, end 7 and no attached object render as <text name="a"
		// begin="3" end="7"/>.
		sb.append("begin=\"" + begin + "\" end=\"" + end + "\"");
		if (lal != null) {
			sb.append(">");
			sb.append(lal.toString());
			sb.append("</text>");
		} else {
			sb.append("/>");
		}
		return new String(sb);
	}
}
