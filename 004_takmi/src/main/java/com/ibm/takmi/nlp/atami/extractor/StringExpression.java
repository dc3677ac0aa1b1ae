package com.ibm.takmi.nlp.atami.extractor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A pattern is one of: null (matches everything), "/re/" (regex found anywhere in the input),
 * "!/re/" (negated regex), "!text" (negated exact match) or "text" (exact match).
 */
public class StringExpression {

	private static final String COPYRIGHT = "IBM Confidential "
		+ "OCO Source Materials "
		+ "Program Number: 5724-V36 "
		+ "(c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
		+ "The source code for this program is not published or otherwise divested of its trade "
		+ "secrets, irrespective of what has been deposited with the U.S. Copyright Office.";
	
	//defines the constants represent an relation with another StringExpression object
	public static final int EXCLUDES = 0;
	/**
	 * The relation codes are distinct odd numbers apart from EXCLUDES, and the List form of
	 * compareTo ranks them by their own order, not by numeric value.
	 */
	public static final int INTERSECTS = 1;
	public static final int INCLUDED = 3;
	public static final int INCLUDES = 5;
	public static final int EQUALS = 7;
	
	
	private Pattern regularExpressionPattern;
	private String simpleStringPattern;
	private boolean isNegative;
	
	/**
	 * constructs a StringExpression object by parsing the input raw pattern.  
	 * @param rawPattern a regular expression pattern, simple expression pattern, 
	 *                   or null pattern.
	 */
	public StringExpression(String rawPattern) {
		// A null rawPattern yields the null pattern, which matches every input, null included.
		this.parse(rawPattern, null);
	}
	
	/**
	 * constructs a StringExpression object by parsing the input raw pattern.  
	 * reduce patten by specified normalizer
	 * @param rawPattern a regular expression pattern, simple expression pattern, 
	 *                   or null pattern.
	 * @param normalizer
	 */
	public StringExpression(String rawPattern, Normalizer normalizer) {
        this.parse(rawPattern, normalizer);
    }

    /**
     * The "!/" test must come before the "/" test, or a negated regex would be read as a plain
     * regex whose body starts with "!".
     */
    private void parse(String rawPattern, Normalizer normalizer) {
		if (rawPattern == null) {
			this.regularExpressionPattern = null;
			this.simpleStringPattern = null;
			this.isNegative = false;
		} else if (rawPattern.startsWith("!/") && rawPattern.endsWith("/")) {
			// For "!/ab/", substring(2, 4) gives "ab"; the text "!/" on its own is long enough to
			// pass both checks and still yields an empty regex.
			String ex = rawPattern.substring(2, rawPattern.length() - 1).intern();
			this.regularExpressionPattern = getCachedPattern(ex);
			this.simpleStringPattern = null;
			this.isNegative = true;
		} else if (rawPattern.startsWith("/") && rawPattern.endsWith("/")) {
			// A single "/" also passes both checks, but substring(1, 0) then throws
			// StringIndexOutOfBoundsException.
			String ex = rawPattern.substring(1, rawPattern.length() - 1).intern();
			// Regex bodies are never passed through the normalizer; only simple strings are.
			this.regularExpressionPattern = getCachedPattern(ex);
			this.simpleStringPattern = null;
			this.isNegative = false;
		} else if (rawPattern.startsWith("!")) {
			this.regularExpressionPattern = null;
			// Only one leading "!" is stripped, so "!!a" is the negated exact match of "!a".
			this.simpleStringPattern = normalize(rawPattern.substring(1), normalizer).intern();
			this.isNegative = true;
		} else {
			this.regularExpressionPattern = null;
			this.simpleStringPattern = normalize(rawPattern, normalizer).intern();
			this.isNegative = false;
		}
	}

    private String normalize(String s, Normalizer normalizer) {
        return (normalizer != null ? normalizer.normalize(s) : s);
    }
	
	/**
	 * checks whether this StringExpression matches a input string or not.
	 * If input string be null, the result will false.
	 * @param str an input string
	 * @return if str matches this StringExpression, then true.
	 *         otherwise, false.
	 */
	public boolean match(String str) {
		boolean matched = false;
		// The null pattern is never negated by parse, so it always returns true here, even for a
		// null input.
		if (isNullPattern()) {
			matched = true;
		} else if (str == null) {
			matched = false;
		} else if (isRegularEx()) {		// regular expression
			// find() rather than matches(): "/ab/" accepts "xaby" unless the regex is anchored.
			matched = getRegularEx().matcher(str).find();
		} else {						// simple string expression
			matched = getString().equals(str);
		}
		
		// Negation is applied after the null check, so a negated pattern returns true for a null
		// input.
		return isNegative() ? !matched: matched;
	}

