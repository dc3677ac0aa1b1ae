/*
 * Named input passed to PatternGenerator.generate together with a category tree.
 */
package com.ibm.takmi.extractor.pattern.generation;

/**
 * パタンソースのインターフェースです。
 *
 */
public interface PatternSource {
    
    public String getName();

}
