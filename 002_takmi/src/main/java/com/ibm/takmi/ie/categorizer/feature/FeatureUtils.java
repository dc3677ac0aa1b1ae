package com.ibm.takmi.ie.categorizer.feature;

import com.ibm.lal.Sentence;
import com.ibm.lal.Word;
import com.ibm.takmi.ie.model.ExpressionReplacement;
import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.nlp.annotation_type.TAKMIWord;
import com.ibm.takmi.nlp.annotation_type.WordSense;
import com.ibm.takmi.nlp.categorizer.feature.CategoryIdFeatureVectorIdPair;
import com.ibm.takmi.util.ArrayUtils;
import com.ibm.takmi.util.RegexUtils;
import com.ibm.takmi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;

/**
 * Static helpers that map word indexes to text positions via an indexes array (word index i begins
 * at text offset indexes[i]) and build features and regular expressions from Word annotations. A
 * Range is treated as half-open [begin, end) throughout.
 */
public class FeatureUtils {

	/**
	 * the logger object for this class.
	 */
	private static final Logger logger = Logger.getLogger(FeatureUtils.class
			.getName(), "com.ibm.takmi.docat.resource.Messages");

	/**
	 * the comparator object for sorting Word objects.
	 */
	private static final WordComparator comp = new WordComparator();

	/**
	 * preceeding spaces.
	 */
	private static final Pattern preceedingSpace = Pattern.compile("^[\\s　]+");

	/**
	 * following spaces.
	 */
	private static final Pattern followingSpace = Pattern.compile("[\\s　]+?$");

	/**
	 * returns Word annotation objects existing in a range (in the list of
	 * words).
	 * 
	 * @param range
	 *            the range where words are searched
	 * @param indexes
	 *            the map from index of a word to the corresponding position in
	 *            the text.
	 * @param jcas
	 *            a JCas object that keeps Word annotations.
	 * @return Word annotation objects existing in the range,
	 */
	public static Word[] findAnnotatedWordsInRange(Range range, int[] indexes,
			JCas jcas) {

		// Iterates every Word in the CAS, so the cost grows with document size rather than with
		// range size.
		FSIterator iter =  jcas.getJFSIndexRepository()
				.getAnnotationIndex(Word.type).iterator();
		
		List list = new ArrayList();
		while (iter.hasNext()) {
			Word word = (Word) iter.next();
			if (existsInRange(word, indexes, range)) {
				list.add(word);
			}
		}
		// Sorting with comp gives callers a stable order; index order alone is not relied on.
		Collections.sort(list, comp);
		return (Word[]) (Word[]) list.toArray(new Word[list.size()]);
	}

	/**
	 * returns true if the word exists between begin and end of the range.
	 * 
	 * @param word
	 *            the word to be considered.
	 * @param indexes
	 *            the array for mapping from indexes in word nums to indexes in
	 *            string
	 * @param range
	 *            the range object
	 * @return true if the word exists between begin and end of the range, in
	 *         the string index, false otherwise.
	 */
	private static boolean existsInRange(Word word, int[] indexes, Range range) {
		return existsInRange(indexes, word.getBegin(), word.getEnd(),
				range.begin, range.end);
	}

	/**
	 * returns true if the word exists between begin and end of the range.
	 * 
	 * @param indexes
	 *            the array for mapping from indexes in word nums to indexes in
	 *            string
	 * @param wordBegin
	 *            the begin value of the word
	 * @param wordEnd
	 *            the end value of the word.
	 * @param begin
	 *            the begin of the range
	 * @param end
	 *            the end of the range.
	 * @return true if the word exists between begin and end of the range.
	 */
	public static boolean existsInRange(int[] indexes, int wordBegin,
			int wordEnd, int begin, int end) {
		// Both lookups search only within [begin, end) of indexes; a result above -1 counts as a
		// hit.
		int start = ArrayUtils.binarySearchFirst(indexes, wordBegin, begin, end);
		int endIdx = ArrayUtils.binarySearchFirst(indexes, wordEnd - 1, begin,
				end);

		// A word qualifies if its first or last character lands on an indexed position. It also
		// qualifies if it spans more than one character and the two searches differ, which catches
		// words straddling the range without either end landing on an index.
		return (start > -1) || (endIdx > -1)
				|| ((wordEnd - wordBegin > 1) && (start != endIdx));
	}

