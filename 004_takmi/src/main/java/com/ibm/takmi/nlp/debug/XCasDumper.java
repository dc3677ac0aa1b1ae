/*
 * Writes the CAS of one chosen annotator to numbered XCAS XML files for debugging, up to a
 * configured count. The constructor turns dumping on only when the given name equals the
 * debug.xcas.annotator property. It also fixes the output directory, the file limit and a
 * file-name prefix. Each dump call then serializes the CAS to the next numbered file and switches
 * dumping off once the count reaches the limit.
 */
package com.ibm.takmi.nlp.debug;

import com.ibm.takmi.nlp.util.MsgCat;
import com.ibm.takmi.nlp.util.NLPProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.impl.XCASSerializer;
import org.apache.uima.jcas.JCas;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;
import org.xml.sax.SAXException;

/**
 * XCasの出力を行うクラス。
 */
public class XCasDumper {
	private static final String COPYRIGHT = 
	    "Examplesoft Confidential OCO Source Materials "
	    + "Program Number: 5724-V36 "
	    + "(c) Copyright Examplesoft Ltd. 2006, 2008. All Rights Reserved."
	    + "The source code for this program is not published or otherwise " 
	    + "divested of its trade secrets, irrespective of what has "
	    + "been deposited with the U.S. Copyright Office.";
	private long count = 0;
	private long max = 0;
	private boolean enabled = false;
	private File dir = null;
	private String basename = "";
	private static final Logger logger =
		UIMAFramework.getLogger(XCasDumper.class);

	/**
	 * XCasDumperのコンストラクター。
	 * @param	annotator_name	annotator のfull name
	 */
	public XCasDumper(String annotator_name) {
		if ((annotator_name == null) || (annotator_name.length() == 0)) {
			return;
		}
		// A null property never equals a non-empty name, so dumping stays off when
		// debug.xcas.annotator is unset.
		if (!annotator_name.equals(NLPProperties.getProperty(
				"debug.xcas.annotator"))) {
			return;
		}
		// When debug.xcas.directory is unset, files go to the directory named by the
		// takmi.database.directory system property.
		dir = new File(NLPProperties.getProperty(
			"debug.xcas.directory", System.getProperty("takmi.database.directory")));
		max = Long.parseLong(NLPProperties.getProperty(
				"debug.xcas.count", "0"));
		// The prefix is the annotator name followed by the construction time as _yyyyMMdd_HHmmss_,
		// so instances built in different seconds write different files.
		basename = annotator_name
				+ (new SimpleDateFormat("_yyyyMMdd_HHmmss_")).format(new Date());
		enabled = true;
		logger.log(Level.INFO,
				MsgCat.getMsg("IUSN9050I", dir, new Long(max), 
				basename, annotator_name));
	}

	/**
	 * 現在のCASをXCas形式でファイルに出力する。
	 * @param	cas 出力対象のCAS
	 * @throws	SAXException ファイル出力中にSAXExceptionが発生した場合。
	 * @throws	IOException ファイルを開くことができない場合。
	 */
	public void dump(JCas cas) throws SAXException, IOException {
		if (!enabled) {
			return;
		}
		// With prefix P, successive calls write P0.xcas.xml, P1.xcas.xml and so on.
		File file = new File(dir, basename + (count) + ".xcas.xml");
		OutputStream out = new FileOutputStream(file);
		logger.log(Level.INFO,
		 		MsgCat.getMsg("IUSN9051I", file.getCanonicalPath()));	
		XCASSerializer.serialize(cas.getCas(), out);
		out.close();
		count++;
		// The check runs after the increment, so at least one file is always written. With max 0
		// or 1 the first call disables dumping, and with max 3 files 0 to 2 are written.
		if (count >= max) {
			enabled = false;
		}
	}
}
