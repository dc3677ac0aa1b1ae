/*
 * Merges the grouped index files of one document ID interval into a final index: the input is the
 * directory named min_max under FileIndexer's index directory and the output is that name prefixed
 * with FINAL_INDEX. Component class names from the configuration's index-group-merger entries are
 * instantiated by reflection as IndexGroupMergerComponent. Each is initialized with this merger
 * and merges the interval in turn, and components can read the input and output directories back
 * through this merger's getters.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IndexGroupMergerと言う名前の様にインデックスファイルのマージを行うクラス。<br />
 * 
 */
public class IndexGroupMerger{
    private static final Logger logger = Logger.getLogger(IndexGroupMerger.class.getName());
    /**
     * Class names read once in the constructor; their order sets the order of init and merge.
     */
    private String[] indexerComponentNames;
    private IndexGroupMergerComponent[] mergerComponents=null;
    private DatabaseConfiguration dbConfig;
    private CategoryTree categoryTree;
    /**
     * Both directories are set at the start of merge, before any component init.
     */
    private File inDocIdIntervalDirectory;
    private File outDocIdIntervalDirectory;

    /**
     * コンストラクタ。<br />
     * 
     * @param dbConfig データベース設定
     * @param categoryTree カテゴリ階層構造
     */
    public IndexGroupMerger(DatabaseConfiguration dbConfig, CategoryTree categoryTree){
        this.dbConfig = dbConfig;
        this.categoryTree = categoryTree;
        this.indexerComponentNames = this.dbConfig.getIndexGroupMergerEntries();
    }
    
    /**
     * 文書IDの範囲を指定し,インデックスファイルのマージ処理を行う。<br />
     * 
     * @param docIdInterval 文書IDの範囲
     * @throws InternalMilneException 一つ以上のDataEntryのファイルやディレクトリを操作する際エラーが発生した場合
     */
    public void merge(int[] docIdInterval) throws InternalMilneException{
        String dirName = docIdInterval[0]+ "_"+docIdInterval[1];
        // For the interval {0, 999} the input is 0_999 and the output final_0_999.
        String outDirName = IndexerConstants.FINAL_INDEX+docIdInterval[0]+"_"+docIdInterval[1];
        File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);
        this.inDocIdIntervalDirectory = new File(indexDirectory, dirName);
        this.outDocIdIntervalDirectory = new File(indexDirectory, outDirName);
        // Only the output directory is deleted and recreated; the input directory is not checked
        // here.
        if(this.outDocIdIntervalDirectory.exists() && FileUtil.removeDirRecursive(this.outDocIdIntervalDirectory)==false){
            throw new InternalMilneException("Failed to delete the old directory: "+this.outDocIdIntervalDirectory.getAbsolutePath());
        }
        if(this.outDocIdIntervalDirectory.mkdir()==false){
            throw new InternalMilneException("Failed to create the new index directory: "+this.outDocIdIntervalDirectory.getAbsolutePath());
        }
        // Components are created once per merge call, with no group loop, and no postProcess step
        // follows.
        this.mergerComponents = new IndexGroupMergerComponent[this.indexerComponentNames.length];
        for(int i=0;i<this.indexerComponentNames.length;i++){
            try {
                Class c = Class.forName(this.indexerComponentNames[i]);
                this.mergerComponents[i] = (IndexGroupMergerComponent)c.newInstance();
            } catch (IllegalAccessException e) {
                throw new InternalMilneException("IllegalAccessException in instantiating: "+this.indexerComponentNames[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
            } catch (ClassNotFoundException e) {
                throw new InternalMilneException("ClassNotFoundException in instantiating: "+this.indexerComponentNames[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
            } catch (InstantiationException e) {
                throw new InternalMilneException("InstantiationException in instantiating: "+this.indexerComponentNames[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
            }
        }
        // Each component is initialized and merges before the next is initialized, so init of
        // component i+1 runs after merge of component i has finished.
        for(int i=0;i<this.mergerComponents.length;i++){
            // One dot per component as progress, ended by the newline after the loop.
            System.out.print(".");
            this.mergerComponents[i].init(this.dbConfig, this, this.categoryTree);
            this.mergerComponents[i].merge(docIdInterval);
        }
        System.out.println();
    }
    
    /**
     * 入力ディレクトリを取得。<br />
     * @return インデックスファイル・マージのディレクトリ処理
     */
    public File getInDocIdIntervalDirectory(){
        return this.inDocIdIntervalDirectory;
    }

    /**
     * 出力ディレクトリを取得。<br />
     * @return インデックスファイル・マージのディレクトリ処理
     */
    public File getOutDocIdIntervalDirectory(){
        return this.outDocIdIntervalDirectory;
    }
    
    /**
     * 設定の文書ID範囲に対応する最終インデックスのディレクトリを返す。<br />
     */
    public static File getFinalIndexDirectory(DatabaseConfiguration dbConfig) throws InternalMilneException {
        File indexDirectory = FileIndexer.getIndexDirectory(dbConfig);
        // Gives the same path that merge writes to when the interval equals the configuration's
        // minimum and maximum document ID, as main passes.
        return new File(indexDirectory, IndexerConstants.FINAL_INDEX+dbConfig.getMinDocId()+"_"+dbConfig.getMaxDocId());
    }
    
    /**
     * IndexGroupMergerのエントリーポイント。<br />
     * @param args コンマンド
     */
    public static void main(String[] args) throws Exception{
        // Sets the root logger to INFO and its first handler to all levels, which requires the
        // root logger to have a handler.
        Logger logger = Logger.getLogger("");
        logger.setLevel(Level.INFO);
        logger.getHandlers()[0].setLevel(Level.ALL);
        
        DatabaseConfiguration dbConfig = new DatabaseConfiguration(new File(args[0]), "");
        dbConfig.initFactory();
        // The single interval spans the configuration's whole document ID range.
        int[] docIdInterval = new int[2];
		docIdInterval[0] = dbConfig.getMinDocId();
		docIdInterval[1] = dbConfig.getMaxDocId();
        IndexGroupMerger.logger.log(Level.INFO, "IUSS0369I loading the category tree.");
        CategoryTree categoryTree = ((NLPResourceFactory)dbConfig.getFactory("NLPResource")).newCategoryTree(dbConfig);
        IndexGroupMerger.logger.log(Level.INFO, "IUSS0370I the category tree is loaded.");
        IndexGroupMerger indexMerger = new IndexGroupMerger(dbConfig, categoryTree);
        // Elapsed time in milliseconds goes to standard error, followed by FINISHED.
        long d = System.currentTimeMillis();
        indexMerger.merge(docIdInterval);
        long d1 = System.currentTimeMillis();
        System.err.println("INDEX_MERGER_TIME="+(d1-d));
        System.err.println("FINISHED");
    }
}
