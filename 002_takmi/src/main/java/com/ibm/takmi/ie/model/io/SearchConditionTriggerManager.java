/*
 * Locates, reads, validates and saves search condition triggers kept as one XML file per category,
 * named <categoryId>.scfeature.xml inside a categorization directory that must be set before any
 * file access. Reading goes through SearchConditionTriggerReader and writing through
 * SearchConditionTriggerWriter. A loaded trigger is returned only if its stored category id still
 * maps to a category in the supplied CategoryTree with the same path. getInstance sets the
 * database name, which also builds the SearchQueryValidator that setCategoryTree then configures,
 * so that order is required.
 */
package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.base.search.query.util.SearchQueryValidator;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.util.FileNameSuffixFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchConditionTriggerManager {
    /**
     * Created in setDbName and given the category tree in setCategoryTree.
     */
    SearchQueryValidator sqv = null;
    
    private static final Logger logger = Logger.getLogger(SearchConditionTriggerManager.class.getName(), "com.ibm.takmi.docat.resource.Messages");
    
    public static final String SCFEATURE_XML_SUFFIX = ".scfeature.xml";
    public static final FileNameSuffixFilter SCFEATURE_FILE_NAME_FILTER = new FileNameSuffixFilter(SCFEATURE_XML_SUFFIX);
    
    private CategoryTree categoryTree;
    String dbName;
    
    File categorizationDirectory;
    
    /**
     * The dbName argument is ignored here; getInstance assigns it through setDbName, which also
     * creates the validator.
     */
    private SearchConditionTriggerManager (String dbName) { }
    
    /**
     * factory pattern
     */
    public static SearchConditionTriggerManager getInstance(String dbName) {
        SearchConditionTriggerManager sctm = new SearchConditionTriggerManager(dbName);
        sctm.setDbName(dbName);
        return sctm;
    }
    
    private File getCategorizationDirectory() {
        // Throws IllegalStateException instead of resolving files against a null directory.
        if (this.categorizationDirectory != null) {
            return this.categorizationDirectory;
        } else {
            throw new IllegalStateException("categorization directory was not specified.");
        }
    }
    
    public void setCategorizationDirectory(File categorizationDirectory) {
        this.categorizationDirectory = categorizationDirectory;
    }
    
    private File getSearchConditionFeatureFile(Category category) {
        return getSearchConditionFeatureFile(category.getCategoryId());
    }
    
    private File getSearchConditionFeatureFile(int categoryId) {
        
        File cd = getCategorizationDirectory();        
        // For category 12 this resolves to 12.scfeature.xml inside the categorization directory.
        return new File(cd, "" + categoryId + SCFEATURE_XML_SUFFIX);
    }

    /**
     * If an SC feature file for the same category already exists, the first search query is added to it.
     */
    public void save(SearchConditionTrigger sctf) throws Exception {
        // Uses isOverwrite true, which merges into an existing file for the same category.
        save(sctf, true);
    }

    public void save(SearchConditionTrigger sctf, boolean isOverwrite) throws Exception {
        Category category = sctf.getCategory();
        File f = getSearchConditionFeatureFile(category);
        
        SearchConditionTriggerWriter sctfw = new SearchConditionTriggerWriter();

        // With an existing file and isOverwrite true, only the first search query of the new
        // trigger is appended to the stored trigger when CategoryUtil.equals finds the same
        // category; otherwise, or when isOverwrite is false, the new trigger is written to the
        // file as given.
        if(f.exists() && isOverwrite){
            SearchConditionTriggerReader sctfr = new SearchConditionTriggerReader();
            SearchConditionTrigger existingSctf = sctfr.read(f);
            
            SearchQuery sq = sctf.getSearchQuery(0);
            
            if(CategoryUtil.equals(existingSctf.getCategory(), sctf.getCategory())){
                
                existingSctf.addSearchQuery(sq);
                // then save it
                sctfw.write(existingSctf, f);
            }else{
                sctfw.write(sctf, f);
            }
        }else{
            sctfw.write(sctf, f);
        }
    }
    
    public SearchConditionTrigger[] getAllSearchConditionTriggers()  {

        File f = getCategorizationDirectory();
        
        File[] scFiles = f.listFiles(SCFEATURE_FILE_NAME_FILTER);
        List sctList = new ArrayList();
        
        // A file whose name before the first dot is not an integer is logged and skipped; triggers
        // that fail validation come back null and are dropped.
        for (int i=0;i<scFiles.length;i++) {
            try {
                SearchConditionTrigger sct = getSearchConditionTrigger(getCategoryId(scFiles[i]));
                if (sct != null) sctList.add(sct);
            } catch (NumberFormatException e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "IUSC0252W", scFiles[i].getAbsolutePath());
                }
            }
        }

        return (SearchConditionTrigger[])sctList.toArray(new SearchConditionTrigger[sctList.size()]);        
    }
    
    private int getCategoryId(File f) {
        String s = f.getName();
        int index = s.indexOf(".");
        // The id is the text before the first dot, so 12.scfeature.xml gives 12, while
        // abc.scfeature.xml throws NumberFormatException.
        return Integer.parseInt(s.substring(0, index));
    }
    
    public SearchConditionTrigger getSearchConditionTrigger(int categoryId) {
        // check if a scfeature file exists
        File f = getSearchConditionFeatureFile(categoryId);
        // A missing file, an unreadable file and a category mismatch all yield null.
        if (!f.exists()) return null;

        // read from file
        SearchConditionTriggerReader sctfr = new SearchConditionTriggerReader();
        SearchConditionTrigger sctf = sctfr.read(f);

        if (sctf == null) return null;

        try {
            int sfId = sctf.getCategory().getCategoryId();
            String sfPath = sctf.getCategory().getPath();
            String dbName =  sctf.getDbName();
    
            // compare categories
            Category c = categoryTree.getCategory(sfId);
            if (c == null) return null;
    
            sfId = c.getCategoryId(); // updated category id
            // The stored path must equal the current path of the category with that id, so a
            // trigger whose category now has a different path is rejected.
            if (sfPath.equals(c.getPath())) {
                return sctf;
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "IUSC0253I Unexpected exception", e);
            return null;
        }
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
        // Each call replaces the validator, so call setCategoryTree again after changing the
        // database name.
        sqv = new SearchQueryValidator(dbName);
    }

    public String getDbName() {
        return this.dbName;
    }

    public void setCategoryTree(CategoryTree ct) {
        this.categoryTree = ct;
        // sqv is non-null here whenever the instance came from getInstance.
        sqv.setCategoryTree(ct);
    }
}
