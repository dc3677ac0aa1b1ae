/*
 * Adds a boolean not flag, with getter and setter, to ListingOperation.
 */
package com.ibm.takmi.dic.edit.viewcontrol;

public interface FilteringOperation extends ListingOperation {

    public boolean isNot();

    public void setNot(boolean isNot);

} // FilteringOperation
