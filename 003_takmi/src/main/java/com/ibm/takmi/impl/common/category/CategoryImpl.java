/*
 * Value holder with no setters for one category's id, full path and display name, built by the
 * category tree whenever it answers a lookup.
 */
package com.ibm.takmi.impl.common.category;

import com.ibm.takmi.category.Category;

public final class CategoryImpl implements Category
{
	private int categoryId;
	private String path;
	private String name;

	public CategoryImpl(int category_id, String path, String name)
	{
		this.categoryId = category_id;
		this.path = path;
		this.name = name;
	}
	public int getCategoryId()
	{
		return this.categoryId;
	}
	public String getPath()
	{
		return this.path;
	}
	public String getName()
	{
		return this.name;
	}
	/**
	 * For id 3, path .a.b and name B this yields <category id="3" path=".a.b" name="B" />, with
	 * values appended unescaped.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<category id=\"");
		sb.append(this.categoryId);
		sb.append("\" path=\"");
		sb.append(this.path);
		sb.append("\" name=\"");
		sb.append(this.name);
		sb.append("\" />");
		return sb.toString();
	}
}
