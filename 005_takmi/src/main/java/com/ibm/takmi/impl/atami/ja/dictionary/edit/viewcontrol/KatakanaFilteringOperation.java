/*
 * Filter that accepts non-empty strings whose characters are all in the Katakana Unicode block or
 * are connector or dash punctuation.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.viewcontrol;

import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.StringMatchFilteringOperation;

public class KatakanaFilteringOperation extends StringMatchFilteringOperation 
{
    private static final String name = "katakana_filter";

    public KatakanaFilteringOperation()
    {
    }

    public String getName()
    {
        return name;
    }

    protected boolean match(String a)
    {
        return isKatakanaOnly(a);
    }
    
    private static final boolean isKatakanaOnly(String str)
    {
        // Null and empty strings never match.
        if(str == null || str.length() < 1)
            return false;
        for(int i=0; i<str.length(); i++)
        {
            final char ch = str.charAt(i);
            final Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
            final int type = Character.getType(ch);
            
            // "データ" matches because the prolonged sound mark is in the Katakana block. Halfwidth
            // "ﾃﾞｰﾀ" fails because its characters sit in the Halfwidth and Fullwidth Forms block.
            if((ub == Character.UnicodeBlock.KATAKANA) ||
               (type == Character.CONNECTOR_PUNCTUATION) ||
               (type == Character.DASH_PUNCTUATION) )
                continue;
            else
                return false;
        }
        return true;
    }
}
