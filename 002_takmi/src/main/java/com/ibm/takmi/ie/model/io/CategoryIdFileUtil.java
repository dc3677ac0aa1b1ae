package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.ie.categorizer.ModelCleaner;

import java.io.File;

/**
 * [カテゴリID].[拡張子] という名前のファイルを扱うクラスです。
 */
public class CategoryIdFileUtil {

	/**
	 * Returns true if the category ID in the file name is found in the category tree.
	 * A null category tree accepts every file.
	 *
	 * @param file file named [categoryID].[extension]
	 * @param categoryTree category tree
	 * @return true if the category ID exists in the category tree
	 */
	public static boolean validateCategoryId(File file, CategoryTree categoryTree) {
		if (categoryTree == null) {
			return true;
		}
		// The category ID is read from the file name, and the file is accepted only when the tree
		// has a category with that ID.
		return (categoryTree.getCategory(ModelCleaner.getCategoryId(file)) != null);
	}
}
