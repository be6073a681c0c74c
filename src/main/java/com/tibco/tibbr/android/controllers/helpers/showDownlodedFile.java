package com.tibco.tibbr.android.controllers.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.tibco.tibbr.android.R;

import java.io.File;

/**
 * This class call for open downloaded file based on its type.
 * 
 */
public class showDownlodedFile extends Activity {
	/**
	 * This variable holds the file path.
	 */
	private String filePath;

	/**
	 * This variable holds the file type.
	 */
	private String fileType;
	/**
	 * This variable holds the error text.
	 */
	private String text;
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing extras bundle or key fails here and drops into the catch.
			filePath = getIntent().getExtras().getString("filepath");
			fileType = getIntent().getExtras().getString("filetype");
			File file = new File(filePath);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file), fileType);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			// The extension is taken from the last dot, e.g. ".pdf", to name the type no app could
			// open.
			text = getResources().getString(R.string.no_application_available_to_view_text)
					+ " "
					+ (filePath != null && filePath.lastIndexOf(".") >= 0
							? filePath.substring(filePath.lastIndexOf("."), filePath.length()) : "")
					+ " "
					+ getResources().getString(R.string.file_text);
			Toast.makeText(this, text,
					Toast.LENGTH_LONG).show();
		}
		// Always finishes, since the activity only hands the file to a viewer.
		finish();
	}
}
