/*
 * Declares a serializable surface form: its string, a part-of-speech string, and any number of
 * feature strings, added one at a time and read back as an array.
 */
package com.ibm.takmi.nlprsc.model;

import com.ibm.takmi.InternalMilneException;

import java.io.Serializable;

public interface ADicSurface extends Serializable {

	public void setString(String surface_string) throws InternalMilneException;

	public String getString();

	public void setPos(String pos_string) throws InternalMilneException;

	public String getPos();

	public void addFeature(String feature_string) throws InternalMilneException;

	public String[] getFeatures();

}
