/*
 * String constants naming the keys of the common database configuration parameters. Each
 * constant's value is the literal key text, so changing a string changes the key that callers look
 * up, while renaming a constant does not.
 */
package com.ibm.takmi.impl.common.config;

/**
 * Keys of the common database configuration parameters.
 */
public class CommonDatabaseConfigurationParams {
    public static final String LANGUAGE = "language";

    /**
     * The date-category keys differ only in their suffix; keep each value distinct so that no two
     * constants name the same key.
     */
    public static final String DATE_CATEGORY_YYYYMMDD = "date_category_yyyymmdd";

    public static final String DATE_CATEGORY_YYYY = "date_category_yyyy";

    public static final String DATE_CATEGORY_YYYYMM = "date_category_yyyymm";

    public static final String DATE_CATEGORY_YYYYWW = "date_category_yyyyww";

    public static final String DATE_CATEGORY_DAY_OF_WEEK = "date_category_day_of_week";

    public static final String DATE_CATEGORY_DAY_OF_MONTH = "date_category_day_of_month";

    public static final String DATE_YEAR_OFFSET_BY_MONTH = "date_year_offset_by_month";

}
