package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;

/**
 * IndexGroupMergerComponentと言う名前の様に項目を処理するコンポネントのインタフェイス。<br />
 *
 */
public interface IndexGroupMergerComponent{
    /**
     * IndexMergeComponentクラスの初期化。<br />
     * @param dbConfig データベース環境設定を集計に使う
     * @param indexGroupMerger 集計元となるインデックスのマージャ
     * @param categoryTree 集計に利用するカテゴリー・ツリー
     */
    void init(DatabaseConfiguration dbConfig, IndexGroupMerger indexGroupMerger, CategoryTree categoryTree) throws InternalMilneException;
    /**
     * マージ処理。<br />
     * @param docIdInterval 文書IDの範囲
     * @throws InternalMilneException マージ処理に失敗した場合
     */
    void merge(int[] docIdInterval) throws InternalMilneException;

}
