/*
 * Holds the settings of one database rooted at a directory: per-implementation parameter groups,
 * application entries, function implementation maps, category, date, path and indexer entries, a
 * document-id range and size limits. initFactory passes this object to a
 * DatabaseConfigurationReader built for the same directory, and getFactory later turns a named
 * application entry into a factory linked back to this object. Most values are plain fields set
 * through setters and read back unchanged. The language is the exception: getLanguage derives it
 * lazily from the common parameters and caches it. clear() resets only part of the state, so some
 * fields survive it.
 */
package com.ibm.takmi.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTypeConfiguration;
import com.ibm.takmi.util.IntValueHashTable;
import com.ibm.takmi.util.NameValuePair;
import com.ibm.takmi.util.StringProperties;

import java.io.File;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * データベースの設定を保持するクラス。
 * データベース設定ファイルを読み込んで
 * ApplicationFactoryを生成する。
 */
public class DatabaseConfiguration {
    private static final Logger logger = Logger.getLogger(DatabaseConfiguration.class.getName());

    private File directory;
    private String name;
    /**
     * Set to Integer.MIN_VALUE by clear(), which marks a count that setDocCount has not yet
     * supplied.
     */
    private int docCount;
    // ここでデフォルト言語を設定する
    private static final Locale DEFAULT_DEFAULT_LANGUAGE = Locale.ENGLISH;
    /**
     * Cached result of getLanguage; null means it still has to be derived from the common language
     * parameter.
     */
    private Locale language;

    public static final String IMPL_COMMON = "common";
    public static final String IMPL_STANDARD = "standard";
    public static final String IMPL_OMNIFIND = "omnifind";
    public static final String IMPL_RDB = "rdb";

    /**
     * There is one parameter group per IMPL_ constant, and setParam and getParam choose the group
     * by that name.
     */
    private StringProperties commonProperties;
    private StringProperties standardProperties;
    private StringProperties omnifindProperties;
    private StringProperties rdbProperties;

    /**
     * Stays null until setApplicationEntries is called, and getFactory fails while it is null.
     */
    private ApplicationEntry[] applicationEntries;

    /**
     * Maps an abstract class to its configured implementation class; each key may be added only
     * once.
     */
    private HashMap searchFunctionImplMap;
    /**
     * Maps an interface to its implementation class, which getMiningFunctionImpl looks up; each
     * key may be added only once.
     */
    private HashMap miningFunctionImplMap;

    private IntValueHashTable categoryToPriority;
    private CategoryTypeConfiguration categoryTypeConfig;
    private String dateCategoryPath;
    private DateFormat[] dateFormatEntries;

    /**
     * Maps path ids to paths; getPathProperty treats a missing id as a configuration error.
     */
    private StringProperties pathProperties;

    private String[] fileIndexerEntries;
    private String[] indexFileMergerEntries;
    private String[] indexGroupMergerEntries;
    /**
     * clear() sets this to an empty array, not null, so it can be iterated before any data entries
     * are stored.
     */
    private DataEntry[] dataEntries;
    private String[] textEntries;

    private boolean dataSetUp = false;
    /**
     * The database-wide id range and the limits below are set from outside and keep their values
     * across clear().
     */
    private int minDocId;
    private int maxDocId;
    private int maxKeywordLength;
    private int maxCategoryNameLength;
    private int maxCategoryPathLength;
    private int maxCategoryDepth;
    private int maxDocLengthForNLP;
    private int maxTitleLength;
    private int maxIdLength;
    private int maxTextNameLength;

    private String[] rdbIndexerEntries;

    /**
     * Starts from the cleared state, so the parameter groups and maps exist before anything is
     * stored into them.
     */
    public DatabaseConfiguration(File directory, String name) {
        this.directory = directory;
        this.name = name;
        clear();
    }

