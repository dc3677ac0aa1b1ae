/*
 * Loads a database's XML configuration into a DatabaseConfiguration by SAX-parsing
 * conf/database_config.xml under a given directory. read clears the target configuration and
 * starts the parse. startElement and endElement act as a state machine: they switch on the current
 * impl section (common, standard or rdb) and on per-section reading flags, collect entries into
 * lists, and hand each list to the configuration when its section closes. Recoverable problems are
 * appended to errMsg and reported together after parsing, while a missing required integer
 * parameter or required section stops the parse at once from endElement or endDocument. All parse
 * state lives in instance fields, so an instance handles one parse at a time.
 */
package com.ibm.takmi.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryTypeConfiguration;
import com.ibm.takmi.impl.std.category.StandardCategoryTreeReader;
import com.ibm.takmi.util.IntValueHashTable;
import com.ibm.takmi.util.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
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
 * Subclasses DefaultHandler so the parser calls startElement, endElement and endDocument on this
 * instance. Only those three callbacks are overridden, so character data is ignored and every
 * value comes from attributes.
 */
public class DatabaseConfigurationReader extends DefaultHandler {
  private static final Logger logger = Logger.getLogger(DatabaseConfigurationReader.class.getName());
  
  /**
   * Element and attribute names matched against qName and attribute keys in the callbacks;
   * matching is by exact string, so case and spelling in the XML must agree.
   */
  public static final String TAG_PARAMS = "params";
  public static final String TAG_PARAM = "param";
  
  public static final String TAG_APPLICATION_ENTRIES = "application_entries";
  public static final String TAG_APPLICATION_ENTRY = "application_entry";
  /**
   * The string "impl" names both the element that opens an implementation-specific section and the
   * attribute holding an implementation class or factory on entries; startElement tests for the
   * element before any section branch.
   */
  public static final String ATT_IMPL = "impl";
  
  public static final String TAG_SEARCH_FUNCTION_ENTRIES = "search_function_entries";
  public static final String TAG_SEARCH_FUNCTION_ENTRY = "search_function_entry";
  public static final String TAG_MINING_FUNCTION_ENTRIES = "mining_function_entries";
  public static final String TAG_MINING_FUNCTION_ENTRY = "mining_function_entry";
  public static final String TAG_IMPL = "impl";
  public static final String ATT_NAME = "name";
  public static final String ATT_VALUE = "value";
  public static final String VAL_YES = "yes";
  public static final String VAL_NO = "no";
  
  public static final String TAG_FREQUENTLY_USED_CATEGORY_ENTRIES = "frequently_used_category_entries";
  public static final String TAG_FREQUENTLY_USED_CATEGORY_ENTRY = "frequently_used_category_entry";
  public static final String TAG_INFREQUENTLY_USED_CATEGORY_ENTRIES = "infrequently_used_category_entries";
  public static final String TAG_INFREQUENTLY_USED_CATEGORY_ENTRY = "infrequently_used_category_entry";
  
  /**
   * endElement looks the required parameters up by literal strings with the same text, so renaming
   * a constant here does not change what is read.
   */
  public static final String ATT_MAX_DOC_LENGTH_TO_DISPLAY = "max_doc_length_to_display";
  public static final String ATT_MAX_KEYWORD_LENGTH        = "max_keyword_length";
  public static final String ATT_MAX_CATEGORY_NAME_LENGTH  = "max_category_name_length";
  public static final String ATT_MAX_CATEGORY_PATH_LENGTH  = "max_category_path_length";
  public static final String ATT_MAX_CATEGORY_DEPTH        = "max_category_depth";
  public static final String ATT_MAX_DOC_LENGTH_FOR_NLP    = "max_doc_length_for_nlp";
  public static final String ATT_MAX_TITLE_LENGTH          = "max_title_length";
  public static final String ATT_MAX_ID_LENGTH             = "max_id_length";
  public static final String ATT_MAX_TEXT_NAME_LENGTH      = "max_text_name_length";
  
  public static final String TAG_DATE_FORMAT_ENTRIES = "date_format_entries";
  public static final String TAG_DATE_FORMAT_ENTRY = "date_format_entry";
  public static final String ATT_LOCALE = "locale";
  
  public static final String TAG_CATEGORY_ENTRIES = "category_entries";
  public static final String TAG_CATEGORY_ENTRY = "category_entry";
  
  public static final String TAG_FILE_INDEXER_ENTRIES = "file_indexer_entries";
  public static final String TAG_FILE_INDEXER_ENTRY = "file_indexer_entry";
  public static final String TAG_INDEX_FILE_MERGER_ENTRIES = "index_file_merger_entries";
  public static final String TAG_INDEX_FILE_MERGER_ENTRY = "index_file_merger_entry";
  public static final String TAG_INDEX_GROUP_MERGER_ENTRIES = "index_group_merger_entries";
  public static final String TAG_INDEX_GROUP_MERGER_ENTRY = "index_group_merger_entry";
  
