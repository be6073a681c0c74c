/*
 * STAND-IN: replacement for the settings class of the MediaChooser library
 * (com.raweng.mediachooser), which no registry serves. The app sets these before starting
 * HomeFragmentActivity; the picker reads them.
 */
package com.raweng.mediachooser;

public final class MediaChooserSettings {

	/** Broadcast sent with the picked image paths (extra "list", an ArrayList of String). */
	public static final String IMAGE_SELECTED_ACTION = "lNc_imageSelectedAction";
	/** Broadcast sent with the picked video paths (extra "list"). */
	public static final String VIDEO_SELECTED_ACTION = "lNc_videoSelectedAction";
	public static final String EXTRA_LIST = "list";

	/** How many items the caller already holds; they count against maxMediaLimit. */
	public static int selectedMediaCount = 0;
	public static boolean videoEnabled = true;
	public static boolean imageEnabled = true;
	public static int maxImageLimit = 10;
	public static int maxVideoSizeMb = 20;
	public static int maxMediaLimit = 10;

	private MediaChooserSettings() {
	}

	/** How many more items may be picked now. */
	public static int remaining() {
		return Math.max(0, Math.min(maxImageLimit, maxMediaLimit - selectedMediaCount));
	}
}