    /**
     * Resets the parameter groups, application entries, function maps, date and path settings,
     * indexer and merger entries, data entries and the cached language. Category settings, text
     * entries, the id range, the limits, rdbIndexerEntries and the dataSetUp flag are left
     * unchanged.
     */
    public void clear() {
        docCount = Integer.MIN_VALUE;
        language = null;

        commonProperties = new StringProperties();
        standardProperties = new StringProperties();
        omnifindProperties = new StringProperties();
        rdbProperties = new StringProperties();

        applicationEntries = null;
        searchFunctionImplMap = new HashMap();
        miningFunctionImplMap = new HashMap();

        dateCategoryPath = null;
        dateFormatEntries = null;

        pathProperties = new StringProperties();

        fileIndexerEntries = null;
        indexFileMergerEntries = null;
        indexGroupMergerEntries = null;
        dataEntries = new DataEntry[0];
    }

    /**
     * Always joins with '/' whatever the platform; e.g. directory /data/db1 gives
     * /data/db1/conf/database_config.xml.
     */
    public String getFilePath() {
        StringBuffer buf = new StringBuffer();
        buf.append(directory.getAbsolutePath()).append("/").append("conf/database_config.xml");
        return buf.toString();
    }

    public File getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    /**
     * Two configurations are equal when their directories are equal; the name and all loaded
     * settings are ignored.
     */
    public boolean equals(Object o) {
        DatabaseConfiguration tmp = (DatabaseConfiguration)o;
        return directory.equals(tmp.getDirectory());
    }

    /**
     * データベース設定ファイルをロードしてApplicationFactoty
     * を生成する。
     */
    public void initFactory() throws InternalMilneException {
        // The reader gets this very object, so whatever it loads lands in this instance. Its
        // InternalMilneException is rethrown wrapped in a new one.
        DatabaseConfigurationReader reader = new DatabaseConfigurationReader(directory);
        try {
            reader.read(this);
        } catch (InternalMilneException ime) {
            throw new InternalMilneException(ime);
        }
    }

    /**
     * Scans applicationEntries in order and uses the first entry whose name matches exactly. The
     * impl string of that entry must name a class with an accessible no-argument constructor. Each
     * call creates a fresh factory and gives it this configuration before returning it. A null
     * entry array or an unmatched name is logged as SEVERE and thrown.
     */
    public ApplicationFactory getFactory(String name) throws InternalMilneException {
        if (applicationEntries == null) {
            String message = "Database configuration error: The application entry is not set. application_name=" + name + " database=" + this.name;
            logger.log(Level.SEVERE, "IUSS0004E " + message);
            throw new InternalMilneException(message);
        }
        ApplicationFactory factory = null;
        for (int i = 0; i < applicationEntries.length; i++) {
            if (applicationEntries[i].getName().equals(name)) {
                try {
                    // The three reflection failures get distinct log codes but the same thrown
                    // message naming the impl value.
                    factory = (ApplicationFactory)Class.forName(applicationEntries[i].getImpl()).newInstance();
                } catch (InstantiationException e) {
                    logger.log(Level.SEVERE, "IUSS0005E InstantiationException: " + applicationEntries[i].getImpl());
                    throw new InternalMilneException("Wrong impl value in database_config.xml: " + applicationEntries[i].getImpl());
                } catch (IllegalAccessException e) {
                    logger.log(Level.SEVERE, "IUSS0006E IllegalAccessException: " + applicationEntries[i].getImpl());
                    throw new InternalMilneException("Wrong impl value in database_config.xml: " + applicationEntries[i].getImpl());
                } catch (ClassNotFoundException e) {
                    logger.log(Level.SEVERE, "IUSS0007E ClassNotFoundException: " + applicationEntries[i].getImpl());
                    throw new InternalMilneException("Wrong impl value in database_config.xml: " + applicationEntries[i].getImpl());
                }
                factory.setDbConfig(this);
                return factory;
            }
        }
        String message = "Configuration error: Factory implemetation class not found: application=" + name;
        logger.log(Level.SEVERE, "IUSS0008E " + message);
        throw new InternalMilneException(message);
    }

