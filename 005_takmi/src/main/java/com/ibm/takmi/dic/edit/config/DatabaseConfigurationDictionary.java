package com.ibm.takmi.dic.edit.config;

/**
 * <p>Title: DatabaseConfigurationDictionary</p>
 */

public class DatabaseConfigurationDictionary {

}
