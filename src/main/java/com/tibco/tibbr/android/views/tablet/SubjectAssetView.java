/*
 * Holds the views and shared state of one asset row and opens a file resource after
 * AssetClickListener has set mimeType, fileName and downloadUrl. OpenAssetTask builds the URLs,
 * then in the background either opens a web view or downloads the file through downloadFile and
 * starts a viewer; any error text comes back as a toast. A "No peer certificate" failure in
 * downloadFile posts to the handler, whose dialog either reruns the task with TlsSocketFactory or
 * logs out. The downloadReceiver reacts to DownloadManager completions for downloadId by opening
 * tempFile or posting a notification and a media scan.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.ViewEventListener;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.NotificationHelper;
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
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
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
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Subject asset item view holder
 * 
 *
 */
public class SubjectAssetView {
	
	public Context context;
	public RelativeLayout contentLayout;
	public RelativeLayout progressLayout;
	public ImageView thumbnailView;
	public TextView nameView;
	public TextView sizeView;
	public TextView dateView;
	
    public final String TAG = SubjectAssetView.class.getSimpleName();
    
    public TibbrUtils utils;
	/**
	 * Receives date clicks through ResourceClickListener.
	 */
	ViewEventListener callback;
    public ImageView previewImage;

	/**
	 * Response stream, entity and request are fields so the finally block of downloadFile can
	 * release them; each call overwrites them.
	 */
	private InputStream responseStream;
	
	private String serverError;
	private HttpEntity responseEntity;
	private HttpGet request;
	/**
	 * Static, so notification ids keep advancing across all instances; the receiver keeps them
	 * between 1 and 100.
	 */
	static int notificationId = 0;
	final int requestCode = 34;
	/**
	 * The id the receiver queries and the progress dialog's cancel listener removes.
	 */
	long downloadId;
	DownloadManager downloadManager = null;
	private String errorMessage;
	ProgressDialog progressDialog;
	public ArrayList<FileResource> resources = new ArrayList<FileResource>();
	private File tempFile;
	/**
	 * False makes the receiver open tempFile directly; true makes it post a notification and a
	 * media scan instead.
	 */
	private boolean openInViewer;
	String mimeType;
	String fileName;
	String downloadUrl;
	
	

	/**
	 * On each completion broadcast it queries downloadId, dismisses the progress dialog, and acts
	 * only when the first row reports STATUS_SUCCESSFUL. Any exception thrown inside is caught and
	 * printed.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
			Log.i("uiTabsubjvwhldr", "+++inside on receive ++++++");
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(downloadId);

			Cursor c = downloadManager.query(q);

			if(progressDialog != null) {
				progressDialog.dismiss();
			}

			if (c.moveToFirst()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (DownloadManager.STATUS_SUCCESSFUL == status) {

					if (!openInViewer) {

						Intent iIntent = new Intent(Intent.ACTION_VIEW);
						iIntent.setDataAndType(Uri.parse("file://" + tempFile), mimeType);
						iIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						try {
							SubjectAssetView.this.context.startActivity(iIntent);
						} catch(Exception activityNotFoundException) {
							errorMessage = SubjectAssetView.this.context.getResources()
									.getString(R.string.no_application_available_to_view_text) + " " +
									fileName.substring(Math.max(fileName.lastIndexOf("."), 0), fileName.length()) + " " +
									SubjectAssetView.this.context.getResources().getString(R.string.file_text);

							Toast.makeText(SubjectAssetView.this.context,
									errorMessage, Toast.LENGTH_LONG).show();
						}


					}

					else {

						// Keeps ids in 1..100: 99 becomes 100, and 100 resets to 0 and then
						// becomes 1.
						if (notificationId == 100) {
							notificationId = 0;
						}

						notificationId = notificationId + 1;

						Intent fileIntent = new Intent(SubjectAssetView.this.context, showDownlodedFile.class);
						fileIntent.putExtra("filetype", mimeType);
						// The notification's path is built from external storage plus "/tibbr/"
						// and fileName, not from tempFile.
						fileIntent.putExtra("filepath", Environment.getExternalStorageDirectory().getPath() + "/tibbr/" + fileName);

						// Using notificationId as the request code keeps the PendingIntents apart,
						// so each notification opens its own file extras until an id is reused.
						PendingIntent contentIntent = PendingIntent.getActivity(SubjectAssetView.this.context, notificationId,
								fileIntent, 0);

						NotificationManager notificationManager = (NotificationManager) SubjectAssetView.this.context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						Notification notification = NotificationHelper.buildDownloadNotification(SubjectAssetView.this.context, fileName, contentIntent);

						notificationManager.notify(notificationId, notification);

						// ask the media scanner to index the file

						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

						mediaScanIntent.setData(Uri.fromFile(tempFile));

						SubjectAssetView.this.context.sendBroadcast(mediaScanIntent);
					}
				}
			}
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * Inline URL set by onPreExecute for web views and cleared by onPostExecute.
	 */
	private String pendingUrl = "";
	public  SubjectAssetView(Context context, ViewEventListener callback) {
		this.context = context;
		this.callback = callback;
		this.utils = new TibbrUtils(context);
	}
	
	
	/**
	 * Absolute downloadUrl without the disposition parameter; this is what downloadFile fetches.
	 */
	String inlineUrl = "";
	/** Listener for the date view: hands the resource to the view event listener. */
	public final View.OnClickListener clickListenerDate(View itemView, FileResource resource) {
		return new ResourceClickListener(this, itemView, resource);
	}

