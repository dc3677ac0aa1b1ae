package com.ibm.takmi.extractor.pattern.generation;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;

import java.io.File;

/**
 * パタン生成器のインターフェースです。
 * 
 */
public interface PatternGenerator {

    /** フォルダに関する設定をするメソッドです。 */
    public void setDatabaseDirectory(File directory);
    
    /**
     * 初期化処理を行います。
     * @param directory
     * @param dbConfig
     * @param categoryTree カテゴリツリー
     * @throws InternalMilneException
     */ 
    public void init(File directory, DatabaseConfiguration dbConfig, 
        CategoryTree categoryTree) throws InternalMilneException;

    /**
     * パタン生成を行います。
     * @return パタンツリー
     * @throws PatternGenerateException
     */
    public CategoryTree generate(EditableCategoryTree categoryTree)
        throws PatternGenerateException;
    
    /**
     * パタン生成を行います。
     * @param source パタンソース
     * @return パタンツリー
     * @throws PatternGenerateException
     */
    public CategoryTree generate(EditableCategoryTree categoryTree, 
        PatternSource source) throws PatternGenerateException;

}