  public static final String TAG_PATH_ENTRIES = "path_entries";
  public static final String TAG_PATH_ENTRY = "path_entry";
  
  public static final String ATT_MIN_DOC_ID = "min_doc_id";
  public static final String ATT_MAX_DOC_ID = "max_doc_id";
  
  public static final String TAG_DATA_ENTRIES = "data_entries";
  public static final String TAG_DATA_ENTRY = "data_entry";
  public static final String ATT_PATH_TYPE = "path_type";
  public static final String ATT_PATH = "path";
  /**
   * The only two path_type values a data_entry accepts; anything else, including a missing
   * attribute, drops the entry.
   */
  public static final String VAL_PATH_TYPE_ABSOLUTE = "absolute";
  public static final String VAL_PATH_TYPE_RELATIVE = "relative";
  public static final String ATT_TYPE = "type";
  
  public static final String TAG_TEXT_ENTRIES = "text_entries";
  public static final String TAG_TEXT_ENTRY   = "text_entry";
  
  public static final String TAG_RDB_INDEXER_ENTRIES = "rdb_indexer_entries";
  public static final String TAG_RDB_INDEXER_ENTRY = "rdb_indexer_entry";
  
  public static final String VAL_TYPE_XML            = "xml";
  public static final String VAL_TYPE_COMPRRESED_XML = "compressed_xml";
  
  /**
   * Resolved relative to the directory passed to the constructor.
   */
  protected static final String CONFIG_FILE = "conf/database_config.xml";
  
  /**
   * Fixed at construction, so every call to read parses this same file.
   */
  private File dbConfigFile;
  
  private DatabaseConfiguration dbConfig;
  
  /**
   * Collects recoverable problems found during a parse, most ending in \r\n; empty means none, and
   * parse turns a non-empty value into an InternalMilneException once the parser returns.
   */
  private String errMsg;
  
  /**
   * Name of the section being read: it starts as common, takes the name attribute of an impl
   * element and goes back to common when that element closes; both callbacks dispatch on it and
   * params are stored under it.
   */
  private String impl;
  /**
   * True between the opening and closing params tags; a param element outside that range is
   * ignored. This single flag is shared by every impl section.
   */
  private boolean readingParams = false;
  
  /*
   * common
   */
  private boolean readingApplicationEntries = false;
  /**
   * Each list below is created when its section opens, filled by entry elements and turned into an
   * array for the configuration when the section closes.
   */
  private ArrayList applicationEntryList;
  private boolean readingSearchFunctionEntries = false;
  /**
   * Each missing flag starts true and is cleared when its section opens, and endDocument rejects
   * the file if one is still true. The paired reading flag is true only while the section is open;
   * entry elements are ignored while it is false.
   */
  private boolean missingSearchFunctionEntries = true;
  private boolean readingMiningFunctionEntries = false;
  private boolean missingMiningFunctionEntries = true;
  private boolean readingFrequentlyUsedCategoryEntries = false;
  private boolean missingFrequentlyUsedCategoryEntries = true;
  private boolean readingInfrequentlyUsedCategoryEntries = false;
  private boolean missingInfrequentlyUsedCategoryEntries = true;
  /**
   * Maps a category path to a priority. Whichever category-usage section opens first creates it,
   * and both sections then share it.
   */
  private IntValueHashTable categoryToPriority;
  /**
   * Priority for the next category entry: reset to Integer.MAX_VALUE for frequently used entries
   * and to -1 for infrequently used ones, then decremented after each entry.
   */
  private int categoryPriority;
  
  /*
   * standard
   */
  private boolean readingFileIndexerEntries = false;
  private ArrayList fileIndexerList;
  private boolean readingIndexFileMergerEntries = false;
  private ArrayList indexFileMergerList;
  private boolean readingIndexGroupMergerEntries = false;
  private ArrayList indexGroupMergerList;
  private boolean readingPathEntries = false;
  private boolean readingDataEntries = false;
  private ArrayList dataEntryList;
  
  /*
   * common
   */
  private boolean readingDateFormatEntries = false;
  private ArrayList dateFormatEntryList;
  private boolean readingCategoryEntries = false;
  private ArrayList categoryEntryList;
  
  private boolean readingTextEntries = false;
  private ArrayList textList;
  /*
   * rdb 
   */
  private boolean readingRdbIndexerEntries = false;
  private ArrayList rdbIndexerList;
  
  /**
   * Only builds the file path and initial state; nothing is read until read is called.
   */
  public DatabaseConfigurationReader(File directory) {
    this.dbConfigFile = new File(directory, CONFIG_FILE);
    this.impl = "common";
    this.errMsg = "";
  }

