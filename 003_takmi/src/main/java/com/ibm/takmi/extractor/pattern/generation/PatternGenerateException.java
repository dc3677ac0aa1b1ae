/*
 * Exception for pattern generation failures, declared by both PatternGenerator generate methods;
 * each of its four constructors passes message and cause unchanged to InternalMilneException.
 */
package com.ibm.takmi.extractor.pattern.generation;

import com.ibm.takmi.InternalMilneException;

public class PatternGenerateException extends InternalMilneException {

    public PatternGenerateException() {
        super();
    }

    public PatternGenerateException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     */
    public PatternGenerateException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public PatternGenerateException(String message, Throwable cause) {
        super(message, cause);
    }
}
