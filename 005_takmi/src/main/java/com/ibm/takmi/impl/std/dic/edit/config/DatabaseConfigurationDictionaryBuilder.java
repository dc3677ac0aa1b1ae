/*
 * Declares an empty public class with no fields or methods.
 */
package com.ibm.takmi.impl.std.dic.edit.config;

public class DatabaseConfigurationDictionaryBuilder {
}