	/**
	 * returns part strings of the jcas for the given range. The current
	 * implementation returns split list of the string.
	 * 
	 * @param range
	 *            the index pair of word objects for the part string
	 * @param jcas
	 *            the JCas object that keeps documentText
	 * @param indexes
	 *            mapping array word index to text index
	 * @return the string list for the given range
	 */
	public static String[] findAnnotatedStringsInRange(Range range,
			int[] indexes, JCas jcas) {
		// A gap in indexes splits the range into pieces, so one string is produced per contiguous
		// piece rather than one span covering skipped text.
		Range[] joinedRanges = getConsequentRanges(range, indexes);
		String[] strs = new String[joinedRanges.length];

		String str = jcas.getDocumentText();
		for (int i = 0; i < joinedRanges.length; i++) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "IUSC0043I", new Object[] {
						new Integer(joinedRanges[i].begin),
						new Integer(indexes[joinedRanges[i].begin]),
						new Integer(joinedRanges[i].end - 1),
						new Integer(indexes[joinedRanges[i].end - 1] + 1) });
			}
			// The end offset is the text position of the last word index plus one, because
			// substring's end is exclusive.
			strs[i] = (String) str.substring(indexes[joinedRanges[i].begin],
					indexes[joinedRanges[i].end - 1] + 1);
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "IUSC0044I", strs[i]);
			}
		}
		return strs;
	}

	/**
	 * returns head Word object in the given word list.
	 * 
	 * @param range
	 *            the range for the words
	 * @param indexes
	 *            mapping from word index to string index
	 * @param wordList
	 *            the words.
	 * @return the head word for the words in the wordList.
	 */
	public static Word findHeadWord(Range range, int[] indexes, Word[] wordList) {
		// An empty list is rejected; a single word is its own head without walking the tree.
		if (wordList.length < 1)
			throw new IllegalArgumentException("the size of wordList is zero.");
		else if (wordList.length < 2) {
			return wordList[0];
		}

		// Candidates are words that are tree roots or whose parent (getMod) lies outside the
		// range; each is the top of one in-range subtree.
		List rootList = new ArrayList();
		for (int i = 0; i < wordList.length; i++) {
			Word word = wordList[i];
			if (isRoot(word)) {
				rootList.add(word);
			} else if (!existsInRange((Word) word.getMod(), indexes, range)) {
				rootList.add(word);
			}
		}
		
		// Folds the candidates into one head. A real root wins at once. A candidate that is an
		// ancestor of the current head replaces it. Otherwise, unless the current head already
		// dominates the candidate, the two are joined at their nearest common ancestor, which may
		// lie outside the range.
		Word root = (Word) rootList.get(0);
		for (int i = 1; i < rootList.size(); i++) {
			Word word = (Word) rootList.get(i);
			if (isRoot(word)) {
				root = word;
				break;
			} else if (isAncestorOf(root, word)) {
				root = word;
			} else if (isAncestorOf(word, root)) {
				; // continue
			} else { // there's no child-parent relationship.
				root = getCommonAncestor(word, root);
			}
		}
		return root;
	}

	/**
	 * Returns the set of edge words, which are to be considered as features, in
	 * the range. The edges of the dependency tree is composed of a word w that
	 * is contained in the context and has a parent node p that is NOT contained
	 * in the context. In such case, (w,p) is an edge and is a feature.
	 * <p>
	 * Also the root word in the tree can be a feature when the context overlaps
	 * with the whole range of the tree.
	 * 
	 * @param rootNode
	 *            the root word for the dependency tree
	 * @param words
	 *            the word array in the context.
	 * @return the list of edges that exit the context range.
	 */
	public static Set getEdgeWordSet(Word rootNode, Word[] words) {
		Set set = new HashSet();
		addToEdgeWordSet(rootNode, words, set);
		return set;
	}

	/**
	 * adds edge words that exit the context range to the set.
	 * 
	 * @param node
	 *            the root word of the dependency tree
	 * @param words
	 *            the words that are in the context
	 * @param set
	 *            the return set where exiting words are added.
	 * @return true either if the root is in the context range or one or more
	 *         descendant nodes of the node is in the context.
	 */
	private static boolean addToEdgeWordSet(Word node, Word[] words,
			Set set) {
		// Membership is decided by begin offset only (see isInArray), not by object identity.
		boolean isRootInRange = isInArray(node, words);
		boolean selfOrDescendantOfNodeInRange = isRootInRange;
		FSArray childNodes = node.getModifiers();

		// no children. This node exit the context range (the set of words).
		if (childNodes == null || childNodes.size() < 1) {
			// Leaf: report only whether the leaf itself is in the context.
			return isRootInRange;
		}
		// examine if the child nodes in the Range set and add to the set.

		// There's a chance that a child node in the range contains descendat
		// node in the output set (the chain propagated from the descendant
		// node) in a far left range. If there's a child node in the temp set,
		// the childNodes do not in the return edge node set.
		for (int i = 0; i < childNodes.size(); i++) {
			// Recurses first, so descendants add their own edges before this level decides about
			// childNode.
			Word childNode = (Word) childNodes.get(i);
			boolean selfOrDescadantOfChildInRange = addToEdgeWordSet(childNode,
					words, set);
			// childNode becomes an edge word only when this node is in context and nothing in
			// childNode's subtree is. The result is the first child to leave the context below an
			// in-context parent.
			if (!selfOrDescadantOfChildInRange && isRootInRange) {
				// no node from the childNode in the output set
				// e.g. a chain rooted at childNode is in the range.
				set.add(childNode);
			}
			// Propagates upward whether anything at or below this node is in context, which
			// controls edge creation by the parent.
			selfOrDescendantOfNodeInRange |= selfOrDescadantOfChildInRange;
		}
		return selfOrDescendantOfNodeInRange;
	}

	/**
	 * returns true if word is in wordArray
	 * 
	 * @param word
	 *            the word
	 * @param wordArray
	 *            the array of word that called 'in'
	 * @return true if word is in wordArray, false otherwise.
	 */
	public static boolean isInArray(Word word, Word[] wordArray) {
		for (int i = 0; i < wordArray.length; i++) {
			// Two words count as equal when their begin offsets match; end offsets and lex are
			// ignored.
			if (wordArray[i].getBegin() == word.getBegin())
				return true;
		}
		return false;

	}

	/**
	 * returns true if ancestor is an ancestor of decedant, false otherwise.
	 * 
	 * @param ancestor
	 *            the ancestor to be examined
	 * @param decedant
	 *            the decedant of the ancetor.
	 * @return true if ancestor is an ancestor of decedant.
	 */
	private static boolean isAncestorOf(Word ancestor, Word decedant) {
		// A word counts as its own ancestor. Callers in findHeadWord rely on this so identical
		// candidates do not trigger the common-ancestor branch.
		if (ancestor == decedant) {
			return true;
		}
		if (isRoot(ancestor)) {
			return false;
		}
		// Walks up from ancestor via getMod until it reaches decedant or a root. Despite the
		// parameter names, this checks whether decedant is reached by climbing from ancestor.
		return isAncestorOf((Word) ancestor.getMod(), decedant);
	}

	/**
	 * returns the common ancestor, which may be the root of word, of word1.
	 * 
	 * @param word
	 *            the word
	 * @param word1
	 *            the word
	 * @return the common ancestor of both. The type is Word.
	 */
	private static Word getCommonAncestor(Word word, Word word1) {
		// Starts from word's parent and climbs until reaching a root or a node that the climb from
		// word1 passes through. If no such node exists, the tree root is returned.
		Word ancestor = (Word) word.getMod();
		while (!isRoot(ancestor) && !isAncestorOf(word1, ancestor)) {
			ancestor = (Word) ancestor.getMod();
		}
		return ancestor;
	}

	/**
	 * returns true if the word is the root word. The root word is the word that
	 * has no mod (modifier?)
	 * 
	 * @param word
	 *            the word
	 * @return true if the word is the root in the dependency tree.
	 */
	private static boolean isRoot(Word word) {
		if (word.getMod() == null)
			return true;
		return false;
	}

	/**
	 * returns true if the word is in the indexes under the conditions defined
	 * by the range.
	 * 
	 * @param range
	 *            the range object
	 * @param indexes
	 *            word num to pos in string array
	 * @param word
	 *            the Word to be examined.
	 * @return true if the word is included in the range, false otherwise.
	 */
	public static boolean inRange(Range range, int[] indexes, Word word) {
		if (word == null)
			return false;
		// Containment test in text offsets: the word must start at or after the first indexed
		// position and end no later than one past the last.
		if ( indexes[range.begin] <= word.getBegin() &&
				word.getEnd() <= indexes[range.end - 1] + 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns consequent word ranges. The original range is kept if the range
	 * is consequent. When it is not, this function splits the original range
	 * into consequent ranges.
	 * <p>
	 * Consequence here means:
	 * 
	 * <pre>
	 * indexes[i] - indexes[i - 1] == 1
	 * </pre>
	 * 
	 * where i is any value in the range.
	 * 
	 * @param range
	 *            the range to be examined.
	 * @param indexes
	 *            the index array that describes positive relationship between
	 *            position in Word array and in the original string.
	 * @return the consequent rangs. The original range is kept if the range
	 *         itself is OK. Otherwise, the range is split into consequent
	 *         (index as word-index) ranges.
	 */
	public static Range[] getConsequentRanges(Range range, int[] indexes) {
		// range.end may equal indexes.length because it is exclusive.
		if (range.begin < 0 || range.end > indexes.length) {
			throw new IllegalArgumentException("The range " + range
					+ " specifies outside of indexes' range, [0.."
					+ indexes.length + "].");
		}

		List list = new ArrayList();
		int prev = range.begin;
		for (int i = range.begin + 1; i < range.end; i++) {
			// Splits where consecutive word indexes are more than one text position apart.
			// Example: indexes {3,4,5,9,10} over range [0,5) gives [0,3) and [3,5).
			if (indexes[i] - indexes[i - 1] > 1) {
				list.add(new Range(prev, i));
				prev = i;
			}
		}
		// The last open piece is always added, so the result is never empty, even when range.begin
		// equals range.end.
		list.add(new Range(prev, range.end));
		return (Range[]) (Range[]) list.toArray(new Range[list.size()]);
	}

	/**
	 * returns part of the document text comprised by the range.
	 * 
	 * @param range
	 *            the range object
	 * @param indexes
	 *            mapping from word index to string index
	 * @param jcas
	 *            the JCas object that keeps documentText
	 * @return the part of the document text comprised by the range.
	 */
	public static String getRangeString(Range range, int[] indexes, JCas jcas) {
		String str = jcas.getDocumentText().substring(indexes[range.begin],
				indexes[range.end - 1] + 1);
		return str;
	}

	/**
	 * returns the regular expression string for lex of the word object.
	 * 
	 * @param word
	 *            the word object that has lex string and possibly string
	 *            values.
	 * @param labeledRange
	 *            the labeled range of the entry features. The restriction of
	 *            creation of a feature must meet the following conditions :<li>
	 *            labeledRange of the Entry and the lex range of the Word is
	 *            disjoint and</li> <li>the Word is exactly matched in the range
	 *            </li>
	 * @param wordRange
	 *            lex range of the word
	 * @return a String object that denotes the regular expression for the lex
	 *         value of the word.
	 */
	private static String getLexRegexp(Word word, Range labeledRange,
			Range wordRange) {
		// The computed overlap is not used below; the regex depends only on the word.
		Range union = getUnion(labeledRange, wordRange);

		List replStrList = new ArrayList();
		// The lex always comes first, so a match on the lex form is tried before the covered text
		// and the sense lexes.
		replStrList.add(RegexUtils.quote(word.getLex()));

		String str = word.getCoveredText();
		if (str != null) {
			// if 'str' is not equal but partially overlaps with lex
			if (!replStrList.contains(str)) {
				replStrList.add(RegexUtils.quote(str));
			}
		}

		// Exact class comparison: subclasses of TAKMIWord do not contribute word-sense lexes.
		if (word.getClass() == TAKMIWord.class) {
			TAKMIWord tmword = (TAKMIWord) (TAKMIWord) word;
			FSArray wreps = tmword.getWordSenseList();
			for (int i = 0; wreps != null && i < wreps.size(); i++) {
				str = ((WordSense) wreps.get(i)).getLex();
				if (str != null && !replStrList.contains(str)) {
					replStrList.add(RegexUtils.quote(str));
				}
			}
		}
		// Each alternative is wrapped in a non-capturing group, for example (?:lex)|(?:covered).
		StringBuffer sbregex = new StringBuffer();
		sbregex.append("(?:");
		sbregex.append(StringUtils.concatenate(replStrList, ")|(?:"));
		sbregex.append(")");
		return sbregex.toString();
	}

	/**
	 * returns expression replacement regular expression for the given range
	 * that is considered as the entry.
	 * 
	 * @param defaultString
	 *            the default string for unreplaced part.
	 * @param labeledPositions
	 *            the labeled positions that contains replacement expressions
	 * @param labeledBegin
	 *            the begin value of the range
	 * @param labeledEnd
	 *            the end value of the range
	 * @return the String object of the regular expression for the replacement
	 *         expressions.
	 */
	public static String getExpressionReplacementRegexp(String defaultString,
			LabeledPositions labeledPositions, int labeledBegin, int labeledEnd) {
		return getStringExpressionReplacementRegexp(defaultString,
				labeledPositions, labeledBegin, labeledEnd, false);
	}

	/**
	 * returns expression replacement regular expression for the given range
	 * that is considered as the entry.
	 * 
	 * @param defaultString
	 *            the default string for unreplaced part.
	 * @param labeledPositions
	 *            the labeled positions that contains replacement expressions
	 * @param labeledBegin
	 *            the begin value of the range
	 * @param labeledEnd
	 *            the end value of the range
	 * @param trimSpaces
	 *            if false, spaces are preserved. Otherwise, spaces are removed
	 *            from both ends of the string.
	 * @return the String object of the regular expression for the replacement
	 *         expressions.
	 */
	public static String getStringExpressionReplacementRegexp(String defaultString, LabeledPositions labeledPositions, int labeledBegin, int labeledEnd, boolean trimSpaces) {

		// Returns null, not a pattern, when there are no replacements. Callers must handle null.
		ExpressionReplacement[] replacements = labeledPositions.getExpressionReplacements();
		if (replacements == null || replacements.length < 1)
			return null;

		int[] indexes = labeledPositions.getIndexes();

		List replStrList = new ArrayList();
		Range labeledRange = new Range(labeledBegin, labeledEnd);
		for (int i = 0; i < replacements.length; i++) {
			ExpressionReplacement replacement = replacements[i];
			// Converts word indexes of the replacement to a text-offset range [first offset, last
			// offset + 1).
			Range replacementRange = new Range(
					indexes[replacement.getBegin()], indexes[replacement
							.getEnd() - 1] + 1);
			// Replacements that do not overlap the labeled range are skipped.
			Range union = getUnion(labeledRange, replacementRange);
			if (union == null) {
				continue;
			}

			String[] strings = replacement.getStringList();
			for (int j = 0; strings != null && j < strings.length; j++) {
				String replacementString = strings[j];
				if (replacementString == null)
					continue;
				if (trimSpaces) {
					Matcher preMatcher = preceedingSpace
							.matcher(replacementString);
					replacementString = preMatcher.replaceFirst("");
					Matcher postMatcher = followingSpace
							.matcher(replacementString);
					replacementString = postMatcher.replaceFirst("");
				}
				// Empty strings (after optional trimming) and strings identical to defaultString
				// add nothing beyond the default alternative.
				if (replacementString.length() < 1) {
					continue;
				} else if (replacementString.equals(defaultString)) {
					continue;
				} if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "IUSC0045I", new Object[] {
							new Integer(union.begin), new Integer(union.end),
							new Integer(labeledRange.begin),
							new Integer(labeledRange.end),
							new Integer(replacementRange.begin),
							new Integer(replacementRange.end),
							replacementString });
				}

				StringBuffer regex = new StringBuffer();
				regex.append("(?:");
				// When the replacement starts inside the labeled range, the leading part of
				// defaultString up to the overlap is kept literally. Example: labeled [10,20),
				// overlap [13,20) keeps defaultString.substring(0,3). This assumes defaultString's
				// characters align one to one with text offsets.
				if (union.begin - labeledRange.begin > 0) {
					// labeled range : [...(.....]........)
					regex.append(RegexUtils.quote(defaultString.substring(0,
							union.begin - labeledRange.begin)));
				}
				regex.append(RegexUtils.quote(replacementString));
				// Likewise keeps the trailing defaultString characters past the overlap end.
				// Example: labeled [10,20), overlap [10,17) keeps the last 3 characters.
				if (labeledRange.end - union.end > 0) {
					// labeled range : (..[.....)........]
					regex.append(RegexUtils.quote(defaultString
							.substring(defaultString.length()
									- (labeledRange.end - union.end))));
				}
				regex.append(")");
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "IUSC0046I", new String(regex));
				}
				replStrList.add(new String(regex));
			}
		}

		if (replStrList.size() > 0) {
			StringBuffer sbregex = new StringBuffer();
			// defaultString is always the first alternative; replacement variants follow.
			sbregex.append("(?:(?:").append(RegexUtils.quote(defaultString)).append(")|");
			sbregex.append(StringUtils.concatenate(replStrList, "|"));
			sbregex.append(")");
			return sbregex.toString();
		} else {
			return null;
		}
	}

	/**
	 * returns regular expression for the 'word' that is replaced with 'replacement'.
	 * @param word the Word to be replaced
	 * @param labeledPositions the labeled positions that contains replacement expressions
	 * @return String object of regular expression for the word that is replaced
	 * with the replacement string.
	 * The returned expression has the following format:
	 * <pre>
	 * 	(regex for lex on the word)|(regex for non-overwrapping expression for the replacement)
	 * or if there's no replacement string
	 * 	(regex for lex)
	 * </pre>
	 **/
	public static String getLexExpressionReplacementRegexp(Word word, LabeledPositions labeledPositions) {

		ExpressionReplacement[] replacements = labeledPositions
				.getExpressionReplacements();
		int[] indexes = labeledPositions.getIndexes();
		// both ends are used to determine the range of the entry.
		Range labeledRange = new Range(indexes[0], indexes[indexes.length - 1]
				+ 1);
		Range wordRange = new Range(word.getBegin(), word.getEnd());

		if (replacements == null || replacements.length < 1)
			return getLexRegexp(word, labeledRange, wordRange);

		List replStrList = new ArrayList();
		for (int i = 0; i < replacements.length; i++) {
			ExpressionReplacement replacement = replacements[i];
			// Validated here because the indexes lookups below would otherwise fail with a less
			// descriptive exception.
			if (replacement.getBegin() < 0
					|| replacement.getEnd() > indexes.length) {
				throw new ArrayIndexOutOfBoundsException("replacement.getBegin():"
								+ replacement.getBegin() + " < 0 || replacement.getEnd():"
								+ replacement.getEnd() + " > "
								+ indexes.length);
			}
			Range replacementRange = new Range(
					indexes[replacement.getBegin()], indexes[replacement
							.getEnd() - 1] + 1);

			// Overlap of the word with the replacement in text offsets; null means the two are
			// disjoint.
			Range union = getUnion(wordRange, replacementRange);
			if (union == null) {
				// word range is disjoint with the replacement range
				continue;
			}

			// Adds the part of the word's covered text inside the overlap when it differs from the
			// full covered text.
			addSurfaceString(word, union, wordRange, replStrList);

			String[] strings = replacement.getStringList();
			for (int j = 0; strings != null && j < strings.length; j++) {
				String regex = getReplacementStringRegexp(word, strings[j],
						wordRange, replacementRange, union);
				if (regex == null)
					continue;
				else if (!replStrList.contains(regex)) {
					replStrList.add(regex);
				}
			}
		} // for (int i
		// The lex alternatives always come first, followed by the replacement alternatives.
		if (replStrList.size() > 0) {
			StringBuffer regex = new StringBuffer();
			regex.append("(?:");
			regex.append(getLexRegexp(word, labeledRange, wordRange));
			regex.append("|");
			regex.append(StringUtils.concatenate(replStrList, "|"));
			regex.append(")");
			return regex.toString();
		}
		return getLexRegexp(word, labeledRange, wordRange);
	}

	/**
	 * adds the surface form of the word in the union range to the replaceString list.
	 * @param word the Word object
	 * @param union the union range of the word and the labeled range.
	 * @param wordRange the range of the word in the original string
	 * @param replStrList the list of replacement strings.
	 */
	private static void addSurfaceString(Word word, Range union, Range wordRange, List replStrList) {
		String str = word.getCoveredText();
		if (str != null) {
			str = getUnionString(str, union, wordRange);
			if (str.length() > 0) {
				// A full-length surface form is skipped because getLexRegexp already supplies the
				// covered text.
				if (str.equals(word.getCoveredText())) {
					; // skip. It is already in the list
				} else {
					String regex = "(?:" + RegexUtils.quote(str) + ")";
					if (!replStrList.contains(regex)) {
						replStrList.add(regex);
					}
				}
			}
		}
	}

	/**
	 * returns the union part of the overlap in the str.
	 * @param str the string to be trimmed
	 * @param overlap the overlap range
	 * @param wordRange the whole range of the word in the original string.
	 * @return the substring of the argument str that is corresponding to the overlap. 
	 */
	public static String getUnionString(String str, Range overlap, Range wordRange) {
		// Converts the absolute overlap to offsets within str. This requires overlap to lie inside
		// wordRange and str to be as long as wordRange; otherwise substring throws.
		int begin = overlap.begin - wordRange.begin;
		int len = overlap.end - overlap.begin;
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "IUSC0047I", new Object[] {
					str.substring(begin, begin + len),
					new Integer(overlap.begin - wordRange.begin),
					new Integer(overlap.end - overlap.begin) });
		}
		return str.substring(begin, begin + len);
	}

	/**
	 * returns regular expression for the 'word' that may be replaced with
	 * 'replacement'. The returned expression has the following format:
	 * <pre>
	 * 	(?:regex for lex on the word)|(?:regex for non-overwrapping expression for the replacement)
	 * or if there's no replacement string
	 * 	(?:regex for lex)
	 * </pre>
	 * @param word the Word object to be searched in the replacement strings
	 * @param replacement the replacement string that corresponds to the word.
	 * @param wordRange the range of the word in the original string
	 * @param replacementRange the range of the replacement string in the original string
	 * @param union the union range of the wordRange and the replacementRange
	 * @return the regex expression for this replacement.
	 */
	private static String getReplacementStringRegexp(Word word,
			String replacement, Range wordRange, Range replacementRange,
			Range union) {

		String lex = word.getLex();
		// The word's text overlap with the replacement's source span.
		int overlapBegin = Math.max(word.getBegin(), replacementRange.begin);
		int overlapEnd = Math.min(word.getEnd(), replacementRange.end);
		int overlapLen = (overlapEnd - overlapBegin);
		int replacementLen = replacementRange.end - replacementRange.begin;

		if (replacement == null)
			return null;
		Matcher preMatcher = preceedingSpace.matcher(replacement);
		replacement = preMatcher.replaceFirst(""); // remove preceeding spaces
		Matcher postMatcher = followingSpace.matcher(replacement);
		replacement = postMatcher.replaceFirst(""); // remove following spaces
		// A replacement that is empty after trimming, or equal to the lex, gives no extra
		// alternative and returns null.
		if (replacement.length() < 1)
			return null;
		else if (replacement.equals(lex))
			return null;
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "IUSC0048I", new Object[] {
					new Integer(union.begin), new Integer(union.end),
					new Integer(wordRange.begin), new Integer(wordRange.end),
					new Integer(replacementRange.begin),
					new Integer(replacementRange.end), replacement });
		}
		StringBuffer regex = new StringBuffer();
		// where the part of the string corresponding the word (overlap range)
		// starts from in the replacementRange and its length.
		int indexes = 0;
		int len = 0;
		// The word covers the whole replacement span, so the entire replacement string is used.
		if (overlapBegin == replacementRange.begin && overlapEnd == replacementRange.end
				) {
			// the word exactly corresponds the replacement range
			len = replacement.length();
		} else if (replacementLen <= replacement.length()) {
			// the replacement range is smaller than the replacement string
			len = overlapLen * (replacement.length() / replacementLen);
			// The replacement is at least as long as its source span. Each source character maps
			// to replacement.length()/replacementLen characters. The remainder goes to the first
			// segment: added to its length, or added to the offset of later segments. Example:
			// span [10,14), replacement of 10 characters, ratio 2, remainder 2. A word at [10,12)
			// gives len 4+2=6 at offset 0. A word at [12,14) gives len 4 at offset 4+2=6.
			indexes = (overlapBegin - replacementRange.begin)
					* (replacement.length() / replacementLen);
			if (overlapBegin == replacementRange.begin) {
				// first processed
				len += replacement.length() % replacementLen;
			} else {
				indexes += replacement.length() % replacementLen;
			}
		} else if (overlapBegin == replacementRange.begin) {
			// start from the head of the replacement range
			len = replacement.length();
		} else {
			// outside of the range. skip.
		}
		// No portion is assigned when the replacement is shorter than its span and the word does
		// not start at the span's start.
		if (len == 0)
			return null;
		// Clamps so that substring stays within the replacement string.
		indexes = Math.max(0, indexes);
		len = Math.min(replacement.length() - indexes, len);
		regex.append("(?:").append(
				RegexUtils.quote(replacement.substring(indexes, indexes + len)))
				.append(")");
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "IUSC0049I", new Object[] { lex, regex });
		}
		return new String(regex);
	}

	/**
	 * returns an intersection of first and second.
	 * 
	 * @param first the first range
	 * @param second the second range.
	 * @return the intersection range of first and second.
	 */
	public static Range getUnion(Range first, Range second) {
		// Computes the overlap (intersection) of two half-open ranges. Ranges that only touch,
		// such as [0,5) and [5,8), give null.
		int b = Math.max(first.begin, second.begin);
		int e = Math.min(first.end, second.end);
		if (b >= e) {
			return null;
		}
		return new Range(b, e);
	}

	/**
	 * returns the CategoryIdFeatureVectorIdPair that matches with
	 * the categoryId in the pairs array of the CategoryIdFeatureVectorIdPair objects.
	 * @param pairs the CategoryIdFeatureVectorIdPair array to be searched
	 * @param categoryId the category id that is examined.
	 * @return the CategoryIdFeatureVectorIdPair object that matches with the
	 * categoryId.
	 */
	public static CategoryIdFeatureVectorIdPair findByCategoryId(CategoryIdFeatureVectorIdPair[] pairs, int categoryId) {
		for (int i = 0; i < pairs.length; i++) {
			// Returns the first matching pair, or null if none matches.
			if (pairs[i].getCategoryId() == categoryId) return pairs[i];
		}
		return null;
	}

	/**
	 * returns word index ranges grouped by the sentences they belong to.
	 * @param indexes mapping from word index to string index
	 * @param jcas the JCas object that contains sentence information.
	 * @return ranges of word indexes, one per sentence.
	 */
	public static Range[] getIntraSentenceRanges(int[] indexes, JCas jcas) {

		FSIterator iter = jcas.getJFSIndexRepository()
				.getAnnotationIndex(Sentence.type).iterator();
		List list = new ArrayList();
		int begin = 0;
		// Word indexes are consumed in order. Sentences that do not contain the next unconsumed
		// word are skipped, so sentences and words must both be in ascending text order.
		while (iter.hasNext() && begin < indexes.length) {
			Sentence sentence = (Sentence) iter.next();
			int sentenceBegin = sentence.getBegin();
			int sentenceEnd = sentence.getEnd();
			// A sentence that does not contain indexes[begin] is skipped. If the next word lies in
			// no sentence, the loop stops only when sentences run out, and the remaining words get
			// no range.
			if (!inRange(sentenceBegin, sentenceEnd, indexes[begin]))
				continue;
			int i = begin + 1;
			// Extends the range while consecutive words stay inside the same sentence's [begin,
			// end).
			while (i < indexes.length && inRange(sentenceBegin, sentenceEnd,
					indexes[i])) {
				i++;
			}
			list.add(new Range(begin, i));
			begin = i;
		}
		return (Range[]) (Range[]) list.toArray(new Range[list.size()]);
	}

	/**
	 * the begin and end values are implicitly used as [begin, end). 
	 * @param begin the begin value of the range.
	 * @param end the end value of the range.
	 * @param textProcessed the text position to be examined.
	 * @return true if the textProcessed is inside of the range.
	 */
	private static boolean inRange(int begin, int end, int textProcessed) {
		// Half-open test: end itself is outside.
		if (begin <= textProcessed && textProcessed < end) {
			return true;
		} 
		return false;
	}
}
