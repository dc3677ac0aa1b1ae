package com.ibm.takmi.impl.atami.extractor.pattern.generation;

/**
 * 生成されたパタンの、一語に対する制約です。
 * <p>
 * One element of com.ibm.takmi.extractor.pattern.generation.Pattern#getWordConstraints(). It has
 * no members yet; pattern generation is not implemented.
 */
public class WordConstraint {

}
