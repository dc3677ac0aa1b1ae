/*
 * Read-only view of one generated pattern: its value, category path and word constraints.
 */
package com.ibm.takmi.extractor.pattern.generation;

import com.ibm.takmi.impl.atami.extractor.pattern.generation.WordConstraint;

public interface Pattern {

    public String getValue();

    public String getCategoryPath();

    public WordConstraint[] getWordConstraints();
    
}