	/** Listener for the row: downloads or opens the resource. */
	public final View.OnClickListener clickListenerContainer(FileResource resource) {
		return new AssetClickListener(this, resource);
	}

	/**
	 * Float division, so 1536 bytes gives 1.5 rather than 1.
	 */
	public static float toKilobytes(int bytes) {
		return (bytes / 1024f);
	}
	/**
	 * Reset in onPreExecute and returned by openAsset as the toast text.
	 */
	String errorText = null;

	/**
	 * Raw AsyncTask whose first argument must be a Boolean; it becomes useTlsSocketFactory in
	 * downloadFile.
	 */
	final class OpenAssetTask extends AsyncTask {

		@Override
		protected final void onPreExecute() {
			errorText = null;
			// build url
			SubjectAssetView.this.pendingUrl = TibbrUtils.buildFullUrl(downloadUrl
			+ (downloadUrl != null && downloadUrl.contains("?") ? "&" : "?") + "disposition=inline");
			
			// Example: downloadUrl "/a?x=1" gives pendingUrl from "/a?x=1&disposition=inline" and
			// inlineUrl from "/a?x=1".
			SubjectAssetView.this.inlineUrl = TibbrUtils.buildFullUrl(downloadUrl);

			// progressLayout may be unset; when present it is raised and shown while the task
			// runs.
			if (progressLayout != null) {
				progressLayout.bringToFront();
				progressLayout.setVisibility(View.VISIBLE);
			}
		}


		/**
		 * Chooses by lowercase substring of mimeType in this order: "text" opens pendingUrl in a
		 * web view, "application", "image", "audio" or "video" download and open locally, and
		 * anything else opens the web view. Example: "image/jpeg" downloads, "message/rfc822" uses
		 * the web view. A null mimeType does nothing and returns null.
		 */
		private String openAsset(Object[] p1) {
			if (SubjectAssetView.this.mimeType != null) {
				if (SubjectAssetView.this.mimeType.toLowerCase().contains("text")) {

					TibbrUtils.openWebView(SubjectAssetView.this.pendingUrl,
							SubjectAssetView.this.context);

				} else if (SubjectAssetView.this.mimeType.toLowerCase().contains("application") ||
						SubjectAssetView.this.mimeType.toLowerCase().contains("image")
						|| SubjectAssetView.this.mimeType.toLowerCase().contains("audio") ||
						SubjectAssetView.this.mimeType.toLowerCase().contains("video")) {
					// A null path means the download failed; serverError, possibly null, becomes
					// the message.
					String fziel = downloadFile((Boolean) p1[0], inlineUrl);
					if (fziel == null) {
						errorText = serverError;
					}
					if (fziel != null) {

						Intent iIntent = new Intent(Intent.ACTION_VIEW);


						// Any MIME type containing "png" is opened as "image/png".
						if (SubjectAssetView.this.mimeType.toLowerCase().contains("png")) {
							iIntent.setDataAndType(Uri.parse("file://" + fziel), "image/png");
						} else {
							iIntent.setDataAndType(Uri.parse("file://" + fziel), SubjectAssetView.this.mimeType);
						}
						iIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							SubjectAssetView.this.context.startActivity(iIntent);

							try {
								ExifInterface exif = new ExifInterface(fziel);
								exif.setAttribute(ExifInterface.TAG_ORIENTATION, "90");

							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch(ActivityNotFoundException activityNotFoundException) {
							// Same extension extraction as in the receiver.
							errorText = context.getResources()
									.getString(R.string.no_application_available_to_view_text) + " " +
									fileName.substring(Math.max(fileName.lastIndexOf("."), 0), fileName.length()) + " " +
									context.getResources().getString(R.string.file_text);
						}
					}
				} else {
					TibbrUtils.openWebView(SubjectAssetView.this.pendingUrl,
							SubjectAssetView.this.context);
				}
			}

			// Null means onPostExecute shows no toast.
			return errorText;
		}

		@Override
		protected final Object doInBackground(Object[] p1) {
			return (openAsset(p1));

		}

		@Override
		protected final void onPostExecute(Object result) {

			// This local shadows the errorText field and holds the value openAsset returned.
			String errorText = (String) result;

			if (progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
			}

			if (errorText != null) {
				Toast.makeText(SubjectAssetView.this.context, errorText,
						Toast.LENGTH_SHORT).show();
			}

			// Cleared so the next run builds fresh URLs.
			SubjectAssetView.this.pendingUrl = "";
			SubjectAssetView.this.inlineUrl = "";
		}
	}



