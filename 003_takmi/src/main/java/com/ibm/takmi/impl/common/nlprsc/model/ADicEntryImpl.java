/*
 * Holds one dictionary entry: a main keyword surface, a list of surfaces that starts with that
 * keyword, a set of categories kept unique by category ID, and a modification time. The
 * constructor validates its inputs and seeds both the category set and the surface list.
 * addCategory and addSurface then grow them, and setKeyword can only point the keyword at a
 * surface already in the list. getCategories returns a newly sorted array on each call, and
 * toString combines the keyword, the other surfaces and the category names into one line. main
 * runs a self-check of these behaviours on standard error.
 */
package com.ibm.takmi.impl.common.nlprsc.model;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryComparatorByPath;
import com.ibm.takmi.impl.common.category.CategoryImpl;
import com.ibm.takmi.nlprsc.model.ADicEntry;
import com.ibm.takmi.nlprsc.model.ADicSurface;
import com.ibm.takmi.util.IntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * A-DicのEntryの基底クラスです。
 */
public class ADicEntryImpl implements ADicEntry {

    /**
     * カテゴリを比較するコンパレータです。
     */
    private static CategoryComparatorByPath CATEGORY_COMPARATOR
        = new CategoryComparatorByPath(true);

    /**
     * カテゴリの集合です。
     */
    private HashSet categorySet;

    /**
     * カテゴリIDの集合です。
     * カテゴリIDの集合に入っているIDと一致しているカテゴリはcategorySetに登録できません。
     */
    private IntHashSet categoryIdSet;

    /**
     * 主見出しです。
     */
    private ADicSurface keyword;

    /**
     * 見出しのリストです。
     */
    private ArrayList surfaceList;

    /**
     * 最終更新時刻です。
     */
    private long modificationTime;

    /**
     * Rejects a null keyword, a null category array or any null element with
     * InternalMilneException; an empty category array is accepted and leaves the entry with no
     * categories.
     */
    public ADicEntryImpl(ADicSurface keyword,
                         Category[] categorys,
                         long modificationTime)
        throws InternalMilneException {
        if(keyword == null) {
            throw new InternalMilneException("The specified keyword is null.");
        }
        this.keyword = keyword;

        if(categorys == null) {
            throw new InternalMilneException("The specified category array is null");
        }
        categorySet = new HashSet();
        categoryIdSet = new IntHashSet();
        // Categories are deduplicated by getCategoryId, not by equals: the first element carrying
        // a given ID is kept and later ones are skipped, so for IDs [1, 2, 1] only the first two
        // elements are stored.
        for (int i = 0; i < categorys.length; i++) {
            if (categorys[i] == null) {
                throw new InternalMilneException("The category array includes a null element");
            }
            if (!categoryIdSet.contains(categorys[i].getCategoryId())) {
                categoryIdSet.add(categorys[i].getCategoryId());
                categorySet.add(categorys[i]);
            }
        }

        // The keyword becomes the first surface, which lets setKeyword accept it later and makes
        // getSurfaces()[0] return it right after construction.
        surfaceList = new ArrayList();
        surfaceList.add(keyword);

        this.modificationTime = modificationTime;
    }


    /**
     * カテゴリを追加します。
     */
    public void addCategory(Category category)
        throws InternalMilneException {
        if(category == null) {
            throw new InternalMilneException("Specified category is null.");
        }
        // Same ID rule as the constructor: adding a category whose ID is already present does
        // nothing, even if it is a different object, so repeated calls are harmless.
        if(!categoryIdSet.contains(category.getCategoryId())) {
            categoryIdSet.add(category.getCategoryId());
            categorySet.add(category);
        }
    }

    /**
     * このエントリーのカテゴリを全て配列で取得します。
     */
    public Category[] getCategories() {
        // Copies the set into a new array and sorts it with CATEGORY_COMPARATOR, so the order does
        // not depend on HashSet iteration order and callers may change the returned array without
        // touching the entry.
        Category[] categorys = (Category[])categorySet.toArray(new Category[0]);
        Arrays.sort(categorys, CATEGORY_COMPARATOR);
        return categorys;
    }

