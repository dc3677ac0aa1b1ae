/*
 * Pairs an application name with the implementation class name that
 * DatabaseConfiguration.getFactory looks up and instantiates by reflection.
 */
package com.ibm.takmi.config;

public class ApplicationEntry {
    private String name;
    private String impl;

    public ApplicationEntry(String name, String impl) {
        this.name = name;
        this.impl = impl;
    }

    protected String getImpl() {
        return impl;
    }

    protected String getName() {
        return name;
    }
}
