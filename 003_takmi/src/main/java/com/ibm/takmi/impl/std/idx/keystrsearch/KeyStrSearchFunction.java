/*
 * Answers KeyStrSearchQueryGetDocs queries by choosing a KeyStrSearchIndexReader by the query's
 * text entry and returning its document IDs as SearchedDocs. init must run first: from the final
 * index directory it opens one reader under the key null for all text entries and one per
 * configured entry. close closes every reader and drops the map.
 */
package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Standard Implementationの文字列検索のリーダ関数です。
 */
public class KeyStrSearchFunction implements IndexReaderFunction {

    // KeyStrSearchIndexReaderのマップ
    private HashMap readerMap;


    /**
     * 初期化
     * 
     * @param conf データベースコンフィギュレーション
     * @param ctree カテゴリツリー
     * @throws InternalMilneException
     */
    public void init(DatabaseConfiguration conf, CategoryTree ctree) throws InternalMilneException {
        // オブジェクトの初期化
        this.readerMap = new HashMap();

        // インデックスが保存されたディレクトリを取得する
        File keystrsearchIndexDir = IndexGroupMerger.getFinalIndexDirectory(conf);

        // 全テキストエントリに対するリーダを保持する
        this.readerMap.put(null, new KeyStrSearchIndexReader(conf, ctree, keystrsearchIndexDir));

        // 各々のテキストエントリに対するリーダを保持する
        String[] entries = conf.getTextEntries();
        // If the configuration lists no text entries, only the null-key reader exists, so a query
        // naming an entry gets an empty result.
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                this.readerMap.put(entries[i], new KeyStrSearchIndexReader(conf, ctree, keystrsearchIndexDir, entries[i])); 
            }
        }
    }


    /**
     * 与えられたクエリを実行し、結果を返します。
     *
     * @param query リーダクエリ
     * @return クエリー実行結果
     */
    public IndexReaderResult execute(IndexReaderQuery query) throws InternalMilneException
    {
        if (query instanceof KeyStrSearchQueryGetDocs)
        {
            // A query whose text entry is null uses the all-entries reader; an entry with no
            // reader yields an empty SearchedDocs rather than an error.
            KeyStrSearchIndexReader reader =
                (KeyStrSearchIndexReader)this.readerMap.get(((KeyStrSearchQueryGetDocs)query).getTextEntry());
            if (reader != null) {
                int[] docIds =
                    reader.searchDocs(
                        ((KeyStrSearchQueryGetDocs) query).getCategory().getCategoryId(),
                        ((KeyStrSearchQueryGetDocs) query).getKeyword()
                            );
                return new SearchedDocs(docIds);
            } else {
                return new SearchedDocs(new int[0]);
            }
        } else {
            // Any other query type, including those not listed by getQueryClasses, is rejected
            // here.
            throw new InternalMilneException("Unexpected type of query."
                + " query_class=" + query.getClass().getName());
        }
    }


    // このリーダに必要となるインデクサの種類
    public Class[] getRequiredIndexers() {
        return new Class[]{ KeyStrSearchIndexWriter.class };
    }

    // 自身がサポートするクエリの種類
    public Class[] getQueryClasses() {
        return new Class[]{ KeyStrSearchQueryGetDocs.class };
    }

    
    // 全てのリーダをクローズする
    public void close() throws InternalMilneException
    {
        // The null check makes a second close, or a close without init, do nothing, because the
        // map is set to null once all readers are closed.
        if (this.readerMap != null) {
            Iterator it = this.readerMap.keySet().iterator();
            while (it.hasNext())
            {
                ((KeyStrSearchIndexReader)this.readerMap.get(it.next())).close();
            }
            this.readerMap.clear();
            this.readerMap = null;
        }
    }
}
