package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helper utility to replace part of a string with an input string.
 *
 */
public class StringTemplate {

	private static final String COPYRIGHT =
		"IBM Confidential "
			+ "OCO Source Materials "
			+ "Program Number: 5724-V36 "
			+ "(c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
			+ "The source code for this program is not published or otherwise divested of its trade "
			+ "secrets, irrespective of what has been deposited with the U.S. Copyright Office.";
	
	/**
	 * A null entry in fragments is a reference slot; the j-th null lines up with the j-th entries
	 * of refIndexes and attrNames.
	 */
	private List<String>  fragments;
	private List<String>  attrNames;
	private List<String>  refNames;
	private List<Integer> refIndexes;
	/**
	 * The separator is read while parse runs, and parse runs in the constructor, so a later
	 * setSeparator call has no effect on fragments already built.
	 */
	private String separator = "";
	private String pattern;

	
	/**
	 * constructs a StringTemplate object. 
	 * The pattern will be something like:
	 *    <pre>
	 *    "${[refername].[attrname]} ... ${[refername].[attrname]}".
	 *     "[referName]" is one of the given reference names.
	 *     "[attrname]" is a word attribute name, any of "str", "lex", "pos", "rel", "ftrs", "category".
	 *    </pre>   
	 * e.g.
	 *          "${ALL.str}"
	 *          "${SP.lex}"
	 *          "${NEXT.pos}"
	 * @param pattern a template pattern.
	 * @param refNames names to be replaced in the each pattern fragment  
	 * @throws PatternMatcherException if pattern cannot be parsed correctly. 
	 */
	public StringTemplate(String pattern, List<String> refNames) throws PatternMatcherException {
		this.pattern = pattern;
		this.refNames = refNames;
		parse(pattern, refNames);
	}
	
	
	/**
	 * set a separator between each item.
	 * @param separator 
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	
	/**
	 * create MatchedWord list.
	 * @param matchedWordList matched words to pick the referenced words from
	 * @return MatchedWord list
	 */
	public List<MatchedWord> toWordList(List<MatchedWord> matchedWordList){
		List<MatchedWord> list = new ArrayList<MatchedWord>(matchedWordList != null ? matchedWordList.size() : 0);
		if (matchedWordList != null) {
			// Words come out in template reference order, so a reference name that appears at
			// several indexes adds several words.
			for (int i=0; i<refIndexes.size(); i++) {
				int refIndex = refIndexes.get(i);
				// Throws IndexOutOfBoundsException if the list is shorter than a referenced index;
				// toString(List) handles that case instead.
				list.add(matchedWordList.get(refIndex));
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * generates a string by replacing the reference names int this template
	 * with the values of the input MatchWord list.   		    
	 * @param matchedWordList MatchedWord list
	 * @return a string with reference names replaced with the input MatchWord list
	 */
	public String toString(List<MatchedWord> matchedWordList) {

		// With no words, the raw pattern is returned with its references unresolved.
		if (matchedWordList == null) return toString();
		
		StringBuffer buf = new StringBuffer();
		int j = 0;
		for (int i=0; i<fragments.size(); i++) {
			String fragment = fragments.get(i);
			if (fragment == null) {
				MatchedWord word = null;
				// j counts only the reference slots, so it indexes refIndexes and attrNames, not
				// fragments.
				int refIndex = refIndexes.get(j);
				if (refIndex<matchedWordList.size()) {
					word = matchedWordList.get(refIndex);
				}
				appendRef(buf, j++, word);	
			} else {
				buf.append(fragment);
			}
		}
		return buf.toString();
	}

	/**
     * get the pattern of this object. 
     * @return pattern
     * @see java.lang.Object#toString()
     */
    public String toString() {
		return this.pattern;
	}
	
	/**
	 * indicate whether the two objects have the same pattern.
	 * @param obj an object to be compared
	 * @return if obj is a StringTemplate with the same pattern, then true. otherwise false.
	 *          To compare the actual string the compared object or this StringTemplate,
	 *          it will be faster than <code>this.toString().equals(obj.toString())</code> .
	 */
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof StringTemplate) {
			StringTemplate o = (StringTemplate) obj;
			return (pattern.equals(o.pattern));
		} else {
			return false;
		}
	}
	
	
	/* ****************** Private Methods ***********************/
	
	private StringBuffer appendRef(StringBuffer buf, int i, MatchedWord word) {
		if (word != null) {
			String attr = getAttribute(attrNames.get(i), word);
			if (attr != null) {
				buf.append(attr);
				return buf;
			}
		}
		// An unresolved reference (missing word, or unknown or null attribute) is written back as
		// "${name.attr}".
		int refIndex = refIndexes.get(i).intValue();
		buf.append("${").append(refNames.get(refIndex));
		buf.append(".").append(attrNames.get(i)).append("}");
		return buf;
	}

	
	private void parse(String patternIn, List<String> refNamesIn) throws PatternMatcherException {
		fragments = new ArrayList<String>();
		attrNames = new ArrayList<String>();
		refIndexes = new ArrayList<Integer>();

		// The "$" delimiters are returned as tokens, so "${a.str} x" gives "$", "{a.str} x".
		StringTokenizer tk = new StringTokenizer(patternIn, "$", true);
		while (tk.hasMoreTokens()) {
			String token = tk.nextToken();
			// A "$" with no following token, or any other text, is kept as literal text.
			if (!"$".equals(token) || !tk.hasMoreTokens()) {
				fragments.add(token.intern());
			} else {
				// A "$" not followed by "{" is dropped, and only the token after it is kept.
				token = tk.nextToken();
				if (token.startsWith("{")) {
					int endOfRef = token.indexOf("}");
					// The dot is searched from the start of the token, so "{a}x.y" passes these
					// checks and then fails in substring.
					int dotIndex = token.indexOf(".");
					if (endOfRef < 0 || dotIndex < 0) {
						throw new PatternMatcherException("Syntax error: \"$"+token+"\" in "+patternIn);
					}
					String refName = token.substring(1, dotIndex).intern();
					String attrName = token.substring(dotIndex+1, endOfRef).intern();
					if (refName.length() == 0 || attrName.length() == 0) {
						throw new PatternMatcherException("Syntax error: \"$"+token+"\" in "+patternIn);
					}
					
					addAllIndexesOf(refName, attrName, refNamesIn);
					// Text after the closing brace up to the next "$" is literal text that follows
					// the reference.
					fragments.add(token.substring(endOfRef+1).intern());
				} else {
					fragments.add(token.intern());
				}
			}
		}
	}

	/**
	 * Example with names [a,b,a] and ref "a": this adds indexes 0 and 2, giving fragments null,
	 * separator, null.
	 */
	private void addAllIndexesOf(String refName, String attrName, List<String> list) 
		throws PatternMatcherException {

		boolean isAdded = false;
		for (int i=0; i<list.size(); i++) {
			Object e = list.get(i);
			// The match is by equals(), so every position holding the name becomes its own slot.
			if (refName == null ? e == null : refName.equals(e)) {
				refIndexes.add(new Integer(i));
				attrNames.add(attrName);
				if (isAdded) {
					fragments.add(separator);
				} else {
					isAdded = true;
				}
				fragments.add(null);
			}
		}
		
		if (!isAdded) {
			throw new PatternMatcherException("Name not found: \""+refName+"\" in "+list);
		}
	}

	private String getAttribute(String attrName, MatchedWord word) {
		// Unknown attribute names give null, which appendRef renders as the literal reference.
		if ("lex".equals(attrName))             return word.getLex();
		else if ("str".equals(attrName))        return word.getStr();
		else if ("pos".equals(attrName))        return word.getPos();
		else if ("rel".equals(attrName))        return word.getRelation();
		else if ("ftrs".equals(attrName) && word.getFeatures() != null)
			return StringUtils.serializeIntoCommaSeparatedString(word.getFeatures());
		else if ("category".equals(attrName) && word.getCategories() != null)
			return StringUtils.serializeIntoCommaSeparatedString(word.getCategories());
		else return null;
	}

	
	public static void main(String[] args) throws Exception {
		// The name "a" appears at indexes 0, 4 and 7, so ${a.str} expands into three words.
		String[] seq = { "a", "b", "d", "c", "a", "c", "e", "a" };
		String pat = "${a.str} ${c.str} ${b.str}";
		
		List<String> seqList = new ArrayList<String>();
		List<MatchedWord> wordList = new ArrayList<MatchedWord>();
		for (int i=0; i<seq.length; i++) {
			seqList.add(seq[i]);
			LALWord word = new LALWord();
			word.setStr("str"+i);
			wordList.add(new MatchedWord(word, 0));
			System.out.print(seq[i] + ":" + word.getStr() + (i<seq.length-1 ? ", " : ""));
		}
		System.out.println();

		StringTemplate template =  new StringTemplate(pat, seqList);
		
		System.out.println("patten: " + template.toString());
		System.out.println(template.toString(wordList));
	}

}
