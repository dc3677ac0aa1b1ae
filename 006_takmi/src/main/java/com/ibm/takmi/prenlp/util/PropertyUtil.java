/*
 * Reads String values out of a MultiValueHashMap by key, either as one value that must be single
 * or as an array of all values; a null map raises MilneException in both cases.
 */
package com.ibm.takmi.prenlp.util;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.util.MultiValueHashMap;

import java.util.Collection;

public class PropertyUtil
{
  private PropertyUtil() {}

  /**
   * Returns null when the key has no values, the single value when it has exactly one, and throws
   * when it has two or more; the toArray cast expects the mapped values to be Strings.
   */
  public static String getStringValue( final MultiValueHashMap prop, final String key ) throws MilneException
  {
    if ( prop == null )
    {
      throw new MilneException( "Null prop." );
    }

    final Collection c = prop.getCollection( key );
    if ( c == null || c.size() == 0 )
    {
      return ( null );
    }
    else if ( c.size() > 1 )
    {
      throw new MilneException( "More than one values are mapped to the given key : " + key );
    }

    final String[] values = (String[]) c.toArray( EMPTY_STRING_ARRAY );
    final String val = values[0];

    return ( val );
  }

  /**
   * Returns every value mapped to the key, or the shared zero-length array when there are none, so
   * callers never receive null.
   */
  public static String[] getStringValues( final MultiValueHashMap prop, final String key ) throws MilneException
  {
    if ( prop == null )
    {
      throw new MilneException( "Null prop." );
    }

    final Collection c = prop.getCollection( key );
    if ( c == null || c.size() == 0 )
    {
      return ( EMPTY_STRING_ARRAY );
    }

    return ( (String[]) c.toArray( EMPTY_STRING_ARRAY ) );
  }

  private static final String[] EMPTY_STRING_ARRAY = new String[0];
}
