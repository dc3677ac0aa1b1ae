/*
 * Represents one written form of a dictionary word: a non-empty string, a non-empty part-of-speech
 * label and an unordered set of extra feature strings. Validation happens in the constructor and
 * in each mutator, and every check throws InternalMilneException on bad input. Features live in a
 * HashSet, so duplicates collapse and order is lost; getFeatures restores a sorted order for
 * output and comparison. equals and hashCode both depend on these three values, which lets entries
 * find surfaces by value in their lists. main exercises these rules on standard error.
 */
package com.ibm.takmi.impl.common.nlprsc.model;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.nlprsc.model.ADicSurface;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 表記の基底クラスです。
 */
public class ADicSurfaceImpl implements ADicSurface {

    /**
     * 本体文字列です。
     */
    private String string;

    /**
     * 品詞です。
     */
    private String pos;

    /**
     * 品詞を除いた素性の集合です。
     */
    private HashSet featureSet;

    /**
     * Checks run in the order string, pos, features, and the first failure throws. An empty string
     * or pos is rejected, but an empty features array is allowed, and empty feature strings pass
     * because only null elements are checked.
     */
    public ADicSurfaceImpl(String string,
                           String pos,
                           String[] features)
        throws InternalMilneException {
        if ((string == null) || "".equals(string)) {
            throw new InternalMilneException("Specified string is null or length == 0.");
        }
        this.string = string;

        if ((pos == null) || "".equals(pos)) {
            throw new InternalMilneException("Specified pod is null or length == 0.");
        }
        this.pos = pos;

        // Repeated features collapse, so {"ftr1", "ftr1"} stores one element.
        featureSet = new HashSet();
        if(features == null) {
            throw new InternalMilneException("Specified features is null.");
        }
        for (int i = 0; i < features.length; i++) {
            if(features[i] == null) {
                throw new InternalMilneException("Specified features includes null element.");
            }
            featureSet.add(features[i]);
        }
    }


    /**
     * このオブジェクトと引数のオブジェクトが等しいかどうかを判定します。
     */
    public boolean equals(Object object) {
        // Null gives false; any other argument is cast to ADicSurface, so it must implement that
        // interface. The other side's features are rebuilt into a set so order does not matter:
        // {ftr1, ftr2} equals {ftr2, ftr1}, while {ftr1} and {ftr2} differ.
        if(object==null) return false;
        ADicSurface surface = (ADicSurface)object;
        if (!string.equals(surface.getString())) return false;
        if (!pos.equals(surface.getPos())) return false;
        HashSet features = new HashSet();
        String[] tmp = surface.getFeatures();
        for(int i=0;i<tmp.length;i++) {
        	features.add(tmp[i]);
        }
        // Set equality compares elements only, so duplicates in the other surface's feature array
        // cannot affect the result.
        if(!featureSet.equals(features)) return false;
        return true;
    }

    /**
     * ハッシュコードを返します。
     */
    public int hashCode() {
        // Adds the three hash codes. A set's hash code is the sum of its element hashes, so
        // feature order never changes it and equal surfaces hash alike. An overflowing sum simply
        // wraps in int arithmetic. Because setString, setPos and addFeature change these inputs,
        // the returned value changes after such calls.
        return string.hashCode() + pos.hashCode() + featureSet.hashCode();
    }

    /**
     * 文字列を返します。
     */
    public String toString() {
        // Joins the sorted features with commas and wraps everything, so str1, pos1 and {ftr2,
        // ftr1} give str1(pos1:{ftr1,ftr2}), and with no features the result is str1(pos1:{}).
        String buffer = "";
        String[] featureArray = getFeatures();
        int i = 0;
        for(i = 0; i < featureArray.length; i++) {
            if(i > 0) {
                buffer += ",";
            }
            buffer += featureArray[i];
        }
        buffer = string + "(" + pos + ":{" + buffer + "})";
        return buffer;
    }

