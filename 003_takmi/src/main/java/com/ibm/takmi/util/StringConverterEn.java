/*
 * Returns its input unchanged, null included.
 */
package com.ibm.takmi.util;

public class StringConverterEn implements StringConverter
{
    
    public String convert(String data)
    {
        return data;
    } 
}
