/*
 * Compares two Category objects by category ID and path, treating two nulls as equal and one null
 * as unequal.
 */
package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.category.Category;

/**
 * カテゴリIDおよびカテゴリパスの比較に関するユーティリティクラスです。
 * 
 *
 */
public class CategoryUtil {

	/**
	 * 2つの{@link Category}の同値性を判定します。<br>
	 * <code>null</code>でない時はカテゴリIDおよびカテゴリパスの値を参照します。
	 * 
	 * @param category1 {@link Category}
	 * @param category2 {@link Category}
	 * @return 同値の場合にはtrue、同値でない場合にはfalse
	 */
	public static boolean equals(Category category1, Category category2) {
		if (category1 == null && category2 == null) {
			return true;
		} else if (category1 == null && category2 != null) {
			return false;
		} else if (category1 != null && category2 == null) {
			return false;
		}
		// Both arguments are non-null from here, so the ID and path comparisons below dereference
		// them directly.
		if (category1.getCategoryId() != category2.getCategoryId()) {
			return false;
		}
		if (!category1.getPath().equals(category2.getPath())) {
			return false;
		}
		return true;
	}

}
