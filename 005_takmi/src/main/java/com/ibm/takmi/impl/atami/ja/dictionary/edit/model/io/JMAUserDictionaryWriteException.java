/*
 * Checked exception that the JMA user dictionary writer throws, under the DictionaryWriteException
 * type, when the output or backup file cannot be prepared, opened or copied.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.model.io;

import com.ibm.takmi.dic.edit.model.DictionaryWriteException;

public class JMAUserDictionaryWriteException extends DictionaryWriteException {

    public JMAUserDictionaryWriteException()
    {
    }

    public JMAUserDictionaryWriteException(String msg)
    {
        super(msg);
    }

    public JMAUserDictionaryWriteException(String msg, Throwable t)
    {
        super(msg, t);
    }

    public JMAUserDictionaryWriteException(Throwable t)
    {
        super(t);
    }
}
