/*
 * A SAX handler that turns one annotation XML file into a list of DocumentAnnotation objects. read
 * resets the per-file fields, then parse runs a validating, namespace-aware parser with this
 * object as the handler. Every element inside doc is forwarded to a DocumentHandler, which builds
 * the Document. Outside doc, start tags create the current labeled_positions,
 * expression_replacement and string data in fields. End tags assemble them bottom up: string, then
 * replacement, then labeled positions, then document annotation, then the result list. The root
 * element checks its category path against the CategoryTree, and a mismatch makes every later
 * callback return at once.
 */
package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.ie.model.DocumentAnnotation;
import com.ibm.takmi.ie.model.DocumentCategoryOption;
import com.ibm.takmi.ie.model.ExpressionReplacement;
import com.ibm.takmi.ie.model.ExtractionEntityOption;
import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.ie.model.LabeledPositionsOption;
import com.ibm.takmi.impl.std.document.DocumentHandler;
import com.ibm.takmi.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * {@link DocumentAnnotation}オブジェクトを読み込みます。
 * 
 */
public class DocumentAnnotationReader extends DefaultHandler {
	
	/**
	 * 属性値の区切り文字です。
	 */
	public static final String VALUE_DELIMITER = ",";
	
	/**
	 * Message keys such as "IUSC0225I" are resolved through the named resource bundle.
	 */
	private static final Logger logger = Logger.getLogger(DocumentAnnotationReader.class.getName(),
			"com.ibm.takmi.docat.resource.Messages");
	
	
	
	// Tag names
	public static final String TAG_DOCUMENT_ANNOTATION_LIST = "document_annotations".intern();
	/**
	 * Tag names and the VAL_* values are interned because the handler compares them by identity
	 * with interned strings; the attribute names are only used as lookup keys.
	 */
	public static final String TAG_DOCUMENT_ANNOTATION = "document_annotation".intern();
	public static final String TAG_DOCUMENT = "doc".intern();
	public static final String TAG_LABELED_POSITIONS = "labeled_positions".intern();
	// Attribute names
	public static final String ATTR_LANG = "lang";
	public static final String ATTR_ID = "id";
	public static final String ATTR_CATEGORY_ID = "category_id";
	public static final String ATTR_CATEGORY_PATH = "category_path".intern();
	public static final String ATTR_USE = "use";
	/**
	 * Only the exact string "true" matches after interning; any other value, such as "TRUE",
	 * counts as false.
	 */
	public static final String VAL_TRUE = "true".intern();
	public static final String VAL_FALSE = "false".intern();
	
	public static final String ATTR_ANNOTATION_TYPE = "annotation_type";
	/**
	 * The annotation_type value is interned and compared by identity against these two values;
	 * anything else is fatal.
	 */
	public static final String VAL_ANNOTATION_TYPE_TRIGGER = "triggerForCategorization";
	public static final String VAL_ANNOTATION_TYPE_EXTRACTION = "extraction";
	
	public static final String ATTR_INDEXES = "indexes";
	public static final String ATTR_NOT = "not";
	public static final String ATTR_LABELS = "labels";
	
	
	public static final String TAG_EXPRESSION_REPLACEMENT = "expression_replacement".intern();
	public static final String ATTR_BEGIN = "begin";
	public static final String ATTR_END = "end";
	public static final String ATTR_REPLACEMENT_CATEGORY_ID_LIST = "category_id_list";
	
	public static final String TAG_REPLACEMENT_STRING = "string".intern();
	public static final String ATTR_VALUE = "value";
	
		
	public static final String ATTR_LEX_FEATURE = "lexTrigger".intern();
	public static final String ATTR_STR_FEATURE = "strTrigger".intern();
	
	/**
	 * Replaced with a new list on each read call and filled at each document_annotation end tag.
	 */
	private List documentAnnotationList = null;
	private DocumentHandler documentHandler;
	private final CategoryTree categoryTree;
	
	private String filePath = "";
	/**
	 * Reset to true per file and set false on a category path mismatch; every callback checks it
	 * first.
	 */
	private boolean validCategoryId = true;
	
