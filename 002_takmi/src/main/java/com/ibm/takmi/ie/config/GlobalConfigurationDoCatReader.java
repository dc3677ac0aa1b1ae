package com.ibm.takmi.ie.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Reader of global configurations for DoCat which can use DataBase.
 */
public class GlobalConfigurationDoCatReader extends DefaultHandler {
	/**
	 * Logger for this class
	 */
	private static final Logger logger =
			Logger.getLogger(GlobalConfigurationDoCatReader.class.getName(), "com.ibm.takmi.docat.resource.Messages");

	/** Element tag for general parameters. */
	private static final String TAG_PARAMS = "params".intern();
	/** Element tag for a general parameter. */
	private static final String TAG_PARAM = "param".intern();
	/** Attribute for the name of a parameter. */
	private static final String ATT_NAME = "name";
	/** Attribute for the value of a parameter. */
	private static final String ATT_VALUE = "value";
	
	/**
	 * Configuration file.
	 */
	public static final String CONFIG_FILE = "conf/global_config_docat.xml"; 

	/**
	 * Flag for parameter element begin reading.
	 */	
	private boolean readingParams = false;

	/**
	 * Configurations.
	 */
	private GlobalConfigurationDoCat configDoCat;
	
	/**
	 * Locator for SAX Parser.
	 */
	protected Locator locator = new LocatorImpl();

	/**
	 * Read the configurations.
	 * @param globalConfigurationDoCat stores the configurations.
	 * @throws InternalMilneException if it fails 
	 */
	public void read(GlobalConfigurationDoCat globalConfigurationDoCat) throws InternalMilneException {
		configDoCat = globalConfigurationDoCat;
		
		// currently we allow Instance Base to work without any configurations
		FileUtil.validateDirectoryForR(configDoCat.getDirectory());
		
		// The file name comes from a hook, so subclasses reuse this read flow with their own file.
		File configFile = new File(configDoCat.getDirectory(), getConfigFileName());
		// A missing file is not an error. Every setting stays at its default and only an info
		// message is logged.
		if (!configFile.exists()) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "IUSC0162I", configFile.getAbsolutePath());
			}
			return;
		}
		parse(configFile);
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "IUSC0163I", configFile.getAbsolutePath());
		}
	}

	/** 
	 * Return local configuration file name.
	 * @return local config file name.
	 */
	protected String getConfigFileName() {
		return CONFIG_FILE;
	}

	/**
	 * Parse the config file.
	 * @param configFile file to be parsed.
	 * @throws InternalMilneException if it fails.
	 */
	protected void parse(File configFile) throws InternalMilneException {
		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Validation is on, so the config file is checked against its DTD during parsing.
			saxParserFactory.setValidating(true);
			// external general entities are not needed in config files
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			SAXParser parser = saxParserFactory.newSAXParser();
			FileInputStream in = new FileInputStream(configFile);
			try {
				parser.parse(new InputSource(in), this);
			} finally {
				// The stream is closed even when parsing throws.
				in.close();
			}
		} catch (SAXException e) {
			String msg = "Failed to read config file:" + configFile.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSC0164E " + msg, e);
			throw new InternalMilneException(msg, e);
		} catch (ParserConfigurationException e) {
			String msg = "Failed to read config file:" + configFile.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSC0165E " + msg, e);
			throw new InternalMilneException(msg, e);
		} catch (IOException e) {
			String msg = "Failed to read config file:" + configFile.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSC0166E " + msg, e);
			throw new InternalMilneException(msg, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri,
														String lName,
														String qName,
														Attributes attrs)
			throws SAXException {
		
		if (TAG_PARAMS == qName.intern()) {
			readingParams = true;
		} else if (TAG_PARAM == qName.intern()) {
			// A param element is taken only while it is inside a params element. Params outside
			// that section are ignored without a warning.
			if (readingParams == true) {
				String name = attrs.getValue(ATT_NAME);
				String value = attrs.getValue(ATT_VALUE);
				if (name != null && value != null) {
					configDoCat.addParam(name, value);
				} else {
					warning(
						new SAXParseException(
						"Configuration error: No " + ATT_NAME + " or " + ATT_VALUE + " attribute set in the " + TAG_PARAM + " tag.",
						locator));
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String lName, String qName) {
		if (TAG_PARAMS == qName.intern()) {
			readingParams = false;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
		// The locator from the parser replaces the placeholder, so warnings report the real
		// position in the file.
		this.locator = locator;
	}
	
}