    /**
     * 表記を追加します。
     */
    public void addSurface(ADicSurface surface)
        throws InternalMilneException {
        if (surface == null) {
            throw new InternalMilneException("Specified surface is null.");
        }
        // No duplicate check: the same surface may appear several times, including the keyword
        // after its seeded copy.
        surfaceList.add(surface);
    }

    /**
     * このエントリーの表記を全て配列で取得します。
     */
    public ADicSurface[] getSurfaces() {
        // Returns a new array in insertion order; index 0 stays the keyword given to the
        // constructor even after setKeyword changes the keyword, because nothing is ever removed.
        return (ADicSurface[])surfaceList.toArray(new ADicSurface[0]);
    }

    /**
     * 主見出しを変更します。
     */
    public void setKeyword(ADicSurface surface)
        throws InternalMilneException {
        if(surface == null) {
            throw new InternalMilneException("Specified keyword is null.");
        }
        // Membership uses equals, so a different object with the same string, part of speech and
        // features matches, and the keyword becomes the first equal element stored in the list
        // rather than the argument itself. A surface with no equal element throws and leaves the
        // keyword unchanged.
        int index = surfaceList.indexOf(surface);
        if(index >= 0) {
            keyword = (ADicSurface)surfaceList.get(index);
        }
        else {
            throw new InternalMilneException("Specified keyword is not any of the surfaces of this entry");
        }
    }

    /**
     * 主見出しを取得します。
     */
    public ADicSurface getKeyword() {
        return keyword;
    }

    /**
     * 最終更新時刻を設定します。
     */
    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    /**
     * 最終更新時刻を取得します。
     */
    public long getModificationTime() {
        return modificationTime;
    }

    /**
     * 文字列で出力します。 
     */
    public String toString() {
        // Builds the keyword, then "=" plus each other surface, then " @ {", the comma-separated
        // category names in sorted order, and "}".
        String buffer = "" + keyword;

        ADicSurface[] surfaces = getSurfaces();

        int i = 0;
        // 主見出しと一致する最初の表記だけを省きます
        boolean isMotoGo = true;
        // Only the first surface equal to the keyword is left out, so later copies of it still
        // print. Example: after setKeyword(s2) with surfaces [s1, s2, s1], the surface part reads
        // s2=s1=s1, each surface in its own toString form.
        for (i = 0; i < surfaces.length; i++) {
        	if(surfaces[i].equals(keyword) && isMotoGo){
        		isMotoGo = false;
        	}else{
	            buffer += "=";
	            buffer += surfaces[i];
        	}
        }

        buffer += " @ {";
        Category[] categories = getCategories();
        // The i > 0 check puts ", " only between names, so an entry with no categories prints
        // "{}".
        for (i = 0; i < categories.length; i++) {
            if (i > 0) {
                buffer += ", ";
            }
            
            buffer += categories[i].getName();
        }
        buffer += "}";

        return buffer;
    }


