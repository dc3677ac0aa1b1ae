/*
 * RDB variant of the standard id-document view that adds nothing.
 */
package com.ibm.takmi.impl.rdb.mining.iddocview;

import com.ibm.takmi.impl.std.mining.iddocview.StandardIdDocViewFunction;

public class RdbIdDocViewFunction extends StandardIdDocViewFunction {
}
