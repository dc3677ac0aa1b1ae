package com.ibm.takmi.ie.categorizer.feature;

import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.nlp.categorizer.feature.StringFeature;
import com.ibm.takmi.util.RegexUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.jcas.JCas;

public class StringFeatureBuilder {
	
	private static final Logger logger = Logger.getLogger(
		StringFeatureBuilder.class.getName(), "com.ibm.takmi.docat.resource.Messages");
	
	/**
	 * Build a feature from a given range.
	 * @param range target range.
	 * @param labeledPositions positions that have to be replaced by an expression matching pattern.
	 * @param aJCas CAS.
	 * @return a feature.
	 */
	public static StringFeature build(Range range, LabeledPositions labeledPositions, JCas aJCas) {
		return new StringFeature(createPattern(range, labeledPositions, aJCas));
	}

	/**
	 * Create pattern from a given range.
	 * @param range target range.
	 * @param labeledPositions positions that has to be replaced by an expression matching pattern.
	 * @param aJCas CAS.
	 * @return pattern.
	 */
	private static String createPattern(Range range, LabeledPositions labeledPositions, JCas aJCas) {
		// The positions array is passed into the lookup below, which may adjust it to morpheme
		// boundaries; the ranges and substrings that follow read it afterwards.
		int[] positions = labeledPositions.getIndexes();
		
		// Calculate the indexes of the morphemes that includes the positions.
		FeatureUtils.findAnnotatedStringsInRange(range, positions, aJCas);
		
		// Calculate the consequent ranges.
		Range[] consequentRanges = FeatureUtils.getConsequentRanges(range, positions);
		
		String[] consequentStrings = new String[consequentRanges.length];
		
		String text = aJCas.getDocumentText();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < consequentRanges.length; ++i) {
			// Neighbouring ranges are joined with a lazy wildcard so the pattern matches them in
			// order with the shortest gap between them.
			if (i != 0) {
				buf.append(".*?");
			}
			// Range indexes point into positions, and end is exclusive, so the substring runs from
			// the first position to one past the last.
			String string = text.substring(positions[consequentRanges[i].begin], positions[consequentRanges[i].end - 1] + 1);
			
			// Replace all the expressions contained in this string.
			String pattern = FeatureUtils.getExpressionReplacementRegexp(string, labeledPositions, positions[consequentRanges[i].begin], positions[consequentRanges[i].end - 1] + 1);
			// A null result means the substring holds no labeled expression, so the literal text
			// is used. Regex metacharacters in it are quoted.
			if (pattern != null) {
				buf.append(pattern);
			} else {
				buf.append(RegexUtils.quote(string));
			}
		}
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "IUSC0104I", buf);
        }
		return new String(buf);
	}

}
