/*
 * Answers category-to-document queries by sending each one to an index reader chosen by the
 * query's text entry. init fills a map with one CatToDocIndexReader for the main body and one for
 * each configured text entry, all over the final index directory. execute looks up the reader and
 * picks the action by the query's class. close shuts every reader and drops the map, so init must
 * run before execute.
 */
package com.ibm.takmi.impl.std.idx.cattodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class CatToDocFunction implements IndexReaderFunction {

    //キー : テキストエントリ(null==本文)
    //値 : CatToDocIndexReaderのインスタンス
    private HashMap readerMap;

    public void init(DatabaseConfiguration dc, CategoryTree ct) throws InternalMilneException {
        readerMap = new HashMap();
        // The category ID upper bound is passed to every reader as its category count limit.
        int catNumLimit = ct.categoryIdUpperBound();

        File indexDir = IndexGroupMerger.getFinalIndexDirectory(dc);
        // The body reader is stored under the null key, which HashMap allows. If a text entry name
        // appears twice, the later put replaces the earlier reader.
        readerMap.put(null, new CatToDocIndexReader(dc, catNumLimit, indexDir));
        //テキストエントリを登録
        String[] textEntries = dc.getTextEntries();
        // With no text entries configured, only the body reader exists.
        if(textEntries != null){
            for(int i = 0; i < textEntries.length; i++){
                readerMap.put(textEntries[i], 
                        new CatToDocIndexReader(dc, catNumLimit, indexDir, textEntries[i]));
            }
        }
    }

    //クエリクラスを返す
    public Class[] getQueryClasses() {
        return new Class[] { 
                CatToDocQuerySearch.class,
                CatToDocQueryFreqArray.class,
                CatToDocQueryDocSetArray.class,
        };
    }

    //対応するインデックスライタークラスを返す
    //このクラスはIndexReaderに対応するIndexWriterのリストを返す。
    public Class[] getRequiredIndexers() {
        return new Class[] {
                CatToDocIndexWriter.class,
        };
    }

    
    //クエリ処理を実行する
    public IndexReaderResult execute(IndexReaderQuery q) throws InternalMilneException {
        if (q instanceof CatToDocQuerySearch) {
            CatToDocQuerySearch query = (CatToDocQuerySearch)q;
            CatToDocIndexReader reader = (CatToDocIndexReader)readerMap.get(query.getTextEntry());
            // A text entry with no reader gives an empty document list instead of an error.
            if(reader != null){
                return new SearchedDocs(reader.getDocumentsForCategory(query.getCat()));                
            }else{
                return new SearchedDocs(new int[0]);
            }
        } else if (q instanceof CatToDocQueryFreqArray) {
            CatToDocQueryFreqArray query = (CatToDocQueryFreqArray)q;
            CatToDocIndexReader reader = (CatToDocIndexReader)readerMap.get(query.getTextEntry());
            // The frequency query also takes base documents, which the doc-set query below does
            // not.
            if(reader != null){
                return reader.getFreqArray(
                        query.getCats(), query.getSearchDocs(), query.getBaseDocs(), query.getMaxLinesToDisplay());
            }else{
                return new FreqArray();
            }
        } else if (q instanceof CatToDocQueryDocSetArray) {
            CatToDocQueryDocSetArray query = (CatToDocQueryDocSetArray)q;
            CatToDocIndexReader reader = (CatToDocIndexReader)readerMap.get(query.getTextEntry());
            if(reader != null){
                return reader.getDocSetArray(
                        query.getCats(), query.getSearchDocs(), query.getMaxLinesToDisplay());
            }else{
                return new DocSetArray();
            }
        } else {
            // Any query class not listed in getQueryClasses ends up here.
            throw new InternalMilneException("Unexpected type of query. query_class=" + q.getClass().getName());
        }
    }

    //終了処理
    public void close() throws InternalMilneException {
        if(readerMap != null){
            // The keys include the null body key, so the body reader is closed too.
            for(Iterator ite = readerMap.keySet().iterator(); ite.hasNext(); ){
                ((CatToDocIndexReader)readerMap.get(ite.next())).close();
            }
            readerMap.clear();
            // Setting the map to null makes a second close do nothing.
            readerMap = null;
        }

    }

}
