package com.ibm.takmi.category;

import com.ibm.takmi.InternalMilneException;

import java.util.Set;

/**
 * This class represents a data structure class used to store hierarchical categories/facets
 * Usually, a root category is automatically created and used as a virtual parent 
 * of the collection of sub-root categories. Thus, a sub-root category is the ancestor category
 * of all other categories under that sub-root one. 
 *
 */
public interface CategoryTree {
    /**
	 * string constant
	 */
	public static final String CATEGORY_PATH_SEPARATOR = ".";
	/**
	 * char constant
	 */
	public static final char CATEGORY_PATH_SEPARATOR_CHAR = CATEGORY_PATH_SEPARATOR.charAt(0);
    /**
     * constant category id representing the root category
     */
    public static final int ROOT_CATEGORY_ID = 0;
    /**
     * constant category path representing the path of the root category.
     * This is an empty string
     */
    public static final String ROOT_PATH = "";
    /**
     * constant category name representing the name of the root category
     */
    public static final String ROOT_NAME = "root";

    /**
     * 
     * @param category_path category path
     * @return boolean value to indicate whether a category identified by its path exists or not
     * @throws InternalMilneException
     */
    public boolean containsCategory(String category_path) throws InternalMilneException;
    /**
     * 
     * @return root category
     */
    public Category getRootCategory();
    /**
     * 
     * @param category_id
     * @return category object specified by category_id. 
     * Null is returend if the category identified by category_id does not exist
     */
    public Category getCategory(int category_id);
    /**
     * 
     * @param category_path category path
     * @return category object specified by category_path.
     * Null is returend if the category identified by category_path does not exist
     * @throws InternalMilneException
     */
    public Category getCategory(String category_path) throws InternalMilneException;
    /**
     * 
     * @param category_path category_path
     * @return category ID of the category identified by category_path
     * @throws InternalMilneException
     */
    public int getCategoryId(String category_path) throws InternalMilneException;

    /**
     * 
     * @param category_id
     * @return category IDs of all the descendant categories (children, their children...) of the category
     * identified by category_id
     * @throws InternalMilneException
     */
    public int[] getDescendantCategoryIds(int category_id) throws InternalMilneException;

    /**
     * 
     * @param category_id
     * @return full category path identified by category_id
     * @throws InternalMilneException
     */
    public String getCategoryPath(int category_id) throws InternalMilneException;
    /**
     * 
     * @param child_category
     * @return parent category object of the category specified by child_category 
     * @throws InternalMilneException
     */
    public Category getParent(Category child_category) throws InternalMilneException;
    /**
     * 
     * @param parent_category
     * @return object array of all the child categories of parent_category. May be empty but never null
     * @throws InternalMilneException
     */
    public Category[] getChildren(Category parent_category) throws InternalMilneException;
    /**
     * 
     * @param parent_category
     * @param child_category
     * @return boolean value of whether parent_category is immediate parent of child_category
     * @throws InternalMilneException
     */
    public boolean isParentChild(Category parent_category, Category child_category) throws InternalMilneException;
    /**
     * 
     * @param ancestor_category
     * @param descendant_category
     * @return boolean value of whether ancestor_category is subcategory (at any level) of descendant_category
     * @throws InternalMilneException
     */
    public boolean isAncestorDescendant(Category ancestor_category, Category descendant_category) throws InternalMilneException;
    /**
     * 
     * @param category
     * @return boolean value of whether category is root category
     * @throws InternalMilneException
     */
    public boolean isRootCategory(Category category) throws InternalMilneException;
    /**
     * 
     * @param category
     * @return depth
     */
    public int getDepth(Category category) throws InternalMilneException;

    /**
     * 
     * @param category_path
     */
    public void setIntegerCategory(String category_path);
    /**
     * 
     * @param category
     * @return boolean value of whether category is integer category
     */
    public boolean isIntegerCategory(Category category);
    /**
     * 
     * @param category_path
     * @return boolean value of whether category identified by category_path is integer category
     */
    public boolean isIntegerCategory(String category_path);

    /**
     * 
     * @param category_path
     */
    public void setDimensionCategory(String category_path);
    /**
     * 
     * @param category
     * @return boolean value of whether category is dimension category
     */
    public boolean isDimensionCategory(Category category);
    /**
     * 
     * @param category_path
     * @return boolean value of whether category identified by category_path is dimension category
     */
    public boolean isDimensionCategory(String category_path);

    /**
     * 
     * @param category
     * @param category_path_set
     * @return boolean value of whether category is reserved category.
     * category is reserved category if its path exists in category_path_set, or a
     * member of category_path_set is an ancestor of its path 
     * @throws InternalMilneException
     */
    public boolean isReservedCategory(Category category, Set category_path_set) throws InternalMilneException;
    
    /**
     * 
     * @return the max category ID value plus one 
     */
    public int categoryIdUpperBound(); 
    
    /**
     * This operation terminates the editing session (i.e. whether further update 
     * operations are to be continued in the current session or to be finished 
     * with this method call) on the tree object. 
     * 
     * After calling this method, an attempt to invoke any other method on this 
     * tree object will cause InternalMilneException to be thrown. 
     * 
     */
    public void close() throws InternalMilneException;    
}