    /**
     * Routes the pair to the group named by impl; e.g. setParam(IMPL_RDB, key, value) stores into
     * rdbProperties. Any other impl name, null included, is logged and thrown.
     */
    public void setParam(String impl, String key, String value) throws InternalMilneException {
        if (IMPL_COMMON.equals(impl)) {
            commonProperties.setProperty(key, value);
        } else if (IMPL_STANDARD.equals(impl)) {
            standardProperties.setProperty(key, value);
        } else if (IMPL_OMNIFIND.equals(impl)) {
            omnifindProperties.setProperty(key, value);
        } else if (IMPL_RDB.equals(impl)) {
            rdbProperties.setProperty(key, value);
        } else {
            logger.log(Level.SEVERE, "IUSS0009E Unknown impl name: impl=" + impl);
            throw new InternalMilneException("Unknown impl name: impl=" + impl);
        }
    }

    /**
     * Uses the same routing as setParam, and an unknown impl throws. getIntegerParam treats a null
     * result from a known group as an unset parameter.
     */
    public String getParam(String impl, String key) throws InternalMilneException {
        if (IMPL_COMMON.equals(impl)) {
            return commonProperties.getProperty(key);
        } else if (IMPL_STANDARD.equals(impl)) {
            return standardProperties.getProperty(key);
        } else if (IMPL_OMNIFIND.equals(impl)) {
            return omnifindProperties.getProperty(key);
        } else if (IMPL_RDB.equals(impl)) {
            return rdbProperties.getProperty(key);
        }
        logger.log(Level.SEVERE, "IUSS0010E Unknown impl name: impl=" + impl);
        throw new InternalMilneException("Unknown impl name: impl=" + impl);
    }

