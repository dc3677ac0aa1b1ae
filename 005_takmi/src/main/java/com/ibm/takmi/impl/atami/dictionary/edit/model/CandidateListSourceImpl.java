package com.ibm.takmi.impl.atami.dictionary.edit.model;

import java.io.File;

import com.ibm.takmi.dic.edit.model.CandidateListSource;

/**
 * A candidate list store kept in one file of the pack directory.
 */
public class CandidateListSourceImpl implements CandidateListSource {
	private final File file;

	public CandidateListSourceImpl(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		// The name is the file name alone, without its directory, e.g. sample.csv.
		return file.getName();
	}
}
