package com.ibm.takmi.util;

import java.util.regex.Pattern;

public class RegexUtils
{
    /**
     * Matches the characters . \ * ? [ ] ( ) { } + ^ $ | and captures each one so it can be escaped.
     */
    private final static Pattern regexpSpecfialChars = Pattern.compile("([.\\\\*?\\[\\](){}+^$|])");
    public static String quote(String s)
    {
        // In the replacement, "\\\\" is one literal backslash followed by group 1, so "a.b"
        // becomes "a\.b". Characters outside that class pass through
        // unchanged.
        return regexpSpecfialChars.matcher(s).replaceAll("\\\\$1");
    }
}