	/**
	 * checks whether this StringExpression matches a input strings or not.
	 * If any string in the input strings matches this StringExpression , 
	 * then the result is true.  
	 * If input strings be null or empty, then the result will false.
	 * @param set a Set which contains a collection of strings.
	 * @return if any string in set matches this StringExpression, then true.
	 *         otherwise, false.
	 */
	public boolean match(Set<String> set) {
		boolean matched = false;
		// Same contract as match(String): the null pattern accepts anything, and a negated pattern
		// accepts a null or empty set.
		if (isNullPattern()) {
			matched = true;
		} else if (set != null && !set.isEmpty()) {
			if (isRegularEx()) {		// regular expression
				for (Iterator<String> it = set.iterator(); it.hasNext();) {
					String str = it.next();
					// The regex is tested against every element until one hits, so a negated regex
					// is true only when no element matches.
					if (getRegularEx().matcher(str).find()) {
						matched = true;
						break;
					}
				}
			} else {					// simple string expression
				// The set's own contains() is used, so its equality rules decide the result; input
				// strings are not normalized here.
				matched = set.contains(getString());
			}
		} else {
			matched = false;
		}
		return isNegative() ? !matched: matched;
	}

	/**
	 * checks whether this StringExpression has a regular expression or not. 
	 * @return if this staring expression has a regular expression, then true. 
	 *         otherwise, false.
	 */
	public boolean isRegularEx() {
		return (this.regularExpressionPattern != null) ? true: false;
	}
	
	/**
	 * checks whether this StringExpression has a simple string expression or not.
	 * @return if this staring expression has a simple string expression, true. 
	 *         otherwise, false.
	 */
	public boolean isSimpleEx() {
		return (this.simpleStringPattern != null) ? true: false;
	}

	/**
	 * checks whether this StringExpression is constructed from null pattern or not.
	 * @return if this staring expression has neither a regular expression nor
	 *         a simple string expression, true. otherwise, false.
	 */
	public boolean isNullPattern() {
		return (this.simpleStringPattern == null && this.regularExpressionPattern == null) ? true : false;
	}

	/**
	 * checks whether this StringExpression is negative or not.
	 * @return if this staring expression is negative, true. 
	 *         otherwise, false.
	 */
	public boolean isNegative() {
		return this.isNegative;
	}
	
	/**
	 * gets a regular expression pattern.
	 * @return a regular expression pattern if a StringExpression has a regular expression,
	 *         otherwise null.
	 */
	public Pattern getRegularEx() {
		return this.regularExpressionPattern;
	}

	/**
	 * gets a simple string expression pattern.
	 * @return a simple string expression pattern if a StringExpression has a simple string expression,
	 *         otherwise null.
	 */
	public String getString() {
		return this.simpleStringPattern;
	}
	
	/**
	 * compares this StringExpression with another obj. 
	 * @param obj an instance of StringExpression.
	 * @return return value is a constant of comparison result.
	 *         EQUALS: this object and the obj is same object.
	 *         INCLUDED: this object is included in the obj.
	 *         INCLUDES: this object includes the obj.
	 *         INTERSECTS: this object and the obj intersects eachother.
	 *         EXCLUDES: this object and the obj excludes eachother.
	 */
	public int compareTo(StringExpression obj) {
		// The null pattern accepts everything, so it INCLUDES any real pattern; a null obj is
		// treated like a null pattern.
		if (this.isNullPattern()) {
			return (obj==null || obj.isNullPattern()) ? EQUALS : INCLUDES;
		}
		if (obj==null || obj.isNullPattern()) {
			return INCLUDED;
		}
		
		if (this == obj) {
			return EQUALS;
		} else if (this.isRegularEx() && obj.isRegularEx()) {
			// Two regexes are compared only by their source text, so different but equivalent
			// regexes come back as INTERSECTS.
			if (this.getRegularEx().pattern().equals(obj.getRegularEx().pattern())) {
				return (this.isNegative() == obj.isNegative()) ? EQUALS: EXCLUDES;
			} else {
				return INTERSECTS;
			}
		} else if (this.isRegularEx() && !obj.isRegularEx()) {
			// In the mixed branches, a regex that does not find the simple string falls through to
			// the shared rule at the bottom.
			if (this.getRegularEx().matcher(obj.getString()).find()) {
				// Example: this="!/a/", obj="!abc". Everything that "!/a/" accepts lacks "a", so
				// it is not "abc" and obj accepts it: INCLUDED.
				if (this.isNegative()) return (obj.isNegative()) ? INCLUDED: EXCLUDES;
				else            return (obj.isNegative()) ? INTERSECTS: INCLUDES;
			}
		} else if (!this.isRegularEx() && obj.isRegularEx()) {
			if (obj.getRegularEx().matcher(this.getString()).find()) {
				if (obj.isNegative()) return (this.isNegative()) ? INCLUDES: EXCLUDES;
				else            return (this.isNegative()) ? INTERSECTS: INCLUDED;
			}
		} else {
			if (this.getString().equals(obj.getString())) {
				return (this.isNegative() == obj.isNegative()) ? EQUALS: EXCLUDES;
			}
		}
		
		// Fallback when the two patterns do not overlap: two negations overlap (INTERSECTS); a
		// negation contains a positive it excludes (INCLUDES); two positives are disjoint
		// (EXCLUDES).
		if (this.isNegative())	return (obj.isNegative()) ? INTERSECTS: INCLUDES;
		else				return (obj.isNegative()) ? INCLUDED: EXCLUDES; 
	}
	
