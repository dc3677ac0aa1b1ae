/*
 * RDB variant of the standard invalid search that adds nothing.
 */
package com.ibm.takmi.impl.rdb.search;

import com.ibm.takmi.impl.std.search.StandardInvalidSearchFunction;

public class RdbInvalidSearchFunction extends StandardInvalidSearchFunction {

}
