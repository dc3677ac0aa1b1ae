/*
 * Reads the database configuration XML file found at a fixed relative path under the directory
 * given to the constructor. It parses the file with a SAX parser that has DTD validation turned on
 * and uses this object as its handler. SAX, parser setup and I/O failures become
 * InternalMilneException naming the file's absolute path. After a parse that throws nothing, read
 * logs that path at INFO.
 */
package com.ibm.takmi.dic.edit.config;

import com.ibm.takmi.InternalMilneException;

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
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>Title: DatabaseConfigurationDictionaryReader</p>
 * <p>Description: This class reads the XML file for
 * configuring the database type
 */

public class DatabaseConfigurationDictionaryReader extends DefaultHandler {

  private static Logger log = Logger.getLogger(DatabaseConfigurationDictionaryReader.class.
                                               getName());

  public final static String TAG_DICTIONARY_CONFIG = "database_config_dictionary";

  /**
   * Resolved against the constructor's directory: a directory of "/opt/app" gives
   * "/opt/app/conf/database_config_dictionary.xml".
   */
  private static String CONFIG_FILE_NAME =
      "conf/database_config_dictionary.xml";

  // file name
  private File dicConfigFile;


  public DatabaseConfigurationDictionaryReader(File dirname) {
    dicConfigFile = new File(dirname, CONFIG_FILE_NAME);
  }

  /**
   * Synchronized so that only one parse at a time runs on this instance, since the parser calls
   * back into this same handler object.
   */
  public synchronized void read(DatabaseConfigurationDictionary dic) throws
      InternalMilneException {
    try {

      parse(dicConfigFile);

    }
    catch (InternalMilneException e) {

      // Wraps the exception thrown by parse in a new InternalMilneException before passing it up.
      throw new InternalMilneException(e);
    }

    // Reached only when parse throws nothing, so the path is logged only after a parse that
    // completed.
    if (log.isLoggable(Level.INFO)) {
      log.info("Load DatabaseConfigurationDictionary: " +
               dicConfigFile.getAbsolutePath());
    }

  }

  private void parse(File file) throws InternalMilneException {
    try {

      // A new factory and parser are built on each call, so no parser state is kept between reads.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(true); // use DTD

      SAXParser parser = factory.newSAXParser();
      InputSource in = new InputSource(new FileInputStream(file));
      parser.parse(in, this);

    }
    catch (SAXException e) {

      // Malformed XML and any fatal parse error end up here, and the message names the absolute
      // path of the file.
      throw new InternalMilneException("Cannot read dicConfig file: " +
                                         file.getAbsolutePath());

    }
    catch (ParserConfigurationException e) {
      throw new InternalMilneException("Cannot read dicConfig file: " +
                                         file.getAbsolutePath());
    }
    catch (IOException e) {
      throw new InternalMilneException("Cannot read dicConfig file: " +
                                         file.getAbsolutePath());
    }

  }


  /**
   * Elements are not collected; the handler exists so the parser can walk the whole document.
   */
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes) {

    //do nothing

  }


  public void endElement(String uri, String localName, String qName) {
    //do nothing
  }

  public static void main(String[] args) throws Exception {

    // The only argument is the base directory; calling main with no arguments throws
    // ArrayIndexOutOfBoundsException.
    File dir = new File(args[0]);

    DatabaseConfigurationDictionary dic = new DatabaseConfigurationDictionary();
    new DatabaseConfigurationDictionaryReader(dir).read(dic);

  }

}
