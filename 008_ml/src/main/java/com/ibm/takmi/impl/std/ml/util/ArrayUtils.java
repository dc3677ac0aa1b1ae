/*
 * Sums and means over int and double arrays, with overloads that leave out the element at position
 * ngExp.
 */
package com.ibm.takmi.impl.std.ml.util;

public class ArrayUtils {
	
	public static final int accumulate(int[] array, int initial) {
		for (int i = 0; i < array.length; i++) {
			initial += array[i];
		}
		return initial;
	}
	
	/**
	 * Adds every element except the one at ngExp to initial; an ngExp outside the array leaves
	 * nothing out, e.g. {1,2,3} with ngExp 1 and initial 0 gives 4.
	 */
	public static final int accumulate(int[] array, int initial, int ngExp) {
		for (int i = 0; i < array.length; i++) {
			if (i != ngExp) {
				initial += array[i];
			}
		}
		return initial;
	}

	public static final double accumulate(double[] array, double initial) {
		for (int i = 0; i < array.length; i++) {
			initial += array[i];
		}
		return initial;
	}	
	
	public static final double average(int[] array) {
		int sum = 0;
		for (int i = 0; i < array.length; i++) {
			sum += array[i];
		}
		// An empty array gives 0.0 divided by 0, so the result is NaN.
		return ((double) sum) / array.length;
	}
	
	public static final double average(double[] array) {
		double sum = 0;
		for (int i = 0; i < array.length; i++) {
			sum += array[i];
		}
		return sum / array.length;
	}
		
	public static final double average(double[] array, int ngExp) {
		double sum = 0;
		for (int i = 0; i < array.length; i++) {
			if (i != ngExp) {
				sum += array[i];
			}
		}
		// The divisor drops by one only when ngExp is a real index, e.g. {2,4,6} with ngExp 0
		// gives 10/2 = 5, while ngExp -1 gives 12/3 = 4.
		return sum / (ngExp >= 0 && ngExp < array.length ? array.length - 1 : array.length);
	}

}
