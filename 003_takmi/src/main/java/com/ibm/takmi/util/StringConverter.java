/*
 * A one-method contract for turning a string into a converted form for one language.
 */
package com.ibm.takmi.util;

public interface StringConverter
{
    public String convert(String data);
}