	private int id;
	/**
	 * Taken from the root element's category_id and used to look up the expected path in the
	 * category tree.
	 */
	private int categoryId;
	private String lang;
	private DocumentAnnotation documentAnnotation;
	/**
	 * True between the doc start and end tags, while events are routed to documentHandler.
	 */
	private boolean inDocument = false;
	/**
	 * The labeled_positions element being built; it is completed and attached at its end tag.
	 */
	private LabeledPositions labeledPositions = null;
	/**
	 * begin, end, categoryIds and stringList hold the open expression_replacement until its end
	 * tag builds the object.
	 */
	private int begin;
	private int end;
	private Integer[] categoryIds = null;
	private List stringList = null;
	
	/**
	 * Created at each labeled_positions start tag and turned into an array at its end tag.
	 */
	private List expressionReplacementList = null;
	
	/**
	 * A placeholder until the parser supplies its own locator, so error positions are reported
	 * from the real document.
	 */
	private Locator locator = new LocatorImpl();
	
	public DocumentAnnotationReader(CategoryTree categoryTree) {
		this.categoryTree = categoryTree;
	}
	
	/**
	 * {@link List}型で{@link DocumentAnnotation}のリストを読み込む。
	 * 
	 * @param file 取り込むファイル
	 * @return {@link List}
	 * @throws InternalMilneException 読み込みに失敗した場合
	 */
	public List read(File file) throws InternalMilneException {
		// Clears every field left over from the previous file, since one instance can parse many
		// files in turn.
		validCategoryId = true;
		inDocument = false;
		documentAnnotation = null;
		labeledPositions = null;
		categoryIds = null;
		stringList = null;
		expressionReplacementList = null;
		// A fresh DocumentHandler per file, so no Document state carries over.
		documentHandler = new DocumentHandler();
		documentAnnotationList = new ArrayList();
		parse(file);
		return documentAnnotationList;
	}
	
