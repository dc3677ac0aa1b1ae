package com.ibm.takmi.ie.categorizer.feature;

/** 開始位置と終了位置。例えば、文の開始位置と終了位置。
 *
 */
public class Range {
    /** Beginning position (index). Starts from zero.
     */    
    public int begin;
    /** End position (index). Range.end is 実際の終了位置+1.
     */    
    public int end;
    
    
    /** Creats a Range object that has the specified beginning and end positions.
     * @param begin Beginning position (index).
     * @param end End position.
     */    
    public Range(int begin, int end) {
        // Ranges that are empty or reversed are rejected, so every Range covers at least one
        // position.
        if (begin >= end) {
            throw new IllegalArgumentException("begin has to be smaller than end, but " 
                    + "begin=" + begin + ", end=" + end);
        }
        this.begin = begin;
        this.end = end;
    }
    
    /** Returns if this object is the same as the specified object.
     */    
    public boolean equals(Object o) {
        // An exact class check means a subclass is never equal; hashCode is not overridden, so
        // Range should not be used as a hash key.
        if (o == null || o.getClass() != Range.class) {
            return false;
        } else {
            // cast to this class
            Range r = (Range) o;
            // returns if all variables are same
            return ((begin == r.begin) && (end == r.end));
        }
    }
    
    /** Returns this object as a string.
     */    
    public String toString() {
        return "[" + begin + ".." + end + "]"; 
    }
}
