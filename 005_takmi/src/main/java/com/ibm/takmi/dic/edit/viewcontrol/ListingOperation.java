/*
 * Root interface of the sort and filtering operations; it declares only a name getter.
 */
package com.ibm.takmi.dic.edit.viewcontrol;

public interface ListingOperation {

    public String getName();

} // ListingOperation
