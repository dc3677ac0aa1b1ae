/*
 * Dictionary-editor filter named hiragana_filter: match hands each entry string to isHiraganaOnly,
 * which walks it one char at a time and rejects at the first char that is neither in the Hiragana
 * Unicode block nor connector or dash punctuation.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.viewcontrol;

import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.StringMatchFilteringOperation;

/**
 * Keeps entries made only of Hiragana-block characters plus connector and dash punctuation; null
 * or empty never matches.
 */
public class HiraganaFilteringOperation extends StringMatchFilteringOperation 
{
    private static final String name = "hiragana_filter";

    public HiraganaFilteringOperation()
    {
    }

    public String getName()
    {
        return name;
    }

    protected boolean match(String a)
    {
        return isHiraganaOnly(a);
    }
    
    private static final boolean isHiraganaOnly(String str)
    {
        if(str == null || str.length() < 1)
            return false;
        for(int i=0; i<str.length(); i++)
        {
            final char ch = str.charAt(i);
            final Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
            final int type = Character.getType(ch);
            
            // Example: "さくら_" passes because "_" is connector punctuation and "さくら-" because "-"
            // is dash punctuation, while "さくらA" fails at "A".
            if((ub == Character.UnicodeBlock.HIRAGANA) ||
               (type == Character.CONNECTOR_PUNCTUATION) ||
               (type == Character.DASH_PUNCTUATION) )
                continue;
            else
                return false;
        }
        return true;
    }
}