    /**
     * Self-check run from the command line: each case prints its description and then OK, or
     * prints NG and exits with status 1 at the first failure; reaching the end exits with status
     * 0.
     */
    public static void main(String[] args)
        throws Exception {
        ADicSurfaceImpl s1 = new ADicSurfaceImpl(
            "str1",
            "pos1",
            new String[] {"ftr1", "ftr2"}
        );
        CategoryImpl category1 = new CategoryImpl(1, ".1", "cat1");
        CategoryImpl category2 = new CategoryImpl(2, ".2", "cat2");
        ADicEntry e1= new ADicEntryImpl(s1, new Category[] { category1, category2 }, 12345);

        System.err.println("Constructor: The keyword field is set by the constructor.");
        if (e1.getKeyword().equals(s1)) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Constructor: The categories field is set by the constructor.");
        // Expects the comparator to place category1 before category2.
        if (e1.getCategories()[0].equals(category1) && e1.getCategories()[1].equals(category2)){
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Constructor: The surfaces field is set by the constructor.");
        if (e1.getSurfaces()[0].equals(s1)) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Constructor: The modification time field is set by the constructor.");
        if (e1.getModificationTime() == 12345) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        CategoryImpl category3 = new CategoryImpl(3, ".3", "cat3");
        CategoryImpl category4 = new CategoryImpl(4, ".4", "cat4");
        // e2 starts with IDs 1 and 4; the later additions of IDs 3 and 2 must come back sorted
        // between them.
        ADicEntry e2 = new ADicEntryImpl(s1, new Category[]{category1, category4}, 23456);
        System.err.println("Setters, getters, and adders: The adder methods can add a category, and categories are sorted.");
        e2.addCategory(category3);
        e2.addCategory(category2);
        if (e2.getCategories().length == 4
            && e2.getCategories()[0].equals(category1)
            && e2.getCategories()[1].equals(category2)
            && e2.getCategories()[2].equals(category3)
            && e2.getCategories()[3].equals(category4)) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters, getters, and adders: The adder methods does not hold duplicated categories.");
        // Re-adding IDs 1 and 2 must leave the count at four.
        e2.addCategory(category1);
        e2.addCategory(category2);
        if (e2.getCategories().length == 4
            && e2.getCategories()[0].equals(category1)
            && e2.getCategories()[1].equals(category2)
            && e2.getCategories()[2].equals(category3)
            && e2.getCategories()[3].equals(category4)) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters, getters, and adders: The adder methods can add a surface.");
        ADicSurfaceImpl s2 = new ADicSurfaceImpl("str2", "pos2", new String[]{});
        e2.addSurface(s2);
        if (e2.getSurfaces().length == 2
            && e2.getSurfaces()[0].equals(s1)
            && e2.getSurfaces()[1].equals(s2)) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters, getters, and adders: The setter methods can change the keyword.");
        // s2 was added by addSurface just before, so it qualifies as the keyword.
        e2.setKeyword(s2);
        if (e2.getKeyword().equals(s2)) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters, getters, and adders: The adder methods can add a same surface multiple times.");
        // s1 is already the first surface; adding it again must give three entries.
        e2.addSurface(s1);
        if (e2.getSurfaces().length == 3
            && e2.getSurfaces()[0].equals(s1)
            && e2.getSurfaces()[1].equals(s2)
            && e2.getSurfaces()[2].equals(s1)) {
                System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters, getters, and adders: The setter methods can update the last modified time.");
        e2.setModificationTime(34567);
        if (e2.getModificationTime() == 34567) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters, getters, and adders: Exception is thrown if an added category is null.");
        try {
            e2.addCategory(null);
            System.err.println("NG.");
            System.exit(1);
        }
        catch (InternalMilneException e) {
            System.err.println("OK.");
        }

        System.err.println("Setters, getters, and adders: Exception is thrown if an added surface is null.");
        try {
            e2.addSurface(null);
            System.err.println("NG.");
            System.exit(1);
        }
        catch (InternalMilneException e) {
            System.err.println("OK.");
        }
    
        System.err.println("Setters, getters, and adders: Exception is thrown if null is specified as a keyword.");
        try {
            e2.setKeyword(null);
            System.err.println("NG.");
            System.exit(1);
        }
        catch (InternalMilneException e) {
            System.err.println("OK.");
        }

        System.err.println("Setters, getters, and adders: Exception is thrown if a surface not belonging to the entry is specified as a keyword.");
        try {
            // A surface equal to none in the list must be refused.
            e2.setKeyword(new ADicSurfaceImpl("str3", "pos3", new String[]{}));
            System.err.println("NG.");
            System.exit(1);
        }
        catch (InternalMilneException e) {
            System.err.println("OK.");
        }

        System.err.println("Finished");
        System.exit(0);
    }
}