	private void parse(File file) throws InternalMilneException {
		FileInputStream is = null;
		// Kept for the log messages written during callbacks.
		filePath = file.getAbsolutePath();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With validation on, DefaultHandler ignores ordinary validation errors, and only
			// fatalError stops the parse.
			factory.setValidating(true);
			factory.setNamespaceAware(true);
			// 外部一般エンティティは解決しない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External general entities are switched off before the parser is created; any other
			// external entity or DTD reads as empty (resolveEntity).
			SAXParser parser = factory.newSAXParser();
			is = new FileInputStream(file);
			// This object receives all callbacks; exceptions thrown from fatalError come out here
			// as SAXException.
			parser.parse(new InputSource(is), this);
		} catch (SAXException e) {
			// Each failure is wrapped with the file path so the caller can log which file failed.
			throw new InternalMilneException("Failed to read annotation file: " + file.getAbsolutePath(), e);
		} catch (ParserConfigurationException e) {
			throw new InternalMilneException("Failed to read annotation file: " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			throw new InternalMilneException("Failed to read annotation file: " + file.getAbsolutePath(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// A close failure is also wrapped; thrown from finally, it replaces any
					// exception already on its way out.
					throw new InternalMilneException("Failed to close annotation file: " + file.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Every external entity, including the DTD, reads as empty text, so no external file is
	 * opened.
	 */
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// After a category path mismatch, all remaining elements of the file are ignored.
		if (!isValidCategoryId()) {
			return;
		}
		
		// Inside doc, every start tag is passed on, even one whose name matches a tag handled
		// below.
		if (inDocument) {
			documentHandler.startElement(uri, localName, qName, attributes);
			return;
		}

		// qName is interned so that the identity checks against the interned tag constants work.
		if (qName.intern() == TAG_DOCUMENT) {
			inDocument = true;
			documentHandler.startDocument();
			documentHandler.startElement(uri, localName, qName, attributes);
		} else if (qName.intern() == TAG_LABELED_POSITIONS) {
			// <labeled_positions>
			
			String indexesVal = attributes.getValue(ATTR_INDEXES);
			String annotationTypeVal = attributes.getValue(ATTR_ANNOTATION_TYPE);
			String labelsVal = attributes.getValue(ATTR_LABELS);
			
			// A missing or empty attribute calls fatalError, which DefaultHandler answers by
			// throwing, so parsing stops.
			validateNotNullAttribute(indexesVal, ATTR_INDEXES, TAG_LABELED_POSITIONS);
			validateNotNullAttribute(labelsVal, ATTR_LABELS, TAG_LABELED_POSITIONS);
			validateNotNullAttribute(annotationTypeVal, ATTR_ANNOTATION_TYPE, TAG_LABELED_POSITIONS);
			
			// For example, "3,5,8" gives {3, 5, 8}, while "3,x" reaches fatalError through getInt.
			int[] indexes = csvToIntArray(indexesVal);
			List labels = csvToIntegerList(labelsVal);
			labeledPositions = new LabeledPositions(indexes, labels);
			
			LabeledPositionsOption labeledPositionsOption = null;
			
			// For a trigger, each flag is true only when its attribute is exactly "true".
			if (annotationTypeVal.intern() == VAL_ANNOTATION_TYPE_TRIGGER) {
								
				DocumentCategoryOption documentCategoryOption = new DocumentCategoryOption();
				String lexFeatureVal = attributes.getValue(ATTR_LEX_FEATURE);
				if (lexFeatureVal != null) {
					lexFeatureVal = lexFeatureVal.intern();
				}
				
				String strFeatureVal = attributes.getValue(ATTR_STR_FEATURE);
				if (strFeatureVal != null) {
					strFeatureVal = strFeatureVal.intern();
				}
				
				// If neither flag is "true", the option keeps its defaults and only a FINE message
				// is logged. With lexTrigger="true" and strTrigger absent, lex becomes true and
				// string false.
				if (lexFeatureVal != VAL_TRUE && strFeatureVal != VAL_TRUE) {
					
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "IUSC0225I", filePath);
					}
				} else {
					documentCategoryOption.setLexTrigger((lexFeatureVal == VAL_TRUE) ? true : false);
					documentCategoryOption.setStringTrigger((strFeatureVal == VAL_TRUE) ? true : false);
				}
				
				labeledPositionsOption = documentCategoryOption;
				
			} else if (annotationTypeVal.intern() == VAL_ANNOTATION_TYPE_EXTRACTION) {
				labeledPositionsOption = new ExtractionEntityOption();
				
			} else {
				// An unknown annotation_type stops the parse.
				fatalError(new SAXParseException("Unknown value of "
						+ ATTR_ANNOTATION_TYPE + " attributes of "
						+ TAG_LABELED_POSITIONS + ":"
						+ annotationTypeVal, locator));
			}
			
			labeledPositions.setOption(labeledPositionsOption);
			
			String notVal = attributes.getValue(ATTR_NOT);
			if (notVal != null) {
				// A present attribute other than "true" sets not to false; an absent one leaves
				// the default.
				labeledPositions.setNot((notVal.intern() == VAL_TRUE) ? true : false);
			}
			
			// Each labeled_positions starts an empty replacement list, filled by the end tags of
			// its expression_replacement children.
			expressionReplacementList = new ArrayList();
			
		} else if (qName.intern() == TAG_EXPRESSION_REPLACEMENT) {
			// <expression_replacement>
			String beginVal = attributes.getValue(ATTR_BEGIN);
			String endVal = attributes.getValue(ATTR_END);
	
			validateNotNullAttribute(beginVal, ATTR_BEGIN, TAG_EXPRESSION_REPLACEMENT);
			validateNotNullAttribute(endVal, ATTR_END, TAG_EXPRESSION_REPLACEMENT);
			
			// Non-integer begin or end values stop the parse through getInt.
			begin = getInt(beginVal);
			end = getInt(endVal);
			
			// An absent or empty category_id_list leaves categoryIds null for this replacement;
			// "2,9" gives {2, 9}.
			categoryIds = null;
			stringList = new ArrayList();
			String replacementCategoryIdListVal = attributes.getValue(ATTR_REPLACEMENT_CATEGORY_ID_LIST);
			if (replacementCategoryIdListVal != null && replacementCategoryIdListVal.length() > 0) {
				categoryIds = csvToIntegerArray(replacementCategoryIdListVal);
			}
			
		} else if (qName.intern() == TAG_REPLACEMENT_STRING) {
			// <string>
			String valueVal = attributes.getValue(ATTR_VALUE);
			
			// string elements are expected inside expression_replacement, which is the only place
			// stringList is non-null. An empty or missing value is logged at INFO and skipped.
			if (valueVal != null && valueVal.length() > 0) {	
				stringList.add(valueVal);
			} else {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "IUSC0226I", filePath);
				}
			}
				
		} else if (qName.intern() == TAG_DOCUMENT_ANNOTATION_LIST) {
			// <document_annotations>
			String categoryIdVal = attributes.getValue(ATTR_CATEGORY_ID);		
			
			validateNotNullAttribute(categoryIdVal, ATTR_CATEGORY_ID, TAG_DOCUMENT_ANNOTATION_LIST);
			
			// lang is stored in the field, but nothing else shown here reads it.
			lang = attributes.getValue(ATTR_LANG);
			categoryId = getInt(categoryIdVal);
			
			//カテゴリIDとカテゴリのconsistency
			String categoryPath = attributes.getValue(ATTR_CATEGORY_PATH);
			
			String existCategoryPath = null;
			try {
				// A failed lookup is reported through warning, which DefaultHandler ignores, so
				// parsing goes on with existCategoryPath null.
				existCategoryPath = categoryTree.getCategoryPath(categoryId);
			} catch (InternalMilneException e1) {
				warning(new SAXParseException("No category path exists for categoryId=" + categoryIdVal, locator));
			}
			
			// A missing or empty category_path only logs a warning, and the file is accepted.
			if (categoryPath == null || categoryPath.equals("")) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "IUSC0227W", filePath);
				}
				
			} else if (!categoryPath.equals(existCategoryPath)) {
				// Any non-empty path that differs, including every path when the lookup failed,
				// marks the file invalid; the list reader then skips it.
				validCategoryId = false;
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "IUSC0228I", new Object[]{filePath, categoryPath, existCategoryPath});
				}
				return;
			}
			
		} else if (qName.intern() == TAG_DOCUMENT_ANNOTATION) {
			// <document_annotation>
			String useVal = attributes.getValue(ATTR_USE);
			// The code expects a use attribute on every document_annotation, and only "true" marks
			// it annotated.
			documentAnnotation = new DocumentAnnotation(categoryTree);
			
			//use属性がtrueの場合のみannotatedとする
			documentAnnotation.setAnnotated((useVal.intern() == VAL_TRUE) ? true : false);
		}
	}

	/**
	 * Both null and the empty string count as missing.
	 */
	private void validateNotNullAttribute(String value, String attrName, String tagName) throws SAXException {
			
		if (value == null || value.length() < 1) {
			fatalError(new SAXParseException("Null " + attrName + " attributes of "
					+ tagName, locator));
		}
	}
	
	/**
	 * 文字列を整数に変換します。
	 * @param str 文字列
	 * @return 整数
	 * @throws SAXException 整数に変換できない場合
	 */
	private int getInt(String str) throws SAXException {
		// Integer.parseInt does not trim, so "12" gives 12 but " 12" goes to fatalError.
		try {
			int i = Integer.parseInt(str);
			return i;
		} catch (NumberFormatException e) {
			fatalError(new SAXParseException("Illegal (not integer): " + str,
					locator, e));
			// fatalErrorは例外を投げるため通常ここには到達しない
			return -1;
		}
	}
	
	private Integer getInteger(String str) throws SAXException {
		try {
			// Uses the same parsing rules as getInt, but returns a boxed value for the lists and
			// arrays.
			return new Integer(str);
		} catch (NumberFormatException e) {
			fatalError(new SAXParseException("Illegal (not integer): " + str,
					locator, e));
			// fatalErrorは例外を投げるため通常ここには到達しない
			return null;
		}
	}
	
	private int[] csvToIntArray(String str) throws SAXException {
		// Returns null for null or empty input; callers check the required attributes earlier, so
		// indexes and labels are never empty here.
		if (str == null || str.length() < 1) {
			return null;
		}
		String[] tmp = StringUtils.split(str, VALUE_DELIMITER);
		int[] val = new int[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			val[i] = getInt(tmp[i]);
		}
		return val;
	}
	
	private List csvToIntegerList(String str) throws SAXException {		
		if (str == null || str.length() < 1) {
			return null;
		}
		String[] tmp = StringUtils.split(str,VALUE_DELIMITER);
		List val = new ArrayList(tmp.length);
		for (int i = 0; i < tmp.length; i++) {
			val.add(getInteger(tmp[i]));
		}
		return val;
	}
	
	private Integer[] csvToIntegerArray(String str) throws SAXException {
		if (str == null || str.length() < 1) {
			return null;
		}
		
		String[] tmp = StringUtils.split(str, VALUE_DELIMITER);
		Integer[] val = new Integer[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			val[i] = getInteger(tmp[i]);
		}
		return val;
	}
	
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
	
		if (!isValidCategoryId()) {
			return;
		}
		
		// Closing doc hands the finished Document to the current document_annotation, so doc must
		// appear inside document_annotation after its start tag.
		if (qName.intern() == TAG_DOCUMENT) {
			documentHandler.endElement(uri, localName, qName);
			inDocument = false;
			Document document = documentHandler.getDocument();
			documentAnnotation.setDocument(document);
			documentHandler.endDocument();
		} else if (inDocument) {
			documentHandler.endElement(uri, localName, qName);
		} else if (qName.intern() == TAG_EXPRESSION_REPLACEMENT) {
			// Builds the replacement from the collected strings, which may be an empty array;
			// categoryIds may be null.
			String[] replacementStrings = (String[]) stringList.toArray(new String[stringList.size()]);
			ExpressionReplacement expressionReplacement = new ExpressionReplacement(begin, end, categoryIds, replacementStrings);
			expressionReplacementList.add(expressionReplacement);
			// Both are cleared so the next replacement starts fresh.
			categoryIds = null;
			stringList = null;
		} else if (qName.intern() == TAG_LABELED_POSITIONS) {
			// The replacements gathered since the labeled_positions start tag become one array on
			// this LabeledPositions.
			ExpressionReplacement[] expressionReplacements = (ExpressionReplacement[]) expressionReplacementList.toArray(new ExpressionReplacement[expressionReplacementList.size()]);
			labeledPositions.setExpressionReplacements(expressionReplacements);
			expressionReplacementList = null;

			// Attached to the current document_annotation, so labeled_positions must be nested
			// inside one.
			documentAnnotation.addLabeledPositions(labeledPositions); 
		} else if (qName.intern() == TAG_DOCUMENT_ANNOTATION) {
			// Annotations enter the result in the order their end tags appear in the file.
			documentAnnotationList.add(documentAnnotation); 
		}
	}
	
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		// Text outside doc goes to DefaultHandler, which discards it.
		if (!isValidCategoryId()) {
			return;
		}
		if (inDocument) {
			documentHandler.characters(ch, start, length);
		} else {
			super.characters(ch, start, length);
		}
	}
	
	public void ignorableWhitespace(char[] ch, int start, int length)
	throws SAXException {
		if (!isValidCategoryId()) {
			return;
		}
		if (inDocument) {
			documentHandler.ignorableWhitespace(ch, start, length);
		} else {
			super.ignorableWhitespace(ch, start, length);
		}
	}
	
	public void skippedEntity(String name)
	throws SAXException {
		if (!isValidCategoryId()) {
			return;
		}
		if (inDocument) {
			documentHandler.skippedEntity(name);
		} else {
			super.skippedEntity(name);
		}
	}
	
	/**
	 * The parser's own locator replaces the placeholder, so SAXParseException messages carry real
	 * line positions.
	 */
	public void setDocumentLocator(org.xml.sax.Locator locator) {
		super.setDocumentLocator(locator);
		this.locator = locator;
	}

	/**
	 * 読み込んだファイルのカテゴリパスが、カテゴリツリー上のカテゴリIDのパスと一致しているかどうかを返します。
	 * @return 一致する場合、またはカテゴリパスが指定されていない場合にはtrue、一致しない場合にはfalse
	 */
	public boolean isValidCategoryId() {
		// Callers check this after read to tell a category path mismatch apart from a file that
		// simply held no annotations.
		return validCategoryId;
	}
}
