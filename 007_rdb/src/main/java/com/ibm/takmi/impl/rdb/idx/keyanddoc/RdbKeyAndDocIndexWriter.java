/*
 * Builds the (category id, keyword id) pairs that the RDB index writers store for a document, and
 * attaches them to the document as an RdbCatKeyFeature. init records the category tree, the root's
 * id, whether standard features are also indexed in the root, and the sub-root paths whose
 * keywords are not lifted to ancestors. getCatKeyFeature returns a feature already on the
 * document, or else builds one. For each standard and keyword element it resolves the category
 * path to an id and the value to a key id. It then adds a pair for the element's own category,
 * possibly the root, and each ancestor below the root. init must run before getCatKeyFeature,
 * which reads the fields it sets.
 */
package com.ibm.takmi.impl.rdb.idx.keyanddoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryUtils;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.rdb.document.RdbCatKeyFeature;
import com.ibm.takmi.impl.rdb.document.RdbCatKeyFeatureElement;
import com.ibm.takmi.impl.rdb.document.RdbKeyIdCacheFeature;
import com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent;
import com.ibm.takmi.util.StringIntCache;

import java.text.MessageFormat;
import java.util.Set;
import java.util.logging.Logger;

public abstract class RdbKeyAndDocIndexWriter implements RdbIndexerComponent {

    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";
    private static final Logger logger = Logger.getLogger(RdbKeyAndDocIndexWriter.class.getName(), RESOURCE_BUNDLE_NAME);
    
    private CategoryTree categoryTree;
    /**
     * Keyword elements are always paired with this root id, while standard elements are paired
     * with it only when the flag below is set.
     */
    private int rootCategoryID;
    /**
     * Only the exact value yes of parameter standard_feature_indexed_in_root_category in section
     * standard sets this to true.
     */
    private boolean isStandardFeatureIndexedInRootCategory;
    /**
     * Sub-root category paths whose elements are not lifted to their ancestor categories.
     */
    private Set nonLiftedCategoryPathSet;
    
    /**
     * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#init(
     *      com.ibm.takmi.config.DatabaseConfiguration,
     *      com.ibm.takmi.category.CategoryTree)
     */
    public void init(DatabaseConfiguration config, CategoryTree ct)
            throws InternalMilneException {
        this.categoryTree = ct;
        rootCategoryID = ct.getRootCategory().getCategoryId();
        
        String str = config.getParam("standard", "standard_feature_indexed_in_root_category");
        // A null value, no, or any other string leaves the flag false; the last two branches
        // assign the same value.
        if (str != null && "yes".equals(str)) {
            isStandardFeatureIndexedInRootCategory = true;
        } else if (str == null || "no".equals(str)) {
            isStandardFeatureIndexedInRootCategory = false;
        } else {
            isStandardFeatureIndexedInRootCategory = false;
        }
        
        nonLiftedCategoryPathSet = config.getCategoryTypeConfiguration().getNonLiftedCategoryPathSet(ct);
    }
    
