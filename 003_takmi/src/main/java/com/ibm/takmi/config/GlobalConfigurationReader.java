/*
 * Reads conf/global_config.xml under the directory named by the TAKMI_HOME system property and
 * fills a GlobalConfiguration from it. read stores the home directory on the target first, then
 * SAX-parses the file with this object as the handler, so startElement and endElement receive
 * every tag. Both callbacks share instance state: the target object, the two in-section flags and
 * the entry list. The list collects DatabaseConfiguration objects and is handed to the target when
 * the database_entries element closes. Bad entries are logged and skipped, and the read itself
 * still succeeds.
 */
package com.ibm.takmi.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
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
 * グローバルコンフィグレーションファイル(conf/global_config.xml)を読み込みます。
 * 
 */
public class GlobalConfigurationReader extends DefaultHandler {

    /** デバッグ用出力ストリーム */
    private static final Logger logger = Logger
        .getLogger(GlobalConfigurationReader.class.getName());

    /**
     * Element and attribute names are matched exactly and case-sensitively against the qualified
     * tag names the parser reports.
     */
    public static final String TAG_GLOBAL_CONFIG = "global_config";

    public static final String TAG_DATABASE_ENTRIES = "database_entries";

    public static final String TAG_DATABASE_ENTRY = "database_entry";

    public static final String ATT_PATH_TYPE = "path_type";

    public static final String ATT_PATH = "path";

    public static final String VAL_PATH_TYPE_ABSOLUTE = "absolute";

    public static final String VAL_PATH_TYPE_RELATIVE = "relative";

    public static final String TAG_PARAMS = "params";

    public static final String TAG_PARAM = "param";

    public static final String TAG_LANGUAGE = "language";

    public static final String VAL_LANGUAGE = "language";

    public static final String ATT_NAME = "name";

    public static final String ATT_VALUE = "value";

    /**
     * Name of a Java system property read through System.getProperty, not of an environment
     * variable.
     */
    public static final String TAKMI_HOME = "TAKMI_HOME";

    /**
     * Resolved against the TAKMI_HOME directory, so with home H the file read is
     * H/conf/global_config.xml.
     */
    public static final String CONFIG_FILE = "conf/global_config.xml";

    /** 読み込んだ項目を設定するオブジェクト */
    private GlobalConfiguration glConfig;

    /** データベースエントリ読み込み中のフラグ */
    private boolean readingDatabaseEntries;

    /**
     * Raw list of DatabaseConfiguration objects. A new list is made at each database_entries start
     * tag and passed to the target at its end tag, so each section's list reaches the target in
     * turn.
     */
    private ArrayList dbConfigList;

    /** 一般パラメタ読み込み中のフラグ */
    private boolean readingParams;

    /** エラーメッセージ */
    private String errMsg;

    /**
     * グローバルコンフィグレーションファイル(conf/global_config.xml)を読み込みます。<br>
     * 
     * <br>
     * 指定したInstanceにファイルから読み込んだ設定値をセットします。<br>
     * 
     * <br>
     * @param glConfig 設定値をセットするGlobalConfigurationオブジェクト
     * @throws InternalMilneException 読み込みに失敗した場合
     */
    public synchronized void read(GlobalConfiguration glConfig)
        throws InternalMilneException {

        // The handler callbacks write into this field, so it must be set before parse. The method
        // is synchronized because this per-call state lives in instance fields shared by every
        // read on the same reader.
        this.glConfig = glConfig;
        errMsg = "";
        // The home directory goes on the target before parsing because startElement resolves
        // relative database_entry paths by reading it back from glConfig.
        File takmiHomeDirectory = getTakmiHomeDirectory();
        glConfig.setTakmiHomeDirectory(takmiHomeDirectory);
        File file = new File(takmiHomeDirectory, CONFIG_FILE);
        parse(file);
    }

    /**
     * システムプロパティTAKMI_HOMEが示すディレクトリを返します。
     * @return TAKMI_HOMEディレクトリ
     * @throws InternalMilneException プロパティが未設定、またはディレクトリが不正な場合
     */
    public static File getTakmiHomeDirectory() throws InternalMilneException {
        // This is null when the property was never set, for example with no -DTAKMI_HOME on the
        // command line, and that case fails at once.
        String userDir = System.getProperty(TAKMI_HOME);
        if (userDir == null) {
            logger.log(Level.SEVERE, "IUSS0035E "
                + "System property TAKMI_HOME is not set.");
            throw new InternalMilneException(
                "System property TAKMI_HOME is not set.");
        }
        File takmiHomeDirectory = new File(userDir);
        try {
            // Any check failure from FileUtil is logged with the offending value and rethrown as a
            // new exception carrying only the original message.
            FileUtil.validateDirectoryForR(takmiHomeDirectory);
        } catch (InternalMilneException e) {
            logger.log(Level.SEVERE, "IUSS0036E "
                + "Invalid directory: TAKMI_HOME=" + userDir);
            throw new InternalMilneException(e.getMessage());
        }
        logger.log(Level.INFO, "IUSS0037I " + "TAKMI_HOME=" + userDir);
        return takmiHomeDirectory;
    }

