/*
 * Callback for a fix's quality grade, its provider and its accuracy.
 */
package com.dravalia.tracking;

public interface LocationQualityListener {
	public void onLocationQualityChange(LocationQualityEvaluator.Quality q, String provider, float accuracy);
}