    /**
     * 指定された <code>doc</code> から {@link RdbCatKeyFeature} を取得する。
     * 無い場合は {@link StandardFeature} と {@link KeywordFeature} から作成し、
     * 文書に設定してから返す。
     *
     * @param doc 検索キー取得対象の文書
     * @return 検索キー
     */
    protected RdbCatKeyFeature getCatKeyFeature(Document doc)
            throws InternalMilneException {
        // A feature already on the document is returned unchanged, so it reflects the settings in
        // force when it was first built.
        RdbCatKeyFeature ret = (RdbCatKeyFeature) doc.getFeature(RdbCatKeyFeature.class);
        if (ret != null)
            return ret;
        
        ret = new RdbCatKeyFeature();
        // Key ids come from the document's RdbKeyIdCacheFeature, whose cache maps each element's
        // value string to an int.
        RdbKeyIdCacheFeature cacheFeature = (RdbKeyIdCacheFeature) doc.getFeature(RdbKeyIdCacheFeature.class);
        StringIntCache cache = cacheFeature.getKeyIdCache();
        
        // StandardFeature から カテゴリ・キーをとってくる
        StandardFeature standardFeature 
            = (StandardFeature) doc.getFeature(StandardFeature.class);
        if (standardFeature != null) {
            KeywordFeatureElement[] earray = standardFeature.getFeatureElements();
            for (int i = 0; i < earray.length; i++) {
                String categoryPath = earray[i].getCategory();
                Category cat = categoryTree.getCategory(categoryPath);
                // An unknown category path aborts the whole build with an InternalMilneException,
                // and nothing is attached to the document.
                if (cat == null) {
                    // category path not found
                    Object[] args = new Object[1];
                    args[0] = categoryPath;
                    String message = MessageFormat.format(logger.getResourceBundle().getString("CATEGORY_PATH_NOT_FOUND"),
                            args);
                    throw new InternalMilneException(message);
                }
                
                int catId = cat.getCategoryId();
                // Every pair this element adds (own category, root, ancestors) uses this same key
                // id.
                int keyId = cache.get(earray[i].getValue());
                ret.addElement(new RdbCatKeyFeatureElement(catId, keyId));
                
                // 設定に応じて root category にもインデクス付けする
                if (isStandardFeatureIndexedInRootCategory)
                    ret.addElement(new RdbCatKeyFeatureElement(rootCategoryID, keyId));
                    
                // ルート直下までの親カテゴリにもインデクス付けする
                String subRootCategoryPath = CategoryUtils.getSubRootCategoryPath(categoryPath);
                // Lifting is skipped when the path has no sub-root part, which
                // getSubRootCategoryPath signals with null, or when its sub-root is listed as
                // non-lifted.
                if (subRootCategoryPath != null && !nonLiftedCategoryPathSet.contains(subRootCategoryPath)) {
                    if (!categoryTree.isRootCategory(cat)) {
                        Category current = cat;
                        // Walks up one parent at a time and stops before the root, so a root pair
                        // can only come from the separate root step. For example, element category
                        // C in root/A/B/C gets pairs for C, then B, then A.
                        while (true) {
                            Category parent = categoryTree.getParent(current);
                            if (categoryTree.isRootCategory(parent)) {
                                break;
                            }
                            int parentCatId = parent.getCategoryId();
                            ret.addElement(new RdbCatKeyFeatureElement(parentCatId, keyId));
                            current = parent;
                        }
                    }
                }
            }
        }
        
        // KeywordFeature からもカテゴリ・キーをとってくる
        KeywordFeature keywordFeature = (KeywordFeature) doc.getFeature(KeywordFeature.class);
        if (keywordFeature != null) {
            KeywordFeatureElement[] earray = keywordFeature.getFeatureElements();
            for (int i = 0; i < earray.length; i++) {
                String categoryPath = earray[i].getCategory();
                Category cat = categoryTree.getCategory(categoryPath);
                if (cat == null) {
                    // category path not found
                    Object[] args = new Object[1];
                    args[0] = categoryPath;
                    String message = MessageFormat.format(logger.getResourceBundle().getString("CATEGORY_PATH_NOT_FOUND"),
                            args);
                    throw new InternalMilneException(message);
                }
                
                int catId = cat.getCategoryId();
                int keyId = cache.get(earray[i].getValue());
                ret.addElement(new RdbCatKeyFeatureElement(catId, keyId));
                
                // root category にもインデクス付けする
                ret.addElement(new RdbCatKeyFeatureElement(rootCategoryID, keyId));
                
                // ルート直下までの親カテゴリにもインデクス付けする
                String subRootCategoryPath = CategoryUtils.getSubRootCategoryPath(categoryPath);
                if (subRootCategoryPath != null && !nonLiftedCategoryPathSet.contains(subRootCategoryPath)) {
                    if (!categoryTree.isRootCategory(cat)) {
                        Category current = cat;
                        while (true) {
                            Category parent = categoryTree.getParent(current);
                            if (categoryTree.isRootCategory(parent)) {
                                break;
                            }
                            int parentCatId = parent.getCategoryId();
                            ret.addElement(new RdbCatKeyFeatureElement(parentCatId, keyId));
                            current = parent;
                        }
                    }
                }
            }
        }
        
        // doc に CatKeyFeature を追加する
        doc.setFeature(ret);
        
        // The returned object is the one now attached to the document, so later calls for this
        // document return it at the first check.
        return ret;
    }
}
