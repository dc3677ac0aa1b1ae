/*
 * Declares a document record with an ID, title and date plus two groups of name-value pairs, items
 * and texts. Each can be added either as a separate name and value or as a ready NameValuePair,
 * and adding may fail with MilneException.
 */
package com.ibm.takmi.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.util.NameValuePair;

import java.util.Date;

public interface PreNLPDocument
{
  public String getDocumentID();
  public void setDocumentID( final String documentID );

  public String getTitle();
  public void setTitle( final String title );

  public Date getDate();
  public void setDate( final Date date );

  public NameValuePair[] getItems();
  public NameValuePair[] getTexts();

  public void addItem( final String name, final String value ) throws MilneException;
  public void addItem( final NameValuePair nameValuePair ) throws MilneException;

  public void addText( final String name, final String value ) throws MilneException;
  public void addText( final NameValuePair nameValuePair ) throws MilneException;

}
