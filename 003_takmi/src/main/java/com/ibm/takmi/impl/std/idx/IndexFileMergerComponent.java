package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;

/**
 * 項目を処理するコンポネントのインタフェイス。<br />
 *
 */
public interface IndexFileMergerComponent{
    /**
     * IndexMergeComponentクラスの初期化。<br />
     * @param dbConfig データベース環境設定を集計に使う
     * @param indexFileMerger 集計元となるインデックスのマージャ
     * @param categoryTree 集計に利用するカテゴリー・ツリー
     */
    void init(DatabaseConfiguration dbConfig, IndexFileMerger indexFileMerger, CategoryTree categoryTree,int n) throws InternalMilneException;

    /**
     * マージ処理。<br />
     * @param entries マージ対象のデータエントリ
     * @throws InternalMilneException マージ処理に失敗した場合
     */
    void merge(DataEntry[] entries) throws InternalMilneException;

    /**
     * This form takes an array of [min, max] document-ID pairs instead of data entries.
     */
    void merge(int[][] docIdIntervals) throws InternalMilneException;

    
    /**
     * マージの後処理。<br />
     * @throws InternalMilneException マージの後処理に失敗した場合
     */
    void postProcess() throws InternalMilneException;
}
