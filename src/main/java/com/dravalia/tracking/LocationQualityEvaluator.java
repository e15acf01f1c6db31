/*
 * Declares the BAD and GOOD grades that tracking assigns to location fixes.
 */
package com.dravalia.tracking;

public interface LocationQualityEvaluator {
    public static enum Quality {
    	BAD, GOOD
    };
}
