package com.ibm.takmi.ie.config;

import java.io.File;
import java.util.logging.Logger;

/**
 * Configurations necessary for Instance Base which use Database.
 */
public class DatabaseConfigurationDoCat extends GlobalConfigurationDoCat {
	/**
	 * Logger for this class
	 */
	private static final Logger logger =
		Logger.getLogger(DatabaseConfigurationDoCat.class.getName(), "com.ibm.takmi.docat.resource.Messages");
		
	/**
	 * Working directory of DoCat.
	 */
	private File workingDirectory = null;
	
	/**
	 * Constructor.
	 * @param directory base directory for all the configurations.
	 */
	public DatabaseConfigurationDoCat(File directory) {
		// The base directory is used to resolve a relative working directory path.
		super(directory);
	}
	
	/**
	 * Return working directory.
	 * @return the workingDirectory.
	 */
	public File getWorkingDirectory() {
		// Returns null until a working_directory element with a path has been read.
		return workingDirectory;
	}
	
	/**
	 * Set working directory.
	 * @param workingDirectory working directory.
	 */
	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
	}
}
