package com.ibm.takmi.impl.common.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryUtils;
import com.ibm.takmi.prenlp.PreNLPDocument;
import com.ibm.takmi.prenlp.PreNLPDocumentConverter;
import com.ibm.takmi.prenlp.util.PropertyUtil;
import com.ibm.takmi.util.MultiValueHashMap;
import com.ibm.takmi.util.NameValuePair;
import com.ibm.takmi.util.StringConverter;
import com.ibm.takmi.util.StringConverterManager;
import com.ibm.takmi.util.XMLUtils;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This pre-analysis plug-in converts a PrePNLPDocument object according to specified various length limits.
 * If a value or text in a document exceeds a specified length, the value or text is truncated to an appropriate length. Long values or text can cause errors in later processing, which are avoided by using this plug-in.
 * In addition, if both of the following conditions are met, text delimiters are automatically inserted at the end of every text:
 * - The value specified for the <code>text.delimiter.string</code> property is empty (not specified).
 * - Any locale that uses English is specified for the <code>string.converter.locale</code> property.
 *
 */
public class PreNLPDocumentConverterATML implements PreNLPDocumentConverter {
	/**
	 * Specifies a locale to be used for converting a full-width string to a half-width string, etc.
	 * If you omit this property, it is assumed that no conversion will be done.
	 */
	public static final String KEY_STRING_CONVERTER_LOCALE = "string.converter.locale";
	/** Specifies a string to be used to replace invalid XML characters. */
	public static final String KEY_XML_REPLACE_STRING = "xml.replace.string";
	/** Default value of KEY_XML_REPLACE_STRING. */
	public static final String DEFAULT_XML_REPLACE_STRING = " ";
	/** Specifies the maximum length for document IDs. */
	public static final String KEY_DOC_ID_MAX_LENGTH  = "doc.id.max.length";
	/** Default value of KEY_DOC_ID_MAX_LENGTH. */
	public static final int    DEFAULT_DOC_ID_MAX_LENGTH = 1023;
	/** Specifies the maximum length for titles. */
	public static final String KEY_TITLE_MAX_LENGTH  = "title.max.length";
	/** Default value of KEY_TITLE_MAX_LENGTH. */
	public static final int    DEFAULT_TITLE_MAX_LENGTH = 5000;
	/** Specifies the maximum length for item names. */
	public static final String KEY_ITEM_NAME_MAX_LENGTH  = "item.name.max.length";
	/** Default value of KEY_ITEM_NAME_MAX_LENGTH. */
	public static final int    DEFAULT_ITEM_NAME_MAX_LENGTH = 255;
	/** Specifies the maximum length for item values. */
	public static final String KEY_ITEM_VALUE_MAX_LENGTH  = "item.value.max.length";
	/** Default value of KEY_ITEM_VALUE_MAX_LENGTH. */
	public static final int    DEFAULT_ITEM_VALUE_MAX_LENGTH = 255;
	/** Specifies the maximum length for text names. */
	public static final String KEY_TEXT_NAME_MAX_LENGTH  = "text.name.max.length";
	/** Default value of KEY_TEXT_NAME_MAX_LENGTH. */
	public static final int    DEFAULT_TEXT_NAME_MAX_LENGTH = 63;
	/** Specifies the maximum length for text values. */
	public static final String KEY_TEXT_MAX_LENGTH  = "text.max.length";
	/** Default value of KEY_TEXT_MAX_LENGTH. */
	public static final int    DEFAULT_TEXT_MAX_LENGTH = 65535;
	/** Specifies a string delimiter of text*/
	public static final String KEY_TEXT_DELIMITER_STRING = "text.delimiter.string";
	/** Default value of KEY_TEXT_DELIMITER_STRING. */
	public static final String DEFAULT_TEXT_DELIMITER_STRING = "";
	/** Default value of KEY_TEXT_DELIMITER_STRING, if property value isn't specified and ENGLISH is used. */
	public static final String DEFAULT_TEXT_DELIMITER_STRING_EN = "  ";
	private static final Logger logger = Logger.getLogger(
			PreNLPDocumentConverterATML.class.getName(), "com.ibm.takmi.prenlp.resource.Messages");
	private MultiValueHashMap prop;
	private String language;
	private StringConverter stringConverter = null;
	private String xmlReplaceString = DEFAULT_XML_REPLACE_STRING;
	private int docIdMaxLength = DEFAULT_DOC_ID_MAX_LENGTH;
	private int titleMaxLength = DEFAULT_TITLE_MAX_LENGTH;
	private int itemNameMaxLength = DEFAULT_ITEM_NAME_MAX_LENGTH;
	private int itemValueMaxLength = DEFAULT_ITEM_VALUE_MAX_LENGTH;
	private int textNameMaxLength = DEFAULT_TEXT_NAME_MAX_LENGTH;
	private int textMaxLength = DEFAULT_TEXT_MAX_LENGTH;
	private String textDelimiter = DEFAULT_TEXT_DELIMITER_STRING;

