/*
 * Declares a filtering operation on a string key whose search option is one of four constants, 0
 * to 3. Its EXACT_MATCH value of 1 equals CategorySearchOperation's.
 */
package com.ibm.takmi.dic.edit.viewcontrol;

public interface StringSearchOperation extends FilteringOperation {

    public static final int PARTIAL_MATCH = 0;

    public static final int EXACT_MATCH = 1;

    public static final int PREFIX_MATCH = 2;

    public static final int SUFFIX_MATCH = 3;

    public void setSearchOption(int option);

    public int getSearchOption();

    public void setSearchKey(String key);

    public String getSearchKey();
}
