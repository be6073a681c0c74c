/*
 * Fetches an audio file over HTTP or HTTPS into a tibbr folder on external storage and plays it
 * with a MediaPlayer, with play, pause, skip and seek controls and a swipe gesture that closes the
 * screen. onCreate reads the file description from the intent extras and starts DownloadTask,
 * whose background step calls downloadFile. Once the file is written, downloadFile posts a message
 * to playbackHandler, which prepares and starts the player on the main thread and schedules
 * progressRunnable. progressRunnable and the seek bar callbacks share progressHandler: dragging
 * removes the runnable, and releasing the thumb seeks and reposts it. A "No peer certificate"
 * failure makes certificateHandler ask whether to retry with invalid certificates allowed, and a
 * download-complete broadcast also triggers playback and posts a notification.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;
import com.tibco.tibbr.android.utilities.NotificationHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Downloads an audio file to external storage and plays it. Offers play,
 * pause, forward and rewind buttons and a seek bar; a swipe gesture or the
 * back button closes the screen.
 */
public class AudioPlayerActivity extends Activity implements
		GestureOverlayView.OnGesturePerformedListener,
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
	ImageButton playButton;
	SeekBar songSeekBar;
	TextView songTitle;

	/**
	 * Created near the end of onCreate and released in onDestroy; playbackHandler,
	 * progressRunnable and every button and seek listener read it.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Relative address of the audio, expanded by TibbrUtils.buildFullUrl inside DownloadTask.
	 */
	String sourceUrl;
	/**
	 * Local file name under the tibbr folder; downloadFile, playbackHandler and downloadReceiver
	 * each build paths from it, so it is set before any DownloadTask starts.
	 */
	String fileName;
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;
	private ImageButton forwardButton;
	private ImageButton backwardButton;
	private TextView currentDurationLabel;
	private TextView totalDurationLabel;
	private Attachment assetModel;
	private String fileType;
	private FileResource resourcesModel;
	private ProgressBar songDownloadBar;
	private ProgressBar downloadProgressBar;
	private TextView downloadStatus;
	private Handler progressHandler = new Handler();
	/**
	 * Milliseconds jumped by the forward and backward buttons; the resulting seek is clamped to
	 * the track bounds.
	 */
	private int forwardSkipMs = 5000;
	private int backwardSkipMs = 5000;

	/**
	 * What codes for playbackHandler; downloadFile and downloadReceiver send the literal 1, which
	 * equals playMessage.
	 */
	private final int playMessage = 1;
	private final int progressMessage = 2;
	private DownloadManager downloadManager = null;
	private int downloadPercent = 0;
	/**
	 * Compared on a progress message in playbackHandler; when they are equal, downloadTimer is
	 * cancelled and the download meters are hidden.
	 */
	long bytesDownloaded = 0;
	long totalBytes;
	boolean downloadStarted = false;
	private Timer downloadTimer;
	private String errorMessage;
	private File audioFile;
	/**
	 * Parsed from the first three characters of AppSettings.getApiVersion in onCreate, and decides
	 * which intent extras are read.
	 */
	private float osVersionNumber;
	private String osVersion;
	/**
	 * Written by downloadFile on the background thread and read by playbackHandler to rebuild the
	 * path of the file it plays.
	 */
	private String storageDir;
	private HttpEntity responseEntity;
	private InputStream contentStream;
	// used to execute the http request to download the audio
	private HttpGet httpRequest;

    /**
     * Compute percentage given two longs, both cut to whole seconds first.
     */
    public static int computePercent(long currentProgress,
                                     long maxProgress) {
        // Both values are cut to whole seconds before dividing, so current 30500 and max 120000
        // give 30 / 120 * 100 = 25. A max under 1000 makes the divisor 0: the double division then
        // yields Infinity (intValue gives Integer.MAX_VALUE), or NaN when current is also under a
        // second (intValue gives 0).
        double dMax = (int) (maxProgress / 1000);
        double dCurrentProgress = (int) (currentProgress / 1000);
        
        Double result = 0d;
        result = dCurrentProgress / dMax * 100;
        return result.intValue();
    }
	 
	/**
	 * Format duration
	 */
	public static String formatDuration(long durationMs) {

		String format = "";

		// Hours appear only when non-zero, minutes are never padded and seconds always take two
		// digits: 3725000 ms gives hours 1, minutes 2, seconds 5 and so "1:2:05", while 65000 ms
		// gives "1:05".
		int hours = (int) (durationMs / (1000 * 60 * 60));
		int minutes = (int) ((durationMs % (1000 * 60 * 60) / (1000 * 60)));
		int seconds = (int) ((durationMs % (1000 * 60 * 60))
				% (1000 * 60) / 1000);

		if (hours > 0) {
			format += hours + ":";
		}
		format += minutes + ":";
		if (seconds < 10) {
			format += "0" + seconds;
		} else {
			format += seconds;
		}
		return format;
	}

    /**
     * Downloads fileUrl into the "tibbr" folder of currentStorageDir and
     * starts playback once it is written. Returns the local path as soon
     * as the file has been created, otherwise null. A missing peer
     * certificate makes certificateHandler ask the user what to do.
     */
	final String downloadFile(boolean allowInvalidCertificate, String fileUrl,
			String currentStorageDir) {
		// Cleared on each attempt, so onPostExecute suppresses the error toast only for an attempt
		// that hit the certificate case.
		certificateError = false;

		/*
		 * Cache the storage directory for later
		 */
		this.storageDir = currentStorageDir;

		Message msg = new Message();
		String absPath = null;
		ThreadSafeClientConnManager connMgr = null;

		try {
			// Creates the tibbr folder when it is absent; if that fails, the later createNewFile
			// or FileOutputStream call throws into the outer catch.
			File dirPath = new File(currentStorageDir, "tibbr");
			if (!dirPath.exists()) {
				dirPath.mkdir();
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();

			/*
			 * Create schemeRegistry for connection pooling
			 */
			SchemeRegistry schemeRegistry = new SchemeRegistry();

			/*
			 * Register http
			 */
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			/*
			 * Register https
			 */
			if (allowInvalidCertificate) {
				/*
				 * Create factory that accepts self signed certificates
				 */
				TlsSocketFactory tlsFactory = new TlsSocketFactory();

				schemeRegistry.register(new Scheme("https", tlsFactory, 443));
			} else {
				// The standard factory verifies the certificate chain; the browser-compatible
				// verifier also lets a wildcard name match subdomains at any depth.
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

				/*
				 * Create factory that will not accept self signed certificates
				 */
				org.apache.http.conn.ssl.SSLSocketFactory sf = org.apache.http.conn.ssl.SSLSocketFactory
						.getSocketFactory();
				sf.setHostnameVerifier(hostnameVerifier);

				schemeRegistry.register(new Scheme("https", sf, 443));
			}

			/*
			 * Setup the parameters for the connection manager
			 */
			HttpParams httpParams = new BasicHttpParams();
			// Limits the pool to a single connection, in total and per route, which covers the one
			// GET sent here; Expect: 100-continue is turned off.
			httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
			httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(1));
			httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
					false);

			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "utf8");

			CredentialsProvider basicCredentialsProvider = new BasicCredentialsProvider();

			// Basic credentials for a single host on any port, since -1 in AuthScope matches every
			// port.
			basicCredentialsProvider.setCredentials(new AuthScope("yourServerHere.com", -1),
					new UsernamePasswordCredentials("YourUserNameHere",
							"UserPasswordHere"));

			/*
			 * Create the connection manager using the scheme registry and
			 * parameters
			 */
			connMgr = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);

			/*
			 * Create the context for the connection
			 */
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.CREDS_PROVIDER,
					basicCredentialsProvider);

			/*
			 * Create a client with the connection manager
			 */
			HttpClient client = new DefaultHttpClient(connMgr, httpParams);

			// Kept in a field so the catch block can abort it; the request carries the app's auth
			// headers from TibbrUtils.
			httpRequest = new HttpGet(fileUrl);
			httpRequest.setHeaders(TibbrUtils.getAuthHeaders());

			HttpResponse response = client.execute(httpRequest);
			int status = response.getStatusLine().getStatusCode();

			responseEntity = response.getEntity();
			InputStream content;
			// A response without an entity ends the attempt with null, and no playback message is
			// sent.
			if (responseEntity != null) {
				content = responseEntity.getContent();
			} else {
				return null;
			}

			// For a status other than 200, the body is read as JSON and an "error" field becomes
			// errorMessage, which onPostExecute shows as a toast. A body that is not JSON or lacks
			// the field falls through to the warning and null.
			if (status != HttpStatus.SC_OK) {
				try {
					// Get the error information in the response
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));

					StringBuilder builder = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}

					JSONObject json = new JSONObject(builder.toString());
					if (!json.isNull("error")) {
						errorMessage = json.getString("error");
						return null;
					}
				} catch (Exception e) {
				}

				// Log a message to the console if it could not get the server
				// to
				// provide
				// a helpful error message
				Log.w("ImageDownloader", "Error " + status
						+ " while retriving bitmap from " + fileUrl);

				return null;
			}

			String fileKey = fileName;

			File tibbrDir = new File(currentStorageDir + "/tibbr");
			File targetFile = new File(tibbrDir, fileKey);
			// The canonical path must lie inside the tibbr folder, so a fileName whose "../" parts
			// lead elsewhere is rejected before anything is written. A name that resolves to the
			// folder itself also fails, because of the trailing separator in the prefix.
			if (!targetFile.getCanonicalPath().startsWith(
					tibbrDir.getCanonicalPath() + File.separator)) {
				Log.w("ImageDownloader", "Invalid file name " + fileKey
						+ " for " + fileUrl);
				return null;
			}

			audioFile = targetFile;

			// createNewFile leaves an existing file in place, and the FileOutputStream below
			// truncates it, so a repeated download overwrites the earlier copy.
			audioFile.createNewFile();
			absPath = audioFile.getAbsolutePath();

			FileOutputStream fos = null;
			fos = new FileOutputStream(audioFile);
			try {
				byte[] buffer = new byte[1024];

				int length;
				// Copies in 1 KB chunks until read returns -1; the output stream is closed in
				// finally even when a write throws.
				while ((length = content.read(buffer)) != -1) {
					fos.write(buffer, 0, length);
				}
			} finally {
				fos.close();
			}

			// The message is sent only after the file is complete and closed; playbackHandler then
			// prepares and starts the player on the main thread.
			msg.what = 1;
			playbackHandler.sendMessage(msg);

			// Asks the media scanner to index the new file through its file Uri.
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(audioFile);
			mediaScanIntent.setData(contentUri);
			this.context.sendBroadcast(mediaScanIntent);

			return absPath;
		} catch (Exception e) {
			// Any failure aborts the request to free its connection. Only a message containing "No
			// peer certificate" sets certificateError and posts certificateErrorCode, so the
			// dialog is built on the main thread. absPath is non-null here only if the file had
			// already been created.
			if (httpRequest != null) {
				httpRequest.abort();
			}
			e.printStackTrace();
			if (e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")) {
				certificateError = true;
				certificateHandler.sendEmptyMessage(certificateErrorCode);
			}
			return absPath;
		} finally {
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs on every exit path, including the early returns; a null responseEntity after an
			// early failure lands in this catch and is only printed.
			try {
				responseEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (connMgr != null) {
				// Closes the pool's single connection so each attempt starts with a fresh manager.
				connMgr.shutdown();
			}
		}
	}

	/**
	 * Downloads the audio in the background. The single argument tells
	 * whether invalid server certificates are accepted.
	 */
	final class DownloadTask extends AsyncTask {
		/**
		 * Runs on the main thread after doInBackground. It hides the spinner and toasts
		 * errorMessage unless a certificate error occurred, in which case certificateHandler's
		 * dialog is shown instead.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			songDownloadBar.setVisibility(ProgressBar.GONE);
			if (errorMessage != null && errorMessage.trim().length() > 0
					&& !certificateError) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected final void onPreExecute() {
			songDownloadBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected final Object doInBackground(final Object[] values) {
			// values[0] must be a Boolean; it passes straight to downloadFile. The path that
			// downloadFile returns is ignored, and playback is driven only by the message it
			// posts.
			Boolean allowInvalidCertificate = (Boolean) values[0];
			String absoluteUrl = TibbrUtils.buildFullUrl(sourceUrl);

			downloadFile(
					allowInvalidCertificate,
					absoluteUrl,
					Environment
							.getExternalStorageDirectory()
							.getPath());
			return null;
		}
	}

    /**
     * Posts the progress runnable, which updates the duration labels and
     * the seek bar from the mediaPlayer and reposts itself every 100 ms.
     */
	public final void scheduleProgressUpdate() {
		// The first update runs 100 ms later; onStopTrackingTouch removes any pending copy before
		// calling this.
		progressHandler.postDelayed(progressRunnable, 100);
	}

	/**
	 * The progress runnable.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			try {

				// Any exception ends the loop: the repost sits inside the try, so after a throw
				// nothing schedules the runnable again.
				long totalDuration = mediaPlayer.getDuration();
				long currentDuration = mediaPlayer.getCurrentPosition();

				// Displaying Total Duration time
				totalDurationLabel.setText(""
						+ formatDuration(totalDuration));
				// Displaying time completed playing
				currentDurationLabel.setText(""
						+ formatDuration(currentDuration));

				// Updating progress bar
				int progress = computePercent(currentDuration, totalDuration);
				// Progress is a 0 to 100 percentage from computePercent, which matches setMax(100)
				// in playbackHandler.
				songSeekBar.setProgress(progress);

				// Call this runnable again after 100 milliseconds
				progressHandler.postDelayed(this, 100);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    /**
     * playbackHandler receives a message when the download has completed
     * and then starts playback and fills in the title and progress views.
     * A progress message updates the download percentage and hides the
     * download meters once everything has arrived.
     */
	private Handler playbackHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == playMessage) {
				downloadProgressBar.setVisibility(ProgressBar.GONE);
				downloadStatus.setVisibility(TextView.GONE);

				// The path is rebuilt from storageDir and fileName, so it matches what
				// downloadFile wrote. reset returns the player to idle so setDataSource works
				// after an earlier file, and prepare loads the file synchronously on the main
				// thread.
				String filePath = storageDir + "/tibbr/" + fileName;

				try {
					File audioFile = new File(filePath);
					mediaPlayer.reset();

					mediaPlayer.setDataSource(audioFile.getPath());

					mediaPlayer.prepare();

					// Start the player!
					mediaPlayer.start();

					songTitle.setText(fileName);

					// Changing Button Image to pause image
					playButton
							.setImageResource(R.drawable.btn_pause);

					// set Progress bar values
					songSeekBar.setProgress(0);
					songSeekBar.setMax(100);

					// Updating progress bar
					scheduleProgressUpdate();
				} catch (Exception e) {
					// A failure in reset, setDataSource, prepare or start leaves the screen
					// without playback and only shows a toast.
					e.printStackTrace();
					Toast.makeText(
							context,
							getResources()
									.getString(
											R.string.tibbr_cannot_open_the_audio_error_text),
							Toast.LENGTH_SHORT).show();
				}

			} else if (msg.what == progressMessage) {
				// Handles progressMessage by showing downloadPercent; once every byte has arrived
				// it stops downloadTimer and hides the meters.
				downloadStatus.setText(downloadPercent + "%");

				if (bytesDownloaded == totalBytes) {
					downloadTimer.cancel();
					downloadProgressBar.setVisibility(ProgressBar.GONE);
					downloadStatus.setVisibility(TextView.GONE);
				}
			}
		}
	};

	Context context;
	/**
	 * Registered at the end of onCreate for DownloadManager.ACTION_DOWNLOAD_COMPLETE. Each
	 * broadcast sends the play message, which restarts playback from the file on disk, and posts a
	 * notification whose tap opens showDownlodedFile with the file type and path.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = 1;
			playbackHandler.sendMessage(message);

			// create a pending intent for the notification bar.
			Intent showDownloadIntent = new Intent(
					AudioPlayerActivity.this.context,
					showDownlodedFile.class);
			showDownloadIntent.putExtra("filetype", fileType);
			showDownloadIntent.putExtra("filepath",
					android.os.Environment
							.getExternalStorageDirectory().getPath()
							+ "/tibbr/" + fileName);

			// Request code and flags are 0, and PendingIntent matching ignores extras, so an
			// existing PendingIntent for showDownlodedFile is returned with its earlier extras.
			PendingIntent pdownload = PendingIntent.getActivity(
					AudioPlayerActivity.this.context, 0,
					showDownloadIntent, 0);

			NotificationManager notificationManager = (NotificationManager) AudioPlayerActivity.this.context
					.getSystemService(AudioPlayerActivity.this.context.NOTIFICATION_SERVICE);

			Notification loadingNotification = NotificationHelper.buildDownloadNotification(
					AudioPlayerActivity.this.context, fileName, pdownload);

			// The fixed id makes each new notification replace the previous one.
			notificationManager.notify(0x02, loadingNotification);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Slide the player in from the bottom
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);

		// The inflated player layout is wrapped in a GestureOverlayView with transparent strokes,
		// so swipes are recognised without anything being drawn over the controls.
		this.gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(R.layout.screen_player,
				null);
		this.gestureOverlay.addView(inflate);
		this.gestureOverlay.setGestureColor(Color.TRANSPARENT);
		this.gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		this.gestureOverlay.addOnGesturePerformedListener(this);

		this.gestureLibrary = GestureLibraries.fromRawResource(this,
				R.raw.gestures);
		// If the gesture library fails to load, finish is requested, but the rest of onCreate
		// still runs.
		if (!this.gestureLibrary.load()) {
			finish();
		}

		setContentView(this.gestureOverlay);

		// All player buttons
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		forwardButton = (ImageButton) findViewById(R.id.btnForward);
		backwardButton = (ImageButton) findViewById(R.id.btnBackward);
		songSeekBar = (SeekBar) findViewById(R.id.songProgressBar);
		songTitle = (TextView) findViewById(R.id.songTitle);
		currentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		totalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		songDownloadBar = (ProgressBar) findViewById(R.id.songDownloadProgress);
		downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		downloadStatus = (TextView) findViewById(R.id.downloadStatus);

		ImageView menuBack = (ImageView) findViewById(R.id.menuBack);
		menuBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// Only the first three characters are parsed, e.g. "4.4.2" becomes 4.4, which compares
		// against 4.1. A string that is not a float makes Float.valueOf throw
		// NumberFormatException out of onCreate.
		osVersion = AppSettings.getApiVersion();
		if (osVersion.length() > 3) {
			osVersion = osVersion.substring(0, 3);
		}
		osVersionNumber = Float.valueOf(osVersion);
		if (osVersionNumber >= Float.valueOf("4.1")) {
			// From 4.1 up, a FileResource under "resourcesModel" is used first and an Attachment
			// under "assetModel" second; below 4.1 only "assetModel" is read. In every branch the
			// download argument is the negation of isValidateSslCert.
			if (getIntent().getExtras() != null) {
				resourcesModel = (FileResource) getIntent().getExtras().get(
						"resourcesModel");
				if (resourcesModel != null) {
					sourceUrl = resourcesModel.url;
					fileType = resourcesModel.fileContentType;
					fileName = resourcesModel.fileName;
					if (AppSettings.isValidateSslCert()) {
						new DownloadTask().execute(false);
					} else {
						new DownloadTask().execute(true);
					}
				} else {
					if (getIntent().getExtras().get("assetModel") != null) {
						assetModel = (Attachment) getIntent().getExtras().get(
								"assetModel");
						if (assetModel != null) {
							sourceUrl = assetModel.originalLocation;
							fileType = assetModel.contentType;
							fileName = assetModel.fileName;
							if (AppSettings.isValidateSslCert()) {
								new DownloadTask().execute(false);
							} else {
								new DownloadTask().execute(true);
							}
						}
					}
				}
			}
		} else {
			assetModel = (Attachment) getIntent().getExtras().get(
					"assetModel");
			if (assetModel != null) {
				sourceUrl = assetModel.originalLocation;
				fileType = assetModel.contentType;
				fileName = assetModel.fileName;
				if (AppSettings.isValidateSslCert()) {
					new DownloadTask().execute(false);
				} else {
					new DownloadTask().execute(true);
				}
			}
		}
		// Created after the DownloadTask starts. playbackHandler runs on the main thread, so it
		// cannot handle the play message before onCreate has returned and this field is set.
		mediaPlayer = new MediaPlayer();

		// Listeners
		songSeekBar.setOnSeekBarChangeListener(this);
		mediaPlayer.setOnCompletionListener(this);

		// Toggles playback and swaps the icon to show the action the next tap will take.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// check for already playing
				if (mediaPlayer.isPlaying()) {
					if (mediaPlayer != null) {
						mediaPlayer.pause();
						// Changing button image to play button
						playButton
								.setImageResource(R.drawable.btn_play);
					}
				} else {
					// Resume song
					if (mediaPlayer != null) {
						mediaPlayer.start();
						// Changing button image to pause button
						playButton
								.setImageResource(R.drawable.btn_pause);
					}
				}

			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// get current song position
				int currentPosition = mediaPlayer.getCurrentPosition();
				// check if seekForward time is lesser than song duration
				if (currentPosition + forwardSkipMs <= mediaPlayer
						.getDuration()) {
					// forward song
					mediaPlayer.seekTo(currentPosition + forwardSkipMs);
				} else {
					// forward to end position
					mediaPlayer.seekTo(mediaPlayer.getDuration());
				}
			}
		});

		backwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// get current song position
				int currentPosition = mediaPlayer.getCurrentPosition();
				// check if rewinding stays within the song
				if (currentPosition - backwardSkipMs >= 0) {
					// rewind song
					mediaPlayer.seekTo(currentPosition - backwardSkipMs);
				} else {
					// backward to starting position
					mediaPlayer.seekTo(0);
				}
			}
		});
		
		// context is this, set in the constructor; the matching unregisterReceiver call is in
		// onDestroy.
		this.context
				.registerReceiver(downloadReceiver,
						new IntentFilter(
								DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the player created in onCreate and removes the receiver registered there.
		mediaPlayer.release();
		unregisterReceiver(downloadReceiver);

	}

	
	
	@Override
	public void onGesturePerformed(GestureOverlayView overlay,
			Gesture gesture) {
		// Each prediction scoring above 1.0 whose name equals "swipe", ignoring case, calls
		// finish; the loop has no break, so several matches call finish more than once.
		ArrayList<Prediction> predictions = this.gestureLibrary
				.recognize(gesture);

		Iterator iterator = predictions.iterator();
		while (iterator.hasNext()) {
			Prediction prediction = (Prediction) iterator.next();
			if ((prediction.score > 1.0D)
					&& (prediction.name.toString().equalsIgnoreCase(
							"swipe"))) {
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		// Plays the reverse slide, mirroring the up_from_bottom transition set in onCreate.
		overridePendingTransition(R.anim.hold,
				R.anim.up_from_bottom_rev);
		super.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the periodic updates while the user drags, so setProgress does not move the thumb
		// under the finger.
		progressHandler.removeCallbacks(progressRunnable);

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The target is computed in whole seconds: duration 125500 and progress 40 give 125 * 0.4
		// = 50.0, so the seek goes to 50000 ms, and updates restart afterwards.
		progressHandler.removeCallbacks(progressRunnable);

		int totalDuration = mediaPlayer.getDuration();
		int currentPosition = (int) ((totalDuration / 1000) * ((double) seekBar
				.getProgress() / 100.0)) * 1000;
		// forward or backward to certain seconds
		mediaPlayer.seekTo(currentPosition);

		// update timer progress again
		scheduleProgressUpdate();
	}

	@Override
	public void onCompletion(MediaPlayer player) {

	}
	
	
	/**
	 * Assigned in the instance initializer below; certificateErrorCode is the what value it reacts
	 * to and also serves as the dialog id.
	 */
	private Handler certificateHandler;
	int certificateErrorCode = 78;
	private boolean certificateError = false;

	/**
	 * Shows a dialog when the server certificate could not be verified.
	 * "Yes" retries the download accepting the certificate, "No" calls
	 * logout on the helper.
	 */
	{
		// Built during construction on the main thread, so the dialog shows there even when
		// downloadFile posts from the background thread. The dialog cannot be cancelled, so the
		// user must pick a button; Yes starts a new DownloadTask with true, which selects
		// TlsSocketFactory.
		certificateHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				if (msg.what == certificateErrorCode) {
					final AudioPlayerActivity activity = AudioPlayerActivity.this;
					final int dialogId = AudioPlayerActivity.this.certificateErrorCode;
					try {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								activity.context);
						builder.setCancelable(false);
						builder.setTitle(activity.context
								.getResources()
								.getString(
										R.string.server_certificate_error_dialog_title));
						builder.setMessage(activity.context
								.getResources()
								.getString(
										R.string.server_certificate_error_dialog_message));
						builder.setPositiveButton(
								activity.context.getResources()
										.getString(
												R.string.yes_button),
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog, int which) {
										// dialogId was captured when the dialog was built, and is
										// compared here with the current certificateErrorCode.
										if (dialogId == AudioPlayerActivity.this.certificateErrorCode) {
											/*
											 * Attempt the request again, but
											 * this time accept the certificate
											 */
											 new DownloadTask().execute(true);
										}
										dialog.dismiss();
									}
								});
						builder.setNegativeButton(
								activity.context.getResources()
										.getString(
												R.string.no_text_button),
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog, int which) {
										AudioPlayerActivity.this.helper.logout(activity.context);
										dialog.dismiss();
									}
								});
						builder.show();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			};
		};
	}
	
	
	/**
	 * Created in the constructor from context and used by the certificate dialog's No button to
	 * log out.
	 */
	TibbrUtils helper;

	/**
	 * Sets context to this before any lifecycle call, because onCreate, downloadReceiver and
	 * certificateHandler use context rather than this.
	 */
	public AudioPlayerActivity() {
		this.context = this;
		this.helper = new TibbrUtils(context);
	}

}
