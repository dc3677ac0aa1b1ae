package com.ibm.takmi.impl.std.ml.io;

import java.util.Collection;
import java.util.Iterator;

/**
 * IO Utilities
 */
public class ReaderUtils {
	/**
	 * Removes comment
	 * 
	 * @param line line containing "#"
	 * @return line
	 */
	public static String removeComment(final String line) {
		// Everything from the first "#" on is dropped, so a "#" can never appear inside data.
		final int i = line.indexOf("#");
		final String result;
		if(i != -1) {
			result = line.substring(0, i);
		} else {
			result = line;
		}
		return result;
	}
	
	/**
	 * Returns comment
	 * 
	 * @param line line containing "#"
	 * @return comment
	 */
	public static String getComment(final String line) {
		final int i = line.indexOf("#");
		final String result;
		// A "#" as the final character yields an empty comment rather than a substring past the
		// end.
		if((i != -1) && (i + 1 < line.length())) {
			result = line.substring(i + 1);  
		} else {
			result = "";
		}
		return result;
	}
	
	/**
	 * Makes int array
	 * 
	 * @param in Collection of Integer
	 * @return int Array
	 */
	public static int[] toIntArray(final Collection in) {
		final int[] result = new int[in.size()];
		int i = 0;
		for(Iterator it = in.iterator(); it.hasNext(); ) {
			// Each element must be an Integer; anything else throws ClassCastException.
			result[i++] = ((Integer) it.next()).intValue();
		}
		return result;
	}
}
