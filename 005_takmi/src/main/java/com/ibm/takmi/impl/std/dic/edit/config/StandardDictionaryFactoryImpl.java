/*
 * Creates the dictionary-editing objects, each bound to the directory from the inherited dbConfig.
 * Every method builds new instances on each call and keeps no state of its own beyond dbConfig.
 * The category tree from newCategoryTree or newEditableCategoryTree is meant to be handed to
 * newDictionaryEditManager.
 */
package com.ibm.takmi.impl.std.dic.edit.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryTreeWriter;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.category.EditableCategoryTreeReader;
import com.ibm.takmi.dic.edit.config.DatabaseConfigurationDictionaryReader;
import com.ibm.takmi.dic.edit.config.DictionaryFactory;
import com.ibm.takmi.dic.edit.model.DictionaryEditManager;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.std.category.StandardCategoryTreeWriter;
import com.ibm.takmi.impl.std.category.StandardEditableCategoryTreeReader;

public class StandardDictionaryFactoryImpl extends DictionaryFactory {
    public EditableCategoryTree newEditableCategoryTree()
            throws InternalMilneException {
        // A new reader reads the tree on every call, so repeated calls return separately read
        // trees, not one shared instance.
        return ((EditableCategoryTreeReader) new StandardEditableCategoryTreeReader(dbConfig.getDirectory()))
                .read();

    }

    public CategoryTree newCategoryTree() throws InternalMilneException {
        // Returns the editable tree typed as a plain CategoryTree, at the cost of the same full
        // read.
        return newEditableCategoryTree();
    }

    public DatabaseConfigurationDictionaryReader newDatabaseConfigurationDictionaryReader()
            throws InternalMilneException {
        return new DatabaseConfigurationDictionaryReader(dbConfig.getDirectory());
    }

    public CategoryTreeWriter newCategoryTreeWriter()
            throws InternalMilneException {
        // The writer targets the same directory that newEditableCategoryTree reads from.
        return new StandardCategoryTreeWriter(dbConfig.getDirectory());
    }

    public DictionaryEditManager newDictionaryEditManager(CategoryTree ct) throws InternalMilneException {
        // The manager gets the shared directory first, then the given tree and dbConfig's
        // language. ct is not checked, so a null tree is passed on as is.
        DictionaryEditManager dem = new DictionaryEditManagerImpl(dbConfig.getDirectory());
        dem.setCategoryTree(ct);
        dem.setLang(dbConfig.getLanguage());
        return dem;
    }
}
