/*
 * Shows one shared file's detail screen: a title, a preview image or file-type icon chosen from
 * the file name, and a sliding menu to copy the download link, download the file, or share it.
 * onCreate reads the message id, URLs and file name from the launching intent, then starts a
 * RequestTask whose onResult caches the loaded message and enables the comments button. Download
 * and share each run on an AsyncTask that calls downloadToDirectory or downloadToTemp; those
 * methods leave their outcome in the shared fields statusMessage, errorMessage and
 * certificateError, which the tasks' onPostExecute reads afterwards on the UI thread. When a
 * request fails with a missing peer certificate, the handler gets code 45 or 90 and shows a dialog
 * that either retries the same task with allowSelfSignedCerts set to true or logs out. Both file
 * actions need write-storage permission, requested with codes 137 and 138 and resumed in
 * onRequestPermissionsResult.
 */
package com.tibco.tibbr.android.apps.files;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ResponseCallback;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.RequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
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

public class FileDetailActivity extends Activity implements
		INetChecker,
		IRequestDelegate,
		ResponseCallback{

	/**
	 * Set to this activity in onCreate; used for dialogs, toasts, resources and broadcasts,
	 * including from the background tasks.
	 */
	Context context;
	/**
	 * Read from the intent with a default of 0; only a positive id is looked up in the message
	 * cache.
	 */
	int messageId;
	Message2 message;
	String filePreviewUrl;
	/**
	 * Used as the source for both download and share, and as the text copied to the clipboard.
	 */
	String fileDownloadUrl;

	/**
	 * Used both as the local file name on disk and for choosing the preview and icon; when null,
	 * sharing is skipped.
	 */
	String fileName;

	ImageView filePreview;
	VideoView video;
	ImageView filesMenuButton, commentsButton;
	SlidingDrawer filesMenuDrawer;
	LinearLayout cancelContainer, shareContainer, downloadContainer,
			copyContainer;

	TibbrUtils utils;

	/**
	 * Request, stream and entity are fields rather than locals, so each download or share
	 * overwrites them and the finally blocks clean up whatever the latest call stored.
	 */
	private HttpGet request;
	private InputStream responseStream;
	private HttpEntity responseEntity;
	/**
	 * Set by startDownload to the expected target file so it can ask before overwriting an
	 * existing copy.
	 */
	private File localFile;

	/**
	 * Result text set by downloadToDirectory and shown by DownloadFileTask once it finishes.
	 */
	private String statusMessage;

	/**
	 * Holds the server's JSON "error" text from a failed share; reset at the start of each
	 * downloadToTemp call.
	 */
	private String errorMessage;

	/**
	 * Reset at the start of each download or share and set when the failure mentions a missing
	 * peer certificate; while true, the tasks show no toast because the certificate dialog takes
	 * its place.
	 */
	private boolean certificateError;

	/**
	 * Handler code meaning "retry the download"; the literal 90 used alongside it means "retry the
	 * share".
	 */
	int certErrorWhat = 45;

	/**
	 * Created when the activity is constructed on the main thread, so messages sent from the
	 * background tasks are handled on the UI thread, where showing a dialog is allowed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Any other message code is ignored.
			if (msg.what == certErrorWhat || msg.what == 90) {
				showCertOptions(context, msg.what);
			}
		}
		// Shows a non-cancelable dialog: Yes reruns the task matching the code (45 download, 90
		// share) with true, No logs the user out through utils.
		private final void showCertOptions(Context context, int what) {
			// Store the message code
			final int errorCode = what;

			// Show a dialog allowing the user to retry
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
							// Passing true makes the retry register https with TlsSocketFactory
							// instead of the default SSLSocketFactory.
							if (errorCode == certErrorWhat) {
								new DownloadFileTask().execute(true);
							} else if (errorCode == 90) {
								new ShareFileTask().execute(true);
							}
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(
					context.getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout
							utils.logout(context);
							dialog.dismiss();

						}
					});

			builder.show();
		}

	};

	/**
	 * Fetches url with a one-connection HTTP client and, on status 200, writes the body to a fixed
	 * subfolder of localPath named after fileName, then opens it: media extensions start
	 * VideoPlayerInlineActivity, anything else goes out as ACTION_VIEW, and a media-scan broadcast
	 * follows. Returns the saved path, or null when nothing was written. statusMessage is always
	 * set for the caller's toast, and a missing peer certificate raises handler code 45.
	 */
	private String downloadToDirectory(boolean allowSelfSignedCerts, String url,
			String localPath, boolean preventToastAlert) {
		HttpClient httpClient = null;


		// Set the certificate error flag to false
		certificateError = false;
		InputStream inputStream = null;

		String localFilePath = null;

		try {
			// mkdir creates only the last folder level, so if localPath itself is missing,
			// createNewFile later throws and the method ends in the catch block with the generic
			// failure text.
			File dir = new File(localPath, "tibbr");
			if (!dir.exists()) {
			    dir.mkdir();
			}

			// set up pool
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes
					.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), 80));
			// This flag is the only difference between the first attempt and the certificate
			// retry: true swaps in TlsSocketFactory for https.
			if (allowSelfSignedCerts) {
				supportedSchemes.register(new Scheme("https", new TlsSocketFactory(),
						443));
			} else {
				// Otherwise https uses the platform default socket factory with the
				// browser-compatible hostname verifier, which lets a wildcard certificate match
				// subdomains.
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				sf.setHostnameVerifier(hostnameVerifier);

				supportedSchemes
						.register(new Scheme("https", sf, 443));
			}

			// set up connection manager
			final HttpParams m_httpParams = new BasicHttpParams();
			// Caps the pool at one connection in total and per route, which fits the single
			// request each call makes.
			m_httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
			m_httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(1));
			m_httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(m_httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(m_httpParams, "utf8");

			//setup HttpClient
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			AuthScope domainAndRealm = new AuthScope( "yourServerHere.com", AuthScope.ANY_PORT);
			Credentials myCredentials = new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere");
			credentialsProvider.setCredentials(domainAndRealm, myCredentials);

			final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					m_httpParams, supportedSchemes);
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);


			// Create a new HttpClient
			httpClient = new DefaultHttpClient(conMgr, m_httpParams);

			// Create HttpGet request to obtain the content
			request = new HttpGet(url);

			// Add auth header if needed
			try {
				// If getAuthHeaders throws, the request goes out without auth headers instead of
				// failing.
				Header[] authHeaders = TibbrUtils.getAuthHeaders();
				request.setHeaders(authHeaders);
			} catch (Exception e) {
			}
			// Execute Request and return input stream and set entity
			HttpResponse response = httpClient.execute(request);

			// Set the response entity - obtain statuscode from the status line
			// of the response
			int statusCode = response.getStatusLine().getStatusCode();
			// Kept in a field so the cleanup in the finally block can consume it.
			this.responseEntity = response.getEntity();

			if (this.responseEntity != null) {
				this.responseStream = null;
				try {
					this.responseStream = this.responseEntity.getContent();

					// Handle HTTP error
					if (statusCode != 200) {
						// Try to read a JSON error out
						String responseValue = null;

						// For a non-200 status, the whole body is read with line breaks dropped
						// and parsed as JSON; a non-null "error" value becomes statusMessage, so a
						// 404 with body {"error":"Not found"} toasts "Not found". A body that is
						// not JSON or has no "error" key falls through to the generic
						// not-downloaded text.
						try {
							// Read in the error stream
							BufferedReader br = new BufferedReader(
									new InputStreamReader(this.responseStream));
							StringBuilder sb = new StringBuilder();
							String inputLine;
							while ((inputLine = br.readLine()) != null) {
								sb.append(inputLine);

							}
							responseValue = sb.toString();

							// Try to get JSON and extract an error from it
							JSONObject errorsObject = null;

							// set the failure message
							errorsObject = new JSONObject(responseValue);
							if (!errorsObject.isNull("error")) {
								statusMessage = errorsObject.getString("error");
								// Keep the server's error message
								preventToastAlert = false;
								// Returning here still runs both finally blocks, so the stream is
								// closed and the entity consumed, but the media-scan broadcast
								// further down is skipped.
								return localFilePath;
							}
						} catch (Exception e) {
							// fall back to the generic error message
						}
						statusMessage = context
								.getResources()
								.getString(
										R.string.file_has_not_been_downloaded_error_text);
						Log.w("ImageDownloader", "Error " + statusCode
								+ " while retriving bitmap from " + url);
						return localFilePath;
					}

					String stringUrl = localPath + "/tibbr";
					File store = new File(stringUrl, fileName);
					// createNewFile returns false for an existing file and the stream below then
					// overwrites it, so the confirm dialog in startDownload is the only guard
					// against replacing a copy.
					store.createNewFile();
					localFilePath = store.getAbsolutePath();

					FileOutputStream writeThis = new FileOutputStream(store);
					try {
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						byte[] buffer = new byte[1024];
						int length = -1;

						inputStream = this.responseStream;
						while ((length = inputStream.read(buffer)) != -1) {
							writeThis.write(buffer, 0, length);
						}
					} finally {
						// Closing in finally releases the file even when a read fails; that
						// exception then reaches the outer catch, which sets the generic failure
						// text.
						writeThis.close();
					}

					// Set the status message
					statusMessage = context
							.getResources()
							.getString(
									R.string.file_has_been_downloaded_sucessfully_text);

					String lowerName = fileName.toLowerCase();
					if(lowerName.endsWith(".mp4")||lowerName.endsWith(".avi")||lowerName.endsWith(".mpg")||
							lowerName.endsWith(".mov")||lowerName.endsWith(".mp3")||lowerName.endsWith(".wav")||lowerName.endsWith(".3gp")){
						//start video player activity
						Intent i = new Intent(context,VideoPlayerInlineActivity.class);
						 i.putExtra( "fileName","file://"+ store );
						 startActivity( i );

					}else{
						//open Docs
						// Open downloaded file
						Uri path = Uri.parse("file://" + store);
						// No MIME type is set, so resolution depends only on the file URI; if no
						// activity matches, statusMessage is replaced with a message naming the
						// extension.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(path);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// The extension runs from the last dot to the end: "report.xyz" gives
							// ".xyz", while a name with no dot has lastIndexOf -1, which Math.max
							// turns into 0, so the whole name is shown.
							statusMessage = context
									.getResources()
									.getString(
											R.string.no_application_available_to_view_text)
									+ " "
									+ fileName.substring(
											Math.max(fileName.lastIndexOf("."), 0),
											fileName.length())
									+ " "
									+ context.getResources().getString(
											R.string.file_text);

						}
					}
				} finally {
					// Inner cleanup, run before the media scan; the outer finally repeats the
					// close and consume calls and catches anything they throw.
					if (this.responseStream != null) {
						this.responseStream.close();
					}
					this.responseEntity.consumeContent();
				}

				// make it visible in the gallery
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				// Reached only after the file was written, so localFilePath is set here.
				Uri contentUri = Uri.fromFile(new File(localFilePath));
				mediaScanIntent.setData(contentUri);
				context.sendBroadcast(mediaScanIntent);

			}

		} catch (Exception exception) {

			// abort the request
			if (this.request != null) {
				// Aborting releases the connection held by a request that failed partway through.
				this.request.abort();
			}

			// Set the status message - if not a toast error message
			if (preventToastAlert) {
				statusMessage = context
						.getResources()
						.getString(
								R.string.file_has_not_been_downloaded_error_text);
			}

			// Print the stacktrace for logging
			exception.printStackTrace();

			// Check for a missing peer certificate
			if (exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")) {

				// Set the certificate error flag to true
				certificateError = true;
				// Certificate trouble is recognised only by this text in the exception message;
				// code 45 makes the handler offer the download retry on the UI thread.
				handler.sendEmptyMessage(certErrorWhat);
			}

		} finally {
			// Cleanup
			if (this.responseStream != null) {
				// Runs on every path, including the early returns; a stream that was already
				// closed above is closed again here.
				try {
					this.responseStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// Any exception here is printed and ignored, so cleanup never replaces the
				// method's result.
				this.responseEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (httpClient != null) {
				// Each call builds its own client, so its connection manager is shut down here so
				// the pool does not outlive the call.
				httpClient.getConnectionManager().shutdown();
			}

		}
		return localFilePath;

	}

	/**
	 * Targets fileName in a fixed folder on external storage; when that file already exists, the
	 * user confirms before the download overwrites it, otherwise the download starts immediately.
	 * isValidateSslCert true maps to execute(false), the default verifying factory, and false maps
	 * to execute(true).
	 */
	private void startDownload() {

		File sdCard = Environment.getExternalStorageDirectory();

		try {
			// A null fileName makes this File constructor throw; the exception is swallowed and
			// localFile keeps its previous value (null on first use), so the download starts
			// without a prompt.
			File dir = new File(sdCard.getPath() + "/tibbr/", fileName);
			localFile = dir;
		} catch (Exception e) {
		}
		if (localFile != null && localFile.exists()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage(context.getResources().getString(
					R.string.file_exists_download_text));
			alert.setPositiveButton(
					context.getResources().getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (AppSettings.isValidateSslCert()) {
								new DownloadFileTask().execute(false);
							} else {
								new DownloadFileTask().execute(true);
							}
							dialog.dismiss();
						}
					});
			alert.setNegativeButton(
					context.getResources().getString(
							R.string.cancel_text_capital_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			// The negative button only dismisses, so nothing is downloaded.
			alert.show();

		} else {
			if (AppSettings.isValidateSslCert()) {
				new DownloadFileTask().execute(false);
			} else {
				new DownloadFileTask().execute(true);
			}
		}
	}

	/**
	 * Uses the same mapping as startDownload: certificate validation on sends false, off sends
	 * true.
	 */
	private void shareFile() {
		new ShareFileTask()
				.execute(AppSettings.isValidateSslCert() ? false : true);

	}

	/**
	 * Shows a "downloading" toast, downloads into the external storage root through
	 * downloadToDirectory on a worker thread, then shows the resulting statusMessage.
	 */
	final class DownloadFileTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(
					context,
					context.getResources().getString(R.string.downloading_text),
					Toast.LENGTH_LONG).show();

		}

		@Override
		protected Object doInBackground(Object... params) {
			// execute must be given exactly one Boolean; anything else fails this cast.
			Boolean allowSelfSignedCerts = (Boolean) params[0];
			String localFilePath = Environment.getExternalStorageDirectory()
					.getPath();
			// preventToastAlert is true, so every exception path ends with the generic failure
			// text; the returned path is not used.
			downloadToDirectory(allowSelfSignedCerts, fileDownloadUrl,
					localFilePath, true);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			// On a certificate error the handler's dialog replaces the toast, and statusMessage
			// then holds only the generic failure text.
			if (!certificateError) {

				Toast.makeText(context, statusMessage, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}


	/**
	 * Downloads the file into a temporary folder through downloadToTemp and, when that succeeds,
	 * opens the system chooser so it can be sent with ACTION_SEND.
	 */
	private final class ShareFileTask extends AsyncTask<Object, Object, Object> {

	@Override
	protected void onPreExecute() {
		Toast.makeText(
				context,
				context.getResources().getString(R.string.please_wait_text),
				Toast.LENGTH_LONG).show();

	}

	@Override
	protected Object doInBackground(Object... params) {
		// do not download File in Shared folder if fileName is missing
		if (fileName != null) {

		Boolean allowSelfSignedCerts = (Boolean) params[0];

		String localFilePath = downloadToTemp(allowSelfSignedCerts, fileDownloadUrl);
		if (localFilePath != null) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + localFilePath));
			// A wildcard MIME type lets the chooser offer any app that accepts a stream.
			shareIntent.setType("*/*");
			startActivity(Intent.createChooser(
					shareIntent,
					getResources().getString(R.string.share_text)));
		}}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null && !certificateError) {
			Toast.makeText(context, (String) result, Toast.LENGTH_SHORT).show();
		}

		// errorMessage is filled only from the server's JSON "error" field; null or blank text
		// shows nothing, and other share failures pass silently.
		if (errorMessage != null && errorMessage.trim().length() > 0
				&& !certificateError) {

			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}
}

	/**
	 * Runs the same request setup as downloadToDirectory but saves into a fixed temporary folder
	 * on external storage, opens nothing, sends no media scan and sets no statusMessage. On status
	 * 200 it returns the file's absolute path; any other status returns null, after storing the
	 * server's JSON "error" text in errorMessage when one is present. A missing peer certificate
	 * sends handler code 90, which offers the share retry.
	 */
	final String downloadToTemp(boolean allowSelfSignedCerts, String url) {
		HttpClient httpClient = null;

		String localFilePath = null;

		// Set the certificate error flag to false
		certificateError = false;
		// Cleared so an error from an earlier share is not shown again after this one.
		errorMessage = null;
		InputStream inputStream = null;

		try {
			File dir = new File(Environment.getExternalStorageDirectory().getPath(),
					"tibbrTemp");
			if (!dir.exists()) {
			    dir.mkdir();
			}

			// set up pool
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes
					.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), 80));
			// true registers TlsSocketFactory for https, as in downloadToDirectory.
			if (allowSelfSignedCerts) {
				supportedSchemes.register(new Scheme("https", new TlsSocketFactory(),
						443));
			} else {
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				sf.setHostnameVerifier(hostnameVerifier);

				supportedSchemes
						.register(new Scheme("https", sf, 443));
			}

			// set up connection manager
			final HttpParams m_httpParams = new BasicHttpParams();
			// One connection in total and per route, the same limits as the download path.
			m_httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
			m_httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(1));
			m_httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(m_httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(m_httpParams, "utf8");

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			AuthScope domainAndRealm = new AuthScope( "yourServerHere.com", AuthScope.ANY_PORT);
			Credentials myCredentials = new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere");
			credentialsProvider.setCredentials(domainAndRealm, myCredentials);

			final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					m_httpParams, supportedSchemes);
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);

			// Create a new HttpClient
			httpClient = new DefaultHttpClient(conMgr, m_httpParams);

			// Create HttpGet request to obtain the content
			request = new HttpGet(url);

			// Add auth header if needed
			try {
				// A failure to build the auth headers is ignored and the request is sent without
				// them.
				Header[] authHeaders = TibbrUtils.getAuthHeaders();
				request.setHeaders(authHeaders);
			} catch (Exception e) {
			}
			// Execute Request and return input stream and set entity
			HttpResponse response = httpClient.execute(request);

			// Set the response entity - obtain statuscode from the status line
			// of the response
			int statusCode = response.getStatusLine().getStatusCode();
			this.responseEntity = response.getEntity();

			if (this.responseEntity != null) {
				this.responseStream = null;
				// Unlike downloadToDirectory, this read has no inner try, so a failure in
				// getContent or in reading the error body goes straight to the outer catch.
				this.responseStream = this.responseEntity.getContent();

				// Handle HTTP error
				if (statusCode != 200) {
					// Try to read a JSON error out
					String responseValue = null;

					// Read in the error stream
					BufferedReader br = new BufferedReader(
							new InputStreamReader(this.responseStream));
					// For a non-200 status the body is joined without line breaks and parsed as
					// JSON; a non-null "error" value becomes errorMessage and null is returned,
					// otherwise a warning is logged and null is returned with no message.
					StringBuilder sb = new StringBuilder();
					String inputLine;
					while ((inputLine = br.readLine()) != null) {
						sb.append(inputLine);

					}
					responseValue = sb.toString();

					// Try to get JSON and extract an error from it
					JSONObject errorsObject = null;

					try {
						errorsObject = new JSONObject(responseValue);
						if (!errorsObject.isNull("error")) {
							errorMessage = errorsObject.getString("error");
							// The finally block still runs, closing the stream, consuming the
							// entity and shutting down the client.
							return localFilePath;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Log.w("ImageDownloader", "Error " + statusCode
							+ " while retriving bitmap from " + url);

				} else {
					// Each share writes fileName into the same temporary folder, replacing any
					// earlier copy without asking.
					File tempFile = new File(dir, fileName);

					localFilePath = tempFile.getAbsolutePath();

					FileOutputStream writeThis = new FileOutputStream(tempFile);
					try {
						byte[] buffer = new byte[1024];
						int length = -1;

						inputStream = this.responseStream;
						// Copies in 1024-byte chunks until read returns -1.
						while ((length = inputStream.read(buffer)) != -1) {
							writeThis.write(buffer, 0, length);
						}
					} finally {
						writeThis.close();
					}

				}

			}

		} catch (Exception exception) {

			// abort the request
			if (this.request != null) {
				// Aborting releases the connection of a request that failed partway through.
				this.request.abort();
			}

			// Print the stacktrace for logging
			exception.printStackTrace();

			// Check for a missing peer certificate
			if (exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")) {

				// Set the certificate error flag to true
				certificateError = true;
				// Code 90 makes the handler offer to rerun ShareFileTask rather than the download.
				handler.sendEmptyMessage(90);

			}

		} finally {
			// Cleanup
			if (this.responseStream != null) {
				try {
					this.responseStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				this.responseEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

		}
		return localFilePath;

	}

	/**
	 * Called by the RequestTask started in onCreate with the loaded message; it is cached under
	 * messageId for later visits, and the comments button is enabled only now because its click
	 * reads message.id.
	 */
	@Override
	public void onResult(Message2 msg) {
		message=msg;
		UIFileActivityNew.messageCache.put(messageId, message);
		commentsButton.setEnabled(true);
	}

	@Override
	public void onNetworkChecked(Object result) {

	}

	/**
	 * Builds the screen from the intent extras: fetches the message asynchronously, picks a
	 * preview for the file, and wires the menu actions. Everything after setContentView and the
	 * view lookups runs inside one try block.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files_detail);
		context = this;
		utils = new TibbrUtils(context);
		filePreview = (ImageView) findViewById(R.id.filePreview);
		video= (VideoView)findViewById(R.id.video);

		filesMenuButton = (ImageView) findViewById(R.id.filesMenu);
		commentsButton = (ImageView) findViewById(R.id.commentsMenu);
		filesMenuDrawer = (SlidingDrawer) findViewById(R.id.filesMenuSlidingDrawer);// context
																					// menu
																					// content
																					// container
		cancelContainer = (LinearLayout) findViewById(R.id.cancelContainer);
		shareContainer = (LinearLayout) findViewById(R.id.shareContainer);
		downloadContainer = (LinearLayout) findViewById(R.id.downloadContainer);
		copyContainer = (LinearLayout) findViewById(R.id.copyContainer);

		LinearLayout fileDetailTitleLayout = (LinearLayout) findViewById(R.id.screenTitleBar1);
		// Brings the title bar to the front so it is drawn above the preview and video views.
		fileDetailTitleLayout.bringToFront();

		TextView fileDetailTitle = (TextView) fileDetailTitleLayout
				.findViewById(R.id.screen_title_textView);
		ImageView backButton = (ImageView) fileDetailTitleLayout
				.findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		try {
			// Missing extras give 0 for the id and null for the strings; a null fileName selects
			// the unknown-file icon below.
			messageId = getIntent().getIntExtra(
					"messageId", 0);
			filePreviewUrl = getIntent().getStringExtra(
					"filePreviewUrl");
			fileDownloadUrl = getIntent().getStringExtra(
					"fileDownloadUrl");

			fileName = getIntent().getStringExtra(
					"fileName");

			// Generate the full URL for the request
			String urlStr = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(messageId));

			// Start a RequestTask to perform an HTTP request for the given URL
			RequestTask requestTask = new RequestTask(utils, context);

			// Set the cache policy based on the SSL certificate setting
			if (AppSettings.isValidateSslCert())
				requestTask.cacheEnabled = false;
			else
				requestTask.cacheEnabled = true;

			// Messages are never cached
			requestTask.cacheEnabled = false;

			// Both hooks are set before execute so the result is delivered to onResult; the
			// delegate methods of this class do nothing.
			requestTask.delegate = this;
			requestTask.callback = this;
			requestTask.execute(urlStr);

			// Stays disabled until onResult stores a message, because its click handler
			// dereferences message.
			commentsButton.setEnabled(false);

			if (fileName != null && fileName.trim().length() > 0) {

				fileDetailTitle.setText(fileName);

				// The remote preview is used only when a preview URL is given and the name
				// contains an image extension anywhere, not only at the end, so "photo.jpg.zip"
				// also qualifies.
				if (filePreviewUrl != null && filePreviewUrl.trim().length() > 0
						&& (fileName.toLowerCase().contains(".jpeg")
								|| fileName.toLowerCase().contains(".jpg")
								|| fileName.toLowerCase().contains(".png")
								|| fileName.toLowerCase().contains(".gif") || fileName
								.toLowerCase().contains(".bmp"))) {

					// The loader sends the access token and client key as headers, keeps the image
					// in its file cache but not in memory, and shows the cached bitmap, or the
					// unknown-file icon, as a placeholder while loading.
					BitmapAjaxCallback request = new BitmapAjaxCallback();
					request.header("auth_token", AppSettings.getActiveAccessToken());
					request.header("client_key", AppSettings.getClientKey());

					Bitmap bitmap = null;
					AQuery asyncLoader = new AQuery(this);
				  bitmap = asyncLoader.getCachedImage(filePreviewUrl);
					if(bitmap==null)
						bitmap= BitmapFactory
							.decodeResource(getResources(), R.drawable.ic_plain_unknown_file);
					request.url(filePreviewUrl);
					request.memCache(false)
					.fileCache(true)
					.preset(bitmap);
					// Start load image task
					asyncLoader = new AQuery(filePreview);
					asyncLoader.image(request);

				}

				// The first match wins and the checks use contains, so "a.docx" is caught by
				// ".doc" and "b.xlsx" by ".xls"; ".jpeg" matches none of these checks and gets the
				// unknown icon. This chain also runs for image files, so the icon set here
				// overwrites the placeholder the loader set just above.
				if (fileName.toLowerCase().contains(".pptx")
						|| fileName.toLowerCase().contains(".ppt")) {

					filePreview.setImageResource(R.drawable.ic_plain_ppt_file);

				} else if (fileName.toLowerCase().contains(".doc")
						|| fileName.toLowerCase().contains(".docx")) {

					filePreview.setImageResource(R.drawable.ic_plain_doc_file);

				} else if (fileName.toLowerCase().contains(".txt")) {

					filePreview.setImageResource(R.drawable.ic_plain_txt_file);

				} else if (fileName.toLowerCase().contains(".pdf")) {

					filePreview.setImageResource(R.drawable.ic_plain_pdf_file);

				} else if (fileName.toLowerCase().contains(".xls")
						|| fileName.toLowerCase().contains(".xlsx")) {

					filePreview.setImageResource(R.drawable.ic_plain_xls_file);
				} else if (fileName.toLowerCase().contains(".jpg")) {

					filePreview.setImageResource(R.drawable.ic_plain_jpg_file);
				} else if (fileName.toLowerCase().contains(".gif")) {

					filePreview.setImageResource(R.drawable.ic_plain_gif_file);
				} else if (fileName.toLowerCase().contains(".png")) {

					filePreview.setImageResource(R.drawable.ic_plain_png_file);
				} else if (fileName.toLowerCase().contains(".mp3")) {

					filePreview
							.setImageResource(R.drawable.ic_plain_audio_file);
				} else if (fileName.toLowerCase().contains(".mp4")
						|| fileName.toLowerCase().contains(".flv")
						|| fileName.toLowerCase().contains(".mpeg")
						|| fileName.toLowerCase().contains(".avi")) {

					filePreview
							.setImageResource(R.drawable.ic_plain_video_file);
				} else if (fileName.toLowerCase().contains(".bmp")) {

					filePreview.setImageResource(R.drawable.ic_plain_bmp_file);
				} else if (fileName.toLowerCase().contains(".dtb")) {

					filePreview.setImageResource(R.drawable.ic_plain_dtb_file);
				} else if (fileName.toLowerCase().contains(".dxp")) {

					filePreview.setImageResource(R.drawable.ic_plain_dxp_file);
				} else if (fileName.toLowerCase().contains(".ics")) {

					filePreview.setImageResource(R.drawable.ic_plain_ics_file);
				} else if (fileName.toLowerCase().contains(".mpp")) {

					filePreview.setImageResource(R.drawable.ic_plain_mpp_file);
				} else if (fileName.toLowerCase().contains(".msg")) {

					filePreview.setImageResource(R.drawable.ic_plain_msg_file);
				} else if (fileName.toLowerCase().contains(".vsd")) {

					filePreview.setImageResource(R.drawable.ic_plain_vsd_file);
				} else if (fileName.toLowerCase().contains(".zip")) {

					filePreview.setImageResource(R.drawable.ic_plain_zip_file);
				} else {
					filePreview
							.setImageResource(R.drawable.ic_plain_unknown_file);
				}

			} else {
				// A null or blank file name gets the generic icon.
				filePreview.setImageResource(R.drawable.ic_plain_unknown_file);
			}


			// read message from cache
			if (messageId > 0) {
				// Can yield null when the message was never cached; onResult fills it in once the
				// request returns.
				message = UIFileActivityNew.messageCache
						.get(messageId);

			}

			filesMenuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filesMenuDrawer.animateOpen();
				}
			});

			cancelContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filesMenuDrawer.animateClose();
				}
			});

			copyContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Uses the older android.text ClipboardManager to copy the download URL, then
					// shows it in a confirmation dialog.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(fileDownloadUrl);

					final Dialog dialog = new Dialog(
							FileDetailActivity.this,
							R.style.MyThemeDialogCustom);
					dialog.setContentView(R.layout.dialog_box_copied_link);
					// Touching outside does not close the dialog, so only its OK button or the
					// back key dismisses it.
					dialog.setCanceledOnTouchOutside(false);

					TextView headerText = ((TextView) dialog
							.findViewById(R.id.dialogHeaderTextView));
					headerText.setText(getResources().getString(
							R.string.you_have_copied_this_link_text));
					((TextView) dialog.findViewById(R.id.messagelinkText))
							.setText(fileDownloadUrl);
					Button okeyButton = (Button) dialog
							.findViewById(R.id.okeyButton);
					okeyButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.dismiss();
						}
					});

					dialog.show();

					filesMenuDrawer.animateClose();
				}
			});

			downloadContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Download proceeds only with write-storage permission; otherwise the
					// permission is requested with code 137, and onRequestPermissionsResult
					// restarts the download once it is granted.
					if (PermissionHelper.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						startDownload();
					} else {
						PermissionHelper.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 137, R.string.activity_main_rational_write_media_permission);
					}
					// The drawer closes whether the action started or the permission was
					// requested.
					filesMenuDrawer.animateClose();
				}
			});

			shareContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same pattern for sharing, with request code 138.
					if (PermissionHelper.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						shareFile();
					} else {
						PermissionHelper.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 138, R.string.activity_main_rational_write_media_permission);
					}
					filesMenuDrawer.animateClose();
				}
			});

			commentsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Opens the reply screen for this message with a fixed position and screen
					// tag, and with the reply container closed.
					Intent intent = new Intent(FileDetailActivity.this,
							UIReplyScreen.class);

					Bundle bundle = new Bundle();
					bundle.putInt("position", 2);
					bundle.putInt("messageId", message.id);
					bundle.putBoolean("isOpenReplyContainer", false);
					bundle.putString("screen", "UIFilesApp");

					intent.putExtras(bundle);
					startActivityForResult(intent, 11);

				}
			});

		} catch (Exception e) {
			// An exception anywhere in setup is only printed, and every listener after the failing
			// step stays unattached.
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

	}

	@Override
	public void onRequestFailed(Object errorMessage, IURLRequest request) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 137 and 138 are the request codes used by the download and share buttons.
		switch (requestCode) {
			case 138: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					shareFile();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_post_location_permission_denied, 0);
				}
				break;
			}
			case 137: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startDownload();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_add_event_write_media_permission_denied, 2);
				}
				break;
			}
			default: {
				// Codes this activity did not request go to the default handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
}