    /**
     * 指定したファイルの内容をパースします。
     * @param file パース対象のファイル 
     * @throws InternalMilneException 読み込みに失敗した場合
     */
    private void parse(File file) throws InternalMilneException {
        // パーサの準備
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Requests a validating parser; this handler receives all callbacks from the parse.
            factory.setValidating(true);
            SAXParser parser = factory.newSAXParser();
            InputStream fin = new FileInputStream(file);
            // パース
            parser.parse(new InputSource(fin), this);
        } catch (SAXException e) {
            // Parser setup, XML and I/O failures all surface as the same message naming the file's
            // absolute path.
            throw new InternalMilneException("Failed to read global"
                + " configuration file: " + file.getAbsolutePath());
        } catch (ParserConfigurationException e) {
            throw new InternalMilneException("Failed to read global"
                + " configuration file: " + file.getAbsolutePath());
        } catch (IOException e) {
            throw new InternalMilneException("Failed to read global"
                + " configuration file: " + file.getAbsolutePath());
        }
        // After a completed parse, a non-empty errMsg turns into a logged failure of the whole
        // read.
        if (!("".equals(errMsg))) {
            logger.log(Level.SEVERE, "IUSS0038E "
                + "Configuration error: " + errMsg);
            throw new InternalMilneException(errMsg);
        }
    }

    /**
     * タグ解析時処理コールバック
     */
    public void startElement(String namespaceURI, String sName, // simple name
        String qName, // qualified name
        Attributes attrs) {
        // Opening database_entries starts a fresh list and enables entry handling. database_entry
        // tags outside such a section fall through and are ignored.
        if (TAG_DATABASE_ENTRIES.equals(qName)) {
            readingDatabaseEntries = true;
            dbConfigList = new ArrayList();
        } else if (TAG_DATABASE_ENTRY.equals(qName)) {
            if (readingDatabaseEntries) {
                String name = attrs.getValue(ATT_NAME);
                // A missing name attribute drops only this entry; parsing goes on.
                if (name == null) {
                    logger.log(Level.SEVERE, "IUSS0039E "
                        + "Configuration error: Attribute name is not set. "
                        + "tag=" + TAG_DATABASE_ENTRY);
                    return;
                }
                File dir  = null;
                String path_type = attrs.getValue(ATT_PATH_TYPE);
                // Absolute paths are used as given, and relative ones are joined to TAKMI_HOME, so
                // home H with path db1 gives the directory H/db1. Any other or missing path_type
                // drops the entry.
                if (VAL_PATH_TYPE_ABSOLUTE.equals(path_type)) {
                    dir = new File(attrs.getValue(ATT_PATH));
                } else if (VAL_PATH_TYPE_RELATIVE.equals(path_type)) {
                    dir = new File(glConfig.getTakmiHomeDirectory(), 
                        attrs.getValue(ATT_PATH));
                } else {
                    logger.log(Level.SEVERE, "IUSS0040E "
                        + "Configuration error: Unknown path_type value="
                        + path_type);
                        return;
                }
                // Only existence is checked here; an entry whose directory is absent is logged and
                // left out of the list.
                if (! dir.exists()) {
                    logger.log(Level.SEVERE, "IUSS0041E "
                        + "Configuration error: Directory not found. "
                        + "db_name=" + name 
                        + " directory=" + dir.getAbsolutePath());
                        return;
                }
                DatabaseConfiguration dbConfig = 
                    new DatabaseConfiguration(dir, name);
                dbConfigList.add(dbConfig);
            }
        } else if (TAG_PARAMS.equals(qName)) {
            readingParams = true;

        } else if (TAG_PARAM.equals(qName)) {
            // Params are honored only inside a params section, and only the one named language is
            // recognized.
            if (readingParams) {
                String name = attrs.getValue(ATT_NAME);
                String value = attrs.getValue(ATT_VALUE);
                if (TAG_LANGUAGE.equals(name)) {
                    // Compares against the ISO codes returned by Locale.getLanguage, so value ja
                    // selects Japanese and en selects English. Any other value, or a missing one,
                    // leaves the current language untouched.
                    if (Locale.JAPANESE.getLanguage().equals(value)) {
                        glConfig.setLanguage(Locale.JAPANESE);
                    } else if (Locale.ENGLISH.getLanguage().equals(value)) {
                        glConfig.setLanguage(Locale.ENGLISH);
                    }
                }
            }
        }
    }

    /**
     * タグ解析時処理コールバック
     */
    public void endElement(String namespaceURI, String sName,
        String qName) {
        // Closing database_entries hands the collected list to the target; if the file has no such
        // section, the setter is never called.
        if (TAG_DATABASE_ENTRIES.equals(qName)) {
            readingDatabaseEntries = false;
            glConfig.setDbConfigList(dbConfigList);
        } else if (TAG_PARAMS.equals(qName)) {
            readingParams = false;
        }
    }

    /**
     * テスト用メソッドです。
     * @param args
     */
    public static void main(String[] args) throws Exception {
        // Manual check that requires TAKMI_HOME to be set; it prints each configured database and
        // the language to standard error.
        GlobalConfiguration glConfig = new GlobalConfiguration();
        GlobalConfigurationReader reader = new GlobalConfigurationReader();
        reader.read(glConfig);
        Iterator it = glConfig.getDbConfigList().listIterator();
        while (it.hasNext()) {
            DatabaseConfiguration dbConfig = (DatabaseConfiguration) it.next();
            System.err.println("DB_ENTRY: NAME=" + dbConfig.getName() 
                + " PATH="
                + dbConfig.getDirectory());
        }
        System.err.println("LANGUAGE=" 
            + glConfig.getLanguage().getDisplayLanguage());

    }
}
