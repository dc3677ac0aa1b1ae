package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * standard string utility.
 */
public class StringUtils {

	private static final String COPYRIGHT =
		"IBM Confidential "
			+ "OCO Source Materials "
			+ "Program Number: 5724-V36 "
			+ "(c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
			+ "The source code for this program is not published or otherwise divested of its trade "
			+ "secrets, irrespective of what has been deposited with the U.S. Copyright Office.";
	
	private static final String WHITE_SPACE = " ";
	private static final String COMMA="," ;
	private static final String EMPTY_STRING="";
	
	
	public static List<String> split(String str){
		// Splits on single spaces only; tabs and newlines are kept inside tokens.
		return split(str,WHITE_SPACE);
	}
	
	public static List<String> split(String str, String delimiter){
		// Runs of the delimiter produce no empty tokens, because StringTokenizer skips them.
		if (str==null) return null;
		else if(str.length()==0) return new ArrayList<String>();
		else if(delimiter==null || EMPTY_STRING.equals(delimiter)) delimiter=WHITE_SPACE;
		List<String> strList=new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(str,delimiter);
		while(tokenizer.hasMoreTokens()){
			String tempStr=tokenizer.nextToken();
			strList.add(tempStr);
		}
		return strList;
	}
	
	
	public static String replace(String text, String repl, String with) {
		if (text==null || EMPTY_STRING.equals(text)) return text;
		if (repl==null || EMPTY_STRING.equals(repl)) return text;
		// An empty replacement leaves the text unchanged, so replace cannot be used to delete
		// text.
		if (with==null|| EMPTY_STRING.equals(with)) return text;
		
		StringBuffer buf = new StringBuffer();
		int index = 0;
		int matchedIndex = 0;
		while ((matchedIndex = text.indexOf(repl, index)) >= 0) {
			buf.append(text.substring(index, matchedIndex)).append(with);
			// Searching resumes after the inserted match, so repl="aa" on "aaa" replaces only
			// once: "X" + "a".
			index = matchedIndex+repl.length();
		}
		buf.append(text.substring(index, text.length()));
		return buf.toString();
	}

	/**
	 * parse comma separated string into a Set of Strings     
	 * @param str a string. If the input string has a format "aa, bb, cc",
	 *            the result will be a Set which contains { "aa", "bb", "cc" }.
	 *            
	 * @return a Set which contains strings. 
	 *         If the input string is <tt>null<tt>, return value is <tt>null</tt>.
	 */
	public static Set<String> parseCommaSeparatedSet(String str) {
		if (str==null) return null;
		
		Set<String> set = new HashSet<String>();
		// Tokens are not trimmed: "aa, bb" gives "aa" and " bb".
		for (StringTokenizer st=new StringTokenizer(str, COMMA); st.hasMoreTokens();) {
			String featureValue = st.nextToken().intern();
			set.add(featureValue);
		}
		return set;
	}
	
	/**
	 * parse comma separated string into a List of Strings     
	 * @param str a string. If the input string has a format "aa, bb, cc",
	 *            the result will be a List which contains { "aa", "bb", "cc" }.
	 *            
	 * @return a List which contains strings. 
	 *         If the input string is <tt>null<tt>, return value is <tt>null</tt>.
	 */
	public static List<String> parseCommaSeparatedList(String str) {
		// Unlike the Set form, an empty input gives an empty list, and commas escaped by
		// serializeIntoCommaSeparatedString are still split apart.
		return StringUtils.split(str, COMMA);
	}
	
	
	/**
	 * serialize a collection into comma separated string 
	 * @param c a collection contains Strings  object. If the collection contains objects
	 *           which value contains COMMA(,), it will be replaced with escape characters.
	 * @return a string of strings comma separeted. If there are two strings e1, e2 in the 
	 * list, then e1 and e2 are concatenated with COMMA(,).
	 * @see #replace(String, String, String)  
	 */
	public static String serializeIntoCommaSeparatedString(Collection <? extends Object> c) {
		StringBuffer buf = new StringBuffer();
		
		if (c != null && c.size() > 0) {
			// The loop can call next() without checking hasNext() first, because the size check
			// above guarantees at least one element.
			for (Iterator<? extends Object> it = c.iterator();;) {
				Object obj = it.next();
				// A null element throws NullPointerException here.
				buf.append(replace(obj.toString(), COMMA, "\\,"));
				if( it.hasNext() ){
					buf.append(COMMA);
				} else {
					break;
				}
			}
		}
		return buf.toString();
	}

	
	/**
	 * serialize a collection object into string for attribute value of XML tag.
	 * @param c List, Set etc, then the method returns the string
	 * representation of the object for the attribute values in XML tags.      
	 * The return string will be a part of XML tag. e.g.
	 * <pre>
	 *   if l is a List which contains { "a1", "a2", "a3" },
	 *   the method will return: ' name="a1,a2,a3"'.</pre> 
	 * @param name a attribute name
	 * @return a string of strings comma separeted. If there are two strings e1, e2 in the list,
	 *          then e1 and e2 are concatenated with COMMA(,).
	 */
	public static String listToAttributeString(Collection<? extends Object> c, String name) {
		StringBuffer sb = new StringBuffer();
		if (c != null && c.size() > 0) {
			sb.append(" ").append(name).append("=\"");
			for (Iterator<? extends Object> it = c.iterator(); it.hasNext();) {
				Object obj = it.next();
				// Null elements are skipped, but if the last element is null the comma before it
				// stays, as in "a,".
				if (obj != null) {
					// Values are not XML-escaped, so a value holding a quote breaks the attribute.
					sb.append(obj.toString());
					if (it.hasNext()) {
						sb.append(",");
					}
				}
			}
			sb.append("\"");
		} 
		return sb.toString();
	}

}
