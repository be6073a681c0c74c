/*
 * File picker that browses external storage from its root. showDirectory fills entries with the
 * sorted visible names of a folder, marks subfolders with a trailing slash and adds ".." below the
 * root. onListItemClick maps a tapped row back to a File: a folder opens in place, and a file ends
 * the activity with its name and absolute path as the result.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File picker over the external storage. Returns RESULT_OK with the extras "fileName" and
 * "filePath" of the chosen file (request code 3 at the callers).
 */
public class UIAndroidExplorerScreen extends ListActivity {

	/**
	 * A real entry can never be named this, because names starting with a dot are hidden.
	 */
	private static final String PARENT = "..";

	private File root;
	private File currentDir;
	private final ArrayList<String> entries = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView currentPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_file_explorer);
		currentPath = (TextView) findViewById(R.id.explorerCurrentPath);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries);
		setListAdapter(adapter);
		root = Environment.getExternalStorageDirectory();
		showDirectory(root);
	}

	private void showDirectory(File dir) {
		currentDir = dir;
		currentPath.setText(dir.getAbsolutePath());
		entries.clear();
		// No ".." row appears at the storage root, so browsing cannot go above it.
		if (!dir.equals(root) && dir.getParentFile() != null) {
			entries.add(PARENT);
		}
		// list returns null for an unreadable folder, which then shows only the ".." row.
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
			for (String name : names) {
				if (name.startsWith(".")) {
					continue;
				}
				// For example, a folder DCIM shows as "DCIM/", while a file keeps its plain name.
				entries.add(new File(dir, name).isDirectory() ? name + "/" : name);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = entries.get(position);
		if (PARENT.equals(name)) {
			showDirectory(currentDir.getParentFile());
			return;
		}
		// The display slash is removed so the name matches the real entry on disk.
		if (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		File file = new File(currentDir, name);
		// The choice is made from the file on disk, not from the slash.
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			Intent result = new Intent();
			result.putExtra("fileName", file.getName());
			result.putExtra("filePath", file.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
