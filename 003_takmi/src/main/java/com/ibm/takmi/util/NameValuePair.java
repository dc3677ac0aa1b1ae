package com.ibm.takmi.util;

import java.io.Serializable;

/**
 * <code>NameValuePair</code> represents an immutable name-value pair.
 * <br><br>
 */
public final class NameValuePair implements Comparable, Serializable {
    /**
     * The fields are not final, but no method modifies them, and the constructor rejects nulls, so
     * the methods below never see a null.
     */
    private String name;
    private String value;

    /**
     * Creates a <code>NameValuePair</code> with the specified
     * name and value. Neither the name nor the value may be <code>null</code>.
     *
     * @param name a non-<code>null</code> name for this pair.
     * @param value a non-<code>null</code> value for this pair.
     *
     * @exception <code>NullPointerException</code> if either the
     *            <code>name</code> or <code>value</code> is <code>null</code>.
     */
    public NameValuePair( String name, String value)
    {
        if( name == null || value == null )
        {
            throw new NullPointerException(
                "Both name and value must be non-null."
            );
        }

        this.name = name;
        this.value = value;
    }

    /**
     * Returns the name of this <code>NameValuePair</code>.
     *
     * @return the name of this <code>NameValuePair</code>.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the value of this <code>NameValuePair</code>.
     *
     * @return the value of this <code>NameValuePair</code>.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Returns a string representation of this <code>NameValuePair</code>
     * in the following format:
     * <ul>
     * <li><code>name</code>\t<code>value</code></li>
     * </ul>
     *
     * @return  a string representation of this <code>NameValuePair</code>.
     */
    public String toString()
    {
        return name + "\t" + value;
    }

    /**
     * Returns <code>true</code> if the specified object is equal to this
     * <code>NameValuePair</code>. An object is equal if it is a
     * <code>NameValuePair</code> with the same name and value.
     *
     * @param obj the object to test for equality.
     *
     * @return <code>true</code> if the specified object equals this
     *         <code>NameValuePair</code>, <code>false</code> otherwise.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof NameValuePair)) {
            return false;
        }

        NameValuePair pair = (NameValuePair)obj;

        // Consistent with hashCode, since equal name and value give equal sums.
        return name.equals(pair.name) && value.equals(pair.value);
    }

    /**
     * Returns a hash code value for the <code>NameValuePair</code>. The
     * hash code is equal to the sum of the hash codes of the
     * <code>name</code> and <code>value</code> of this <code>Pair</code>.
     * This ensures that <code>pair1.equals(pair2) == true</code> implies
     * that <code>pair1.hashCode() == pair2.hashCode()</code>.
     *
     * @return  a hash code value for the <code>NameValuePair</code>.
     */
    public int hashCode()
    {
        // Swapped pairs collide: ("a","b") and ("b","a") have the same hash but are not equal.
        return name.hashCode() + value.hashCode();
    }

    /**
     * Compares this <code>NameValuePair</code> and the specified object.
     * The names of the pairs are compared first.  If the name of the
     * specified object is greater than this object a negative value
     * is returned.  If the name of the specified object is less than this
     * object, a positive value is returned.  If the names are identical
     * the result is found by comparing the values of the pairs instead.
     * If two pairs are identical, 0 is returned.
     */
    public int compareTo(Object obj)
    {
        // A non-NameValuePair argument throws ClassCastException, and null throws
        // NullPointerException.
        NameValuePair pair = (NameValuePair)obj;

        // Sort the name of the pair

        int result = name.compareTo(pair.name);
        if (result != 0) {
            return result;
        }

        // Sort the value of the pair

        return value.compareTo(pair.value);
    }
}
