/*
 * A titled group of menu items, with a flag for whether it is expanded.
 */
package com.tibco.tibbr.android.model;

import java.util.ArrayList;

/**
 * Menu Group Model
 */
public final class MenuGroup {
	public String title;
	public ArrayList<MenuModel> items = new ArrayList<MenuModel>();
	public boolean expanded = false;
	
}
