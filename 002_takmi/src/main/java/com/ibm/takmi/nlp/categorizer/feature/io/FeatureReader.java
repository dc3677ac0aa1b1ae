/*
 * Loads feature definitions for one category from an XML file into a FeatureSetImpl through SAX
 * callbacks. parse opens a validating parser and feeds its events to this handler. A features
 * element supplies the category id, vector id size and language, and it can stop the rest of the
 * load when its category_path differs from the expected one. Each feature element records its
 * type, ids and negation, nested node elements build a FeatureNodeHolder tree through the shared
 * parent pointer, and the closing feature tag turns that tree into a LexFeature or StringFeature
 * added to the set.
 */
package com.ibm.takmi.nlp.categorizer.feature.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.nlp.categorizer.feature.CategoryFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.FeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.FeatureSetImpl;
import com.ibm.takmi.nlp.categorizer.feature.LexFeature;
import com.ibm.takmi.nlp.categorizer.feature.RegexpFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.StringFeature;
import com.ibm.takmi.nlp.categorizer.feature.StringFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.UnconstrainedFeatureNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
 * 素性ベクトルXMLデータの読み込みを行うクラス。
 */

public class FeatureReader extends DefaultHandler {
    private static final Logger logger = Logger.getLogger(FeatureReader.class.getName(), "com.ibm.takmi.docat.resource.Messages");
    /**
     * Tag and attribute names are interned so the handlers can compare them with == against
     * qName.intern() and against the interned type value.
     */
    public static final String TAG_FEATURE_LIST = "features".intern();
    public static final String ATTR_LANG = "lang".intern();
    public static final String TAG_FEATURE = "feature".intern();
    public static final String ATTR_TYPE = "type".intern();
    public static final String TAG_FEATURE_NODE = "node".intern();
    public static final String ATTR_STRING = "str".intern();
    public static final String ATTR_REGEXP = "regexp".intern();
    public static final String ATTR_CAT = "category_path".intern();
    public static final String FEATURE_TYPE_LEX = "lex".intern();
    public static final String FEATURE_TYPE_STRING = "string".intern();
    public static final String ATTR_VID = "vid".intern();
    public static final String ATTR_CATEGORY_ID = "category_id".intern();
    public static final String ATTR_CATEGORY_PATH = "category_path".intern();
    public static final String ATTR_ID = "id".intern();
    public static final String ATTR_VECTOR_ID_SIZE = "vector_id_size".intern();
    public static final String ATTR_NOT = "not".intern();

    private final FeatureSetImpl featureSet;
    private final String categoryPath;
    /**
     * Set to false once a features element names another category; every later start and end event
     * is then ignored until the next parse resets it.
     */
    private boolean validCategoryId = true;
    private String fileName = "";
    private String type;
    private int id;
    private int vectorId;
    private int categoryId;
    private int vectorIdSize;
    /**
     * Points at the holder of the innermost open node element, or at the root holder once its
     * children have closed; null outside a feature.
     */
    private FeatureNodeHolder parent;
    private String lang;
    private boolean negative = false;
/**
 * SAXパーサに対してデータファイルのロケータを提供します。
 */
    private Locator locator = new LocatorImpl();

/**
 * コンストラクタ。
 * @param featureSet 読み込みを行う素性セット
 * @param categoryPath 読み込むカテゴリの名称
 */
    public FeatureReader(FeatureSetImpl featureSet, String categoryPath) {
        this.featureSet = featureSet;
        this.categoryPath = categoryPath;
    }

/**
 * 指定されたXMLファイルの解析とデータの読み込みを行います。
 * @param file 解析対象のXMLファイル
 */
    public void read(File file) throws InternalMilneException {
        parse(file);
    }