  /**
   * Synchronized because the handler keeps its parse state in fields, and two concurrent reads on
   * one instance would interleave them. The target is cleared before parsing so values from an
   * earlier read do not survive, and errMsg is reset so old messages are not reported again.
   */
  public synchronized void read(DatabaseConfiguration dbConfig) throws InternalMilneException {
    this.dbConfig = dbConfig;
    this.dbConfig.clear();
    this.errMsg = "";
    parse(dbConfigFile);
  }

  /**
   * Parser failures, including SAXExceptions thrown by endElement and endDocument, are logged with
   * distinct codes and wrapped. The accumulated errMsg is checked only after a complete parse, so
   * several configuration mistakes can be reported in one exception.
   */
  private void parse(File configFile) throws InternalMilneException {
    try {
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      // Validation is on, but DefaultHandler's default error callback ignores recoverable
      // validation errors, so parsing stops only on fatal errors or on exceptions raised by the
      // callbacks.
      factory.setValidating(true);
      final SAXParser parser = factory.newSAXParser();
      // This instance is the handler, so the callbacks write into its fields and into dbConfig
      // while the file streams through.
      parser.parse(new InputSource(new FileInputStream(configFile)), this);
    } catch(SAXException e) {
      String msg = "Failed to read dbConfig file: " + configFile.getAbsolutePath();
      logger.log(Level.SEVERE, "IUSS0019E " + msg);
      throw new InternalMilneException(msg, e);
    } catch(ParserConfigurationException e) {
      String msg = "Failed to read dbConfig file: " + configFile.getAbsolutePath();
      logger.log(Level.SEVERE, "IUSS0020E " + msg);
      throw new InternalMilneException(msg, e);
    } catch(IOException e) {
      String msg = "Failed to read dbConfig file: " + configFile.getAbsolutePath();
      logger.log(Level.SEVERE, "IUSS0021E " + msg);
      throw new InternalMilneException(msg, e);
    }
    
    // Reached only when parsing finished without an exception; a non-empty errMsg still fails the
    // whole read.
    if(!"".equals(errMsg)) {
      logger.log(Level.SEVERE, "IUSS0022E " + errMsg);
      throw new InternalMilneException(errMsg 
          + " while reading dbConfig file: " + configFile.getAbsolutePath());
    }
    
  }
  