	/**
	 * compares this StringExpression with a List of Strinexpressions 
	 * @param list a List of StringExpressions
	 * @return return value is a constant of comparison result.
	 *         EQUALS: this object and the obj is same object.
	 *         INCLUDED: this object is included in the obj.
	 *         INCLUDES: this object includes the obj.
	 *         INTERSECTS: this object and the obj intersects eachother.
	 *         EXCLUDES: this object and the obj excludes eachother.
	 */
	public int compareTo(List<StringExpression> list) {
		// An empty list returns EXCLUDES.
		int result = EXCLUDES;
		
		for (StringExpression obj : list) {
			// Precedence: EQUALS stops the loop at once; then INCLUDED beats INCLUDES, INCLUDES
			// beats INTERSECTS, and INTERSECTS beats EXCLUDES.
			int iterim = compareTo(obj);
			if (iterim==EQUALS) {
				//EQUALS is strong
				result = EQUALS;
				break;
			}
			switch (iterim) {
			case INTERSECTS:
				if (result==EXCLUDES) {
					result = INTERSECTS;
				}
				break;
			case INCLUDED:
				//INCLUDED is strongger that others except EQULALS
				result = INCLUDED;
				break;
			case INCLUDES:
				if (result!=INCLUDED) {
					result = INCLUDES;
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * compares a obj with this StringExpression for equality. 
	 * @param obj an instance of StringExpression.
	 * @return if a obj equals(pattern equals) with this StringExpression,
	 *         return true. otherwise false.
	 */
	public boolean equals(Object obj) {
		// Two null patterns are equal whatever their isNegative flag; otherwise the flag and the
		// kind (regex or simple) must both agree.
		boolean result = false;
		if (obj instanceof StringExpression) {
			StringExpression se = (StringExpression) obj;
			if (this.isNullPattern()) {
				result = se.isNullPattern();
			} else if (this.isNegative == se.isNegative) {
				if (! this.isRegularEx()) { 
					// When this is simple but se is a regex, se.getString() is null and equals()
					// returns false.
					result = this.getString().equals(se.getString()); 
				} else {
					String expression = getRegularEx().pattern();
					if (se.isRegularEx()) {
						result = expression.equals(se.getRegularEx().pattern());
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * gets a hash value associated with this StringExpression.
	 * @return a hash value accociated with this StringExpression object. 
	 *         The value will be a value of simple string expression hashcode if
	 *         this StringExpression object has a simple string expression patten,
	 *         otherwise the value will be a value of regular expression hashcode.
	 *         The value is negated if this StringExpression is negative.
	 */
	public int hashCode() {
		int hash = 0; 
		if (this.isRegularEx()) {
			hash = this.regularExpressionPattern.pattern().hashCode();
		} else if (this.isSimpleEx()) {
			hash = this.simpleStringPattern.hashCode();
		} 
		// The hash is negated so that "a" and "!a" land in different buckets; the null pattern
		// hashes to 0.
		return (this.isNegative()) ? -hash: hash;
	}
	
	/**
	 * get a string representation of this StringExpression object.
	 * @return a string representation of this object. 
	 *         The value will be a simple string expression if
	 *         this StringExpression object has a simple string expression patten,
	 *         otherwise the value will be a regular expression.
	 */
	public String toString() {
		// The null pattern gives null rather than an empty string, so callers that concatenate or
		// print the result must check for it.
		if (this.isNullPattern()) {
			return null;
		}
		
		StringBuffer buf = new StringBuffer();
		if (this.isNegative()) buf.append('!');
		
		if (isRegularEx()) {
			buf.append("/");
			buf.append(this.regularExpressionPattern.pattern());
			buf.append("/");
		} else {
			buf.append(this.simpleStringPattern);
		}
		return buf.toString();
	}
	
	
	/* ****************************** Class Methods ****************************** */
	
	//cache of compiled Pattern 
	private static Map<String, Pattern> patternCache = new HashMap<String, Pattern>();
	
	/**
	 * compile the given regular expression into a pattern. 
	 *     First this method lookup up the cached pattern in a patternCache and 
	 * return the cached one if exist. Otherwise it compiles the given regular expression into 
	 * a new pattern and add it to the patternCache and return it.
	 * @param expression
	 * @return pattern a compiled pattern 
	 */
	static public Pattern getCachedPattern(String expression) {
		Pattern pattern;
		// All lookups share this lock, so concurrent callers get the same compiled Pattern object
		// for the same text.
		synchronized (patternCache) {
			pattern = patternCache.get(expression);
			if (pattern==null) {
				// An invalid regex throws PatternSyntaxException from here, which also escapes
				// from the StringExpression constructor.
				pattern = Pattern.compile(expression);
				patternCache.put(expression, pattern);
			}
		}
		return pattern;
	}
	
	/**
	 * clears patternCache.  
	 */
	static public void clearCache() {
		// This clear is not done inside the patternCache lock that getCachedPattern uses.
		patternCache.clear();
	}

    /**
     * to normalize actual/pattern
     */
    public interface Normalizer {
        String normalize(String in);
    }
}
