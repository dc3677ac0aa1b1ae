/*
 * Holds shared string constants: the yes and no flag values and three parameter-name keys.
 */
package com.ibm.takmi.ie.config;

public class DoCatConstants {
    public static final String VAL_YES = "yes";
    public static final String VAL_NO = "no";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_BIAS_SCALE = "bias_scale";
    public static final String PARAM_SKEWNESS_SCALE = "skewness_scale";
}
