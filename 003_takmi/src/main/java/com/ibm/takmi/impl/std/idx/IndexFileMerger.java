/*
 * Merges the index files of several data entries, or of several document ID intervals, into one
 * output directory named after the whole ID range under FileIndexer's index directory. Class names
 * from the configuration's index-file-merger entries are loaded by reflection as
 * IndexFileMergerComponent instances. For each of number_of_groups groups a fresh set is created,
 * and each component is initialized with this merger and the group number, then merges. Only after
 * all components have merged does each run postProcess.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexFileMerger;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IndexFileMergerと言う名前の様にインデックスファイルのマージを行うクラス。<br />
 * 
 */
public class IndexFileMerger{
    private static final Logger logger = Logger.getLogger(IndexFileMerger.class.getName());
    /**
     * Component class names, read once in the constructor; position i names the class of
     * mergerComponents[i], which getMergerComponent relies on.
     */
    private String[] shiftOperatorEntries;
    /**
     * Rebuilt for every group, so it holds the instances of the current or last group; it is null
     * until a merge has started.
     */
    private IndexFileMergerComponent[] mergerComponents=null;
    private DatabaseConfiguration dbConfig;
    private CategoryTree categoryTree;
    private File outDocIdIntervalDirectory;
    private KeyIdIndexFileMerger keyIdMerger;

    /**
     * コンストラクタ。<br />
     * 
     * @param dbConfig データベース設定
     * @param categoryTree カテゴリ階層構造
     */
    public IndexFileMerger(DatabaseConfiguration dbConfig, CategoryTree categoryTree){
        this.dbConfig = dbConfig;
        this.categoryTree = categoryTree;
        this.shiftOperatorEntries = this.dbConfig.getIndexFileMergerEntries();
    }
    
    /**
     * 文書IDの範囲を指定し,インデックスファイルのマージ処理を行う。<br />
     * 
     * @param entries マージ対象のデータエントリ
     * @throws InternalMilneException 設定エントリが指定されない場合
     * @throws InternalMilneException 一つ以上のDataEntryのファイルやディレクトリを操作する際エラーが発生した場合
     */
    public void merge(DataEntry[] entries) throws InternalMilneException{
        if(entries==null){
            throw new InternalMilneException("Null entries is specified.");
        }
        // Sorted in DataEntry's natural order, in place in the caller's array, so the first and
        // last elements bound the directory name; for example, entries covering 100-199 and
        // 200-299 give 100_299. An empty array fails on entries[0].
        Arrays.sort(entries);
        String dirName=entries[0].getMinDocId()+"_"+entries[entries.length-1].getMaxDocId();
        File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);
        this.outDocIdIntervalDirectory = new File(indexDirectory, dirName);
        // An existing directory for the same range is removed with its contents, so a rerun starts
        // from an empty output; a failed delete or mkdir stops the merge before any component
        // runs.
        if(this.outDocIdIntervalDirectory.exists()&&FileUtil.removeDirRecursive(this.outDocIdIntervalDirectory)==false){
            throw new InternalMilneException("Failed to delete the old directory: "+this.outDocIdIntervalDirectory.getAbsolutePath());
        }
        if(this.outDocIdIntervalDirectory.mkdir()==false){
            throw new InternalMilneException("Failed to create the new index directory: " + this.outDocIdIntervalDirectory.getAbsolutePath());
        }
        
        /*
         * 1 通常マージの処理
         */
    