  /**
   * Handles each element generically first (the impl switch and params), then by the current impl
   * section. Most problems are appended to errMsg rather than thrown, so the parse goes on and
   * reports every mistake it finds.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
    //sets impl value to be referred after that.
    if(ATT_IMPL.equals(qName)) {
      // A missing name attribute leaves impl null, and no section branch below matches until the
      // impl element closes.
      impl = attributes.getValue(ATT_NAME);
    } else if(TAG_PARAMS.equals(qName)) {
      readingParams = true;
    } else if(TAG_PARAM.equals(qName) && readingParams) {
      try {
        // The current impl goes in with the name and value so the configuration can tell which
        // section a parameter came from. A rejection from setParam is recorded and parsing
        // continues.
        dbConfig.setParam(impl, attributes.getValue(ATT_NAME), attributes.getValue(ATT_VALUE));
      } catch (InternalMilneException e) {
        errMsg = errMsg + e.getMessage() + "\r\n";
      }
    }
    
    // The impl and params checks above do not return, so the same element is also tested against
    // the section branches here.
    if("common".equals(impl)) {
      if(TAG_APPLICATION_ENTRIES.equals(qName)) {
        readingApplicationEntries = true;
        // A new list is made each time the section opens, so a repeated application_entries
        // section starts empty.
        applicationEntryList = new ArrayList();
      } else if(TAG_APPLICATION_ENTRY.equals(qName) && readingApplicationEntries) {
        String name = attributes.getValue(ATT_NAME);
        String facoty = attributes.getValue(ATT_IMPL);
        ApplicationEntry applicationEntry = new ApplicationEntry(name, facoty);
        applicationEntryList.add(applicationEntry);
      } else if(TAG_SEARCH_FUNCTION_ENTRIES.equals(qName)) {
        readingSearchFunctionEntries = true;
        missingSearchFunctionEntries = false;
      } else if(TAG_SEARCH_FUNCTION_ENTRY.equals(qName) && readingSearchFunctionEntries) {
        try {
          // Both class names are loaded by reflection. A missing attribute makes Class.forName
          // throw, and the generic catch reports that as a class not found.
          Class interfaceClass = Class.forName(attributes.getValue(ATT_NAME));
          Class implClass = Class.forName(attributes.getValue(ATT_IMPL));
          dbConfig.addSearchFunctionEntry(interfaceClass, implClass);
        } catch (InternalMilneException e) {
          errMsg = errMsg + e.getMessage() + "\r\n";
        } catch (Exception e) {
          errMsg = errMsg + 
            "Class not found." 
             + " interface_class=" + attributes.getValue(ATT_NAME) 
             + " impl_class=" + attributes.getValue(ATT_IMPL) 
             + "\r\n";
        } 
      } else if(TAG_MINING_FUNCTION_ENTRIES.equals(qName)) {
        readingMiningFunctionEntries = true;
        missingMiningFunctionEntries = false;
      } else if(TAG_MINING_FUNCTION_ENTRY.equals(qName) && readingMiningFunctionEntries) {
        try {
          Class interfaceClass = Class.forName(attributes.getValue(ATT_NAME));
          Class implClass = Class.forName(attributes.getValue(ATT_IMPL));
          dbConfig.addMiningFunctionEntry(interfaceClass, implClass);
        } catch (InternalMilneException e) {
          errMsg = errMsg + e.getMessage();
        } catch (Exception e) {
          errMsg = errMsg + 
            "Class not found." 
             + " interface_class=" + attributes.getValue(ATT_NAME) 
             + " impl_class=" + attributes.getValue(ATT_IMPL) 
             + "\r\n";
        }
      } else if(TAG_FREQUENTLY_USED_CATEGORY_ENTRIES.equals(qName)) {
        readingFrequentlyUsedCategoryEntries = true;
        missingFrequentlyUsedCategoryEntries = false;
        if(categoryToPriority == null) {
          categoryToPriority = new IntValueHashTable();
        }
        // Frequently used categories count down from Integer.MAX_VALUE: entries A, B and C get
        // MAX_VALUE, MAX_VALUE-1 and MAX_VALUE-2, so earlier entries rank higher.
        categoryPriority = Integer.MAX_VALUE;
      } else if(TAG_FREQUENTLY_USED_CATEGORY_ENTRY.equals(qName) && readingFrequentlyUsedCategoryEntries) {
        categoryToPriority.put(attributes.getValue(ATT_PATH), categoryPriority);
        categoryPriority--;
      } else if(TAG_INFREQUENTLY_USED_CATEGORY_ENTRIES.equals(qName)) {
        readingInfrequentlyUsedCategoryEntries = true;
        missingInfrequentlyUsedCategoryEntries = false;
        if(categoryToPriority == null) {
          categoryToPriority = new IntValueHashTable();
        }
        // Infrequently used categories count down from -1: entries D and E get -1 and -2, which
        // keeps them below zero and below every frequently used entry.
        categoryPriority = -1;
      } else if(TAG_INFREQUENTLY_USED_CATEGORY_ENTRY.equals(qName) && readingInfrequentlyUsedCategoryEntries) {
        categoryToPriority.put(attributes.getValue(ATT_PATH), categoryPriority);
        categoryPriority--;
      } else if(TAG_CATEGORY_ENTRIES.equals(qName)) {
        categoryEntryList = new ArrayList();
        readingCategoryEntries = true;
      } else if(TAG_CATEGORY_ENTRY.equals(qName) && readingCategoryEntries) {
        String name = attributes.getValue(ATT_NAME);
        String value = attributes.getValue(ATT_VALUE);
        // An entry without a non-empty name is logged as a warning and skipped, not recorded as an
        // error; its value may be null.
        if((name != null) && (name.length() > 0)) {
          NameValuePair entry = new NameValuePair(name, value);
          categoryEntryList.add(entry);
        } else {
          logger.log(Level.WARNING, "IUSS0024W " + "Empty CategoryEntry is found : (name, value)=("
          + name + "," + value + ")" + ", ignored.");          
        }
      }  else if(TAG_DATE_FORMAT_ENTRIES.equals(qName)) {
        readingDateFormatEntries = true;
        dateFormatEntryList = new ArrayList();
        // The section's path attribute is required and goes to setDateCategoryPath. When it is
        // missing, the error is recorded, but the list and reading flag are already set, so the
        // entries inside are still collected.
        String categoryPath = attributes.getValue(ATT_PATH);
        if(categoryPath == null) {
          errMsg = errMsg + 
            "Configuration error: the path attribute in the date_format_entries is not set.";
          return;
        }
        dbConfig.setDateCategoryPath(categoryPath);
      } else if(TAG_DATE_FORMAT_ENTRY.equals(qName) && readingDateFormatEntries) {
        String format = attributes.getValue(ATT_VALUE);
        String localeString = attributes.getValue(ATT_LOCALE);
        if(format == null) {
          errMsg = errMsg + 
            "Configuration error: the value attribute in the date_format_entry is not set.\r\n";
          return;
        }
        if(localeString == null) {
          errMsg = errMsg + 
            "Configuration error: the locale attribute in the date_format_entry is not set.\r\n";
          return;
        }
        Locale locale = null;
        SimpleDateFormat dateFormat = null;
        try {
          // The locale must be a language and a country joined by an underscore. "ja_JP" splits
          // into ja and JP, while "en" gives one element, so indexing [1] throws and is reported
          // as an invalid locale; extra parts such as in "ja_JP_x" are ignored.
          String[] localeValues = localeString.split("_");
          locale = new Locale(localeValues[0], localeValues[1]);
        } catch(Exception e) {
          errMsg = errMsg + 
            "Configuration error: invalid locale. "
            + "Locale format is ISO_Language_Code + \"_\" + ISO_Country_Code such as ja_JP or en_US"
            + " tag=date_format_entry"
            + " attribute=locale"
            + " value=" + localeString + "\r\n";
          return;
        }
        try {
          dateFormat = new SimpleDateFormat(format, locale);
          // Lenient parsing lets out-of-range fields roll over instead of failing; for example,
          // January 32 is read as February 1.
          dateFormat.setLenient(true);
        } catch(IllegalArgumentException e) {
          errMsg = errMsg + 
            "Configuration error: invalid date format."
            + " tag=date_format_entry"
            + " attribute=value"
            + " value=" + format + "\r\n";
        }
        dateFormatEntryList.add(dateFormat);
      }
    } else if("standard".equals(impl)) {
      if(TAG_FILE_INDEXER_ENTRIES.equals(qName)) {
        readingFileIndexerEntries = true;
        fileIndexerList = new ArrayList();
      } else if(TAG_FILE_INDEXER_ENTRY.equals(qName) && readingFileIndexerEntries) {
        // The name attribute is stored as it is; an entry without one adds null.
        fileIndexerList.add(attributes.getValue(ATT_NAME));
      } else if(TAG_INDEX_FILE_MERGER_ENTRIES.equals(qName)) {
        readingIndexFileMergerEntries = true;
        indexFileMergerList = new ArrayList();
      } else if(TAG_INDEX_FILE_MERGER_ENTRY.equals(qName) && readingIndexFileMergerEntries) {
        indexFileMergerList.add(attributes.getValue(ATT_NAME));
      } else if(TAG_INDEX_GROUP_MERGER_ENTRIES.equals(qName)) {
        readingIndexGroupMergerEntries = true;
        indexGroupMergerList = new ArrayList();
      } else if(TAG_INDEX_GROUP_MERGER_ENTRY.equals(qName) && readingIndexGroupMergerEntries) {
        indexGroupMergerList.add(attributes.getValue(ATT_NAME));
      } else if(TAG_PATH_ENTRIES.equals(qName)) {
        readingPathEntries = true;
      } else if(TAG_PATH_ENTRY.equals(qName) && readingPathEntries) {
        String key = attributes.getValue(ATT_NAME);
        String value = attributes.getValue(ATT_VALUE);
        // Path entries go straight to the configuration with no list, so each takes effect as its
        // element is read.
        dbConfig.addPathProperty(key, value);
      } else if(TAG_DATA_ENTRIES.equals(qName)) {
        readingDataEntries = true;
        dataEntryList = new ArrayList();
        // The range on the section itself is optional: a missing or non-numeric attribute makes
        // parseInt throw, which is ignored and leaves -1. The data set counts as set up only when
        // both values are non-negative. For example, min_doc_id="0" max_doc_id="999" sets it up
        // with range 0 to 999, while a lone min_doc_id leaves it false.
        int minDocId = -1;
        int maxDocId = -1;
        try {
          minDocId = Integer.parseInt(attributes.getValue(ATT_MIN_DOC_ID));
          maxDocId = Integer.parseInt(attributes.getValue(ATT_MAX_DOC_ID));
        } catch(Exception e) {
          //ignore.
        }
        if(minDocId >= 0 && maxDocId >= 0) {
          this.dbConfig.setDataSetUp(true);
          this.dbConfig.setMinDocId(minDocId);
          this.dbConfig.setMaxDocId(maxDocId);
        } else {
          this.dbConfig.setDataSetUp(false);
        }
      } else if(TAG_DATA_ENTRY.equals(qName) && readingDataEntries) {
        int minDocId = -1;
        int maxDocId = -1;
        try {
          // Unlike the section, each entry requires both ids. A failure records one generic
          // message, and the entry is still added below with -1 for the failing id and any id
          // after it.
          minDocId = parseInt(ATT_MIN_DOC_ID, attributes.getValue(ATT_MIN_DOC_ID));
          maxDocId = parseInt(ATT_MAX_DOC_ID, attributes.getValue(ATT_MAX_DOC_ID));
        } catch(Exception e) {
          errMsg = errMsg + 
            "Wrong start_doc_id or end_doc_id value found in data_entry.\r\n";
        }
        String path = attributes.getValue(ATT_PATH);
        String pathType = attributes.getValue(ATT_PATH_TYPE);
        // A path_type other than exactly absolute or relative, including a missing one, records an
        // error and drops the entry.
        if(!VAL_PATH_TYPE_ABSOLUTE.equals(pathType) && !VAL_PATH_TYPE_RELATIVE.equals(pathType)) {
          errMsg = errMsg
          + "Configuration error: unknown path_type value=" + pathType + "\r\n";
          return;
        }
        String type = attributes.getValue(ATT_TYPE);
        
        DataEntry dataEntry = new DataEntry(pathType, path, type, minDocId, maxDocId);
        dataEntryList.add(dataEntry);
      } else if(TAG_TEXT_ENTRIES.equals(qName)) {
        readingTextEntries = true;
        textList = new ArrayList();
      } else if(TAG_TEXT_ENTRY.equals(qName) && readingTextEntries) {
        textList.add(attributes.getValue(ATT_NAME));
      }
    } else if("rdb".equals(impl)) {
      if(TAG_RDB_INDEXER_ENTRIES.equals(qName)) {
        readingRdbIndexerEntries = true;
        rdbIndexerList = new ArrayList();
      } else if(TAG_RDB_INDEXER_ENTRY.equals(qName) && readingRdbIndexerEntries) {
        rdbIndexerList.add(attributes.getValue(ATT_NAME));
      }
      
    }
  
  }
  
  /**
   * Closing a section clears its reading flag and hands its collected list to the configuration.
   * Here the impl reset happens before dispatch, so the closing impl tag itself is handled under
   * common, where no branch matches it.
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    
    if(ATT_IMPL.equals(qName)) {
      impl = "common";
    } 
    
    if("common".equals(impl)) {

      // Closing the common params block turns eight required integer limits into typed settings.
      // Each must have been set by this point and must parse as an integer; otherwise a
      // SAXException stops the parse at once, and parse reports it as a read failure.
      if(TAG_PARAMS.equals(qName)) {
        readingParams = false;

        int value;
        
        try {
          // getParam's result goes straight to Integer.parseInt, so a value such as "abc", or any
          // exception from the lookup itself, ends in the catch.
          value = Integer.parseInt(dbConfig.getParam("common", "max_keyword_length"));
          dbConfig.setMaxKeywordLength(value);
        } catch (Exception e)    {
          String msg = "Configuration error: database configuration parameter (common impl) max_keyword_length is not set or not integer.";
          logger.log(Level.SEVERE, "IUSS0026E " + msg);
          throw new SAXException(msg);
        }
        
        try {
          value = Integer.parseInt(dbConfig.getParam("common", "max_category_name_length"));
          dbConfig.setMaxCategoryNameLength(value);
        } catch (Exception e)    {
          String msg = "Configuration error: database configuration parameter (common impl) max_category_name_length is not set or not integer.";
          logger.log(Level.SEVERE, "IUSS0027E " + msg);
          throw new SAXException(msg);
        }
        
        try {
          value = Integer.parseInt(dbConfig.getParam("common", "max_category_path_length"));
          dbConfig.setMaxCategoryPathLength(value);
        } catch (Exception e)    {
          String msg = "Configuration error: database configuration parameter (common impl) max_category_path_length is not set or not integer.";
          logger.log(Level.SEVERE, "IUSS0028E " + msg);
          throw new SAXException(msg);
        }
        
        try {
          value = Integer.parseInt(dbConfig.getParam("common", "max_category_depth"));
          dbConfig.setMaxCategoryDepth(value);
        } catch (Exception e)    {
          String msg = "Configuration error: database configuration parameter (common impl) max_category_depth is not set or not integer.";
          logger.log(Level.SEVERE, "IUSS0029E " + msg);
          throw new SAXException(msg);
        }

        try {
          value = Integer.parseInt(dbConfig.getParam("common", "max_doc_length_for_nlp"));
          dbConfig.setMaxDocLengthForNLP(value);
        } catch (Exception e)    {
          String msg = "Configuration error: database configuration parameter (common impl) max_doc_length_for_nlp is not set or not integer.";
          logger.log(Level.SEVERE, "IUSS0030E " + msg);
          throw new SAXException(msg);
        }

        try {
          value = Integer.parseInt(dbConfig.getParam("common", "max_id_length"));
          dbConfig.setMaxIdLength(value);
        } catch (Exception e)    {
          String msg = "Configuration error: database configuration parameter (common impl) max_id_length is not set or not integer.";
          logger.log(Level.SEVERE, "IUSS0031E " + msg);
          throw new SAXException(msg);
        }

        try {
          value = Integer.parseInt(dbConfig.getParam("common", "max_text_name_length"));
          dbConfig.setMaxTextNameLength(value);
        } catch (Exception e)    {
          String msg = "Configuration error: database configuration parameter (common impl) max_text_name_length is not set or not integer.";
          logger.log(Level.SEVERE, "IUSS0032E " + msg);
          throw new SAXException(msg);
        }

        try {
          value = Integer.parseInt(dbConfig.getParam("common", "max_title_length"));
          dbConfig.setMaxTitleLength(value);
        } catch (Exception e)    {
          String msg = "Configuration error: database configuration parameter (common impl) max_title_length is not set or not integer.";
          logger.log(Level.SEVERE, "IUSS0033E " + msg);
          throw new SAXException(msg);
        }

      } else if(TAG_APPLICATION_ENTRIES.equals(qName)) {
        // applicationEntryList was created when this section opened; toArray on an empty list
        // yields an empty array.
        readingApplicationEntries = false;
        dbConfig.setApplicationEntries(
            (ApplicationEntry[])applicationEntryList.toArray(new ApplicationEntry[0]));
      } else if(TAG_SEARCH_FUNCTION_ENTRIES.equals(qName)) {
        readingSearchFunctionEntries = false;
      } else if(TAG_MINING_FUNCTION_ENTRIES.equals(qName)) {
        readingMiningFunctionEntries = false;
      } else if(TAG_FREQUENTLY_USED_CATEGORY_ENTRIES.equals(qName)) {
        readingFrequentlyUsedCategoryEntries = false;
        // Both category-usage sections pass the same shared table, so the table passed when the
        // second section closes holds the entries of both.
        dbConfig.setCategoryToPriority(categoryToPriority);
      } else if(TAG_INFREQUENTLY_USED_CATEGORY_ENTRIES.equals(qName)) {
        readingInfrequentlyUsedCategoryEntries = false;
        dbConfig.setCategoryToPriority(categoryToPriority);
      } else if(TAG_CATEGORY_ENTRIES.equals(qName)) {
        readingCategoryEntries = false;
        dbConfig.setCategoryEntries((NameValuePair[])categoryEntryList.toArray(new NameValuePair[0]));  
      } else if(TAG_DATE_FORMAT_ENTRIES.equals(qName)) {
        readingDateFormatEntries = false;
        dbConfig.setDateFormatEntries((DateFormat[])dateFormatEntryList.toArray(new DateFormat[0]));
      }
      
    } else if("standard".equals(impl)) {
      
      // In the standard and rdb sections, closing params only clears the flag; their values are
      // not converted here.
      if(TAG_PARAMS.equals(qName)) {
        readingParams = false;
      } else if(TAG_FILE_INDEXER_ENTRIES.equals(qName)) {
        readingFileIndexerEntries = false;
        // arrayToStrings relies on the list having been created when this section opened.
        dbConfig.setFileIndexerEntries(arrayToStrings(fileIndexerList));
      } else if(TAG_INDEX_FILE_MERGER_ENTRIES.equals(qName)) {
        readingIndexFileMergerEntries = false;
        dbConfig.setIndexFileMergerEntries(arrayToStrings(indexFileMergerList));
      } else if(TAG_INDEX_GROUP_MERGER_ENTRIES.equals(qName)) {
        readingIndexGroupMergerEntries = false;
        dbConfig.setIndexGroupMergerEntries(arrayToStrings(indexGroupMergerList));
      } else if(TAG_PATH_ENTRIES.equals(qName)) {
        readingPathEntries = false;
      } else if(TAG_DATA_ENTRIES.equals(qName)) {
        readingDataEntries = false;
        dbConfig.setDataEntries((DataEntry[])dataEntryList.toArray(new DataEntry[0]));
      } else if(TAG_TEXT_ENTRIES.equals(qName)) {
        readingTextEntries = false;
        dbConfig.setTextEntries(arrayToStrings(textList));
      }
    } else if("rdb".equals(impl)) {
      if(TAG_PARAMS.equals(qName)) {
        readingParams = false;
      } else if(TAG_RDB_INDEXER_ENTRIES.equals(qName)) {
        readingRdbIndexerEntries = false;
        dbConfig.setRdbIndexerEntries(arrayToStrings(rdbIndexerList));
      } 
    }
    
  }
  
  /**
   * Runs after the last element and checks that the seven required common sections appeared.
   * application_entries, date_format_entries and category_entries are checked by their lists being
   * non-null, the other four by their missing flags. The first missing section throws, so only one
   * is reported per parse; standard and rdb sections are not required.
   */
  public void endDocument() throws SAXException {
    try {
      if(applicationEntryList == null) {
        String msg = "Configuration error: Missing tags. tag=application_entries";
        logger.log(Level.SEVERE, "IUSS0034E " + msg);          
        throw new SAXException(msg);
      }
      if(missingSearchFunctionEntries) {
        String msg = "Configuration error: Missing tags. tag=search_function_entries";
        logger.log(Level.SEVERE, "IUSS0034E " + msg);          
        throw new SAXException(msg);
      }
      if(missingMiningFunctionEntries) {
        String msg = "Configuration error: Missing tags. tag=mining_function_entries";
        logger.log(Level.SEVERE, "IUSS0034E " + msg);          
        throw new SAXException(msg);
      }
      if(missingFrequentlyUsedCategoryEntries) {
        String msg = "Configuration error: Missing tags. tag=frequently_used_category_entries";
        logger.log(Level.SEVERE, "IUSS0034E " + msg);          
        throw new SAXException(msg);
      }
      if(missingInfrequentlyUsedCategoryEntries) {
        String msg = "Configuration error: Missing tags. tag=infrequently_used_category_entries";
        logger.log(Level.SEVERE, "IUSS0034E " + msg);          
        throw new SAXException(msg);
      }
      if(dateFormatEntryList == null) {
        String msg = "Configuration error: Missing tags. tag=date_format_entries";
        logger.log(Level.SEVERE, "IUSS0034E " + msg);          
        throw new SAXException(msg);
      }
      if(categoryEntryList == null) {
        String msg = "Configuration error: Missing tags. tag=category_entries";
        logger.log(Level.SEVERE, "IUSS0034E " + msg);          
        throw new SAXException(msg);
      }
    } finally {
      applicationEntryList = null;
      dateFormatEntryList = null;
      categoryEntryList = null;
      dataEntryList = null;
    }
  }
  
