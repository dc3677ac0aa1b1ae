/*
 * Exposes only a name; DictionaryEditManager reads and writes dictionaries through such sources.
 */
package com.ibm.takmi.dic.edit.model;

public interface DictionarySource {
	public String getName();

}
