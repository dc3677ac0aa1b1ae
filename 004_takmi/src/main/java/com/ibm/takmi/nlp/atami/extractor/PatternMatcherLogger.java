/*
 * Keeps one debug logger per thread: by default a thread gets an instance with no writer, on which
 * each method returns at once, and registerLogger swaps in an instance that writes to a file. Each
 * line is flushed as it is written and starts with an indent that callers grow and shrink.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class PatternMatcherLogger {
	
	private static final String COPYRIGHT =
		"Example Confidential OCO Source Materials Program Number: 5724-V36 " +
		"(c) Copyright Example Corp. 2006, 2008. All Rights Reserved." +
		"The source code for this program is not published or otherwise " + 
		"divested of its trade secrets, irrespective of what has been " +
		"deposited with the U.S. Copyright Office.";
	
	private static ThreadLocal<PatternMatcherLogger> local = new ThreadLocal<PatternMatcherLogger>() {
		protected PatternMatcherLogger initialValue() {
			return new PatternMatcherLogger();
		}
	};
	
	private static final String INDENT_STRING = " ";
	private final StringBuffer indent;
	
    private final PrintWriter out;
    
    public static void registerLogger(String filename) {
    	if (filename == null) return;
		try {
			// FileWriter truncates an existing file; a null name or an IOException leaves the
			// thread's current logger in place.
			local.set(new PatternMatcherLogger(filename));
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    }
    
    public static void setLogger(PatternMatcherLogger logger) {
    	local.set(logger);
    }
    
    public static PatternMatcherLogger getLogger() {
    	return local.get();
    }
    
    protected PatternMatcherLogger(String filename) throws IOException {
    	out = new PrintWriter(new FileWriter(filename));
    	indent = new StringBuffer("");
    }

    protected PatternMatcherLogger() {
    	out = null;
    	indent = null;
    	// Any construction through this constructor, a subclass's included, makes the new instance
    	// the current thread's logger.
    	local.set(this);
    }
    
    /**
     * The file is closed only if the garbage collector finalizes this instance.
     */
    protected void finalize() {
    	if (out != null) {
    		out.close();
    	}
    }
    
    public boolean isLoggable() {
    	if (out != null) return true;
    	return false;
    }
    
    public void addIndent() { 
    	if (out == null) return;
    	indent.append(INDENT_STRING); 
    }

    public void backIndent() { 
    	if (out == null) return;
    	// Removes one unit; with no indent left it does nothing.
    	if (indent.length() < INDENT_STRING.length()) return;
    	indent.delete(0, INDENT_STRING.length()); 
    }
    
    /*
     * ログ出力
     */
    public void log(Object... args) {
    	// Each argument is followed by one space: log("f:", s) writes the indent, "f: ", then s
    	// and a space.
    	if (out == null) return;
    	
    	StringBuffer buf = new StringBuffer();
    	buf.append(indent);
    	for (Object arg: args) {
    		buf.append(arg).append(" ");
    	}
    	out.println(buf.toString());
    	out.flush();
    }
    
    /*
     * パターン照合結果(照合した語とカテゴリ)をログに出力する
     */
    public void writeResult(List<MatchedResult> result) {
    	if (out == null) return;
    	// An empty list writes nothing; otherwise each result gets its own line as
    	// [word,word]=category, with commas between results.
    	if (result.size() <= 0) return;
    	
    	StringBuffer buf = new StringBuffer();
    	buf.append("matched: ");
    	for (int i = 0; i < result.size(); i++) {
    		MatchedResult matchedResult = result.get(i);
    		List<MatchedWord> matchedWordList = matchedResult.getMatchedWordList();
    		buf.append(System.getProperty("line.separator")).append("  [");
    		for (int j = 0; j < matchedWordList.size(); j++) {
    			MatchedWord matchedWord = matchedWordList.get(j);
    			buf.append(matchedWord.getStr()).append((j < matchedWordList.size() - 1)? ",": "");
    		}
    		buf.append("]=").append(matchedResult.getCategory()).append((i < result.size() - 1)? ",": "");
    	}
    	out.println(buf.toString());
    	out.flush();
    }
}
