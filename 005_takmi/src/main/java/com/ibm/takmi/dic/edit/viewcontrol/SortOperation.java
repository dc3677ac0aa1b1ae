/*
 * Adds a descending-order flag, with setter and getter, to ListingOperation.
 */
package com.ibm.takmi.dic.edit.viewcontrol;

public interface SortOperation extends ListingOperation {

    public void setDescendingOrder(boolean descending);

    public boolean isDescendingOrder();

} // SortOperation
