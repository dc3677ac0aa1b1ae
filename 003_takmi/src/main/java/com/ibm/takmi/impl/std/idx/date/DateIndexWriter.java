/*
 * An indexer step that gives each document a DateFeature from the first value of a configured date
 * category. init reads the category path and the date formats from the configuration and builds
 * one parser per format. processDocument then tries those parsers in order on the value. When the
 * category is not configured, the value is missing or no format matches, the document gets a
 * DateFeature with every field -1. Only index group 0 does this work, and other groups skip both
 * setup and processing. The writer depends on KeyIdIndexWriter and has nothing to write or release
 * in its later phases.
 */
package com.ibm.takmi.impl.std.idx.date;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.date.DateStringParser;
import com.ibm.takmi.idx.date.TAKMIDate;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.idx.date.DateStringParserImpl;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexWriter;

import java.text.DateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateIndexWriter implements FileIndexerComponent {

	private static final Logger logger
		= Logger.getLogger(DateIndexWriter.class.getName());
	
	/**
	 * Set by init. Any value other than 0 turns this writer into a no-op.
	 */
	private int groupId;
	/**
	 * Stays null when the configuration names no date category, and in that case every document
	 * gets the unknown date.
	 */
	private Category dateCategory = null;
	/**
	 * One parser per configured format, kept in configuration order so that earlier formats take
	 * priority.
	 */
	private DateStringParser[] dateParsers;
	
	
	/* (non-Javadoc)
	 * @see com.ibm.takmi.impl.std.idx.FileIndexerComponent#init(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.impl.std.idx.FileIndexer, com.ibm.takmi.category.CategoryTree, com.ibm.takmi.config.DataEntry, int)
	 */
	public void init(
		DatabaseConfiguration config,
		FileIndexer indexer,
		CategoryTree ct,
		DataEntry dataEntry,
		int groupId
		)
		throws InternalMilneException {
		this.groupId = groupId;
		// In groups other than 0, dateParsers is never built. processDocument checks the same
		// condition first, so the parsers are never used in those groups.
		if(groupId != 0) {
			return;
		}
	
		String categoryPath = config.getDateCategoryPath();
		// A missing path only logs a warning, so indexing continues without dates.
		if(categoryPath == null) {
			logger.log(Level.WARNING,
				"IUSS0299W Configuration : Date categoy not set. tag=date_format_entries attribute=path");
			return;
		}
		
		this.dateCategory = ct.getCategory(categoryPath);
		// A path that is configured but not found in the tree stops indexing with an exception.
		if(this.dateCategory == null) {
			logger.log(Level.SEVERE,
				new StringBuffer().append("IUSS0300E Configuration error: Date category not found. tag=date_format_entries attribute=path specified_path=").append(categoryPath).toString());
			throw new InternalMilneException(
				new StringBuffer().append("Configuration error: Date category not found. tag=date_format_entries attribute=path specified_path=").append(categoryPath).toString());
		}
		
		DateFormat[] formats = config.getDateFormatEntries();
		// A date category with no formats is also fatal, because no value could ever be parsed.
		if(formats == null || formats.length == 0) {
			logger.log(Level.SEVERE,
				"IUSS0301E Configuration error: Date format not set. tag=date_format_entry attribute=value");
			throw new InternalMilneException(
				"Configuration error: Date format not set. tag=date_format_entry attribute=value");
		}
		this.dateParsers = new DateStringParser[formats.length];
		for(int i = 0; i < this.dateParsers.length; i++) {
			this.dateParsers[i] = new DateStringParserImpl(formats[i]);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.takmi.impl.std.idx.FileIndexerComponent#processDocument(com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers)
	 */
	public int processDocument(DocumentWrapperForIndexers document)
		throws InternalMilneException {
		if(this.groupId != 0) {
			return 0;
		}
		// A document without a StandardFeature, or a writer without a date category, falls through
		// to the unknown date below.
		StandardFeature feature = (StandardFeature)document.getFeature(StandardFeature.class);
		String dateStr = null;
		TAKMIDate date = null;
		
		if(feature != null && this.dateCategory != null) {
			KeywordFeatureElement[] eles = feature.getFeatureElements(dateCategory.getPath());
			if(eles != null && eles.length > 0) {
				// Only the first value is parsed. Any extra values trigger this warning and are
				// otherwise ignored.
				if(eles.length > 1) {
					logger.log(Level.WARNING,
						new StringBuffer().append("IUSS0302W Unusual input data: multiple values found for the date category. path=").append(this.dateCategory.getPath()).toString());
				}
				dateStr = eles[0].getValue();
				date = parseDateString(dateStr);
				// getLevel returns only a level set directly on this logger, so this message
				// appears only when that level is exactly INFO.
				if(date == null && logger.getLevel() == Level.INFO) {
					logger.log(Level.INFO,
						new StringBuffer().append("IUSS0303I The format of the date ,").append(dateStr).append(" in ").append(document.getInnerDocument().getID()).append(" is not supported.").toString());
				}
			}
		}
		
		DateFeature dateFeature;
		// Every document in group 0 gets a DateFeature, so later steps can read one without a null
		// check.
		if(date == null) {
			dateFeature = new DateFeature();
		}else {
			dateFeature = new DateFeature(date);
			if(logger.getLevel() == Level.FINEST) {
				logger.log(Level.FINEST,
					new StringBuffer().append("IUSS0304I ").append(dateStr).append(" is converted into a DateFeature[").append(dateFeature).append("]").toString());
			}
		}
		// Stores the feature under slot 0; the numeric value returned below is 5 here and 0 for
		// other groups.
		document.setIndexerFeature(DateFeature.class, dateFeature, 0);
		return 5;
	}

	/**
	 * Pick up date string from the String.
	 * 
	 * @param date
	 * @return TAKMIDate, or null is returned in case the given date string cannot be parsed.
	 */
	private TAKMIDate parseDateString(String date) {
		// Returns the result of the first parser that gives a non-null value. A parser that throws
		// counts as no match. If every parser fails, pd is still null and null is returned.
		TAKMIDate pd = null;
		for(int i = 0; i < this.dateParsers.length; i++) {
			try{
				pd = this.dateParsers[i].parse(date);
				if(pd != null) {
					return pd;
				}
			}catch(Exception e) {
				; // do nothing. It simply means that we cannot parse the date string by the format[i];
			}
		}
		
		return pd;
	}


	/* (non-Javadoc)
	 * @see com.ibm.takmi.impl.std.idx.FileIndexerComponent#requiredIndexers()
	 */
	public Class[] requiredIndexers() {
		// Tells the indexer that KeyIdIndexWriter must be present for this writer to run.
		return new Class[]{KeyIdIndexWriter.class};
	}


	/* (non-Javadoc)
	 * @see com.ibm.takmi.impl.std.idx.FileIndexerComponent#serialize()
	 */
	public void serialize() throws InternalMilneException {
		// do nothing
	}

	/* (non-Javadoc)
	 * @see com.ibm.takmi.impl.std.idx.FileIndexerComponent#postProcess()
	 */
	public void postProcess() throws InternalMilneException {
		// do nothing 
	}
	
	/**
	 * The output goes into each document's features during processDocument, so there is nothing to
	 * flush or release here.
	 */
	public void close() throws InternalMilneException {
		//do nothing
	}

}