  /**
   * Wraps Integer.parseInt so the exception names the attribute; a null or non-numeric value
   * throws IllegalArgumentException, and the caller in startElement replaces that message with its
   * own.
   */
  private static int parseInt(String attName, String value) {
    int i = -1;
    try {
      i = Integer.parseInt(value);
    } catch(Exception e) {
      throw new IllegalArgumentException(
          "The attribute value for \"" 
          + attName 
          + "\" must be an integer. value=" 
          + value);
    }
    return i;
  }

  /**
   * Copies a list of strings into a String array of the same size and order; null elements stay
   * null, and an element that is not a String fails with ClassCastException.
   */
  private static String[] arrayToStrings(ArrayList arrayList) {
    String[] strings = new String[arrayList.size()];
    for(int i=0;i<arrayList.size();i++)  {
      strings[i] = (String)arrayList.get(i);
    }
    return strings;
  }
  
  /**
   * main method for test.
   */
  public static void main(String[] args) throws Exception {
    // Expects the database directory as the first argument. It reads that directory's
    // configuration, then prints to standard error each application entry and the type flags of
    // every category in the category tree read from the same directory.
    File directory = new File(args[0]);
    
    DatabaseConfiguration dbConfig = new DatabaseConfiguration(directory, "DATABASE NAME");
    DatabaseConfigurationReader reader = new DatabaseConfigurationReader(dbConfig.getDirectory());
    reader.read(dbConfig);
    ApplicationEntry[] applicationEntries = dbConfig.getApplicationEntries();
    for(int i=0;i<applicationEntries.length;i++) {
      System.err.println("ENTRY: NAME=" + applicationEntries[i].getName()
          + " FACTORY=" 
          + " IMPL=" + applicationEntries[i].getImpl());
    }
    System.err.println("LANGUAGE=" + dbConfig.getLanguage().getDisplayLanguage());
    
    CategoryTypeConfiguration categoryTypeConfiguration = dbConfig.getCategoryTypeConfiguration();
    
    StandardCategoryTreeReader diffTreeReader = new StandardCategoryTreeReader(directory);
    CategoryTree diffTree = diffTreeReader.read();
    // Walks every id below categoryIdUpperBound; ids for which getCategory returns null are
    // skipped.
    for(int i=0;i<diffTree.categoryIdUpperBound();i++) {
      Category category = diffTree.getCategory(i);
      if(category != null) {
      System.err.println(category.toString());
        
        System.err.println("NOT_LIFTED: " + diffTree.isReservedCategory(
            category,
            categoryTypeConfiguration.getNonLiftedCategoryPathSet(diffTree)));
        
        System.err.println("RESERVED_BY_SYSTEM: " + diffTree.isReservedCategory(
            category,
            categoryTypeConfiguration.getReservedSubrootCategoryPathSet(diffTree)));

        System.err.println("AUTO_GENERATED_PATH_PATTERN: " + categoryTypeConfiguration.isAutoGeneratedCategoryPath(category.getPath()));
        System.err.println("NON_DICTIONARY: " + diffTree.isReservedCategory(
            category,
            categoryTypeConfiguration.getNonDictionarySubrootCategoryPathSet(diffTree)));
        
        System.err.println();
      }
    }
  }
}
