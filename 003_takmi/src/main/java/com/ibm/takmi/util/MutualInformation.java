/*
 * Estimates a mutual-information-style ratio from document counts, discounting small samples.
 * Three bisection searches each find a probability at which BinomialDistribution.integralFromK,
 * for a given count and dacDocs, crosses 1 - confidence. The last two of these probabilities are
 * rescaled and combined by a geometric mean, and the product with the first is divided by the
 * product of the two marginal frequencies. main reads tab-separated counts from standard input and
 * prints the plain ratio next to the estimate.
 */
package com.ibm.takmi.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 *
 *   MutualInformation.<br>
 *<br>
 */

public class MutualInformation
{
    private static final double DEFAULT_CONFIDENCE_COEFFICIENT = 0.90d;

    // LOG(error) <= -13
    private static final double ERROR = 1.0E-13d;
    
    /**
     * Math.log(1e-13) is about -29.9, so the cast and negation give 29 bisection steps, which
     * narrow each interval to 2^-29 of [0,1].
     */
    private static final int BINARY_SEARCH_TIME = -(int)Math.log(ERROR);

    /**
     * Return estimated CORRELATION_VALUE with confidence coefficient.
     *
     */

    public static double getMutualInformation(int dacDocs, int aDocs, int cDocs, int docs, double confidence) {

        if (docs <= 0)
            return 0.0d;

        if (aDocs <= 0 && cDocs <=0)
            return 0.0d;

        // A zero or negative count returns 0 instead of dividing by zero or searching on an empty
        // sample.
        if (aDocs <= 0 || cDocs <= 0 || dacDocs <= 0)
            return 0.0d;

        // 1. estimate shpy

        double smin = 0.0d, smax = 1.0d, shpy = 0.0d;
        shpy = (smin + smax) / 2;
        for(int i = 0; i < BINARY_SEARCH_TIME; ++i) {
            // With the default confidence of 0.90 the bound is 0.1; a result above it lowers the
            // upper end of the interval, otherwise the lower end rises.
            if (BinomialDistribution.integralFromK(docs, shpy, dacDocs) > 1 - confidence) {
                smax = shpy;
                shpy = (smin + smax) / 2;
            } else {
                smin = shpy;
                shpy = (smin + smax) / 2;
            }
        }

        // 2. estimate shpxy
        
        double pxmin = 0.0d, pxmax = 1.0d, pxval = 0.0d;
        pxval = (pxmin + pxmax) / 2;
        for(int i = 0; i < BINARY_SEARCH_TIME; ++i) {
            if (BinomialDistribution.integralFromK(aDocs, pxval, dacDocs) > 1 - confidence) {
                pxmax = pxval;
                pxval = (pxmin + pxmax) / 2;
            } else {
                pxmin = pxval;
                pxval = (pxmin + pxmax) / 2;
            }
        }
        // Dividing by dacDocs/aDocs scales pxval by aDocs/dacDocs; for example, dacDocs=10 and
        // aDocs=100 multiply it by 10.
        double shpx = pxval / ((double)dacDocs / aDocs);

        double pymin = 0.0d, pymax = 1.0d, pyval = 0.0d;
        pyval = (pymin + pymax) / 2;
        for(int i = 0; i < BINARY_SEARCH_TIME; ++i) {
            if (BinomialDistribution.integralFromK(cDocs, pyval, dacDocs) > 1 - confidence) {
                pymax = pyval;
                pyval = (pymin + pymax) / 2;
            } else {
                pymin = pyval;
                pyval = (pymin + pymax) / 2;
            }
        }
                
        double shpy2 = pyval / ((double)dacDocs / cDocs);
        // Geometric mean of the two rescaled estimates. The return then divides shpy*shpxy by
        // (aDocs/docs)*(cDocs/docs), for example 0.1*0.05 = 0.005 for aDocs=100, cDocs=50 and
        // docs=1000.
        double shpxy = Math.sqrt(shpx * shpy2);

        // 3. return MUTUAL_INFORMATION
        
        return shpy * shpxy/((double)aDocs/docs*((double)cDocs/docs));
    }


    /**
     * Return estimated MUTUAL_INFORMATION with confidence coefficient.
     *
     * MUTUAL_INFORMATION = (DnX / D) / (nX / D * nXY / nX) = DnX / (nX*nXY/D)
     *
     * estimated MUTUAL_INFORMATION 
     * => estimated lower bound of PXY with confidence coefficient CONFIDENCE
     * => ( 1 - CONFIDENCE ) quantile of binomial distribution (S > (1 - PXY)^D)
     * => B = S * PXY, MI' = S * PXY / (nX * nXY / D)
     */

    public static double getMutualInformation(int dacDocs, int aDocs, int cDocs, int docs) {

        // Uses a confidence of 0.90.
        return getMutualInformation(dacDocs, aDocs, cDocs, docs, DEFAULT_CONFIDENCE_COEFFICIENT);
    }

    public static void main(String[] args)
        throws Exception {
      
        String arg = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        // Loops until end of input or a line reading "q"; a parse failure or missing token prints
        // one error line and the loop continues.
        while((arg = BatchUtil.prompt(br,System.err,"DOCS_AB<TAB>DOCS_A<TAB>DOCS_B<TAB>DOCS<TAB>CONFIDENCE(\"q\"_TO_QUIT)")) != null &&
              !"q".equals(arg)){
            
            StringTokenizer t = new StringTokenizer(arg,"\t");
            
            try{
                int dacDocs = Integer.parseInt(t.nextToken());
                int aDocs = Integer.parseInt(t.nextToken());
                int cDocs = Integer.parseInt(t.nextToken());
                int docs = Integer.parseInt(t.nextToken());
                double confidence = Double.parseDouble(t.nextToken());

                System.err.println("DIRECT_VALUE="+(dacDocs * docs / (aDocs * cDocs)));
                System.err.println("ESTIMATED_VALUE="+getMutualInformation(dacDocs,aDocs,cDocs,docs,confidence));
            }catch(Exception e){
                System.err.println("ERROR: WRONG_NUMBER_FORMAT");
            }
        }
        
        System.err.println("FINISHED");
    }
}
