/*
 * Filter, supplied to its StringMatchFilteringOperation base through match, that accepts non-empty
 * strings made only of Latin letters, digits and connector, dash or other punctuation. Each
 * character must be in Basic Latin or in the fullwidth range from ！ to ～.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.viewcontrol;

import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.StringMatchFilteringOperation;

public class AlphaNumericFilteringOperation extends StringMatchFilteringOperation 
{
    private static final String name = "alphanumeric_filter";
    /**
     * This range, U+FF01 to U+FF5E, holds the fullwidth forms of ASCII "!" through "~".
     */
    private static final char startFullLatin = '！';
    private static final char endFullLatin = '～';

    public AlphaNumericFilteringOperation()
    {
    }

    public String getName()
    {
        return name;
    }

    protected boolean match(String a)
    {
        return isAlphaNumericOnly(a);
    }
    
    private static final boolean isAlphaNumericOnly(String str)
    {
        // Null and empty strings never match.
        if(str == null || str.length() < 1)
            return false;
        for(int i=0; i<str.length(); i++)
        {
            final char ch = str.charAt(i);
            
            // Both tests must hold for every character. "A-1" and "ＡＢ" match, but "A 1", "a+b" and
            // "$5" fail, because space, math and currency symbols are not counted as punctuation
            // here.
            if((isLatin(ch)) &&
               (Character.isLetterOrDigit(ch) || isPunctuation(ch)) )
                continue;
            else
                return false;
        }
        return true;
    }

    private static final boolean isLatin(char ch)
    {
        if(Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.BASIC_LATIN)
            return true;
        else if(startFullLatin <= ch && ch <= endFullLatin)
            return true;
        return false;
    }
    
    private static final boolean isPunctuation(char ch)
    {
        final int type = Character.getType(ch);
        
        if(type == Character.CONNECTOR_PUNCTUATION ||
           type == Character.DASH_PUNCTUATION ||
           type == Character.OTHER_PUNCTUATION)
            return true;
        else
            return false;
    }
}
