/*
 * Computes the upper tail P(X >= k) of a binomial distribution with n trials and success
 * probability p. integralFromK settles the degenerate cases and sums terms exactly for n up to 50.
 * Above that it uses a Poisson approximation when either the expected successes or the expected
 * failures fall below 5, and a normal approximation otherwise. combination supplies the starting
 * coefficient for the exact sum, and main compares the methods, times the exact sum and answers
 * interactive queries.
 */
package com.ibm.takmi.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class BinomialDistribution
{
	public static double integralFromK( int n, double p, int k){
		// With no trials or p of 0 the count is always 0, so the tail is 1 exactly when k <= 0.
		if ( (n == 0) || (p == 0))
			return (k <= 0) ? 1 : 0;
		
		if (p == 1){
			if ( k <= n)
				return 1;
			else
				return 0;
		}
		
		if ( n <= 50)
			return integralFromKDirect( n, p, k);
		else
			if ( (n * p) < 5)
				return integralFromKPoisson( n, p, k);
			else
				if ( (n * (1 - p)) < 5)
					return 1 - integralFromKPoisson( n, 1 - p, n + 1 - k);
				else
					return integralFromKNormal( n, p, k);
	}

	private static double integralFromKDirect( int n, double p, int k){
		// For k below n/2 the complement is taken through the failure count, so the sum starts at
		// n + 1 - k, which is above n/2 and cannot recurse again; n = 30, k = 10 becomes 1 minus
		// the tail from 21 with probability 1 - p.
		if ( (k * 2) < n)
			return (k <= 0) ? 1 : (1 - integralFromKDirect( n, 1 - p, n + 1 - k));
		if ( k > n )
			return 0;

		double q = 1 - p;
		double[] p_power = new double[n - k + 1];
		double[] q_power = new double[n - k + 1];
		// p_power[i] holds p^(k+i) and q_power[i] holds q^(n-k-i), filled from opposite ends in
		// one loop.
		p_power[0] = Math.pow( p, k);
		q_power[n - k] = 1;
		for ( int i = 0; i < (n - k); i++){
			p_power[i + 1] = p_power[i] * p;
			q_power[n - k - i - 1] = q_power[n - k - i] * q;
		}
		long combination = combination( n, k);
		double integral_from_k = combination * p_power[0] * q_power[0];
		for ( int i = 0; i < (n - k); i++){
			// Steps C(n, k+i) to C(n, k+i+1) with an exact integer division. For n = 4, p = 0.5, k
			// = 3 the terms are 4 * 0.125 * 0.5 and 1 * 0.0625 * 1, giving 0.3125.
			combination = combination * (n - k - i) / (k + i + 1);
			integral_from_k += combination * p_power[i + 1] * q_power[i + 1];
		}
		return integral_from_k;
	}

	private static double integralFromKNormal( int n, double p, int k){
		// Normal approximation with mean np and deviation sqrt(np(1-p)), evaluated at k itself.
		return NormalDistribution.integralFromXToInfinity( k, n * p, Math.sqrt( n * p * (1 - p)));
	}

	private static double integralFromKPoisson( int n, double p, int k){
		return PoissonDistribution.integralFromKToInfinityForSmallLambda( n * p, k);
	}

	/**
	 * Combination(n,k) n_C_k
	 **/
	public static long combination( int n, int k){
		if ( n < 0)
			return 0;
		if ( n == 0)
			return ( k == 0) ? 1 : 0;
		if ( k < 0)
			return 0;
		if ( k == 0)
			return 1;
		long combination_n_from_n_k = 1;
		for ( int i = 0; i < k; i++){
			// After step i the value is C(n, i+1), so each division is exact: for C(5, 2) the
			// steps are 5 / 1 = 5, then 5 * 4 / 2 = 10. When k > n a factor n - n = 0 makes the
			// result 0. The product before dividing must fit in a long.
			combination_n_from_n_k = (combination_n_from_n_k * (n - i)) / (1 + i);
		}
		return combination_n_from_n_k;
	}

	public static void main( String[] args) throws Exception{
		compare( 30, 0.5, 0);
		compare( 30, 0.5, 1);
		compare( 30, 0.5, 10);
		compare( 30, 0.5, 15);
		compare( 30, 0.5, 20);
		compare( 30, 0.5, 29);
		compare( 30, 0.5, 30);
		compare( 30, 0.2, 0);
		compare( 30, 0.2, 1);
		compare( 30, 0.2, 10);
		compare( 30, 0.2, 15);
		compare( 30, 0.2, 20);
		compare( 30, 0.2, 29);
		compare( 30, 0.2, 30);
		compare( 30, 0.8, 0);
		compare( 30, 0.8, 1);
		compare( 30, 0.8, 10);
		compare( 30, 0.8, 15);
		compare( 30, 0.8, 20);
		compare( 30, 0.8, 29);
		compare( 30, 0.8, 30);
		compare( 30, 0.05, 0);
		compare( 30, 0.05, 1);
		compare( 30, 0.05, 10);
		compare( 30, 0.05, 15);
		compare( 30, 0.05, 20);
		compare( 30, 0.05, 29);
		compare( 30, 0.05, 30);
		compare( 50, 0.5, 0);
		compare( 50, 0.5, 1);
		compare( 50, 0.5, 10);
		compare( 50, 0.5, 15);
		compare( 50, 0.5, 20);
		compare( 50, 0.5, 49);
		compare( 50, 0.5, 50);
		compare( 50, 0.2, 0);
		compare( 50, 0.2, 1);
		compare( 50, 0.2, 10);
		compare( 50, 0.2, 15);
		compare( 50, 0.2, 20);
		compare( 50, 0.2, 49);
		compare( 50, 0.2, 50);
		compare( 50, 0.8, 0);
		compare( 50, 0.8, 1);
		compare( 50, 0.8, 10);
		compare( 50, 0.8, 15);
		compare( 50, 0.8, 20);
		compare( 50, 0.8, 49);
		compare( 50, 0.8, 50);
		compare( 50, 0.05, 0);
		compare( 50, 0.05, 1);
		compare( 50, 0.05, 10);
		compare( 50, 0.05, 15);
		compare( 50, 0.05, 20);
		compare( 50, 0.05, 49);
		compare( 50, 0.05, 50);
		// Times 100000 exact evaluations with random n below 50 and k clamped to n.
		long time_begin = System.currentTimeMillis();
		double integral;
		for ( int i = 0; i < 100000; i++){
			int n = (int)(Math.random() * 50);
			double p = Math.random();
			int k =  (int)(Math.random() * 50);
			if ( k > n)
				k = n;
			integral = integralFromKDirect( n, p, k);
		}
		long time_end = System.currentTimeMillis();
		System.err.println( "TIME=" + (time_end - time_begin));
		long combination_n_from_n_k;
		BufferedReader stdin = new BufferedReader( new InputStreamReader( System.in));
		String s = null;
		// Reads lines of the form n k until q or end of input, then lines of the form n p k the
		// same way; each line needs every token.
		while ( 
			((s = BatchUtil.prompt( stdin, System.err, "INPUT n AND k")) != null) &&
			!"q".equals( s)
		){
			StringTokenizer st = new StringTokenizer( s);
			int n = Integer.parseInt( st.nextToken());
			int k = Integer.parseInt( st.nextToken());
			combination_n_from_n_k = combination( n, k);
			System.err.println( "COMBINATION(" + n + "," + k + ")="  + combination_n_from_n_k);
		}
		double p;
		while ( 
			((s = BatchUtil.prompt( stdin, System.err, "INPUT n AND p AND k")) != null) &&
			!"q".equals( s)
		){
			StringTokenizer st = new StringTokenizer( s);
			int n = Integer.parseInt( st.nextToken());
			p = Double.parseDouble( st.nextToken());
			int k = Integer.parseInt( st.nextToken());
			integral = integralFromKDirect( n, p, k);
			System.err.println( "INTEGRAL_FROM_" + k + "=" + integral);
		}
	}

	/**
	 * Prints the exact, normal and Poisson results for the same arguments so that their agreement
	 * can be checked.
	 */
	private static void compare( int n, double p, int k){
		System.err.println( "n=" + n + " p=" + p + " k=" + k);
		System.err.println( "DIRECT: " + integralFromKDirect( n, p, k));
		System.err.println( "NORMAL: " + integralFromKNormal( n, p, k));
		System.err.println( "POISSON: " + integralFromKPoisson( n, p, k));
		System.err.println();
	}
}

// end of file