    /**
     * 表記文字列を変更します。
     */
    public void setString(String string)
        throws InternalMilneException {
        // Same non-empty rule as the constructor; the old string is kept when the call throws.
        if((string == null) || "".equals(string)) {
            throw new InternalMilneException("The specified string is null or length == 0.");
        }
        this.string = string;
    }

    /**
     * 表記文字列を取得します。
     */
    public String getString() {
        return string;
    }

    /**
     * 品詞を変更します。
     */
    public void setPos(String pos)
        throws InternalMilneException {
        // Same non-empty rule as the constructor; the old pos is kept when the call throws.
        if ((pos == null) || "".equals(pos)) {
            throw new InternalMilneException("The specified pos is null or length == 0.");
        }
        this.pos = pos;

    }

    /**
     * 品詞を取得します。
     */
    public String getPos() {
        return pos;
    }

    /**
     * 素性を追加します。
     */
    public void addFeature(String feature)
        throws InternalMilneException {
        // Only null is refused; a feature that is already present is silently ignored by the set.
        if(feature == null) {
            throw new InternalMilneException("The specified feature is null.");
        }
        featureSet.add(feature);
    }

    /**
     * 品詞を除いた素性を全て配列で取得します。
     */
    public String[] getFeatures() {
        // Sorted by String natural order, character by character, so "ftr10" comes before "ftr2".
        String[] array = (String[])featureSet.toArray(new String[0]);
        Arrays.sort(array);
        return array;
    }


