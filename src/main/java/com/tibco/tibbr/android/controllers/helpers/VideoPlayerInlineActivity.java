/*
 * Plays the video whose URI string is in the fileName extra, with media controls, and closes at
 * once when the extra is missing. onPause saves the playback position and pauses, and onResume
 * seeks back there and plays again.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tibco.tibbr.android.R;

/**
 * Plays a downloaded video attachment; the "fileName" extra holds its file:// URI.
 */
public class VideoPlayerInlineActivity extends Activity {

	private VideoView videoView;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_video_player_inline);
		videoView = (VideoView) findViewById(R.id.inlineVideoView);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		String fileName = getIntent().getStringExtra("fileName");
		if (fileName == null) {
			finish();
			return;
		}
		videoView.setVideoURI(Uri.parse(fileName));
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null) {
			position = videoView.getCurrentPosition();
			videoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Position 0 means no pause has been recorded yet; the first start happens in onCreate
		// instead.
		if (videoView != null && position > 0) {
			videoView.seekTo(position);
			videoView.start();
		}
	}
}