	/**
	 * Message code for the handler, also passed to the dialog to select the retry.
	 */
	int certificateErrorCode = 675645;

	private boolean certificateError;

	
	/**
	 * Fetches url into a new temp file under external storage "tibbrTemp" and returns its absolute
	 * path, or null on a non-200 status, a missing entity or any exception. For non-200 responses
	 * a JSON "error" value is stored in serverError. Resetting certificateError and serverError
	 * first keeps an earlier failure from carrying over.
	 */
	final String downloadFile(boolean useTlsSocketFactory, String url) {
		String fziel = null;
		certificateError = false;
		serverError = null;
		FileOutputStream fos = null;
		ClientConnectionManager conMgr = null;

		try {
			//check and create folder if not exists
			File fileDir = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");

			if (!fileDir.exists()) {
				// mkdir creates only this one directory level.
				fileDir.mkdir();
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// True registers TlsSocketFactory for https on port 443; false registers the library
			// factory with browser-compatible hostname verification.
			if (useTlsSocketFactory) {
				schemeRegistry.register(new Scheme("https",
						new TlsSocketFactory(), 443));
			} else {
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				org.apache.http.conn.ssl.SSLSocketFactory factory = org.apache.http.conn.ssl.SSLSocketFactory
						.getSocketFactory();
				factory.setHostnameVerifier(hostnameVerifier);
				schemeRegistry
						.register(new Scheme("https", factory, 443));
			}

			// One connection in total and per route, no Expect: 100-continue, HTTP/1.1 with UTF-8
			// content.
			HttpParams params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");

			AuthScope scope = new AuthScope("yourServerHere.com", AuthScope.ANY_PORT);
			Credentials cred = new UsernamePasswordCredentials("YourUserNameHere",
					"UserPasswordHere");
			BasicCredentialsProvider provider = new BasicCredentialsProvider();
			provider.setCredentials(scope, cred);


			// Created per call and shut down in finally.
			conMgr = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			HttpContext context = new BasicHttpContext();
			context.setAttribute(ClientContext.CREDS_PROVIDER, provider);
			DefaultHttpClient client = new DefaultHttpClient(conMgr,
					params);

			request = new HttpGet(url);
			try {
				// Failures while adding auth headers are ignored and the request is still sent.
				request.setHeaders(TibbrUtils.getAuthHeaders());
			} catch (Exception e) {

			}
			HttpResponse response = client.execute(request);

			final int resCode = response.getStatusLine().getStatusCode();
			responseEntity = response.getEntity();
			if (responseEntity != null) {
				responseStream = null;
				responseStream = responseEntity.getContent();
				// Error bodies are read as JSON; a non-JSON body throws, which the catch below
				// turns into a null result with no serverError.
				if (resCode != 200) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(
									responseStream));
					StringBuilder builder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}

					JSONObject object = new JSONObject(
							builder.toString());
					if (!object.isNull("error")) {
						serverError = object.getString("error");
					} else {
						Log.w("ImageDownloader", "Error " + resCode
								+ " while retriving bitmap from " + url);
					}

				} else {
					// The suffix is the extension with its dot, e.g. "a.pdf" gives ".pdf"; a name
					// without a dot passes null, and createTempFile then uses ".tmp".
					final File file = File.createTempFile("TempFile",
						fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : null, fileDir);
					fziel = file.getAbsolutePath();

					fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len1 = 0;

					// Copies in 1 KB chunks until read returns -1.
					while ((len1 = responseStream.read(buffer)) != -1) {
						fos.write(buffer, 0, len1);
					}

					fos.close();

				}
			}
			
		} catch (Exception e) {
			// Any failure clears the path and aborts the request so its connection is released.
			fziel = null;
			if (request != null) {
				request.abort();
			}
			e.printStackTrace();
			// Only exception text containing "No peer certificate" triggers the dialog, sent
			// through the handler rather than shown from the background thread.
			if (e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
				certificateError = true;
				handler.sendEmptyMessage(certificateErrorCode);
			}

		} finally {
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				// Releases any remaining content; failures here are printed and ignored.
				responseEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conMgr != null) {
				conMgr.shutdown();
			}
		}

		return fziel;
	}


	/**
	 * Bound to the looper of the thread that constructs this object; only certificateErrorCode
	 * messages do anything.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == certificateErrorCode) {
				showCertificateDialog(certificateErrorCode);
			}
		};
	};

	/**
	 * The dialog can't be cancelled, forcing a choice: yes reruns OpenAssetTask with true
	 * (TlsSocketFactory) on the current mimeType and downloadUrl, no logs the user out.
	 */
	private void showCertificateDialog(int code) {

		final int messageCode = code;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);

		builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (messageCode == certificateErrorCode) {
							new OpenAssetTask().execute(true);

						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						TibbrUtils.logout(context);
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
}
