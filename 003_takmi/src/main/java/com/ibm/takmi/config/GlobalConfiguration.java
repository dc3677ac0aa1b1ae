/*
 * Holds process-wide settings: a home directory, a list kept as dbConfigList, and a language. All
 * three are plain fields stored without validation. The directory and the list stay null until
 * their setters are called.
 */
package com.ibm.takmi.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * TakmiのグローバルなConfigurationを
 * 保持するクラス
 */
public class GlobalConfiguration {

    private File takmiHomeDirectory;
    private ArrayList dbConfigList;

    // ここでデフォルト言語設定をする
    private static final Locale DEFAULT_DEFAULT_LANGUAGE = Locale.ENGLISH;

    /**
     * Starts as English, unlike DatabaseConfiguration, which derives its language lazily from a
     * parameter.
     */
    private Locale language = DEFAULT_DEFAULT_LANGUAGE;

    public GlobalConfiguration() {
    }

    public ArrayList getDbConfigList() {
        return dbConfigList;
    }

    public void setDbConfigList(ArrayList dbConfigList) {
        this.dbConfigList = dbConfigList;
    }

    public File getTakmiHomeDirectory() {
        return takmiHomeDirectory;
    }

    public void setTakmiHomeDirectory(File takmiHomeDirectory) {
        this.takmiHomeDirectory = takmiHomeDirectory;
    }

    public Locale getLanguage() {
        return language;
    }

    public void setLanguage(Locale language) {
        this.language = language;
    }
}
