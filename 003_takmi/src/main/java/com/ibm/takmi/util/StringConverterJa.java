/*
 * Returns null for null input and otherwise passes the string through this instance's own
 * HankakuZenkaku normalize.
 */
package com.ibm.takmi.util;

public class StringConverterJa implements StringConverter
{
    private HankakuZenkaku halfToFull = new HankakuZenkaku();
    public String convert(String data)
    {
        if(data == null){
            return null;
        }
        return halfToFull.normalize(data);
    }
    
}
