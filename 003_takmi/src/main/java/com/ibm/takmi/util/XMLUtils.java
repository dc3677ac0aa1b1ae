/*
 * Copies text one char at a time, keeping characters that the Xerces XMLChar checks accept and
 * writing the replacement string for each one they reject. A high surrogate followed by a low one
 * is combined into one code point and checked as a whole, so a single replacement stands for an
 * entire rejected pair.
 */
package com.ibm.takmi.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.util.XMLChar;

public class XMLUtils {
    private static final Logger logger = Logger
        .getLogger(XMLUtils.class.getName());
    
    /**
     * 指定されたテキスト中のInvalidなXML文字をすべて指定された文字に置き換える。
     * 不正なUnicode文字(0xFFFE, 0xFFFF)も置き換えの対象となる。
     * 
     * @param text テキスト
     * @param replacement 置き換え文字列
     * @return 処理済みテキスト
     */
	public static String replaceInvalidXMLChars(String text, String replacement) {
		if (text == null || text.length() < 1) {
			return text;
		}
		
		char[] chars = text.toCharArray();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			
			if (XMLChar.isValid(c)) {
				buffer.append(c);
			} else {
				// A rejected char at the end of the text cannot start a pair, so it is replaced on
				// its own.
				if (i + 1 == chars.length) {
					buffer.append(replacement);
                    
                    if (logger.isLoggable(Level.FINEST)) {
						logger.finest("The character '"
								+ c
								+ "' is an invalid XML character");
					}
				} else {
					char high = c;
					char low = chars[i + 1];
					
					if (XMLChar.isHighSurrogate(high)) {
						if (!XMLChar.isLowSurrogate(low)) {
							// An unpaired high surrogate is replaced on its own; the next char
							// is processed in the following iteration.
							buffer.append(replacement);
                            
							if (logger.isLoggable(Level.INFO)) {
							}
						} else {
							// The two halves are combined into a supplementary code point. If
							// XMLChar rejects it, one replacement string is written; otherwise
							// both chars are copied.
							int c1 = XMLChar.supplemental(high, low);
							
							if (XMLChar.isInvalid(c1)) {
								buffer.append(replacement);
								
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("The character '"
											+ c1
											+ "' is an invalid XML character");
								}
							} else {
								buffer.append(high).append(low);
							}
						}
						
						// サロゲートペアの低位側を読み飛ばす
						if (XMLChar.isLowSurrogate(low)) {
							i++;
						}
					} else {
						// Any other rejected char, including a low surrogate with no high
						// surrogate before it, is replaced on its own.
						buffer.append(replacement);
						
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("The character '"
									+ high
									+ "' is an invalid XML character");
						}
					}
				}
			}
		}
		
		return new String(buffer);
	}
}
