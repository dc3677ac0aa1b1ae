/*
 * Declares a source of PreNLPDocument objects with an init step taking a property map,
 * hasNext/next iteration and close.
 */
package com.ibm.takmi.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.util.MultiValueHashMap;

public interface PreNLPDataSource
{
  public void init( MultiValueHashMap propMap ) throws MilneException;
  public boolean hasNext() throws MilneException;
  public PreNLPDocument next() throws MilneException;
  public void close() throws MilneException;
}
