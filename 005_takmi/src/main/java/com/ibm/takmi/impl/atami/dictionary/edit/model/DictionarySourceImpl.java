package com.ibm.takmi.impl.atami.dictionary.edit.model;

import java.io.File;

import com.ibm.takmi.dic.edit.model.DictionarySource;

/**
 * A dictionary store kept in one file of the pack directory.
 */
public class DictionarySourceImpl implements DictionarySource {
	private final File file;

	public DictionarySourceImpl(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		// The name is the file name alone, without its directory, e.g. sample.adic.xml.
		return file.getName();
	}
}
