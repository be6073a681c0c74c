/*
 * Lists the file attachments of one message and opens whichever one the user taps. onCreate wraps
 * the pull-to-refresh layout in a gesture overlay, builds the adapter with a see-more/loading
 * footer, and starts a network check whose onNetworkChecked callback either loads the first page
 * or shows the offline message. The click listener stores the tapped resource's URL, MIME type and
 * name in fields that FileOpenTask later reads, so a click must come before the task runs.
 * FileOpenTask downloads to a temp folder on external storage and opens the file; certificate
 * failures go through messageHandler, and onDestroy deletes that folder.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import com.androidquery.callback.BitmapAjaxCallback;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tibco.tibbr.android.adapters.AttachmentListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * UIShowResourcesList
 *
 * Activity which shows list of attachments of a tibbr message
 * 
 */
public class UIShowResourcesList extends ListActivity implements
		OnGesturePerformedListener, IListDelegate, INetChecker,
		IRequestDelegate, Retryable {
	/**
	 * Set to this in the constructor so the anonymous listeners, the handler and FileOpenTask can
	 * build dialogs, intents and resources from it.
	 */
	Context context = null;
	// Reloads the list on resume when set
	public static boolean needsReload = false;
	// Flag to check if loading more data is currently in progress due to
	// multiple
	// triggering of the load more data mechanism in single swipe action.
	boolean loadingMore;
	// Reference to this instance
	private final UIShowResourcesList self;
	// Reference to attachments list adapter
	private AttachmentListAdapter listAdapter;
	// List View which displays the assets in a list
	private ListView listView;
	// Reference to gesture overlay view
	private GestureOverlayView gestureOverlay;
	// Reference to gesture library
	private GestureLibrary gestureLibrary;
	// Broadcast receiver that finishes the activity on logout
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		// Registered in onCreate for the logout action and unregistered in onDestroy.
		@Override
		public void onReceive(Context arg0, Intent intent) {
			finish();
		}
	};
	// Seemore button for load more mechanism
	private Button seeMoreButton;
	// View switcher for switching views in loading footer
	private ViewSwitcher footerSwitcher;
	// Loading overlay shown while a file is being opened
	private RelativeLayout loadingContainer;
	// Boolean to check if the last item is reached for stopping further load
	// more actions
	boolean endReached = false;
	// Boolean check if pull refresh action is in progress
	private boolean pullRefreshing = false;
	// List of selected resources
	public ArrayList<FileResource> selectedResources = new ArrayList<FileResource>();
	/**
	 * Handles item selection and file/URL preview when an item is clicked
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		// Routes by the resource's type string. "og:link" opens its description in a web view.
		// "og:file" with the native-files guid goes to the audio player, the image preview or
		// FileOpenTask, chosen by name and MIME type. Any other "og:file" goes to an ACTION_VIEW
		// intent. Types matching neither do nothing.
		@Override
		public void onItemClick(AdapterView<?> listView, View arg1,
				int selectedIndex, long arg3) {

			// The null check below skips any position that yields no resource, so nothing is
			// opened for it.
			self.selectedResource = (FileResource) listView.getAdapter()
					.getItem(selectedIndex);
			if (self.selectedResource != null) {
				loadingDialog = new ProgressDialog(context);
				loadingDialog.setMessage(context.getResources().getString(
						R.string.loading_text));
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				loadingDialog.setProgress(0);
				loadingDialog.setIndeterminate(true);
				loadingDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								downloadManager.remove(downloadId);
							}
						});

				// These fields are read later by FileOpenTask.onPreExecute and openResource, which
				// use the values from the most recent click.
				resourceUrl = self.selectedResource.fileDownloadUrl;
				mimeType = self.selectedResource.fileContentType;
				fileName = self.selectedResource.fileName;
				// Accumulates every resource clicked during this activity's life, duplicates
				// included, and the whole list is handed to the image preview.
				selectedResources.add(selectedResource);
				// Get Download Manager
				downloadManager = (DownloadManager) self.context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				if (selectedResource.type != null
						&& selectedResource.type.contains("og:link")) {
					if (selectedResource.description != null) {
						String webViewUrl = selectedResource.description
								+ "&disposition=inline";
						// Navigate the URL in web browser
						TibbrUtils.openWebView(webViewUrl, context);
					}
				} else if (selectedResource.type != null
						&& selectedResource.type.contains("og:file")) {
					// Checks if the resource is a native tibbr file
					if (selectedResource.guid != null
							&& selectedResource.guid
									.equalsIgnoreCase("tibbr_native_files")) {
						Intent intent = null;
						// Checks if the resource is a audio file
						if (fileName.contains(".mp3")
								|| fileName.contains(".mp3")) {
							intent = new Intent(context,
									AudioPlayerActivity.class);
							intent.putExtra("resourceModel", selectedResource);
							context.startActivity(intent);
						} else if ((fileName.contains(".jpg")
								|| fileName.contains(".jpeg")
								|| fileName.contains(".png") || (mimeType != null && mimeType
									.contains("image")))) {
							String downloadUrl = "";
							// "?disposition=inline" is appended directly. For example, "/files/7"
							// becomes "/files/7?disposition=inline" before buildFullUrl turns it
							// into a full URL.
							downloadUrl = resourceUrl + "?disposition=inline";
							String newDownloadUrl = downloadHelper
									.buildFullUrl(downloadUrl);
							// Holds a single URL, and currentPosition 0 selects it in the preview.
							String[] path = new String[] { newDownloadUrl };
							Intent imageIntent = new Intent(context,
									UIImagePreview.class);
							imageIntent.putExtra("currentPosition", 0);
							imageIntent.putExtra("path", path);
							// Passing the entire list of resources so that in
							// UIImagePreview list of images all images which
							// needs to be shown can be accessed.
							imageIntent.putExtra("resourceModel",
									selectedResources);
							imageIntent.putExtra("fromBackActionMessageView",
									true);
							context.startActivity(imageIntent);
						} else {
							// Determines if certs should be valid before
							// creating http client.
							boolean sslValidate = AppSettings
									.isValidateSslCert();
							// The argument is inverted. With validation on, execute(false) makes
							// downloadToTemp use the standard SSL socket factory with the
							// browser-compatible hostname verifier. With it off, execute(true)
							// registers TlsSocketFactory for https.
							if (sslValidate) {
								new FileOpenTask().execute(false);
							} else {
								new FileOpenTask().execute(true);
							}
						}
					} else {
						// Starts an intent and asks user to pick an application
						// to launch the file
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Uses the first non-empty of url, downloadActionUrl and previewActionUrl,
						// each expanded by buildFullUrl. Only url is trimmed before its length
						// check. If all three are empty, the intent carries no data.
						if (selectedResource.url != null
								&& selectedResource.url.trim().length() > 0) {
							intent.setData(Uri.parse(downloadHelper
									.buildFullUrl(selectedResource.url
											.toString())));
						} else if (selectedResource.downloadActionUrl != null
								&& selectedResource.downloadActionUrl.length() > 0) {
							intent.setData(Uri.parse(downloadHelper
									.buildFullUrl(selectedResource.downloadActionUrl
											.toString())));
						} else if (selectedResource.previewActionUrl != null
								&& selectedResource.previewActionUrl.length() > 0) {
							intent.setData(Uri.parse(downloadHelper
									.buildFullUrl(selectedResource.previewActionUrl
											.toString())));
						}
						context.startActivity(intent);
					}
				}
			}
		}
	};
	// Progress dialog to show progress during file download
	private ProgressDialog loadingDialog;
	// Download Manager system service
	private DownloadManager downloadManager;
	// Download ID obtained for every file downloaded in download manager
	private long downloadId;
	/**
	 * The selected resource's fileDownloadUrl; onPreExecute derives both previewUrl and
	 * downloadUrl from it.
	 */
	private String resourceUrl;
	// Input stream to read raw data from file downloaded
	private InputStream responseStream;
	// Raw entity data
	private HttpEntity responseEntity;
	// Flag to check if there is a cert error
	private boolean certError;
	/**
	 * Set by the click listener. openResource branches on mimeType, and downloadToTemp and the
	 * error message take the extension from fileName.
	 */
	String mimeType;
	String fileName;

	/**
	 * On show more button clicked, loads more assets in the list
	 */
	private OnClickListener seeMoreClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// endReached is what isRefreshing reports to the list delegate's caller, so it is
			// cleared before the next page is requested.
			self.endReached = false;
			self.listAdapter.loadAssets(true);
		}
	};
	// Reference to download utils
	TibbrUtils downloadHelper;
	// Relative layout for the message shown when the network is unavailable
	private RelativeLayout messageContainer;
	// Reference to the file resource model object
	private FileResource selectedResource;
	// Background check task to check if network connectivity is available at
	// any
	// instant activity through out its life time
	private NetworkCheckTask resourceLoader;
	/**
	 * Built in FileOpenTask.onPreExecute and reset to "" in onPostExecute.
	 */
	private String previewUrl = "";
	String downloadUrl = "";
	/**
	 * Reset in onPreExecute. openResource fills it only when no application can handle the
	 * downloaded file, and it becomes the task's result.
	 */
	String errorMessage = null;
	/**
	 * Used as the Message.what value that downloadToTemp posts and that messageHandler matches.
	 */
	int certErrorCode = 999777;

	/**
	 * Created during construction on the activity's thread, so downloadToTemp, which runs on the
	 * AsyncTask's background thread, posts here to build the certificate dialog on the UI thread.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == certErrorCode) {
				final int requestCode = certErrorCode;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(context
						.getString(R.string.server_certificate_error_dialog_title));
				builder.setMessage(context
						.getString(R.string.server_certificate_error_dialog_message));
				builder.setPositiveButton(context.getString(R.string.yes_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (requestCode == certErrorCode) {
									// Retries the download with certStatus true, which registers
									// TlsSocketFactory for https.
									new FileOpenTask().execute(true);
								}
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(
						context.getString(R.string.no_text_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining the certificate logs the user out instead of retrying.
								TibbrUtils.logout(context);
								dialog.dismiss();
							}
						});
				builder.show();
			}
		}
	};
	/**
	 * Assigns both references once. self is final, so listeners created in field initializers must
	 * only dereference it when they run, after construction.
	 */
	public UIShowResourcesList() {

		context = this;
		self = this;
	}
	// View to add initially as list footer to show see more button
	private View loadingView;
	// Loading view container for initial list view loading and to be used as
	// list empty view
	private RelativeLayout loadingViewContainer;
	// Header text view to display the screen title
	private TextView screenTitle;
	// Menu item back for going back in screen
	private ImageView menuBackButton;
	// Name of the controller which opened this screen
	private String controllerName;
	// Id passed with the intent
	private int subjectId;
	private EmptyListHelper contextHelper;
	/**
	 * Deletes a directory and its contents
	 */
	private static boolean deleteDirectory(File path) {
		// Recurses into subdirectories before deleting the path itself. If listFiles returns null,
		// for example when the path is a plain file or cannot be listed, it returns true without
		// deleting anything. The result is path.delete(), which is false when the path did not
		// exist or a child could not be removed.
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Helper method to download the resource from server to SDCARD
	 */
	final String downloadToTemp(boolean certStatus, String url) {
		// Runs on FileOpenTask's background thread. It returns the absolute path of the downloaded
		// temp file, or null on a non-200 status or any exception. certError is cleared first so
		// onPostExecute sees only this call's outcome.
		certError = false;
		String actualhomefolder;
		String returnPath = null;
		FileOutputStream outputStream = null;
		ThreadSafeClientConnManager cm = null;
		try {
			actualhomefolder = Environment.getExternalStorageDirectory()
					.getPath();
			File directory = new File(actualhomefolder, "tibbrTemp");
			if (!directory.exists()) {
				directory.mkdir();
			}
			// The suffix is everything from the last "." in fileName. For example, "report.pdf"
			// gives "TempFile<digits>.pdf". A name with no dot makes substring(-1) throw, which
			// the catch below turns into a null result.
			File outFile = File.createTempFile(
					"TempFile",
					fileName.substring(fileName.lastIndexOf("."),
							fileName.length()), directory);
			returnPath = outFile.getAbsolutePath();
			outputStream = new FileOutputStream(outFile);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// true means the https scheme uses TlsSocketFactory. false means the default
			// SSLSocketFactory with the browser-compatible hostname verifier.
			if (certStatus) {
				schemeRegistry.register(new Scheme("https",
						new TlsSocketFactory(), 443));
			} else {
				X509HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				SSLSocketFactory sslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory
						.getSocketFactory();
				sslSocketFactory.setHostnameVerifier(hostnameVerifier);
				schemeRegistry.register(new Scheme("https", sslSocketFactory,
						443));
			}
			// Build the Client with the connection manager and raw parameters
			BasicHttpParams params = new BasicHttpParams();
			// Limits the manager to one connection in total and one per route, and turns off
			// Expect: 100-continue.
			params.setParameter("http.conn-manager.max-total", new Integer(1));
			params.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope("yourServerHere.com", 
					AuthScope.ANY_PORT), new UsernamePasswordCredentials(
					"YourUserNameHere", "UserPasswordHere"));
			cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.CREDS_PROVIDER,
					credentialsProvider);
			httpClient = new DefaultHttpClient(cm, params);
			HttpGet httpRequest = new HttpGet(url);
			// The request carries the headers from TibbrUtils.getAuthHeaders.
			httpRequest.setHeaders(TibbrUtils.getAuthHeaders());
			HttpResponse response = (HttpResponse) httpClient
					.execute(httpRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			// On a non-200 status the empty temp file stays in the folder until onDestroy removes
			// it. The null result makes openResource skip the intent and return no message.
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode
						+ " while retriving bitmap from " + url);
				returnPath = null;
			} else {
				responseEntity = response.getEntity();
				if (responseEntity != null) {
					responseStream = null;
					try {
						responseStream = responseEntity.getContent();
						// Copies the body in 1024-byte chunks until read returns -1.
						byte[] byteArray = new byte[1024];
						int count;
						while ((count = responseStream.read(byteArray)) != -1) {
							outputStream.write(byteArray, 0, count);
						}
						outputStream.close();
					} finally {
						if (responseStream != null) {
							responseStream.close();
						}
						responseEntity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			returnPath = null;
			e.printStackTrace();
			// If certs are invalid, From this message user will be prompted the
			// Dialog for either accept the cert or cancel it.
			if (e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")) {

				certError = true;
				messageHandler.sendEmptyMessage(certErrorCode);
			}
		} finally {
			// Cleanup errors, such as consumeContent on an entity that was never obtained, are
			// printed and swallowed so that the output stream is still closed and the connection
			// manager shut down.
			try {
				if (responseStream != null) {
					responseStream.close();
				}
				responseEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (cm != null) {
				cm.shutdown();
			}
		}
		return returnPath;
	}

	@Override
	public void onNetworkChecked(Object status) {

		// On NETOK the first page is requested with loadAssets(false) and needsReload is cleared.
		// Otherwise the offline message replaces the list, except during a pull refresh, where the
		// current list stays visible. status must be non-null.
		if (status.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			listAdapter.loadAssets(false);
			setListAdapter(listAdapter);
			needsReload = false;
		} else {
			if (!pullRefreshing) {

				listView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
			}
		}

		pullRefreshing = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// setContentView on the overlay must come before any findViewById call, because the
		// inflated pull-to-refresh layout holds every view looked up below. If the gesture library
		// fails to load, the activity finishes.
		super.onCreate(savedInstanceState);
		gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(
				R.layout.list_custom_pulltorefresh, null);
		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestureLibrary.load()) {
			finish();
		}

		setContentView(gestureOverlay);
		downloadHelper = new TibbrUtils(context);
		contextHelper = new EmptyListHelper(context);
		messageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();
		// getStringExtra returns null when "controller" is missing, and the equalsIgnoreCase call
		// below would then throw, so callers must supply it. "id" defaults to -1.
		controllerName = getIntent().getStringExtra("controller");
		subjectId = getIntent().getIntExtra("id", -1);

		loadingViewContainer = (RelativeLayout) findViewById(R.id.loading_view_container);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header_plain);
		header.bringToFront();
		screenTitle = (TextView) findViewById(R.id.screenTitle);
		menuBackButton = (ImageView) findViewById(R.id.menuBackActionBar);
		menuBackButton.setVisibility(View.VISIBLE);
		menuBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});
		if (controllerName.equalsIgnoreCase("TIBBR_SUBJECT_RESOURCES")) {
			screenTitle.setText(context.getResources().getString(
					R.string.assets_title));
		} else {
			screenTitle.setText("");
		}
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		listView = getListView();
		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);
		swipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Hides the refresh spinner after 6000 ms whatever the network check
						// returns.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {

								swipeLayout.setRefreshing(false);
							}
						}, 6000);
						// Manually set end reached before touching any data to
						// stop initial loading call.
						self.endReached = true;
						self.pullRefreshing = true;
						// Invoke network task to determine if network
						// connectivity is there
						resourceLoader = new NetworkCheckTask(
								UIShowResourcesList.this, self.context);
						resourceLoader.execute(new Object[0]);
					}
				});
		listView.setOnItemClickListener(itemClickListener);
		// The loading container stands in as the empty view, so it shows until the adapter has
		// items.
		listView.setEmptyView(loadingViewContainer);
		ArrayList<FileResource> items = new ArrayList<FileResource>();
		listAdapter = new AttachmentListAdapter(context, items, controllerName,
				subjectId, this, this);
		listAdapter.requestDelegate = this;
		listAdapter.setNotifyOnChange(true);
		listAdapter.clear();
		seeMoreButton = (Button) View.inflate(this, R.layout.view_see_more,
				null);
		loadingView = View.inflate(this, R.layout.view_loading, null);
		// Child 0 is the see-more button and child 1 the loading view. The adapter reaches them
		// through getFooterSwitcher and getSeeMoreButton. The footer is added as non-selectable.
		footerSwitcher = new ViewSwitcher(this);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		listView.addFooterView(footerSwitcher, null, false);
		needsReload = false;
		// This initial check leads to onNetworkChecked, which loads the first page.
		resourceLoader = new NetworkCheckTask(this, this.context);
		resourceLoader.execute(new Object[0]);
		// Adds a scroll listener to manage load more data
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Fires only with more than 10 rows, footer included, and when the last row is
				// visible. For example, with 21 rows and last visible position 20, 20+1 equals 21.
				// loadingMore blocks repeat requests from one swipe, and within this class only
				// onRetry clears it.
				if (totalItemCount > 10 && listAdapter != null) {
					if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
						if (listView.getLastVisiblePosition() - 1 != listAdapter.pageNumber) {
							if (!loadingMore) {
								loadingMore = true;
								self.endReached = false;
								self.listAdapter.loadAssets(true);
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// Registered with the app broadcast permission, so only senders holding it reach this
		// receiver.
		registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public void onDestroy() {

		// Deletes the temp download folder so files fetched by downloadToTemp do not outlive the
		// activity. Failures are only printed.
		try {
			String actualhomefolder;
			actualhomefolder = Environment.getExternalStorageDirectory()
					.getPath();
			File directory = new File(actualhomefolder, "tibbrTemp");
			if (directory.exists()) {
				deleteDirectory(directory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The AQuery cache is cleaned only when this activity is the task's root.
		if (this.isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);
		}

		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {

		// Finishes on any prediction named "swipe" scoring above 1.0; weaker matches are ignored.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					finish();
				}
			}
		}
	}

	@Override
	public void onLowMemory() {

		// Drops AQuery's in-memory bitmap cache before the default low-memory handling.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	protected void onPause() {

		super.onPause();
		System.gc();
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

	}

	@Override
	public void onRequestFinished(IURLRequest request) {

	}

	@Override
	public void onResume() {

		super.onResume();
		// Clears the list and re-runs the network check, whose callback reloads the first page and
		// resets needsReload.
		if (needsReload) {
			if (listAdapter != null) {
				listAdapter.clear();
			}
			resourceLoader = new NetworkCheckTask(this, context);
			resourceLoader.execute(new Object[0]);
		}
	}

	/**
	 * AsyncTask to open a respective file after download
	 * 
	 * 
	 */
	final class FileOpenTask extends AsyncTask<Object, String, String> {

		/**
		 * Runs on the background thread from doInBackground. A null mimeType does nothing. "text"
		 * types, and types matching none of the listed families, open previewUrl in a web view.
		 * Application, image, audio and video types are downloaded with params[0] as certStatus
		 * and opened with ACTION_VIEW. The result is errorMessage, which is null unless no
		 * application can view the file.
		 */
		private String openResource(Object... params) {

			if (mimeType != null) {
				// Text content is shown in a web view, application, image,
				// audio and video files are downloaded and opened with an
				// external application
				if (mimeType.contains("text")) {
					TibbrUtils.openWebView(previewUrl, context);
				} else if (mimeType.contains("application")
						|| mimeType.contains("image")
						|| mimeType.contains("audio")
						|| mimeType.contains("video")) {
					String returnPath = null;
					returnPath = downloadToTemp((Boolean) params[0], downloadUrl);
					if (returnPath != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Any type containing "png" or "PNG" is sent as "image/png"; for example,
						// "image/PNG" becomes "image/png". Other types pass through unchanged.
						if (mimeType.contains("png") || mimeType.contains("PNG")) {
							intent.setDataAndType(Uri.parse("file://"
									+ returnPath), "image/png");
						} else {
							intent.setDataAndType(Uri.parse("file://"
									+ returnPath), mimeType);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							context.startActivity(intent);
							// Sets the orientation attribute of the downloaded file
							ExifInterface exif;
							try {
								exif = new ExifInterface(returnPath);
								exif.setAttribute(ExifInterface.TAG_ORIENTATION,
										"90");
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (ActivityNotFoundException e) {

							// Builds the message around the file's extension; for example,
							// "notes.docx" contributes ".docx" between the two resource strings.
							errorMessage = context
									.getResources()
									.getString(
											R.string.no_application_available_to_view_text)
									+ " "
									+ fileName.substring(
											fileName.lastIndexOf("."),
											fileName.length())
									+ " "
									+ context.getResources().getString(
											R.string.file_text);
						}
					}
				} else {
					TibbrUtils.openWebView(previewUrl, context);
				}
			}
			return errorMessage;
		}

		@Override
		protected String doInBackground(Object... params) {

			return openResource(params);
		}

		/**
		 * Hides the loading overlay and toasts any error message. The toast is skipped when
		 * certError is set, because the certificate dialog handles that case. Both URLs are
		 * cleared afterwards.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (loadingContainer != null) {
				loadingContainer.setVisibility(View.GONE);
			}
			if (result != null && !certError) {
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			}
			previewUrl = "";
			downloadUrl = "";
		}

		/**
		 * Runs on the UI thread before the download. The query separator depends on resourceUrl:
		 * "/files/7" gives "/files/7?disposition=inline", while "/files/7?v=2" gives
		 * "/files/7?v=2&disposition=inline". Both URLs pass through buildFullUrl.
		 */
		@Override
		protected void onPreExecute() {

			errorMessage = null;
			previewUrl = downloadHelper.buildFullUrl(resourceUrl
					+ (resourceUrl != null && resourceUrl.contains("?") ? "&" : "?")
					+ "disposition=inline");
			downloadUrl = downloadHelper.buildFullUrl(resourceUrl);
			if (loadingContainer != null) {
				loadingContainer.bringToFront();
				loadingContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * List delegate accessors
	 */
	@Override
	public final Button getSeeMoreButton() {

		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {

		return footerSwitcher;
	}

	/**
	 * Reports endReached. The swipe handler sets it to true, and the see-more click and scroll
	 * trigger clear it.
	 */
	@Override
	public final boolean isRefreshing() {

		return endReached;
	}

	@Override
	public final void clearRefreshing() {

		endReached = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return messageContainer;
	}

	/**
	 * Clears the load-more guard so a later scroll to the footer can request another page.
	 */
	@Override
	public void onRetry() {
		loadingMore = false;
	}
}
