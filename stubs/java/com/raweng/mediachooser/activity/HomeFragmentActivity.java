/*
 * STAND-IN: replacement for the picker screen of the MediaChooser library
 * (com.raweng.mediachooser.activity.HomeFragmentActivity), which no registry serves. It lists the
 * device's images (and videos when MediaChooserSettings.videoEnabled) from the MediaStore, lets the
 * user tick up to the allowed number, and on Done broadcasts the picked file paths the way the app
 * listens for them ("lNc_imageSelectedAction" / "lNc_videoSelectedAction", extra "list").
 * Nothing picked: no broadcast.
 */
package com.raweng.mediachooser.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.raweng.mediachooser.MediaChooserSettings;

import java.io.File;
import java.util.ArrayList;

public class HomeFragmentActivity extends FragmentActivity {

	private final ArrayList<String> paths = new ArrayList<String>();
	private final ArrayList<Boolean> isVideo = new ArrayList<Boolean>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MediaChooserSettings.imageEnabled) {
			load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
		}
		if (MediaChooserSettings.videoEnabled) {
			load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		Button done = new Button(this);
		done.setText(android.R.string.ok);
		root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		ArrayList<String> names = new ArrayList<String>();
		for (String p : paths) {
			names.add(new File(p).getName());
		}
		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listView.isItemChecked(position) && listView.getCheckedItemCount() > MediaChooserSettings.remaining()) {
					listView.setItemChecked(position, false);
					Toast.makeText(HomeFragmentActivity.this,
							"Max " + MediaChooserSettings.remaining(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deliver();
				finish();
			}
		});
	}

	private void load(Uri uri, boolean video) {
		String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE };
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, projection, null, null,
					MediaStore.MediaColumns.DATE_ADDED + " DESC");
			if (cursor == null) {
				return;
			}
			long maxVideoBytes = MediaChooserSettings.maxVideoSizeMb * 1024L * 1024L;
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path == null || (video && cursor.getLong(1) > maxVideoBytes)) {
					continue;
				}
				paths.add(path);
				isVideo.add(video);
			}
		} catch (RuntimeException e) {
			// No media provider on this device: the list stays empty.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void deliver() {
		ArrayList<String> images = new ArrayList<String>();
		ArrayList<String> videos = new ArrayList<String>();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; checked != null && i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				int pos = checked.keyAt(i);
				(isVideo.get(pos) ? videos : images).add(paths.get(pos));
			}
		}
		if (!images.isEmpty()) {
			sendBroadcast(new Intent(MediaChooserSettings.IMAGE_SELECTED_ACTION)
					.putStringArrayListExtra(MediaChooserSettings.EXTRA_LIST, images));
		}
		if (!videos.isEmpty()) {
			sendBroadcast(new Intent(MediaChooserSettings.VIDEO_SELECTED_ACTION)
					.putStringArrayListExtra(MediaChooserSettings.EXTRA_LIST, videos));
		}
	}
}