    /**
     * Fails both when the value is unset and when it is not an integer. E.g. "42" gives 42, while
     * "4.2" or " 42" make Integer.parseInt throw and are reported as non-integer.
     */
    public int getIntegerParam(String impl, String key) throws InternalMilneException {
        String s = getParam(impl, key);
        if (s == null) {
            logger.log(Level.SEVERE, "IUSS0011E Invalid parameter: parameter not set. impl=" + impl + " param=" + key + ".");
            throw new InternalMilneException("Invalid parameter: parameter not set. impl=" + impl + " param=" + key + ".");
        }

        int i = -1;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "IUSS0012E Invalid parameter: parameter must be an integer value. impl=" + impl + " param=" + key + ".");
            throw new InternalMilneException("Invalid parameter: parameter must be an integer value. impl=" + impl + " param=" + key + ".");
        }
        return i;
    }

    /**
     * Stores the array reference as given, and getApplicationEntries returns that same array.
     */
    public void setApplicationEntries(ApplicationEntry[] applicationEntries) {
        this.applicationEntries = applicationEntries;
    }

    public ApplicationEntry[] getApplicationEntries() {
        return applicationEntries;
    }

    /**
     * Rejects a second mapping for the same abstract class instead of replacing it, so the first
     * mapping stays in force.
     */
    public void addSearchFunctionEntry(Class abstractClass, Class implClass) throws InternalMilneException {
        if (searchFunctionImplMap.containsKey(abstractClass)) {
            String message = "Invalid configuration error: Multiple entry for one abstract class found. abstract_class=" + abstractClass.getName();
            logger.log(Level.SEVERE, "IUSS0013E " + message);
            throw new InternalMilneException(message);
        }
        searchFunctionImplMap.put(abstractClass, implClass);
    }

    /**
     * Returns the live map rather than a copy, so callers see later additions and can change its
     * contents.
     */
    public HashMap getSearchFunctionImplMap() {
        return searchFunctionImplMap;
    }

    /**
     * Follows the same duplicate rule as addSearchFunctionEntry, here keyed by interface class.
     */
    public void addMiningFunctionEntry(Class interfaceClass, Class implClass) throws InternalMilneException {
        if (miningFunctionImplMap.containsKey(interfaceClass)) {
            String message = "Invalid configuration error: Multiple entry for one interface class found. interface=" + interfaceClass.getName();
            logger.log(Level.SEVERE, "IUSS0014E " + message);
            throw new InternalMilneException(message);
        }
        miningFunctionImplMap.put(interfaceClass, implClass);
    }

    public HashMap getMiningFunctionImplMap() {
        return miningFunctionImplMap;
    }

    /**
     * Returns null when no implementation was registered for the interface.
     */
    public Class getMiningFunctionImpl(Class interfaceClass) {
        return (Class)miningFunctionImplMap.get(interfaceClass);
    }

    /**********************************************
     *
     *    言語設定
     *
     ********************************************/
    public void setDefaultLanguage(Locale language) {
        // Sets the cached value directly, so getLanguage returns it without reading the language
        // parameter until clear() resets it.
        this.language = language;

    }

    /**
     * On first use, reads the common "language" parameter: "ja" gives Japanese and "en" gives
     * English. Anything else, including an unset value, falls back to English with a warning. The
     * result is cached, so later parameter changes have no effect until clear().
     */
    public Locale getLanguage() {
        if (language == null) {
            try {
                String localeCode = this.getParam(IMPL_COMMON, "language");
                if (Locale.JAPANESE.getLanguage().equals(localeCode)) {
                    language = Locale.JAPANESE;
                } else if (Locale.ENGLISH.getLanguage().equals(localeCode)) {
                    language = Locale.ENGLISH;
                } else {
                    logger.log(Level.WARNING, "IUSS0015W Configuration error: Language not set.");
                    language = DEFAULT_DEFAULT_LANGUAGE;
                }
            } catch (InternalMilneException ime) {
                logger.log(Level.WARNING, "IUSS0016W Language not set.");
                language = DEFAULT_DEFAULT_LANGUAGE;
            }
        }
        return language;
    }

    public void setCategoryToPriority(IntValueHashTable categoryToPriority) {
        this.categoryToPriority = categoryToPriority;
    }

    public IntValueHashTable getCategoryToPriority() {
        return categoryToPriority;
    }

    /**
     * Builds a new CategoryTypeConfiguration from the pairs, replacing any earlier one; the getter
     * returns null until this is called.
     */
    public void setCategoryEntries(NameValuePair[] entries) {
        categoryTypeConfig = new CategoryTypeConfiguration(entries);
    }

    public CategoryTypeConfiguration getCategoryTypeConfiguration() {
        return categoryTypeConfig;
    }

    public void setDateCategoryPath(String path) {
        dateCategoryPath = path;
    }

    public String getDateCategoryPath() {
        return dateCategoryPath;
    }

    public void setDateFormatEntries(DateFormat[] dateFormatEntries) {
        this.dateFormatEntries = dateFormatEntries;
    }

    public DateFormat[] getDateFormatEntries() {
        return dateFormatEntries;
    }

    public void setFileIndexerEntries(String[] entries) {
        fileIndexerEntries = entries;
    }

    public String[] getFileIndexerEntries() {
        return fileIndexerEntries;
    }

    public void setIndexFileMergerEntries(String[] entries) {
        this.indexFileMergerEntries = entries;
    }

    public String[] getIndexFileMergerEntries() {
        return indexFileMergerEntries;
    }

    public void setIndexGroupMergerEntries(String[] entries) {
        this.indexGroupMergerEntries = entries;
    }

    public String[] getIndexGroupMergerEntries() {
        return indexGroupMergerEntries;
    }

    /**
     * Logged at FINE only, so path assignments are visible only when fine logging is enabled.
     */
    public void addPathProperty(String key, String value) {
        logger.log(Level.FINE, "IUSS0017I Set path property: id=" + key + " path=" + value);
        pathProperties.setProperty(key, value);
    }

    /**
     * Unlike getParam, a missing key here is an error that is logged as SEVERE and thrown instead
     * of being returned as null.
     */
    public String getPathProperty(String key) throws InternalMilneException {
        String value = pathProperties.getProperty(key);
        if (value == null) {
            logger.log(Level.SEVERE, "IUSS0018E Configuration error: path property not set. path_entry=" + key);
            throw new InternalMilneException("Configuration error: path property not set. path_entry=" + key);
        }
        return value;
    }

    public void setTextEntries(String[] textEntries) {
        this.textEntries = textEntries;
    }

    public String[] getTextEntries() {
        return textEntries;
    }

    /**
     * Stores the array as given; it is not sorted here, even though DataEntry is Comparable.
     */
    public void setDataEntries(DataEntry[] dataEntries){
        this.dataEntries = dataEntries;
    }

    public DataEntry[] getDataEntries() {
        return dataEntries;
    }

    /**
     * This flag is only stored here; clear() leaves it unchanged.
     */
    public void setDataSetUp(boolean dataSetUp) {
        this.dataSetUp = dataSetUp;
    }

    public boolean isDataSetUp() {
        return dataSetUp;
    }

    public int getMaxDocId(){
        return maxDocId;
    }

    public int getMinDocId() {
        return minDocId;
    }

    public int getDocCount() {
        return docCount;
    }

    /**
     * Replaces the Integer.MIN_VALUE marker that clear() leaves behind.
     */
    public void setDocCount(int docCount) {
        this.docCount = docCount;
    }

    public void setMinDocId(int minDocId) {
        this.minDocId = minDocId;
    }

    public void setMaxDocId(int maxDocId) {
        this.maxDocId = maxDocId;
    }

    /**
     * Fixed at 500000; no parameter or setter changes it.
     */
    public int getKeyIdCacheSize() {
        return 500000;
    }

    public int getMaxCategoryDepth() {
        return maxCategoryDepth;
    }

    public void setMaxCategoryDepth(int maxCategoryDepth) {
        this.maxCategoryDepth = maxCategoryDepth;
    }

    public int getMaxCategoryNameLength() {
        return maxCategoryNameLength;
    }

    public void setMaxCategoryNameLength(int maxCategoryNameLength) {
        this.maxCategoryNameLength = maxCategoryNameLength;
    }

    public int getMaxCategoryPathLength() {
        return maxCategoryPathLength;
    }

    public void setMaxCategoryPathLength(int maxCategoryPathLength) {
        this.maxCategoryPathLength = maxCategoryPathLength;
    }

    public int getMaxKeywordLength() {
        return maxKeywordLength;
    }

    public void setMaxKeywordLength(int maxKeywordLength) {
        this.maxKeywordLength = maxKeywordLength;
    }

    public int getMaxDocLengthForNLP() {
        return maxDocLengthForNLP;
    }

    public void setMaxDocLengthForNLP(int maxDocLengthForNLP) {
        this.maxDocLengthForNLP = maxDocLengthForNLP;
    }
    public int getMaxIdLength() {
        return maxIdLength;
    }

    public void setMaxIdLength(int maxIdLength) {
        this.maxIdLength = maxIdLength;
    }

    public int getMaxTextNameLength() {
        return maxTextNameLength;
    }

    public void setMaxTextNameLength(int maxTextNameLength) {
        this.maxTextNameLength = maxTextNameLength;
    }

    public int getMaxTitleLength() {
        return maxTitleLength;
    }

    public void setMaxTitleLength(int maxTitleLength) {
        this.maxTitleLength = maxTitleLength;
    }

    public void setRdbIndexerEntries(String[] rdbIndexerEntries) {
        this.rdbIndexerEntries = rdbIndexerEntries;
    }
    public String[] getRdbIndexerEntries() {
        return rdbIndexerEntries;
    }
}
