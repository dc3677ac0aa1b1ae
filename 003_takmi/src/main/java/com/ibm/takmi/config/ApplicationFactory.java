/*
 * Base for application factories; DatabaseConfiguration.getFactory creates a subclass reflectively
 * and gives it its owning configuration through setDbConfig.
 */
package com.ibm.takmi.config;

/**
 * アプリケーションを生成するための抽象クラス。
 */
public abstract class ApplicationFactory {
    protected DatabaseConfiguration dbConfig;


    public DatabaseConfiguration getDbConfig() {
        return dbConfig;
    }

    public void setDbConfig(DatabaseConfiguration config) {
        this.dbConfig = config;
    }
}
