package com.ibm.takmi.impl.std.idx;

/**
 * インデックスファイルのファイル定数。<br />
 *
 */
public class IndexerConstants{
    /**
     * インデックスファイルのグルプ拡張名。<br />
     */
    public static final String GROUP_EXT = ".grp_";

    /**
     * インデックスファイルのグルプ名称。<br />
     */
    public static final String GROUP="grp_";

    /**
     * カテゴリ属性のポインターファイルの拡張名。<br />
     */
    public static final String CATEGORY_POINTER_EXT = ".cat_ptr";
    
    /**
     * インデックスファイルのグループごとのマージ。<br />
     */
    public static final String FINAL_INDEX = "final_";
    
}