    /**
     * Every configuration, parse or I/O failure, including a fatalError raised by the handlers, is
     * rethrown as InternalMilneException naming the file, and the stream is closed in finally.
     */
    private void parse(File file) throws InternalMilneException {
        FileInputStream is = null;
        try {
            // Reset here because a reader may be used for more than one file, and a rejected
            // category would otherwise block every later read.
            validCategoryId = true;
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(true);
            /* 外部一般実体は展開しない */
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAXParser parser = factory.newSAXParser();
            is = new FileInputStream(file);
            // Stored before parsing so the warning and info log entries can name the file.
            fileName = file.getAbsolutePath();
            parser.parse(new InputSource(is), this);
        }
        catch (SAXException e) {
            throw new InternalMilneException("Failed to read feature file: " + file.getAbsolutePath(), e);
        }
        catch (ParserConfigurationException e) {
            throw new InternalMilneException("Failed to read feature file: " + file.getAbsolutePath(), e);
        }
        catch (IOException e) {
            throw new InternalMilneException("Failed to read feature file: " + file.getAbsolutePath(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    throw new InternalMilneException("Failed to close feature file: " + file.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * 開始タグが出てきたときの処理
     */
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        /* カテゴリIDに問題があればロードしない  */
        if (!isValidCategoryId()) {
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "startElem", qName);
        }

        if (TAG_FEATURE_LIST == qName.intern()) {

            /* 要素タグ設定 */
            String categoryId_ = attrs.getValue(ATTR_CATEGORY_ID);
            String vectorIdSize_ = attrs.getValue(ATTR_VECTOR_ID_SIZE);
            lang = attrs.getValue(ATTR_LANG);

            // warning is not overridden and DefaultHandler's version does nothing, so a missing or
            // non-integer value only leaves the field at its previous value (0 on a fresh reader);
            // Integer.parseInt(null) also throws NumberFormatException.
            try {
                categoryId = Integer.parseInt(categoryId_);
            }
            catch (NumberFormatException e) {
                warning(new SAXParseException("Illegal (not integer): categoryId=" + categoryId_, locator, e));
            }
            try {
                vectorIdSize = Integer.parseInt(vectorIdSize_);
            }
            catch (NumberFormatException e) {
                warning(new SAXParseException("Illegal (not integer): vectorIdSize=" + vectorIdSize_, locator, e));
            }

            /* 読み込み対象のカテゴリとの整合性チェック */
            String tmpCategoryPath = attrs.getValue(ATTR_CATEGORY_PATH);
            // An empty or absent category_path only logs a warning and the file is still loaded;
            // only a non-empty mismatch stops loading.
            if (tmpCategoryPath == null || tmpCategoryPath.equals("")) {
                /* category_path属性なし */
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "IUSC0436W", fileName);
                }

            } else if (!tmpCategoryPath.equals(categoryPath)) {
                /* 読み込み対象と異なるcategory_path属性が指定された */
                validCategoryId = false;
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "IUSC0437I", new Object[] { fileName, tmpCategoryPath, categoryPath });
                }
            }

        } else if (TAG_FEATURE == qName.intern()) {

            /* 要素タグ設定 */
            type = attrs.getValue(ATTR_TYPE).intern();
            String id_ = attrs.getValue(ATTR_ID);
            String vid = attrs.getValue(ATTR_VID);
            try {
                id = Integer.parseInt(id_);
            }
            catch (NumberFormatException e) {
                warning(new SAXParseException("Illegal (not integer): id=" + id_, locator, e));
            }
            try {
                vectorId = Integer.parseInt(vid);
            }
            catch (NumberFormatException e) {
                warning(new SAXParseException("Illegal (not integer): vid=" + vid, locator, e));
            }

            // Any non-empty not attribute marks the feature negative, whatever its value; the flag
            // is set per feature and passed along with the ids at the closing tag.
            if (attrs.getValue(ATTR_NOT) != null && attrs.getValue(ATTR_NOT).length() > 0) {
                /* negativeな素性情報 */
                negative = true;
            } else {
                negative = false;
            }

        } else if (TAG_FEATURE_NODE == qName.intern()) {

            String tmpStr = attrs.getValue(ATTR_STRING);
            String tmpRegexp = attrs.getValue(ATTR_REGEXP);
            String tmpCat = attrs.getValue(ATTR_CAT);

            FeatureNode me = null;
            // The node kind is chosen by precedence. A category_path wraps a regexp node if one is
            // given, else a string node, else nothing. Without a category, regexp beats str, and
            // with neither the node falls back to UnconstrainedFeatureNode. For example, str="a"
            // regexp="b" gives a RegexpFeatureNode for b.
            if (tmpCat != null && tmpCat.length() > 0) {
                if (tmpRegexp != null && tmpRegexp.length() > 0) {
                    /* 親カテゴリあり(regexp) */
                    me = new CategoryFeatureNode(new RegexpFeatureNode(tmpRegexp), tmpCat);
                } else if (tmpStr != null && tmpStr.length() > 0) {
                    /* 親カテゴリあり(str) */
                    me = new CategoryFeatureNode(new StringFeatureNode(tmpStr), tmpCat);
                } else {
                    /* 親カテゴリあり(未指定) */
                    me = new CategoryFeatureNode(null, tmpCat);
                }
            } else if (tmpRegexp != null && tmpRegexp.length() > 0) {
                /* 親カテゴリなし(regexp) */
                me = new RegexpFeatureNode(tmpRegexp);
            } else if (tmpStr != null && tmpStr.length() > 0) {
                /* 親カテゴリなし(str) */
                me = new StringFeatureNode(tmpStr);
            } else {
                me = new UnconstrainedFeatureNode();
            }

            FeatureNodeHolder fnh = new FeatureNodeHolder(me);
            // The first node inside a feature becomes the root. Each deeper node is linked as a
            // child of the current holder and then becomes current, so for feature > node a > node
            // b the holder of b sits under a's holder.
            if (parent == null) {
                /* featureタグ直下にくるnode */
                parent = fnh;
            } else {
                fnh.setParent(parent);
                parent.addChild(fnh);
                parent = fnh;
            }
        }
    }

    /**
     * 終了タグが出てきたときの処理
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        /* カテゴリIDに問題があればロードしない  */
        if (!isValidCategoryId()) {
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "endElemen", qName);
        }

        // By now parent is back at the root holder, so getNode builds the whole tree just read.
        // The feature carries the category id from the features element plus this feature's vector
        // id and negation.
        if (TAG_FEATURE == qName.intern()) {
            if (type == FEATURE_TYPE_LEX) {
                LexFeature lexFeature = new LexFeature(parent.getNode());
                lexFeature.addCategoryIdFeatureVectorIdPair(categoryId, vectorId, negative);
                featureSet.add(lexFeature);
            } else if (type == FEATURE_TYPE_STRING) {
                StringFeature strFeature = new StringFeature(parent.getNode());
                strFeature.addCategoryIdFeatureVectorIdPair(categoryId, vectorId, negative);
                featureSet.add(strFeature);
            } else {
                // DefaultHandler.fatalError throws the exception, so an unknown type aborts the
                // parse and reaches parse as an InternalMilneException.
                fatalError(new SAXParseException("Illegal: type=" + type, locator));
            }
            // Cleared so the next feature's first node starts a new root.
            parent = null;
        } else if (TAG_FEATURE_NODE == qName.intern()) {
            // Steps back to the enclosing node, while the root has no parent and stays current so
            // the closing feature tag can still reach it. For example, closing b under a makes a
            // current, and closing a leaves a current.
            if (parent.getParent() != null) {
                parent = parent.getParent();
            }
        }
    }

    /**
     * Replaces the placeholder LocatorImpl with the parser's locator so the SAXParseExceptions
     * built above carry the current position.
     */
    public void setDocumentLocator(Locator locator) {
        super.setDocumentLocator(locator);
        this.locator = locator;
    }

    public boolean isValidCategoryId() {
        return validCategoryId;
    }

}