      int number_of_groups = this.dbConfig.getIntegerParam("standard", "number_of_groups");
      // Each group gets new component instances, so no component state carries over between
      // groups; only the group number gi tells them apart.
      for(int gi=0;gi < number_of_groups; gi++){
        // Progress output is one star per group and one dot per component, so two groups of three
        // components print *...*... before the final newline.
        System.out.print("*");
        this.mergerComponents = new IndexFileMergerComponent[this.shiftOperatorEntries.length];
        for(int i=0;i<this.shiftOperatorEntries.length;i++){
            try {
                // Each name must be a class with an accessible no-argument constructor
                // implementing IndexFileMergerComponent; a load or instantiation failure is
                // reported together with the configuration file path.
                Class c = Class.forName(this.shiftOperatorEntries[i]);
                this.mergerComponents[i] = (IndexFileMergerComponent)c.newInstance();
                if(c.getName().equals(KeyIdIndexFileMerger.class.getName())){
                    this.keyIdMerger = (KeyIdIndexFileMerger)this.mergerComponents[i];
                }
            } catch (IllegalAccessException e) {
                throw new InternalMilneException("IllegalAccessException in instantiating: "+this.shiftOperatorEntries[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
            } catch (ClassNotFoundException e) {
                throw new InternalMilneException("ClassNotFoundException in instantiating: "+this.shiftOperatorEntries[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
            } catch (InstantiationException e) {
                throw new InternalMilneException("InstantiationException in instantiating: "+this.shiftOperatorEntries[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
            }
        }
        
        // Every component of the group exists before the first init, so getMergerComponent can
        // return one that is not yet initialized or merged.
        for(int i=0;i<this.mergerComponents.length;i++){
            System.out.print(".");
            this.mergerComponents[i].init(this.dbConfig, this, this.categoryTree,gi);
            this.mergerComponents[i].merge(entries);
        }
        // postProcess starts only after every component of the group has merged.
        for(int i=0;i<this.mergerComponents.length;i++){
            this.mergerComponents[i].postProcess();
        }
      }
        System.out.println();
    }

    public void merge(int[][] docIdIntervals) throws InternalMilneException{
      // Unlike the DataEntry form, the intervals are neither null-checked nor sorted: the name
      // takes the start of the first and the end of the last as given, so {{0,99},{100,199}} gives
      // 0_199.
      String dirName = docIdIntervals[0][0]+"_"+docIdIntervals[docIdIntervals.length-1][1];
      File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);
      this.outDocIdIntervalDirectory = new File(indexDirectory, dirName);
      if(this.outDocIdIntervalDirectory.exists()&&FileUtil.removeDirRecursive(this.outDocIdIntervalDirectory)==false){
          throw new InternalMilneException("Failed to delete the old directory: "+this.outDocIdIntervalDirectory.getAbsolutePath());
      }
      if(this.outDocIdIntervalDirectory.mkdir()==false){
          throw new InternalMilneException("Failed to create the new index directory: "+this.outDocIdIntervalDirectory.getAbsolutePath());
      }
      /*
       * 1 通常マージの処理
       */
  
    int number_of_groups = this.dbConfig.getIntegerParam("standard", "number_of_groups");
    for(int gi=0;gi < number_of_groups; gi++){
      System.out.print("*");
      this.mergerComponents = new IndexFileMergerComponent[this.shiftOperatorEntries.length];
      for(int i=0;i<this.shiftOperatorEntries.length;i++){
          try {
              Class c = Class.forName(this.shiftOperatorEntries[i]);
              this.mergerComponents[i] = (IndexFileMergerComponent)c.newInstance();
              if(c.getName().equals(KeyIdIndexFileMerger.class.getName())){
                  this.keyIdMerger = (KeyIdIndexFileMerger)this.mergerComponents[i];
              }
          } catch (IllegalAccessException e) {
              throw new InternalMilneException("IllegalAccessException in instantiating: "+this.shiftOperatorEntries[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
          } catch (ClassNotFoundException e) {
              throw new InternalMilneException("ClassNotFoundException in instantiating: "+this.shiftOperatorEntries[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
          } catch (InstantiationException e) {
              throw new InternalMilneException("InstantiationException in instantiating: "+this.shiftOperatorEntries[i]+" Please confirm the merger_entries of the database configuration: "+this.dbConfig.getFilePath(), e);
          }
      }
      
      for(int i=0;i<this.mergerComponents.length;i++){
          System.out.print(".");
          this.mergerComponents[i].init(this.dbConfig, this, this.categoryTree,gi);
          this.mergerComponents[i].merge(docIdIntervals);
      }
      for(int i=0;i<this.mergerComponents.length;i++){
          this.mergerComponents[i].postProcess();
      }
    }
      System.out.println();
	}
        
	/**
     * インデックスファイル・マージの設定にあるマージ・インスタンスを返す。
     */
	public IndexFileMergerComponent getMergerComponent(Class aClass){
		// Matches the exact class name against the configured entries and returns the instance at
		// the same position from the current group; the first match wins, and null comes back when
		// the class is not configured.
		for(int i=0; i<this.shiftOperatorEntries.length; i++){
			if(this.shiftOperatorEntries[i].equals(aClass.getName())) return this.mergerComponents[i];
		}
		return null;
	}
    
    /**
     * 出力ディレクトリを取得。<br />
     * @return インデックスファイル・マージのディレクトリ処理
     */
    public File getOutDocIdIntervalDirectory(){
        return this.outDocIdIntervalDirectory;
    }
    
    /**
     * IndexFileMergerのエントリーポイント。<br />
     * @param args コンマンド
     */
    public static void main(String[] args) throws Exception{
        // Sets the root logger to FINE and its first handler to all levels, which needs at least
        // one handler on the root logger.
        Logger logger = Logger.getLogger("");
        logger.setLevel(Level.FINE);
        logger.getHandlers()[0].setLevel(Level.ALL);
        
        // args[0] is the database configuration file path; the factories must be initialized
        // before the NLPResource factory is asked for the category tree.
        DatabaseConfiguration dbConfig = new DatabaseConfiguration(new File(args[0]), "");
        dbConfig.initFactory();
        DataEntry[] dataEntries = dbConfig.getDataEntries();
        int[][] docIdIntervals = new int[dataEntries.length][2];
        for(int i=0;i<dataEntries.length;i++){
            docIdIntervals[i][0] = dataEntries[i].getMinDocId();
            docIdIntervals[i][1] = dataEntries[i].getMaxDocId();
        }
        IndexFileMerger.logger.log(Level.INFO, "IUSS0367I loading the category tree.");
        CategoryTree categoryTree = ((NLPResourceFactory)dbConfig.getFactory("NLPResource")).newCategoryTree(dbConfig);
        IndexFileMerger.logger.log(Level.INFO, "IUSS0368I the category tree is loaded.");
        IndexFileMerger indexMerger = new IndexFileMerger(dbConfig, categoryTree);
        // Elapsed merge time in milliseconds goes to standard error, followed by FINISHED.
        long d = System.currentTimeMillis();
        indexMerger.merge(dataEntries);
        long d1 = System.currentTimeMillis();
        System.err.println("INDEX_MERGER_TIME="+(d1-d));
        System.err.println("FINISHED");
    }
}
