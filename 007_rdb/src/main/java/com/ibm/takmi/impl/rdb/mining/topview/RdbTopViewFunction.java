/*
 * RDB variant of the standard top view that adds nothing.
 */
package com.ibm.takmi.impl.rdb.mining.topview;

import com.ibm.takmi.impl.std.mining.topview.StandardTopViewFunction;

public class RdbTopViewFunction extends StandardTopViewFunction {
}
