package com.ibm.takmi.ie.categorizer.feature;

import com.ibm.lal.Word;

import java.util.Comparator;

/**
 * Comparator of words.
 */
class WordComparator implements Comparator {
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		// Orders words by begin offset. The subtraction is safe only while offsets stay
		// non-negative and well below the int range.
		return ((Word) o1).getBegin() - ((Word) o2).getBegin();
	}
}
