/*
 * Orders camera sizes by width plus height, so sorting puts the size with the largest sum last.
 * Sizes with equal sums compare equal.
 */
package com.tibco.tibbr.android.controllers;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Compares two camera sizes */
final class CameraSizeComparator implements Comparator<Object>
{
	@Override
	public final int compare(Object left, Object right) {

		Camera.Size a = (Camera.Size)left; 
		Camera.Size b = (Camera.Size)right;

		float first = (float)a.width + (float)a.height;
		float second = (float)b.width + (float)b.height;
		return Float.compare(first, second);
	}
}
