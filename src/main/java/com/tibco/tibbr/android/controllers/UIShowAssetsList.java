/*
 * Activity that shows a subject's attachments in a paged list and opens the one the user taps. On
 * create it wraps a pull-to-refresh layout in a gesture overlay, builds a ContentListAdapter and
 * starts a NetworkCheckTask, whose callback onNetworkChecked loads the first page. Scrolling to
 * the end, or the see-more button, asks the adapter for further pages, and the adapter reads the
 * footer and refresh state back through the IListDelegate getters. A tap sets assetUrl,
 * contentType and fileName, then sends images to UIImagePreview, names containing ".mp3" to
 * AudioPlayerActivity, and anything else to OpenAssetTask, which downloads into a tibbrTemp folder
 * that onDestroy deletes.
 */
package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.ContentListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkCheckTask.ConnectionState;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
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
 * List for showing subject assets
 */
public class UIShowAssetsList extends ListActivity implements
		OnGesturePerformedListener, IListDelegate, INetChecker,
		IRequestDelegate, Retryable {

	/**
	 * Checked in onResume: when true the adapter is cleared and the list reloaded. It is set back
	 * to false in onCreate and after a successful network check.
	 */
	public static boolean needsReload = false;
	Context context = null;
	private TextView titleView;
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;

	private ImageView backButton;

	TibbrUtils fileUtils;

	/**
	 * request, entity and stream are fields so that downloadFile's catch and finally blocks can
	 * abort the request and release the response, whichever step failed.
	 */
	private HttpGet request;
	private HttpEntity entity;
	private InputStream stream;
	/**
	 * Set from the "error" key of a JSON body when the server answers with a status other than
	 * 200.
	 */
	private String errorMessage;
	/**
	 * Reset at the start of each download and set when the failure message mentions a missing peer
	 * certificate; onPostExecute then shows no toast, because the certificate dialog is shown
	 * instead.
	 */
	private boolean certificateError;

	/**
	 * Deletes an entire directory recursively
	 * 
	 * @param dir
	 *            The directory to delete
	 * @return Success flag containing true if successful
	 */
	private static boolean deleteRecursively(File dir) {
		// A path that does not exist skips the loop, and dir.delete() then returns false.
		if (dir.exists()) {
			File[] files = dir.listFiles();
			// listFiles returns null for a non-directory or an I/O error; the method then reports
			// success without deleting anything.
			if (files == null) {
				return true;
			}

			// delete files
			for (int i = 0; i < files.length; i++) {
				// The results of nested deletes are ignored, so the return value reflects only
				// whether the top directory itself was removed.
				if (files[i].isDirectory()) {
					deleteRecursively(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		// delete empty directory
		return dir.delete();
	}

	/**
	 * Downloads an attachment
	 * 
	 * @param validateSslCert
	 *            true to use the TlsSocketFactory for HTTPS, false for the
	 *            default factory that checks the host name
	 * @param url
	 *            URL of the asset to download
	 * @return Absolute path to the downloaded file, or null on failure.
	 */
	final String downloadFile(boolean validateSslCert, String url) {

		// Stays null unless the server answers 200 with a body, so callers treat null as any
		// failure.
		String filePath = null;
		certificateError = false;
		FileOutputStream fOut = null;
		ThreadSafeClientConnManager cm = null;

		try {
			// The result of mkdir is not checked; if the folder cannot be created, createTempFile
			// throws, the catch handles it and null is returned.
			File tibbrTempFolder = new File(Environment
					.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if (!tibbrTempFolder.exists()) {
				tibbrTempFolder.mkdir();
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();

			/* Register the HTTP and HTTPS schemes */
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			// true registers TlsSocketFactory for port 443; false registers the library's default
			// SSLSocketFactory with the browser-compatible host-name verifier.
			if (validateSslCert) {
				schemeRegistry.register(new Scheme("https",
						new TlsSocketFactory(), 443));
			} else {
				// Default socket factory that checks the host name
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				final SSLSocketFactory socketFactory = SSLSocketFactory
						.getSocketFactory();
				socketFactory.setHostnameVerifier(hostnameVerifier);

				schemeRegistry.register(new Scheme("https", socketFactory, 443));
			}

			/* Setup our HTTP client configuration */

			HttpParams httpParams = new BasicHttpParams();

			// Maximum number of concurrent connections
			httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
			// Maximum connections per (protocol/host/port) route
			httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(1));
			// Uses HTTP/1.1 without Expect: 100-continue, and sets utf8 as the content charset.
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
					false);
			HttpProtocolParams.setContentCharset(httpParams, "utf8");

			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(new AuthScope("yourServerHere.com", -1),
					new UsernamePasswordCredentials("YourUserNameHere",
							"UserPasswordHere"));
			
			// Connection manager shared by the client below; the finally block shuts it down so
			// its single connection is released after each download.
			cm = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);
			// This context is not passed to the request
			HttpContext localcontext = new BasicHttpContext();
			localcontext.setAttribute(ClientContext.CREDS_PROVIDER, credProvider);
			
			httpClient = new DefaultHttpClient(cm, httpParams);

			// Stored in the field so the catch block can abort it.
			request = new HttpGet(url);

			// Authentication headers; failures are ignored
            try {
                request.setHeaders(TibbrUtils.getAuthHeaders());
            } catch (Exception e) {
            }

			// Blocking network call; downloadFile is reached only from
			// OpenAssetTask.doInBackground, off the UI thread.
			HttpResponse response = httpClient.execute(request);
			int responseStatus = response.getStatusLine().getStatusCode();
			entity = response.getEntity();

			if (entity != null) {
				stream = null;
				stream = entity.getContent();
				// Status 200 copies the body to a temp file whose suffix is fileName's extension:
				// "report.pdf" gives ".pdf", and a name with no dot passes null, which Java turns
				// into ".tmp". A null fileName throws, and the download then returns null.
				if (responseStatus == HttpStatus.SC_OK) {
					File temp = File.createTempFile("TempFile", fileName.lastIndexOf(".") >= 0 ? fileName
							.substring(fileName.lastIndexOf("."), fileName
									.length()) : null, tibbrTempFolder);
					filePath = temp.getAbsolutePath();
					fOut = new FileOutputStream(temp);

					int numRead;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					byte[] buf = new byte[1024];
					while ((numRead = stream.read(buf)) != -1) {
						fOut.write(buf, 0, numRead);
					}
					fOut.close();
				} else {
					// Non-200 bodies are read whole and parsed as JSON; a body that is not JSON
					// throws, and the method returns null.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(stream));
					StringBuilder builder = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					JSONObject info = new JSONObject(builder.toString());

					if (!info.isNull("error")) {
						errorMessage = info.getString("error");
					} else {
						Log.w("ImageDownloader", "Error " + responseStatus
								+ " while retriving bitmap from " + url);
					}

				}
			}

		} catch (Exception e) {
			// Any exception, including ones from file creation or JSON parsing, makes the download
			// count as a failure.
			filePath = null;
			if (request != null) {
				request.abort();
			}
			e.printStackTrace();
			// The certificate failure is detected only by this substring of the exception message.
			// Because this runs on a background thread, the dialog is requested through the
			// handler, which processes it on the main thread.
			if (e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")) {
				certificateError = true;
				handler.sendEmptyMessage(messageWhat);
			}
		} finally {
			// Cleanup runs on success and failure alike; the stream is closed before the entity is
			// consumed.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// entity is null when execute threw before a response arrived; the resulting
				// exception is caught and printed here.
				entity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Shutting down the manager closes its connections, so the next download builds a
			// fresh manager and client.
			if (cm != null) {
				cm.shutdown();
			}
		}
		return filePath;
	}

	/**
	 * Asynchronous request for opening subject asset
	 */
	final class OpenAssetTask extends AsyncTask {

		/**
		 * Chooses by substring of contentType, testing "text" first: "text/html" opens inlineUrl
		 * in a web view, while types containing application, image, audio or video are downloaded
		 * and handed to a viewer. Any other type also opens in a web view. A null contentType does
		 * nothing and returns the current errorText.
		 */
		private String openAsset(final Object... params) {
			if (contentType != null) {
				if (contentType.contains("text")) {
					TibbrUtils.openWebView(self.inlineUrl, self.context);
				} else if (contentType.contains("application")
						|| contentType.contains("image")
						|| contentType.contains("audio")
						|| contentType.contains("video")) {
					// params[0] is the Boolean given to execute() and selects the HTTPS socket
					// factory in downloadFile.
					String filePath = downloadFile((Boolean) params[0],
							self.downloadUrl);
					if (filePath != null) {
						Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
						// A content type mentioning png is sent as "image/png"; every other type
						// is passed to the viewer unchanged.
						if(contentType.contains("png") || contentType.contains("PNG")){
							myIntent.setDataAndType(Uri.parse("file://"+ filePath), "image/png");
						}else{
							myIntent.setDataAndType(Uri.parse("file://"+ filePath), contentType);	
						} 
					    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try{
							context.startActivity(myIntent);
							try {
				                // Set the orientation tag
							    ExifInterface exif = new ExifInterface(filePath);
				                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "90");
				            } catch (IOException e) {
				                e.printStackTrace();
				            }
				        } catch (ActivityNotFoundException e) {     
							// No installed app handles the type. The message names the extension:
							// "notes.xyz" gives ".xyz", and with no dot Math.max turns the -1 into
							// 0, so the whole file name is used.
							errorText = context.getResources().getString(R.string.no_application_available_to_view_text)+ " " + fileName.substring(Math.max(fileName.lastIndexOf("."), 0), fileName.length()) + " " + context.getResources().getString(R.string.file_text);
				        }
					}

				} else {
					// display in webview
					TibbrUtils.openWebView(self.inlineUrl, self.context);
				}
			}
			// Returns the errorText field, which onPreExecute resets to null, so only this run's
			// failure reaches onPostExecute.
			return errorText;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return openAsset(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread: hides the loading overlay and shows any error as a toast.
			String error = (String) result;
			if (self.loadingContainer != null)
				loadingContainer.setVisibility(View.GONE);
                if (error != null && !certificateError) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
			// Clears both URLs; onPreExecute rebuilds them from assetUrl on the next run.
			self.inlineUrl = "";
			self.downloadUrl = "";
		}

		@Override
		protected void onPreExecute() {
			// Builds both URLs before the background work. An assetUrl such as "/a/1?x=2" gets
			// "&disposition=inline" appended, and "/a/1" gets "?disposition=inline"; downloadUrl
			// is the full URL without that parameter.
			errorText = null;
			self.inlineUrl = TibbrUtils.buildFullUrl(self.assetUrl
					+ (self.assetUrl != null && self.assetUrl.contains("?") ? "&" : "?")
					+ "disposition=inline");
			self.downloadUrl = TibbrUtils.buildFullUrl(self.assetUrl);
			if (loadingContainer != null) {
				loadingContainer.bringToFront();
				loadingContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Read from the "controller" intent extra and passed to the adapter; it also chooses the
	 * screen title.
	 */
	private String controllerName;
	/**
	 * Read from the "id" intent extra, -1 when absent, and passed to the adapter.
	 */
	private int itemId;
	private RelativeLayout loadingView;
	// "loading..." content
	private RelativeLayout loadingContainer;
	private EmptyListHelper requestHelper;
	/**
	 * Set by pull-to-refresh so that a failed network check leaves the current list visible
	 * instead of replacing it with the message container.
	 */
	private boolean refreshRequested = false;
	/**
	 * Callback which is executed when the network connection state check
	 * completes.
	 */
	@Override
	public final void onNetworkChecked(Object result) {
		// NETOK loads the first page (loadPage(false)) and attaches the adapter. Any other state
		// hides the list and shows the message container, unless the check came from a swipe
		// refresh.
		if (result.equals(ConnectionState.NETOK)) {
			adapter.loadPage(false);
			setListAdapter(adapter);
			// Reset flag
			needsReload = false;
		} else {
			if (!refreshRequested) {
				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
			}

		}
		// Cleared on every outcome, so only the check started by that swipe is treated as a
		// refresh.
		refreshRequested = false;
	}

	/**
	 * Reported to the adapter through isRefreshing: true for a swipe refresh, false for loading
	 * more pages.
	 */
	boolean reloading = false;
	/**
	 * Blocks repeated load-more requests from onScroll; within this class it is cleared only in
	 * onRetry.
	 */
	boolean loadingMore;

	// shows the server certificate error dialog
	private final int messageWhat = 784589;

	/**
	 * Created when the activity is constructed on the main thread, so its messages are handled
	 * there even when downloadFile posts from a background thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == messageWhat) {
				// Copied into a final local so the button listener below can read it.
				final int what = msg.what;
				AlertDialog.Builder openPublicRoomDialog = new AlertDialog.Builder(
						context);
				// The dialog cannot be dismissed without a choice. Yes reruns OpenAssetTask with
				// true, which makes the download use TlsSocketFactory; No logs the user out
				// through fileUtils.
				openPublicRoomDialog.setCancelable(false);
				openPublicRoomDialog
						.setTitle(context
								.getString(R.string.server_certificate_error_dialog_title));
				openPublicRoomDialog
						.setMessage(context
								.getString(R.string.server_certificate_error_dialog_message));

				openPublicRoomDialog.setPositiveButton(context
						.getString(R.string.yes_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (what == messageWhat) {
									new OpenAssetTask()
											.execute(true);
								}
								dialog.dismiss();
							}
						});

				openPublicRoomDialog.setNegativeButton(context
						.getString(R.string.no_text_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								fileUtils.logout(context);
								dialog.dismiss();
							}
						});

				openPublicRoomDialog.show();
			}
		}
	};

	/**
	 * context refers to the activity itself; dialogs, toasts, intents and helpers in this class
	 * all use it.
	 */
	public UIShowAssetsList() {
		context = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	private NetworkCheckTask assetLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The whole pull-to-refresh layout sits inside a gesture overlay; transparent gesture
		// colours keep the strokes invisible while onGesturePerformed still receives them.
		gestureOverlay = new GestureOverlayView(this);
		View inflate = this.getLayoutInflater().inflate(
				R.layout.list_custom_pulltorefresh, null);

		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries
				.fromRawResource(this, R.raw.gestures);
		// If the gesture library cannot load, the activity is finished, but the rest of onCreate
		// still runs.
		if (!gestureLibrary.load()) {
			finish();
		}
		setContentView(gestureOverlay);

		fileUtils = new TibbrUtils(context);
		requestHelper = new EmptyListHelper(context);
		messageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();

		// The starting intent must supply a "controller" string, because it is dereferenced below
		// with equalsIgnoreCase.
		controllerName = getIntent().getStringExtra("controller");
		itemId = getIntent().getIntExtra("id", -1);

		loadingView = (RelativeLayout) findViewById(R.id.loading_view_container);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header_plain);
		header.bringToFront();

		titleView = (TextView) findViewById(R.id.screenTitle);

		backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIShowAssetsList.this.finish();
			}
		});

		if (controllerName.equalsIgnoreCase("TIBBR_SUBJECT_ASSETS")) {
			titleView.setText(context
					.getResources().getString(R.string.assets_title));
		} else {
			titleView.setText("");
		}

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		listView = getListView();

		// A swipe marks the load as a refresh and starts a new network check. The spinner is
		// hidden after 6000 ms whatever the result.
		final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefresh.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);
		swipeRefresh.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(false);
					}
				}, 6000L);

				self.reloading = true;
				self.refreshRequested = true;
				assetLoader = new NetworkCheckTask(UIShowAssetsList.this,
						self.context);
				assetLoader.execute();
			}
		});
		listView.setOnItemClickListener(itemClickListener);
		// The loading view stands in for the list while the adapter has no items.
		listView.setEmptyView(loadingView);

		ArrayList<Attachment> assetsList = new ArrayList<Attachment>();
		// Starts with an empty list; rows arrive only after onNetworkChecked calls loadPage.
		adapter = new ContentListAdapter(context, assetsList, controllerName,
				itemId, this, this);
		adapter.requestDelegate = this;
		adapter.setNotifyOnChange(true);
		adapter.clear();

		seeMoreButton = (Button) View
				.inflate(this, R.layout.view_see_more, null);

		loadingFooter = View.inflate(this, R.layout.view_loading, null);

		// Footer that holds both the see-more button and the loading view; the adapter reaches it
		// through getFooterSwitcher. It is added as a non-selectable footer.
		footerSwitcher = new ViewSwitcher(this);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooter);

		seeMoreButton.setOnClickListener(seeMoreListener);
		listView.addFooterView(footerSwitcher, null, false);
		needsReload = false;
		// First load: the network check's callback onNetworkChecked fetches page one.
		assetLoader = new NetworkCheckTask(UIShowAssetsList.this, self.context);
		assetLoader.execute();

		// loads the next page when the list is scrolled to its end
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Loads more only when there are over 10 rows, the last visible row is the final
				// one, that position minus one differs from adapter.page, and no load is in
				// progress. For example, with 25 rows (the footer included) and last visible
				// position 24, 24 + 1 equals 25, so a load starts if 23 is not adapter.page.
				if (totalItemCount > 10
						&& adapter != null
						&& listView.getLastVisiblePosition() + 1 == totalItemCount
						&& listView.getLastVisiblePosition() - 1 != adapter.page
						&& !loadingMore) {
					loadingMore = true;
					self.reloading = false;
					adapter.loadPage(true);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// Clean up cache of downloaded assets
		try {
			// Removes every file that downloadFile stored, including ones still open in other
			// apps.
			File tibbrTempFolder = new File(Environment
					.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if (tibbrTempFolder.exists()) {
				deleteRecursively(tibbrTempFolder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The androidquery file cache is cleaned only when this activity is the root of its task.
		if (isTaskRoot()) {
			com.androidquery.util.AQUtility.cleanCacheAsync(this);
		}
		super.onDestroy();
	}

	/**
	 * Gesture performed callback method.
	 * 
	 * @param overlay
	 *            The gesture overlay view.
	 * @param gesture
	 *            Gesture performed by user.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Finishes the activity when any prediction named "swipe" scores above 1.0.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0
					&& prediction.name.toString().equalsIgnoreCase("swipe")) {
				finish();
			}
		}
	}

	@Override
	public void onLowMemory() {
		// Frees the androidquery bitmap memory cache when the system is low on memory.
		com.androidquery.callback.BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	/**
	 * Request failed callback method.
	 */
	@Override
	public void onRequestFailed(Object content, IURLRequest request) {
	}

	/**
	 * Request finished callback method.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads through a fresh network check, clearing the adapter first so old rows are not
		// shown twice.
		if (needsReload) {
			if (adapter != null) {
				adapter.clear();
			}
			assetLoader = new NetworkCheckTask(UIShowAssetsList.this, context);
			assetLoader.execute();
		}
	}

	/**
	 * Reference to the activity used by the inner classes and listeners.
	 */
	private final UIShowAssetsList self = this;
	/**
	 * contentType and fileName are written on each item tap and read later by OpenAssetTask and
	 * downloadFile, so a second tap before a download ends changes what the running task sees.
	 */
	String contentType;
	String fileName;

	private String assetUrl;
	public ArrayList<Attachment> assetList = new ArrayList<Attachment>();
	public ArrayList<FileResource> modelList = new ArrayList<FileResource>();
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		public final void onItemClick(AdapterView parent, View v, int pos,
				long id) {
			// Sets the shared asset fields before routing, so every branch below and the task read
			// the tapped item.
			selectedAsset = (Attachment) parent.getAdapter().getItem(pos);
			if (selectedAsset != null) {
				assetUrl = selectedAsset.originalLocation;
				contentType = selectedAsset.contentType;
				fileName = selectedAsset.fileName;
                // Images open in UIImagePreview with a one-element URL array, starting at position
                // 0.
                if (contentType != null && contentType.contains("image")) {
					String path[] = { fileUtils.buildFullUrl(assetUrl) };
					Intent i = new Intent(context, UIImagePreview.class);
					i.putExtra("currentPosition", 0);

					i.putExtra("path", path);

					if (assetList != null && !assetList.isEmpty()) {
						assetList.clear();
						assetList.add(selectedAsset);
					}

					i.putExtra("assetModel", assetList);
					context.startActivity(i);
                }else if (fileName != null && (fileName.contains(".mp3") || fileName.contains(".mp3"))){
					Intent i = new Intent(context, AudioPlayerActivity.class);
					i.putExtra("assetModel", selectedAsset);
					context.startActivity(i);
				} else {
					// A true setting runs the task with false, which uses the default factory with
					// host-name checking; a false setting runs it with true, which uses
					// TlsSocketFactory.
					if (AppSettings.isValidateSslCert()) {
						new OpenAssetTask().execute(false);
					} else {
						new OpenAssetTask().execute(true);
					}
				}

			}
		}
	};

	private ContentListAdapter adapter;

	/**
	 * Loads the next page as a non-refresh load.
	 */
	private OnClickListener seeMoreListener = new OnClickListener() {
		public final void onClick(View v) {
			self.reloading = false;
			adapter.loadPage(true);
		}
	};
	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private ListView listView;

	private View loadingFooter;
	private RelativeLayout messageContainer;

	@Override
	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	/**
	 * Lets the adapter tell a swipe refresh from a next-page load.
	 */
	@Override
	public final boolean isRefreshing() {
		return reloading;
	}

	@Override
	public final void clearRefreshing() {
		reloading = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

	private Attachment selectedAsset;
	private String inlineUrl = "";
	String downloadUrl = "";
	String errorText = null;

	/**
	 * Clears loadingMore so that scrolling to the end can request the page again.
	 */
	@Override
	public final void onRetry() {
		loadingMore = false;
	}
}
