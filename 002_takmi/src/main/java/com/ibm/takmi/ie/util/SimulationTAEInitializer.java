/*
 * Builds a UIMA analysis engine for a database, and Japanese is the only language it supports.
 * getTAE reads the language code from the database configuration and passes Japanese on to
 * getJapanseTAE; any other language raises MilneException. The Japanese path finds the aggregate
 * descriptor under the directory named by the uima.home system property. It then publishes the
 * database directory as the takmi.database.directory system property, parses the descriptor and
 * produces the engine. Because system properties are JVM-wide, each call overwrites the directory
 * value left by the previous one.
 */
package com.ibm.takmi.ie.util;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.idx.Database;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.util.InvalidXMLException;
import org.apache.uima.util.XMLInputSource;

public class SimulationTAEInitializer {
  private static final Logger logger = Logger
  .getLogger(SimulationTAEInitializer.class.getName(),
      "com.ibm.takmi.docat.resource.Messages");
  
  /**
   * These are candidate descriptor paths relative to uima.home, tried in array order. The first
   * one that exists is used, and a match at any index after the first logs a warning.
   */
  private static final String[] TAKMI_TAE_JA_DESCRIPTORS = {
    "components/TAKMI_NLP/desc/text_analysis_engine/TAKMI_DOCAT_TAEs.xml"
  };

  public static AnalysisEngine getTAE(final Database db)
      throws ResourceInitializationException, InvalidXMLException, IOException,
      MilneException {
    final String language = db.getDbConfig().getLanguage().getLanguage();
    
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, "IUSC0349I", language);
    }
    
    // The comparison uses the ISO language code, so a configured Japanese locale yields "ja" and
    // matches; anything else ends in the exception.
    if(language.equals(Locale.JAPANESE.getLanguage()))
      return getJapanseTAE(db);
    else
      throw new MilneException("Unsupported language: language = " + language);
  }
  
  private static AnalysisEngine getJapanseTAE(final Database db)
      throws ResourceInitializationException, InvalidXMLException, IOException,
      MilneException {

    final File japanseTAEDescriptor
      = SimulationTAEInitializer.getJapanseTAEDescriptor();

    // システムプロパティにデータベースディレクトリを設定
    System.setProperty("takmi.database.directory", db.getDbConfig().getDirectory().getAbsolutePath());

    // The database directory property is set before the descriptor is parsed and the engine
    // produced, so anything that reads it during engine initialization sees this database.
    final XMLInputSource in = new XMLInputSource(japanseTAEDescriptor);
    final ResourceSpecifier specifier
        = UIMAFramework.getXMLParser().parseResourceSpecifier(in);

    return UIMAFramework.produceAnalysisEngine(specifier);
  }
  
  /**
   * Each failure, whether the property is unset or the path does not exist, is logged as SEVERE
   * and then thrown as MilneException; the caller never receives null.
   */
  public static File getUimaHome() throws MilneException{
    final String uimaHomeStr = System.getProperty("uima.home");
    
    if(uimaHomeStr == null) {
      final String errorMessage
          = "uima.home JVM property does not specified in WebSphere.";
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "IUSC0350E", errorMessage);
      }
      throw new MilneException(errorMessage);
    }
    
    final File uimaHome = new File(uimaHomeStr);
    
    if(!uimaHome.exists()) {
      final String errorMessage
          = "uima.home, " + uimaHomeStr + ", does not exist.";
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "IUSC0351E", errorMessage);
      }
      throw new MilneException(errorMessage);
    }
    
    return uimaHome;
  }
     
  /**
   * getUimaHome is called on each iteration, so a missing uima.home throws here instead of
   * returning. The method returns null only after every candidate path has been checked and none
   * exists.
   */
  public static File getJapanseTAEDescriptor() throws MilneException{
    
    /*
     * get aggregate TAE descriptor
     */
    for(int i = 0; i < TAKMI_TAE_JA_DESCRIPTORS.length; i++) {
      
      final File descriptor = new File(SimulationTAEInitializer.getUimaHome(),
          TAKMI_TAE_JA_DESCRIPTORS[i]);

      if(descriptor.exists()) {
        if(i != 0 ) {
          if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "IUSC0352W", descriptor.getAbsolutePath());
          }
        }
        return descriptor;
      }
    }
    
    if (logger.isLoggable(Level.SEVERE)) {
      logger.log(Level.SEVERE, "IUSC0353E");
    }
    return null;
  }
  
}
