/*
 * Declares a serializable dictionary entry that collects categories and surface forms, marks one
 * surface as its keyword, and records a modification time as a long.
 */
package com.ibm.takmi.nlprsc.model;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;

import java.io.Serializable;

public interface ADicEntry extends Serializable {

	public void addCategory(Category category) throws InternalMilneException;

	public Category[] getCategories();

	public void addSurface(ADicSurface surface) throws InternalMilneException;

	public ADicSurface[] getSurfaces();

	public void setKeyword(ADicSurface surface) throws InternalMilneException;

	public ADicSurface getKeyword();

	public void setModificationTime(final long modified_time);

	public long getModificationTime();

}
