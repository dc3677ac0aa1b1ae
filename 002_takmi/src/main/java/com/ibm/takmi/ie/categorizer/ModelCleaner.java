package com.ibm.takmi.ie.categorizer;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.ie.model.io.SearchConditionTriggerManager;
import com.ibm.takmi.util.FileNameSuffixFilter;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes files in a model folder whose names start with a category ID that is no longer in the
 * category tree. Files whose names do not start with an integer ID are left alone.
 */
public class ModelCleaner {
    private static final Logger logger = Logger.getLogger(ModelCleaner.class.getName(),
            "com.ibm.takmi.docat.resource.Messages");

    /* Suffix of model files */
    public static final String MODEL_FILE_SUFFIX = ".model";

    /* Suffix of feature files */
    public static final String FEATURE_FILE_SUFFIX = ".feature.xml";

    /* Suffix of annotation files */
    public static final String ANNOTATION_FILE_SUFFIX = ".annotation.xml";

    /* Filename suffix filter for annotation files */
    private static final FileNameSuffixFilter annotationFileNameFilter =
        new FileNameSuffixFilter(ANNOTATION_FILE_SUFFIX);

    /* Filename suffix filter for feature files */
    private static final FileNameSuffixFilter featureFileNameFilter =
        new FileNameSuffixFilter(FEATURE_FILE_SUFFIX);

    /* Filename suffix filter for model files */
    private static final FileNameSuffixFilter modelFileNameFilter =
        new FileNameSuffixFilter(MODEL_FILE_SUFFIX);

    /* Filename suffix filter for model files for search condition trigger */
    private static final FileNameSuffixFilter scTriggerFileNameFilter = SearchConditionTriggerManager.SCFEATURE_FILE_NAME_FILTER;

    /* Invalid category ID */
    private static final int INVALID_CATEGORY_ID = -1;

    public ModelCleaner() {
    }

    /**
     * Cleans up the model folder.
     *
     * @param   modelFolder         folder for model to clean up
     * @param   categoryTree        category tree
     * @exception                   com.ibm.takmi.InternalMilneException
     *                              occurred due to a folder-level problem
     */
    public static void cleanup(File modelFolder, CategoryTree categoryTree)
        throws InternalMilneException
    {
        // Checked first so that a missing or unwritable folder fails the whole cleanup with an
        // exception, rather than each listing quietly returning null and being skipped.
        FileUtil.validateDirectoryForRW(modelFolder);

        // Removes obsolete feature files.
        cleanupFiles(modelFolder.listFiles(featureFileNameFilter), categoryTree,
            "Feature file");

        // Removes obsolete annotation files.
        cleanupFiles(modelFolder.listFiles(annotationFileNameFilter), categoryTree,
            "Annotation file");

        // Removes obsolete model files.
        cleanupFiles(modelFolder.listFiles(modelFileNameFilter), categoryTree,
            "Model file");

        // Removes obsolete search condition trigger feature files.
        cleanupFiles(modelFolder.listFiles(scTriggerFileNameFilter), categoryTree,
            "Search condition trigger file");
    }

    /**
     * Cleans up files. This method removes model files that contain an ID
     * of a category that does not exist in the category tree used for the
     * categorization.
     *
     * @param   files           array of files to be cleaned up
     * @param   categoryTree    category tree for the ongoing categorization
     *                          operation
     * @param   fileDescription descriptive information on the group of files for
     *                          logging purposes
     */
    private static void cleanupFiles(File[] files, CategoryTree categoryTree,
        String fileDescription)
    {
        // null when the directory does not exist
        if (files == null) {
            return;
        }

        // A failed deletion is logged and skipped, so the remaining files are still processed.
        for (int ix = 0; ix < files.length; ix++) {
            // Obtains category ID from a file name.
            int categoryId = getCategoryId(files[ix]);
            // Files such as "readme.txt" yield no ID and are never deleted, whatever the tree
            // contains.
            if (categoryId == INVALID_CATEGORY_ID) {
                continue;
            }

            // Checks the category tree to see if the category ID is
            // still a valid entry.
            if (!doesExistInCategoryTree(categoryId, categoryTree)) {
                // If not, removes the corresponding file.
                boolean fDeleted = remove(files[ix]);

                // Prints out the operation to a log.
                if (logger.isLoggable(Level.INFO) && fDeleted) {
                    // Logged only when the file was actually deleted, so a file that vanished or
                    // could not be removed is not reported as cleaned.
                    logger.log(Level.INFO, "IUSC0150I", new Object[]{
                        fileDescription, files[ix].getAbsolutePath()});
                }
            }
        }
    }

    /**
     * Returns true if a given category ID is found in the category tree.
     *
     * @param   categoryId      ID of a category to look for
     * @param   categoryTree    category tree used for the categorization
     * @return                  true if the category ID exists in the category tree
     */
    private static boolean doesExistInCategoryTree(int categoryId,
        CategoryTree categoryTree)
    {
        return (categoryTree.getCategory(categoryId) != null);
    }

    /**
     * Removes a given file.
     *
     * @param   file    file to remove
     * @return          true if the file has been removed successfully
     */
    private static boolean remove(File file) {
        // A file already gone counts as not removed and is not logged as deleted.
        if (file.exists()) {
            try {
                FileUtil.deleteFile(file);
                return true;
            } catch (InternalMilneException imex) {
                // The failure is only logged at INFO level and reported through the false return;
                // it does not stop the cleanup.
                logger.log(Level.INFO, "IUSC0151I", file.getAbsolutePath());
            }
        }

        return false;
    }

    /**
     * Returns category ID from a given file name.
     *
     * @param   file    file to check
     * @return          category ID contained in the file name
     */
    public static int getCategoryId(File file) {
        /*
         * File name is in the form of <categoryID>.<extension>.
         * So, we are separating a <categoryID> part from a whole
         * file name including suffixes.
         */
        String filename = file.getName();
        // The first dot is used, so "12.feature.xml" gives "12" and a name starting with a dot
        // gives an empty prefix that fails to parse.
        int extInx = filename.indexOf(".");
        if (extInx < 0) {
            return INVALID_CATEGORY_ID;
        }

        String strCategoryId = filename.substring(0, extInx);
        try {
            // A signed prefix parses, so "-1.model" gives -1, the same as the invalid marker, and
            // is skipped. "+5.model" gives 5.
            return Integer.parseInt(strCategoryId);
        } catch (NumberFormatException nfex) {
            return INVALID_CATEGORY_ID;
        }
    }
}
