package com.ibm.takmi.ie.config;

import com.ibm.takmi.config.ApplicationConfiguration;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Configurations for DoCat which can use DataBase.
 */
public class GlobalConfigurationDoCat implements ApplicationConfiguration {
	/**
	 * Logger for this class
	 */
	private static final Logger logger =
		Logger.getLogger(GlobalConfigurationDoCat.class.getName(), "com.ibm.takmi.docat.resource.Messages");

	/**
	 * The base directory for all the configurations. 
	 */
	private File directory = null;
	
	/**
	 * General Parameters. 
	 */
	private Properties properties = new Properties();

	/**
	 * Constructor.
	 * @param directory base directory for all the configurations.
	 */
	public GlobalConfigurationDoCat(File directory) {
		this.directory = directory;
	}
	
	/**
	 * Add parameter.
	 * @param key key to the parameter.
	 * @param value value of the parameter.
	 */
	public void addParam(String key, String value) {
		// A parameter repeated later in the file replaces the earlier value.
		properties.setProperty(key, value);
	}

	/**
	 * Return the parameter.
	 * @param key key.
	 * @return parameter.
	 */
	public String getParam(String key) {
		// Returns null for a parameter that was never set.
		return properties.getProperty(key);
	}

	/**
	 * Return base directory for all the configuration files associated with Reader.
	 * @return the base directory.
	 */
	protected File getDirectory() {
		return directory;
	}

}
