/*
 * Writes int and double matrices and int vectors to a PrintStream, one row per line with single
 * spaces between values. Doubles go through one shared DecimalFormat, which format(double) also
 * exposes.
 */
package com.ibm.takmi.impl.std.ml.util;

import java.io.PrintStream;
import java.text.DecimalFormat;

public class MatrixPrinter {

    /**
     * Two fraction digits, at least two integer digits and a plus sign for positives, so 3.14159
     * prints as +03.14 and -0.5 as -00.50; grouping and separators follow the default locale.
     */
    private static final transient DecimalFormat format;
    static {
        format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        format.setMinimumIntegerDigits(2);
        format.setPositivePrefix("+");
    }
	
    public static final void print(PrintStream out, double[][] matrix) {
    	for(int i = 0; i < matrix.length; i++) {
    		for(int j = 0; j< matrix[i].length; j++) {
    			// The space goes only before columns after the first, so rows have no trailing
    			// space; rows may differ in length.
    			if(j != 0) out.print(" ");
    			out.print(format.format(matrix[i][j]));
    		}
    		out.println();
    	}
    }

    public static final void print(PrintStream out, int[][] matrix) {
    	for(int i = 0; i < matrix.length; i++) {
    		for(int j = 0; j< matrix[i].length; j++) {
    			if(j != 0) out.print(" ");
    			out.print(matrix[i][j]);
    		}
    		out.println();
    	}
    }

	public static final void print(PrintStream out, int[] vector) {
		for(int i =0; i< vector.length; i++) {
			if(i != 0) out.print(" ");
			out.print(vector[i]);
		}
		out.println();
	}

	public static final String format(double d) {
		return format.format(d);
	}
}
