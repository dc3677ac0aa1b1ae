package com.ibm.takmi.category;

import com.ibm.takmi.InternalMilneException;

import java.util.HashSet;

/**
 * An interface represents an extension to the <code>CategoryTree</code> class. 
 * It can perform update operations on its members and structure.
 *
 */
public interface EditableCategoryTree extends CategoryTree {

    /**
     * append new category to this tree.
     * <p>If parent category specified by parent_category_path does not exist, all the parent categories
     * from the highest level parent will be be created. For example, suppose that this tree has
     * only "a.b.c.d" category and parent category "a.b.c" is specified by <code>parent_category_path</code>
     * to create new category called "x".
     * <p>As a result, "a" category and "b" category will be created and finally, the new category "x" will be created
     * under "a.b.c" category.
     * <p>Also, if a category specified by <code>new_category_name</code> already exists under parent category, 
     * that particular category will be used as the parent category of the category to be created. In returning value, 
     * child category id will have never been assigned to that particular category when calling getCategoryId().
     * 
     * @param parent_category_path absolute path name of parent categories separated by category path separator
     * @param new_category_name category name, this name should not contain any category path separator
     * @return category object which represents the newly created(appended) category.
     * @throws InternalMilneException
     *
     */
	public Category appendCategory(String parent_category_path, String new_category_name) throws InternalMilneException;

    /**
     * append new category to this tree specifying parent category.
     * <p>Category appending operation is the same as appendCategory(String parent_category_path, String new_category_name).
     * But this method takes an category ID which identifies parent category.
     * <p>If parent category specified by parent_category_id does not exist, all the parent categories
     * from the highest level parent will be be created. For example, suppose that this tree has
     * only "a.b.c.d" category and parent category "a.b.c" is specified by <code>parent_category_id</code>
     * to create new category called "x".
     * <p>As a result, "a" category and "b" category will be created and finally, the new category "x" will be created
     * under "a.b.c" category.
     * <p>Also, if a category specified by <code>new_category_name</code> already exists under parent category, 
     * that particular category will be used as the parent category of the category to be created. In returning value, 
     * child category id will have never been assigned to that particular category when calling getCategoryId().
     * 
     * @param parent_category_id category ID which identifies parent category of the category to be appended
     * @param parent_category_path absolute path name of parent categories separated by category path separator
     * @param new_category_name category name, this name should not contain any category path separator
     * @return category object which represents the newly created(appended) category.
     * @throws InternalMilneException
     *
     */
    public Category appendCategory(int parent_category_id, String parent_category_path, String new_category_name) throws InternalMilneException;

	/**
	 * remove the category specified by category_object, and all of its underneath categories.
	 * 
	 * @param category_object object which indicates the category to delete(remove).
	 * @return category object which represents the removed(deleted) category.
	 * @throws InternalMilneException
	 */
	public Category removeCategory(Category category_object) throws InternalMilneException;

	/**
	 * remove the category specified by category_path and all of its underneath categories.
	 * 
	 * @param category_path full path of category to be deleted.
	 * @return category object which represents the removed(deleted) category.
	 * @throws InternalMilneException
	 */
	public Category removeCategory(String category_path) throws InternalMilneException;

	/**
	 * 
	 * @param category_id
	 * @param new_name
	 * @return category object with the new name.
	 */
	public Category updateCategoryName(int category_id, String new_name);
	/**
	 * make deep copy of this tree.
	 * 
	 * @return deep copy of this category tree. 
	 */
	public EditableCategoryTree deepCopy();

	/**
	 * 
	 * @param missing_id_set
	 */
	public void setMissingIdSet(HashSet missing_id_set);
	
}
