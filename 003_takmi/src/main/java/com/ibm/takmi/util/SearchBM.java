/*
 * Finds the first place a fixed key occurs in a char array or StringBuffer using
 * Boyer-Moore-Horspool shifts. The constructor stores the key and fills a shift table once. After
 * that, indexOf only reads the key and the table, so one instance can serve many searches. Both
 * indexOf forms share the same scan and differ only in how they read characters.
 */
package com.ibm.takmi.util;

public class SearchBM 
{
    
    private static final int NOT_FOUND = -1;
    /**
     * Holds one shift per possible char value, 65536 ints for each instance.
     */
    private final int skip [] = new int [0x10000]; 
    private char[] key;
    
    public SearchBM(String str)
    {
        key = str.toCharArray();
        calcSkip();
    }
    
    
    public final int indexOf(char[] text)
    {
        return indexOf(text, 0);
    }
    
    public final int indexOf(char[] text, int start)
    {
        int keyLen     = key.length;
        int textLen     = text.length;
        if(textLen < keyLen || textLen <= start){
            return NOT_FOUND;
        }
        
        // The window's last cell is the first one compared, so base starts keyLen-1 past start.
        int base         = start + keyLen - 1;
        while(base < textLen) 
        {
            // The last character is tested first; only on a match are the rest compared from right
            // to left, and reaching i < 0 means the whole key matched at pos+1.
            if(text[base] == key[keyLen - 1]) 
            {
                int pos = base - 1;
                int i   = keyLen - 2;
                while (i >= 0 && text[pos] == key[i]) 
                {
                    pos--;
                    i--;
                }
                
                if (i < 0)
                {
                    return pos + 1;
                }
            }
            // The shift is chosen by the text character under the window's end, whether or not the
            // key matched there.
            base = base + skip[text[base]];
        }
        return NOT_FOUND;
    }
    
    public final int indexOf(StringBuffer text)
    {
        return indexOf(text, 0);
    }
    
    public final int indexOf(StringBuffer text, int start)
    {
        int keyLen     = key.length;
        int textLen     = text.length();
        if(textLen < keyLen || textLen <= start){
            return NOT_FOUND;
        }
        
        int base         = start + keyLen - 1;
        while(base < textLen) 
        {
            char sc = text.charAt(base);
            if(sc == key[keyLen - 1]) 
            {
                int pos = base - 1;
                int i   = keyLen - 2;
                while (i >= 0 && text.charAt(pos) == key[i]) 
                {
                    pos--;
                    i--;
                }
                
                if (i < 0)
                {
                    return pos + 1;
                }
                
            }
            base = base + skip[sc];
        }
        return NOT_FOUND;
    }
    
    private void calcSkip()
    {
        int keyLen       = key.length;
        // Any character not in the key shifts by the whole key length.
        for(int i = 0; 0 <= i && i <= 0xFFFF; i++)
        {
            skip[i] = keyLen;
        }
        
        char lastIdx = (char) (keyLen - 1);
        // The last key character is left out, and a later occurrence overwrites an earlier one.
        // For key "abcab", 'a' shifts 1, 'b' 3 and 'c' 2.
        for(char i = 0; i < lastIdx; i++){
            char sc = key[i];
            skip[sc] = keyLen - i - 1;
        }
    }
    
    /**
     * Prints the text, then the key and a caret, each indented so they line up under the match
     * start.
     */
    public static void main(String[] args)
        throws Exception
    {
        String text =  args[0];
        String key  =  args[1];
        
        SearchBM bm = new SearchBM(key);
        int ret = bm.indexOf(text.toCharArray(), 0);
        System.out.println(text);
        if(ret != -1){
            for(int i = 0; i < ret; i++){
                System.out.print(" ");
            }
            System.out.println(key);
            for(int i = 0; i < ret; i++){
                System.out.print(" ");
            }
            System.out.println("^");
        } else{
            System.out.println("Not found.");
        }
    }
    
}