	/**
	 * Terminates this component.
	 * @throws com.ibm.takmi.MilneException
	 */
	public void close()throws MilneException {
		// After close, convert still runs with the old limits but does no string conversion.
		stringConverter=null;
		prop=null;
	}
	/**
	 * Initializes this component.
	 * @param	prop	initialization properties
	 * @throws com.ibm.takmi.MilneException
	 * @throws com.ibm.takmi.MilneException The value for string.converter.locale is illegal.
	 */
	public void init(MultiValueHashMap prop)throws MilneException {
		if (prop == null)  throw new MilneException("Null Properties.");
		this.prop=prop;
		String localeString;
		localeString = PropertyUtil.getStringValue(this.prop,KEY_STRING_CONVERTER_LOCALE);
		if (localeString == null) {
			stringConverter = null;
			this.language = null;
		} else {
			Locale locale=null;
			try {
				// Only "lang" or "lang_COUNTRY" is accepted. Any other token count, including an
				// empty string, ends init with an exception.
				StringTokenizer stk=new StringTokenizer(localeString,"_");
				if (stk.countTokens()==1) {
					language=stk.nextToken();
					locale = new Locale(this.language);
				} else if (stk.countTokens()==2) {
					language=stk.nextToken();
					String country=stk.nextToken();
					locale = new Locale(this.language,country);
				} else {
					throw new Exception("Illegal localeString representation : "+localeString);
				}
			} catch (Exception e) {
				throw new MilneException("Failed to initialize localeString : "+localeString);
			}
			try {
				stringConverter = StringConverterManager.getInstance().getConverter(locale);
			} catch (Exception e) {
				throw new MilneException("Failed to get an instance of StringConverter.", e);
			}
		}
		xmlReplaceString = PropertyUtil.getStringValue(this.prop, KEY_XML_REPLACE_STRING);
		if (xmlReplaceString == null) {
			xmlReplaceString = DEFAULT_XML_REPLACE_STRING;
		}
		// Replacing the string's own invalid chars must leave it unchanged; otherwise the
		// replacement would itself put invalid XML into the output.
		String replaced
			= XMLUtils.replaceInvalidXMLChars(xmlReplaceString, DEFAULT_XML_REPLACE_STRING);
		if (!xmlReplaceString.equals(replaced)) {
			throw new MilneException("xml.replace.string has illegal characters.");
		}
		logger.log(Level.INFO, "IUSI0027I", xmlReplaceString);
		try {
			String lenString = PropertyUtil.getStringValue(prop, KEY_DOC_ID_MAX_LENGTH);
			if (lenString != null) {
				docIdMaxLength = Integer.parseInt(lenString);
				// Zero is allowed and truncates every value of this kind to empty; negative values
				// are rejected.
				if (docIdMaxLength < 0) {
					throw new MilneException("Invalid doc.id.max.length : " + lenString);
				}
				logger.log(Level.INFO, "IUSI0028I",
						new Object[] { KEY_DOC_ID_MAX_LENGTH, new Integer(docIdMaxLength) });
			}
			lenString = PropertyUtil.getStringValue(prop, KEY_TITLE_MAX_LENGTH);
			if (lenString != null) {
				titleMaxLength = Integer.parseInt(lenString);
				if (titleMaxLength < 0) {
					throw new MilneException("Invalid title.max.length : " + lenString);
				}
				logger.log(Level.INFO, "IUSI0029I",
						new Object[] { KEY_TITLE_MAX_LENGTH, new Integer(titleMaxLength) });
			}
			lenString = PropertyUtil.getStringValue(prop, KEY_ITEM_NAME_MAX_LENGTH);
			if (lenString != null) {
				itemNameMaxLength = Integer.parseInt(lenString);
				if (itemNameMaxLength < 0) {
					throw new MilneException("Invalid item.name.max.length : " + lenString);
				}
				logger.log(Level.INFO, "IUSI0030I",
						new Object[] { KEY_ITEM_NAME_MAX_LENGTH, new Integer(itemNameMaxLength) });
			}
			lenString = PropertyUtil.getStringValue(prop, KEY_ITEM_VALUE_MAX_LENGTH);
			if (lenString != null) {
				itemValueMaxLength = Integer.parseInt(lenString);
				if (itemValueMaxLength < 0) {
					throw new MilneException("Invalid item.value.max.length : " + lenString);
				}
				logger.log(Level.INFO, "IUSI0031I",
						new Object[] { KEY_ITEM_VALUE_MAX_LENGTH, new Integer(itemValueMaxLength) });
			}
			lenString = PropertyUtil.getStringValue(prop, KEY_TEXT_NAME_MAX_LENGTH);
			if (lenString != null) {
				textNameMaxLength = Integer.parseInt(lenString);
				if (textNameMaxLength < 0) {
					throw new MilneException("Invalid text.name.max.length : " + lenString);
				}
				logger.log(Level.INFO, "IUSI0032I",
						new Object[] { KEY_TEXT_NAME_MAX_LENGTH, new Integer(textNameMaxLength) });
			}
			lenString = PropertyUtil.getStringValue(prop, KEY_TEXT_MAX_LENGTH);
			if (lenString != null) {
				textMaxLength = Integer.parseInt(lenString);
				if (textMaxLength < 0) {
					throw new MilneException("Invalid text.max.length : " + lenString);
				}
				logger.log(Level.INFO, "IUSI0033I",
						new Object[] { KEY_TEXT_MAX_LENGTH, new Integer(textMaxLength) });
			}
			String textDelimiterString = PropertyUtil.getStringValue(prop, KEY_TEXT_DELIMITER_STRING);
			if (textDelimiterString != null) {
				textDelimiter = textDelimiterString;
				logger.log(Level.INFO, "IUSI0034I",
						new Object[] { KEY_TEXT_DELIMITER_STRING, textDelimiter });
			} else {
				// When no delimiter is set, English gets two spaces between texts and all other
				// languages, or no locale, get none. Comparing through the Locale form matches
				// "en" as well as its normalized form.
				if (language != null && Locale.ENGLISH.getLanguage().equals(new Locale(language,"").getLanguage())) {
					textDelimiter = DEFAULT_TEXT_DELIMITER_STRING_EN;
				} else {
					textDelimiter = DEFAULT_TEXT_DELIMITER_STRING;
				}
				logger.log(Level.INFO, "IUSI0035I", textDelimiter);
			}
		} catch (Exception e) {
			throw new MilneException(e);
		}
	}
	/**
	 * Converts a PreNLPDocument object to another PreNLPDocument object.
	 * @param 	doc	a PreNLPDocument object to be converted
	 * @return	a PreNLPDocument object that contains the converted data
	 * @throws  com.ibm.takmi.MilneException
	 */
	public PreNLPDocument[] convert(PreNLPDocument doc) throws MilneException {
		if (doc == null) {
			throw new MilneException("Null input.");
		}
		PreNLPDocumentImpl doc2 = new PreNLPDocumentImpl();
		// Invalid chars are replaced before the length check, so the limit applies to the replaced
		// string.
		String docId = XMLUtils.replaceInvalidXMLChars(doc.getDocumentID(), xmlReplaceString);
		if (docId == null) {
			docId = "";
		}
		if (docId.length() > docIdMaxLength) {
			logger.log(Level.INFO, "IUSI0036I",
					new Object[] { docId, new Integer(docIdMaxLength) });
			docId = docId.substring(0, docIdMaxLength);
		}
		doc2.setDocumentID(docId);
		String title = XMLUtils.replaceInvalidXMLChars(doc.getTitle(), xmlReplaceString);
		if (title == null) {
			title = "";
		}
		if (title.length() > titleMaxLength) {
			logger.log(Level.INFO, "IUSI0037I",
					new Object[] { title, new Integer(titleMaxLength) });
			title = title.substring(0, titleMaxLength);
		}
		doc2.setTitle(title);
		doc2.setDate(doc.getDate());
		NameValuePair[] items = doc.getItems();
		for (int i = 0; i < items.length; i++) {
			String name = XMLUtils.replaceInvalidXMLChars(items[i].getName(), xmlReplaceString);
			// A null item name stops the whole document, while null ids, titles, values and text
			// names become empty strings.
			if (name == null) {
				throw new MilneException("Null name for item " + items[i].getValue()
						+ " in document id=" + doc.getDocumentID());
			}
			if (name.length() > itemNameMaxLength) {
				logger.log(Level.INFO, "IUSI0038I",
						new Object[] { name, new Integer(itemNameMaxLength) });
				name = name.substring(0, itemNameMaxLength);
			}
			// The check runs after truncation, so a name that was valid can fail once it is cut.
			if (!CategoryUtils.isValidCategoryPath(name)) {
				throw new MilneException("Invalid category path : " + name);
			}
			String value = XMLUtils.replaceInvalidXMLChars(items[i].getValue(), xmlReplaceString);
			if (value == null) {
				value = "";
			}
			if (value.length() > itemValueMaxLength) {
				logger.log(Level.INFO, "IUSI0039I",
						new Object[] { value, new Integer(itemValueMaxLength) });
				value = value.substring(0, itemValueMaxLength);
			}
			doc2.addItem(name, value);
		}
		NameValuePair[] texts = doc.getTexts();
		String[] textStrings = new String[texts.length];
		// Pass one only builds the delimited strings; pass two cleans, converts and limits them in
		// the same order.
		for (int i = 0; i < texts.length; i++) {
			String str = texts[i].getValue();
			// A null or empty text becomes the delimiter itself, even in last place, so with the
			// English default it counts as two chars toward the limit.
			if (str == null || str.length() == 0) {
				// empty text is replaced by the delimiter itself
				textStrings[i] = textDelimiter;
			} else {
				char lastCh = str.charAt(str.length() - 1);
				// A delimiter is added only when one is set, the text doesn't already end in a
				// space, and the text isn't the last one, so the last text never gets a trailing
				// delimiter.
				if (textDelimiter.length() > 0 && lastCh != ' ' && i < texts.length - 1) {
					textStrings[i] = str + textDelimiter;
				} else {
					textStrings[i] = str;
				}
			}
		}
		// The running length counts the texts after delimiters are added, invalid chars are
		// replaced and the string converter has run, so the limit applies to the final text.
		int countAll = 0;
		for (int i = 0; i < texts.length; i++) {
			String textName = XMLUtils.replaceInvalidXMLChars(texts[i].getName(), xmlReplaceString);
			if (textName == null) {
				textName = "";
			}
			if (textName.length() > textNameMaxLength) {
				logger.log(Level.INFO, "IUSI0040I",
					new Object[] { textName, new Integer(textNameMaxLength) });
				textName = textName.substring(0, textNameMaxLength);
			}
			String str = XMLUtils.replaceInvalidXMLChars(textStrings[i], xmlReplaceString);
			if (str == null) {
				str = "";
			}
			// The conversion runs after XML replacement and before length counting, so a converter
			// that changes length changes where the cut falls.
			if (stringConverter != null) {
				str = stringConverter.convert(str);
			}
			// Once the running total is past the limit, every later text is kept only as an empty
			// entry under its name, so the number and order of texts stay the same. The total
			// still grows.
			if (countAll > textMaxLength) {
				doc2.addText(textName, "");
				countAll += str.length();
				logger.log(Level.INFO, "IUSI0041I",
						new Object[] { str, new Integer(textMaxLength), doc.getDocumentID() });
			} else {
				countAll += str.length();
				if (countAll > textMaxLength) {
					// The start index is the total before this text. The cut keeps only what fits,
					// e.g. limit 10, earlier total 7 and a text of 5: the total becomes 12 and the
					// first 3 chars are kept. The total is then already past the limit, so all
					// later texts are emptied.
					int startIndex = countAll - str.length();
					int endIndex = textMaxLength - startIndex;
					str = str.substring(0, endIndex);
					doc2.addText(textName, str);
					logger.log(Level.INFO, "IUSI0042I",
							new Object[] { str, new Integer(textMaxLength), doc.getDocumentID() });
				} else {
					doc2.addText(textName, str);
				}
			}
		}
		// The result always holds exactly one new document; the input document is never changed.
		return new PreNLPDocument[]{doc2};
	}
}
