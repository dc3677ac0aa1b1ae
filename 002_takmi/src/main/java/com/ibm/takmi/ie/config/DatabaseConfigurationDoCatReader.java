package com.ibm.takmi.ie.config;

import com.ibm.takmi.InternalMilneException;

import java.io.File;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reader of global configurations for DoCat which can use DataBase.
 */
public class DatabaseConfigurationDoCatReader extends GlobalConfigurationDoCatReader {
	/**
	 * Logger for this class
	 */
	private static final Logger logger =
			Logger.getLogger(DatabaseConfigurationDoCatReader.class.getName(), "com.ibm.takmi.docat.resource.Messages");

	/** Element tag for working directory of DoCat. */
	private static final String TAG_WORKING_DIRECTORY = "working_directory".intern();
	/** Attribute for a path of working directory of DoCat. */
	private static final String ATT_PATH = "path";
	/** Attribute for the type of the path of working directory of DoCat. */
	private static final String ATT_PATH_TYPE = "path_type";
	/** Attribute value for a relative path. */
	private static final String VAL_RELATIVE = "relative";
	/** Attribute value for an absolute path. */
	private static final String VAL_ABSOLUTE = "absolute";
	
	/**
	 * Configurations necessary for Instance Base which use Database. 
	 */
	private DatabaseConfigurationDoCat configDoCat = null;
	
	/**
	 * Configuration file.
	 */
	public static final String CONFIG_FILE = "conf/database_config_docat.xml"; 

	/**
	 * Read the configurations.
	 * @param databaseConfigDoCat stores the configurations.
	 * @throws InternalMilneException if it fails 
	 */
	public void read(DatabaseConfigurationDoCat databaseConfigDoCat) throws InternalMilneException {
		// The field must be assigned before super.read, because parsing calls startElement, which
		// writes the working directory into it.
		configDoCat = databaseConfigDoCat;
		super.read(databaseConfigDoCat);
	}

	/** (non-Javadoc)
	 * @see com.ibm.takmi.ie.config.GlobalConfigurationDoCatReader#getConfigFileName()
	 */
	protected String getConfigFileName() {
		return CONFIG_FILE;
	}

	public void startElement(String uri,
														String lName,
														String qName,
														Attributes attrs)
			throws SAXException {
		// Tag names are compared by reference, which works only because both sides are interned.
		if (TAG_WORKING_DIRECTORY == qName.intern()) {
			String directory = attrs.getValue(ATT_PATH);
			String directoryType = attrs.getValue(ATT_PATH_TYPE);
			if (directory != null) { // when workding directory is set
				File workingDirectory = null;
				// Only the value "relative" resolves against the config base directory. A missing
				// or any other type is taken as an absolute path.
				if (directoryType != null && directoryType.intern() == VAL_RELATIVE) {
					workingDirectory = new File(configDoCat.getDirectory(), directory);
				} else {
					workingDirectory = new File(directory);
				}
				configDoCat.setWorkingDirectory(workingDirectory);
			} else { // when the directory was not set
				// A missing path produces only a warning, and the working directory stays
				// unchanged.
				warning(
					new SAXParseException(
					"Configuration : No " + ATT_PATH + " attribute set in the " + TAG_WORKING_DIRECTORY + " tag.",
					locator));
			}
		}
		
		// The parent handler still gets every element so that params are also read from this file.
		super.startElement(uri, lName, qName, attrs);
	}
}
