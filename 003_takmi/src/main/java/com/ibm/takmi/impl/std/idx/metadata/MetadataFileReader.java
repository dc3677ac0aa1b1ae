package com.ibm.takmi.impl.std.idx.metadata;

import com.ibm.takmi.InternalMilneException;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The class reads the metadata file of the index.
 */
public class MetadataFileReader {
	
	private static final Logger logger = Logger.getLogger(MetadataFileReader.class.getName());

	/** Meta data file */
	private File metadataFile;
	
	/**
	 * Constructor
	 * @param idxPath Metadata file path name
	 * @exception InternalMilneException If the metadata file cannot be read.
	 */
	public MetadataFileReader(String idxPath) throws InternalMilneException {
		metadataFile = new File(idxPath);
		// Checked early so a missing or unreadable file fails when the reader is built, not on
		// first use.
		if (metadataFile.canRead() == false) {
			throw new InternalMilneException("Metadata file["
				+ metadataFile.getAbsolutePath() + "] cannot be read.");
		}
	}
	
	/**
	 * Gets the index metadata.
	 * @return Index data object
	 * @exception InternalMilneException If an internal error occurs.
	 */
	public MetadataFeature getMetadataFeature() throws InternalMilneException {
		MetadataFeature results = null;
		try {
			DefaultHandler handler = new MetadataFileHandler();
			XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The stream is never closed, not even after a successful parse.
			InputSource source = new InputSource(new FileInputStream(metadataFile));
			xr.setContentHandler(handler);
			xr.parse(source);
			results = ((MetadataFileHandler)handler).getMetadataFeature();
		} catch (Throwable th) {
			logger.log(Level.SEVERE, "IUSS0495E Error in reading the metadata file ["
			+ metadataFile.getAbsolutePath() + "]", th);
			throw new InternalMilneException("Error in reading the metadata file ["
			+ metadataFile.getAbsolutePath() + "]", th);
		}
		return results;
	}
}