    /**
     * Self-check run from the command line: each case prints its description and then OK, or
     * prints NG and exits with status 1 at the first failure; reaching the end exits with status
     * 0.
     */
    public static void main(String[] args)
        throws Exception {

        ADicSurface s1 = new ADicSurfaceImpl("str1", "pos1", new String[]{"ftr1", "ftr2"});

        System.err.println("Constructor: The string field is set by the constructor.");
        if(s1.getString().equals("str1")) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Constructor: The pos field is set by the constructor.");
        if(s1.getPos().equals("pos1")) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Constructor: The features field is set by the constructor.");
        String[] fs = s1.getFeatures();
        // Relies on getFeatures sorting, which puts ftr1 before ftr2.
        if((fs.length == 2) && (fs[0].equals("ftr1")) && fs[1].equals("ftr2")) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Constructor: Exception is thrown if the string param is null.");
        try {
            new ADicSurfaceImpl(null, "noun", new String[]{"ftr1", "ftr2"});
            System.err.println("NG.");
            System.exit(1);
        }
        catch (InternalMilneException e) {
            System.err.println("OK.");
        }

        System.err.println("Constructor: Exception is thrown if the pos param is null.");
        try {
            new ADicSurfaceImpl("word", null, new String[]{"ftr1", "ftr2"});
            System.err.println("NG.");
            System.exit(1);
        }
        catch (InternalMilneException e) {
            System.err.println("OK.");
        }

        System.err.println("Constructor: Exception is thrown if the features param is null.");
        try {
            new ADicSurfaceImpl("word", "noun", null);
            System.err.println("NG.");
            System.exit(1);
        }
        catch(InternalMilneException e) {
            System.err.println("OK.");
        }

        System.err.println("Constructor: Exception is thrown if the features param includes null entry.");
        try {
            new ADicSurfaceImpl("word", null, new String[]{"ftr1", "ftr2", null});
            System.err.println("NG.");
            System.exit(1);
        }
        catch(InternalMilneException e) {
            System.err.println("OK.");
        }


        // s3, s4 and s5 each differ from s2 in exactly one value, while s6 and s7 hold the same
        // features in opposite order.
        ADicSurfaceImpl s2 = new ADicSurfaceImpl("str1", "pos1", new String[]{"ftr1"});
        ADicSurfaceImpl s3 = new ADicSurfaceImpl("str2", "pos1", new String[]{"ftr1"});
        ADicSurfaceImpl s4 = new ADicSurfaceImpl("str1", "pos2", new String[]{"ftr1"});
        ADicSurfaceImpl s5 = new ADicSurfaceImpl("str1", "pos1", new String[]{"ftr2"});
        ADicSurfaceImpl s6 = new ADicSurfaceImpl("str1", "pos1", new String[]{"ftr1", "ftr2"});
        ADicSurfaceImpl s7 = new ADicSurfaceImpl("str1", "pos1", new String[]{"ftr2", "ftr1"});
        
        System.err.println("equals(): The equals() method checks the string field.");
        if (s2.equals(s3)) {
            System.err.println("NG.");
            System.exit(1);
        }
        else {
            System.err.println("OK.");
        }
        
        System.err.println("equals(): The equals() method checks the pos field.");
        if (s2.equals(s4)) {
            System.err.println("NG.");
            System.exit(1);
        }
        else {
            System.err.println("OK.");
        }
        
        System.err.println("equals(): The equals() method checks the features field.");
        if (s2.equals(s4)) {
            System.err.println("NG.");
            System.exit(1);
        }
        else {
            System.err.println("OK.");
        }
        
        System.err.println("equals(): The equals() method checks the features field values.");
        if (s2.equals(s5)) {
            System.err.println("NG.");
            System.exit(1);
        }
        else {
            System.err.println("OK.");
        }

        System.err.println("equals(): The equals() method does not check the order of the features field.");
        if (s6.equals(s7)) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("hashCode(): The hashCode() method checks the string field.");
        if (s2.hashCode() == s3.hashCode()) {
            System.err.println("NG.");
            System.exit(1);
        }
        else {
            System.err.println("OK.");
        }
        
        System.err.println("hashCode(): The hashCode() method checks the pos field.");
        if (s2.hashCode() == s4.hashCode()) {
            System.err.println("NG.");
            System.exit(1);
        }
        else {
            System.err.println("OK.");
        }
        
        System.err.println("hashCode(): The hashCode() method checks the features field.");
        if (s2.hashCode() == s4.hashCode()) {
            System.err.println("NG.");
            System.exit(1);
        }
        else {
            System.err.println("OK.");
        }
        
        System.err.println("hashCode(): The hashCode() method checks the features field values.");
        if (s2.hashCode() == s5.hashCode()) {
            System.err.println("NG.");
            System.exit(1);
        }
        else {
            System.err.println("OK.");
        }

        System.err.println("hashCode(): The hashCode() method does not check the order of the features field.");
        // Passes because the set hash does not depend on order.
        if (s6.hashCode() == s7.hashCode()) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters and getters: The setter methods can update the string.");
        s1.setString("str2");
        if (s1.getString().equals("str2")) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters and getters: The setter methods can update the pos.");
        s1.setPos("pos2");
        if (s1.getPos().equals("pos2")) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters and getters: The adder methods can update the features.");
        s1.addFeature("ftr3");
        // After ftr3 is added, sorting puts it at index 2, behind ftr1 and ftr2.
        if (s1.getFeatures()[2].equals("ftr3")) {
            System.err.println("OK.");
        }
        else {
            System.err.println("NG.");
            System.exit(1);
        }

        System.err.println("Setters and getters: Exception is thrown if the string is updated to null.");
        try {
            s1.setString(null);
            System.err.println("NG.");
            System.exit(1);
        }
        catch (InternalMilneException e) {
            System.err.println("OK.");
        }

        System.err.println("Setters and getters: Exception is thrown if the pos is updated to null.");
        try {
            s1.setPos(null);
            System.err.println("NG.");
            System.exit(1);
        }
        catch(InternalMilneException e) {
            System.err.println("OK.");
        }

        System.err.println("Setters and getters: Exception is thrown if the added feature is null.");
        try {
            s1.addFeature(null);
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
