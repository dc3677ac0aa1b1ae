/*
 * Filter that matches strings against a settable key under one of four modes, held in
 * searchOption. The mode and key are mutable fields read at match time, so they must be set before
 * filtering. An unknown mode only fails when a string is tested.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.viewcontrol.StringSearchOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.StringMatchFilteringOperation;

public class StringSearchOperationImpl extends StringMatchFilteringOperation
    implements StringSearchOperation
{
    private static final String name = "string_search_filter";

    /**
     * Default mode 1 is a case-insensitive exact match.
     */
    private int searchOption = 1;
    private String searchKey = null;

    public StringSearchOperationImpl()
    {
    }

    public String getName()
    {
        return name;
    }

    protected boolean match(String a)
    {
    	// A null target, or a key that was never set, means no match.
    	if(a == null || searchKey == null)
          return false;
      else
          return stringSearch(a, searchKey);
    }

    // options: 0 = contains, 1 = equals (case-insensitive), 2 = starts with, 3 = ends with
    private boolean stringSearch(String target, String key)
    {
        switch(searchOption)
        {
        case 0:
            // Containment, like the prefix and suffix modes, is case-sensitive; only mode 1
            // ignores case. With key "abc", "xabcx" matches, but "ABC" matches only in mode 1.
            return target.indexOf(key) != -1 ? true : false;
        case 1:
            return target.equalsIgnoreCase(key);
        case 2:
            return target.startsWith(key);
        case 3:
            return target.endsWith(key);
        default:
            // setSearchOption accepts any int, so a bad option shows up here, on the first string
            // tested.
            throw new UnsupportedOperationException("Unknown option " + searchOption);
        }
    }
    
    public String getSearchKey()
    {
        return searchKey;
    }

    public void setSearchKey(String key)
    {
        // A null key throws NullPointerException, so once a key is set it cannot be cleared back
        // to null.
        this.searchKey = key.intern();
    }

    public void setSearchOption(int option)
    {
        this.searchOption = option;
    }
    
    public int getSearchOption()
    {
        return searchOption;
    }
}
