package com.ibm.takmi.impl.atami.extractor.pattern.generation;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerateException;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerator;
import com.ibm.takmi.extractor.pattern.generation.PatternSource;

import java.io.File;

/**
 * パタン生成器の実装です。
 * <p>
 * Only the configuration is kept for now; generate is not implemented and always throws
 * PatternGenerateException.
 */
public class PatternGeneratorImpl implements PatternGenerator {

    private File databaseDirectory;
    private File resourceDirectory;
    private DatabaseConfiguration dbConfig;
    private CategoryTree categoryTree;

    public PatternGeneratorImpl() {
        super();
    }

    public void setDatabaseDirectory(File directory) {
        this.databaseDirectory = directory;
    }

    public void init(File directory, DatabaseConfiguration dbConfig,
        CategoryTree categoryTree) throws InternalMilneException {
        this.resourceDirectory = directory;
        this.dbConfig = dbConfig;
        this.categoryTree = categoryTree;
    }

    public CategoryTree generate(EditableCategoryTree categoryTree)
        throws PatternGenerateException {
        throw new PatternGenerateException("not implemented");
    }

    public CategoryTree generate(EditableCategoryTree categoryTree,
        PatternSource source) throws PatternGenerateException {
        throw new PatternGenerateException("not implemented");
    }

}
