/*
 * Binds a file resource or attachment model to a thumbnail ImageView and opens the item when the
 * thumbnail is clicked. Binding picks a static icon or starts a remote image load, chosen by MIME
 * type. On click, images go to a tablet preview screen, ".mp3" types go to an audio player, and
 * everything else goes to OpenFileTask. That task derives the URLs in onPreExecute, then opens a
 * web view or calls downloadFile and an ACTION_VIEW intent in the background, and reports errors
 * in onPostExecute. A "No peer certificate" failure in downloadFile posts certificateErrorCode to
 * the handler, whose dialog either retries in self-signed mode or logs out.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.tablet.PopularPhotosAndVideosFragment;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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
import org.json.JSONObject;

/**
 * Shows an attachment thumbnail and opens the attachment when it is clicked.
 */
public class AttachmentView {

    /** for displaying attached file. */
    public ImageView thumbnail;
    
    /** Context. */
    Context context;
    
    /** File Helper. */
    TibbrUtils fileHelper;
    
    /** Instance FileResource. */
    private FileResource resourceModel;
    
    /** Instance Asset. */
    private Attachment assetModel;
    
    /** url for downloading the file. */
    String viewUrl;
    
    /**Mime type.*/
    public String mimeType;
    
    /**Content Url.*/
    public String fileUrl;
    
    /**Image URl.*/
    String imageUrl;
    
    /**Error message to display.*/
    String errorMessage;
    
    /** url for inline preview of the file. */
    private String previewUrl;
    
    /** Input stream. */
    private InputStream responseStream;
    
    /** Log tag constant. */
    private final String logTag = AttachmentView.class.getSimpleName();
    
    /** HttpGet. */
    private HttpGet request;
    
    /** HttpEntity. */
    private HttpEntity entity;
    
    /** Error text returned by the server. */
    private String errorText;
    
    /** Self signed certificate failed flag.*/
    private boolean certificateFailed;
    
    /** Certificate error code. */
    protected int certificateErrorCode = 99;
    
    /** Loading container. */
    private RelativeLayout progressView;
    
    /**
     * Constructor.
     * @param context Context
     */
    public AttachmentView(final Context context) {
        // Fields such as mimeType, fileUrl, errorMessage and certificateFailed are shared between
        // binding, the task and the handler, so bindAttachment must have run before a click starts
        // OpenFileTask.
        this.context = context;
        // The progress container is read once from a static field on the fragment and may be null,
        // so every use below is null-checked.
        progressView = PopularPhotosAndVideosFragment.loadingContainer;
    }

    /**
     * Background thread for downloading file.
     */
    final class OpenFileTask extends AsyncTask {
        /**
         * Opens the file, downloading it first when needed.
         * @param params object variable arguments
         * @return error message, or null
         */
        private String openFile(Object... params) {
              // With no MIME type nothing is opened, and the returned errorMessage is the null
              // that onPreExecute set.
              if (mimeType != null) {
                // Order matters: "text" is tested first, so a type such as "text/plain" always
                // opens previewUrl in a web view, even if it also contains one of the words tested
                // next.
                if (mimeType.toLowerCase().contains("text")) {
                    TibbrUtils.openWebView(previewUrl, context);
                } else if (mimeType.toLowerCase().contains("application") || mimeType.toLowerCase().contains("image")
                        || mimeType.toLowerCase().contains("audio") || mimeType.toLowerCase().contains("video")) {
                    // params[0] is the Boolean passed to execute(): true when SSL validation is
                    // off in AppSettings, or when the user chose retry in the certificate dialog.
                    Boolean selfSignedCertificate = (Boolean) params[0];
                    String uri = downloadFile(selfSignedCertificate, viewUrl);
                    // On a failed download errorMessage may still be null; onPostExecute then
                    // falls back to the server's errorText.
                    if (uri == null) {
                         return errorMessage;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Any type containing "png" is handed to the viewer as "image/png"; other
                    // types are passed through as received.
                    if (mimeType.toLowerCase().contains("png")) {
                        intent.setDataAndType(Uri.parse("file://" + uri), "image/png");
                    } else {
                        intent.setDataAndType(Uri.parse("file://" + uri), mimeType);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        context.startActivity(intent);
                        try {
                            // This runs only after startActivity succeeds; an IOException while
                            // reading the file's EXIF data is printed and does not affect the
                            // open.
                            ExifInterface intff = new ExifInterface(uri);
                            intff.setAttribute(ExifInterface.TAG_ORIENTATION, "90");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (ActivityNotFoundException e) {
                        // The type shown in the message is the part from the last dot, e.g.
                        // "application/vnd.ms-excel" gives ".ms-excel"; with no dot Math.max turns
                        // -1 into 0 and the whole type is used.
                        errorMessage = context.getResources().getString(R.string.no_application_available_to_view_text) + " " +
                                mimeType.substring(Math.max(mimeType.lastIndexOf("."), 0), mimeType.length()) + " " +
                                context.getResources().getString(R.string.file_text);
                    }
                } else {
                    // Types that contain none of text, application, image, audio or video fall
                    // back to the inline preview in a web view.
                    TibbrUtils.openWebView(previewUrl, context);
                }
              } 
          // The value returned here becomes the result argument of onPostExecute.
          return errorMessage;
        }
        
        /**
         * Executes on background thread.
         * 
         * @param params params
         * @return Object
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // This runs off the UI thread, so the network download in downloadFile does not block
            // the interface.
            return openFile(params);
        }

        /**
         * Shows Toast when error occurs in downloading of file.
         * @param result Message
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // The result is either null or the String built in openFile, so the cast holds.
            String message = (String) result;
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // While certificateFailed is set, both toasts are suppressed because the certificate
            // dialog reports that failure instead.
            if (message != null && !certificateFailed) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } else if (message == null && errorText != null && errorText.length() > 0 && !certificateFailed) {
                Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
            }
            // The URLs are cleared after each run; the next onPreExecute rebuilds them from
            // fileUrl.
            previewUrl = "";
            viewUrl = "";
        }
        
        
        /**
         *
         * {@inheritDoc}
         */
        @Override
        protected final void onPreExecute() {
            // Errors are reset on the UI thread before each run so a previous failure is not
            // toasted again.
            errorMessage = null;
            errorText = null;
            // A query separator is chosen from fileUrl: "/files/1" becomes
            // "/files/1?disposition=inline", and "/files/1?v=2" becomes
            // "/files/1?v=2&disposition=inline", before buildFullUrl is applied.
            previewUrl = TibbrUtils.buildFullUrl(
                    fileUrl + (fileUrl != null && fileUrl.contains("?") ? "&" : "?") + "disposition=inline");
            viewUrl = TibbrUtils.buildFullUrl(fileUrl);
            // The spinner is raised above sibling views so it stays visible over the content while
            // the file opens.
            if (progressView != null) {
                progressView.bringToFront();
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Handler for certificate error.
     */
    public Handler handler = new Handler() {
        
        /**
         * Handles message to be displayed to user.
         *
         * @param message message
         */
        @Override
        public final void handleMessage(final Message message) {
            // Only certificateErrorCode (99) is acted on. downloadFile sends it from the
            // background thread, and this Handler, created with the constructing thread's looper,
            // shows the dialog on that thread.
            if (message.what == certificateErrorCode) {
                createDialog(certificateErrorCode);
            }
        }
    };
    
    /**
     * 
     * Create dialog asking whether to continue despite a server certificate error.
     * 
     * @param code The error code.
     * @return Dialog
     */
    protected Dialog createDialog(final int code) {
        // The code parameter is handed to CertificateRetryListener, which reruns OpenFileTask only
        // when it equals certificateErrorCode.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // The dialog cannot be dismissed by back or outside taps, so the user must either retry or
        // log out.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
        dialogBuilder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
        // Yes starts a new OpenFileTask with true, i.e. the TlsSocketFactory path in downloadFile.
        dialogBuilder.setPositiveButton(context.getString(R.string.yes_button),
                new CertificateRetryListener(this, code));
        // No calls TibbrUtils.logout with this view's context and dismisses the dialog.
        dialogBuilder.setNegativeButton(context.getString(R.string.no_text_button),
                new CertificateCancelListener (this));

        AlertDialog alert = dialogBuilder.create();
        alert.show();

        return alert;
    }
    
    /**
     * Downloads a file into the temporary folder.
     * @param selfSignedCertificate Boolean whether self signed certificate server or not
     * @param src source URL of file to be downloaded
     * @return path of the downloaded file, or null
     */
    final String downloadFile(final boolean selfSignedCertificate, final String src) {
    	// The flag is reset on every call, so a certificate failure from an earlier download does
    	// not hide later toasts.
    	certificateFailed = false;
    	File tempPath = null;
    	String filePath = null;
    	ThreadSafeClientConnManager manager = null;
    	OutputStream out = null;
        try {
            // Downloads go to a temp folder under external storage, which is created when it does
            // not exist yet.
            tempPath = new File(Environment.getExternalStorageDirectory().getPath(),
                                    "tibbrTemp");
            if (!tempPath.exists()) {
                tempPath.mkdir();
            }
        	
        	HttpClient client = new DefaultHttpClient();
        	SchemeRegistry scheme = new SchemeRegistry();
        	String scheme1 = "http";
        	// Plain HTTP is registered on port 80; HTTPS is registered on 443 below, with a
        	// factory chosen by the caller's flag.
        	scheme.register(new Scheme(scheme1, PlainSocketFactory.getSocketFactory(), 80));
            // Creating and registering a new HTTPS socket factory.
            if (selfSignedCertificate) {
                // With selfSignedCertificate true, HTTPS connections are built by TlsSocketFactory
                // instead of the default SSL factory.
                TlsSocketFactory slsFactory = new TlsSocketFactory();
                scheme.register(new Scheme("https", slsFactory, 443));
            } else {
                // Otherwise the default factory is used with the browser-compatible hostname
                // verifier.
                X509HostnameVerifier hostNameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
                factory.setHostnameVerifier(hostNameVerifier);
                scheme.register(new Scheme("https",  factory, 443));
            }
            HttpParams httpParams = new BasicHttpParams();
            // The pool allows one connection in total and one per route, which is enough for the
            // single GET below.
            httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
            httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(1));
            // Disabling Expect: 100-continue makes the request go out without waiting for an
            // interim response.
            httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            // Requests use HTTP/1.1 with a "utf8" content charset.
            HttpProtocolParams.setContentCharset(httpParams, "utf8");
            // Credentials provider
    	    CredentialsProvider MyProvider = new BasicCredentialsProvider(); 

    	    MyProvider.setCredentials(
                    new AuthScope("yourServerHere.com", -1),
                    new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
    	    
            // The manager owns the socket connections for this call and is shut down in the
            // finally block.
            manager = new ThreadSafeClientConnManager(httpParams, scheme);

            // Local context holding the credentials provider; it is not passed to the request.
            BasicHttpContext localContext = new BasicHttpContext();
            localContext.setAttribute("http.auth.credentials-provider",MyProvider);

            client = new DefaultHttpClient(manager, httpParams);
            // The request is kept in a field so the catch block can abort it.
            request = new HttpGet(src);
            try {
                // If building the auth headers throws, the exception is swallowed and the GET is
                // sent without them.
                request.setHeaders(TibbrUtils.getAuthHeaders());
            } catch (Exception e) {
            }
            HttpResponse httpResponse = client.execute(request);
            
            int status = httpResponse.getStatusLine().getStatusCode();
            entity = httpResponse.getEntity();
            if (entity != null) {
              // Every exit path below relies on the finally block to close this stream and consume
              // the entity.
              responseStream = null;
              responseStream = entity.getContent();
              // On failure read the JSON error body
              if (status != HttpStatus.SC_OK) {
                  BufferedReader buff = new BufferedReader(new InputStreamReader(responseStream));
                  StringBuilder sBuilder = new StringBuilder();
                  String line = "";
                  while ((line = buff.readLine()) != null) {
                      sBuilder.append(line);
                  }
                  JSONObject jRaw = new JSONObject(sBuilder.toString());
                  if (!jRaw.isNull("error")) {
                      // This server message is what onPostExecute toasts when openFile returns no
                      // message of its own.
                      errorText = jRaw.getString("error");
                  } else {
                      Log.w("ImageDownloader", "Error " + status + " while retriving bitmap from " + src);
                  }
                  // The return value goes through the finally block, which still closes the stream
                  // and shuts down the manager.
                  return null;
              }
              File tempFile = File.createTempFile("TempFile", mimeType.lastIndexOf(".") >= 0 ? mimeType.substring(mimeType.lastIndexOf("."), mimeType.length()) : null, tempPath);
              filePath = tempFile.getAbsolutePath();
              out = new FileOutputStream(tempFile);
              // The body is copied in 1 KB chunks until read returns -1 at end of stream.
              byte buf[] = new byte[1024];
              int len;
              while ((len = responseStream.read(buf)) != -1) {
                  out.write(buf, 0, len);
              }
              out.close();
              // Setting out to null after closing keeps the finally block from closing it a second
              // time.
              out = null;
              return filePath;
            }
        } catch (Exception e) {
            // Any failure (network, parsing, file I/O) yields null, and the request is aborted so
            // its connection is released.
            filePath = null;
            if (request != null) {
                request.abort();
            }
            e.printStackTrace();
            // Only a message containing "No peer certificate" counts as a certificate failure; it
            // silences the toast and asks the handler to show the retry dialog.
            if (e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
                certificateFailed = true;
                handler.sendEmptyMessage(certificateErrorCode);
            }
        } finally {
            // Cleanup runs on every path, and each step catches its own exception so the later
            // steps still run.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                entity.consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (manager != null) {
                manager.shutdown();
            }
        }
        // This return is reached only when the entity was null or an exception occurred, so
        // filePath is null here.
        return filePath;
    }
    
    /**
     * Binds attachment model to the thumbnail view.
     * @param convertView view to be used as list item.
     * @param attachmentData attachment data
     * @param imageLoader Image Loader
     */
    public final void bindAttachment(final View convertView,
            final Object attachmentData, final AQuery imageLoader) {

        try {
            // The helper is created before anything else, so the outer catch can use it to report
            // failures.
            fileHelper = new TibbrUtils(context);
            // For null data, or a type that is neither FileResource nor Attachment, mimeType and
            // fileUrl keep the values from the previous binding.
            if (attachmentData != null) {
                if (attachmentData instanceof FileResource) {
                        resourceModel = (FileResource) attachmentData;
                        assetModel = null;
                        mimeType = resourceModel.fileContentType;
                        fileUrl = resourceModel.url;
                } else if (attachmentData instanceof Attachment) {
                        assetModel = (Attachment) attachmentData;
                        resourceModel = null;
                        mimeType = assetModel.contentType;
                        fileUrl = assetModel.originalLocation; 
                }
            } 

            // imgLoader is used only to fetch the cached placeholder bitmap; each image request
            // goes through a fresh AQuery on the thumbnail.
            AQuery imgLoader = imageLoader.id(convertView);
            try {
                // A null mimeType throws here, and the inner catch prints it, leaving the
                // thumbnail unchanged.
                if (mimeType.contains("image")) {
                    // JPEG attachments without a URL get a static icon; otherwise the image itself
                    // is loaded.
                    if (mimeType.contains("jpg") || mimeType.contains("jpeg")) {
                        if (fileUrl == null) {
                            thumbnail.setImageResource(R.drawable.ic_jpg_file);
                        } else {
                            /* send an asynchronous image request to the network */
                            imageUrl = TibbrUtils.buildFullUrl(fileUrl);

                            if (imageUrl != null) {

                                // The placeholder drawable is shown while loading, through preset
                                // below.
                                Bitmap placeholder = imgLoader.getCachedImage(
                                        R.drawable.ic_missing_people_image_medium);

                                // The request carries the auth_token and client_key headers. It
                                // skips the memory cache but uses the file cache, and shows the
                                // fallback drawable if loading fails.
                                BitmapAjaxCallback req = new BitmapAjaxCallback();
                                req.header("auth_token",
                                        AppSettings.getAuthToken());
                                req.header("client_key",
                                        AppSettings.getClientKey());
                                req.url(imageUrl);
                                BitmapAjaxCallback configured = req.memCache(false)
                                        .fileCache(true);
                                configured.fallback(R.drawable.ic_missing_people_image_medium);
                                configured.preset(placeholder);

                                /* load the image into the thumbnail */
                                new AQuery(thumbnail).image(req);
                            }

                        } 
                    } else if (mimeType.contains("gif")) {   // GIF file
                        // GIFs are handled the same way as JPEGs: a static icon without a URL,
                        // otherwise a remote load.
                        if (fileUrl == null) {
                            thumbnail.setImageResource(R.drawable.ic_gif_file);
                        } else {
                            /* send an asynchronous image request to the network */
                            imageUrl = TibbrUtils.buildFullUrl(fileUrl);
                            if (imageUrl != null) {
                                Bitmap placeholder = imgLoader.getCachedImage(
                                        R.drawable.ic_missing_people_image_medium);

                                BitmapAjaxCallback req = new BitmapAjaxCallback();
                                req.header("auth_token",
                                        AppSettings.getAuthToken());
                                req.header("client_key",
                                        AppSettings.getClientKey());
                                req.url(imageUrl);
                                BitmapAjaxCallback configured = req.memCache(false)
                                        .fileCache(true);
                                configured.fallback(R.drawable.ic_missing_people_image_medium);
                                configured.preset(placeholder);

                                /* load the image into the thumbnail */
                                new AQuery(thumbnail).image(req);
                            }
                        }
                    } else if (mimeType.contains("png")) {
                        // PNG tests the URL in reverse order to the other formats but gives the
                        // same result: a remote load when a URL exists, otherwise the PNG icon.
                        if (fileUrl != null) { 
                            /* send an asynchronous image request to the network */
                            imageUrl = TibbrUtils.buildFullUrl(fileUrl);

                            if (imageUrl != null) {
                                Bitmap placeholder = imgLoader.getCachedImage(
                                        R.drawable.ic_missing_people_image_medium);

                                BitmapAjaxCallback req = new BitmapAjaxCallback();
                                req.header("auth_token",
                                        AppSettings.getAuthToken());
                                req.header("client_key",
                                        AppSettings.getClientKey());
                                req.url(imageUrl);
                                BitmapAjaxCallback configured = req.memCache(false)
                                        .fileCache(true);
                                configured.fallback(R.drawable.ic_missing_people_image_medium);
                                configured.preset(placeholder);

                                /* load the image into the thumbnail */
                                new AQuery(thumbnail).image(req);
                            }
                        } else {
                            thumbnail.setImageResource(R.drawable.ic_png_file);
                        }
                    }
                    
                } else if (mimeType.contains("video")) {
                    // Non-image types are matched in order and the first substring that matches
                    // wins, so a type containing both ".mp3" and ".zip" gets the audio icon.
                    thumbnail.setImageResource(R.drawable.ic_video_file);
                } else if (mimeType.contains(".mp3")) {
                    thumbnail.setImageResource(R.drawable.ic_audio_file);
                } else if (mimeType.contains(".bmp")) {
                    thumbnail.setImageResource(R.drawable.ic_bmp_file);
                } else if (mimeType.contains(".dtb")) {
                    thumbnail.setImageResource(R.drawable.ic_dtb_file);
                } else if (mimeType.contains(".dxp")) {
                    thumbnail.setImageResource(R.drawable.ic_dxp_file);
                } else if (mimeType.contains(".ics")) {
                    thumbnail.setImageResource(R.drawable.ic_ics_file);
                } else if (mimeType.contains(".mpp")) {
                    thumbnail.setImageResource(R.drawable.ic_mpp_file);
                } else if (mimeType.contains(".msg")) {
                    thumbnail.setImageResource(R.drawable.ic_msg_file);
                } else if (mimeType.contains(".vsd")) {
                    thumbnail.setImageResource(R.drawable.ic_vsd_file);
                } else if (mimeType.contains(".zip")) {
                    thumbnail.setImageResource(R.drawable.ic_zip_file);
                } else {
                    // Anything not matched, including image types other than jpg, jpeg, gif and
                    // png, gets the missing-file icon.
                    thumbnail.setImageResource(R.drawable.ic_missing_file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            /**
             * OnClickListener attached on Thumbnail  Image of attachment.
             */
            thumbnail.setOnClickListener(new View.OnClickListener() {
				
				@SuppressWarnings("unchecked")
				@Override
                public void onClick(final View v) {
					if (!mimeType.toLowerCase().contains(".mp3") && !mimeType.toLowerCase().contains(".mp3")) {
						// The image branches of binding set imageUrl, which is sent to the preview
						// screen as a one-element path array starting at position 0.
						if (mimeType.toLowerCase().contains("jpg") || mimeType.toLowerCase().contains("jpeg") || mimeType.toLowerCase().contains("png") || mimeType.toLowerCase().contains("gif")) {
							String[] imageUrls = new String[]{imageUrl};
							// resourceModel takes precedence; bindAttachment always nulls the
							// other model, so at most one of these branches runs.
							if (resourceModel != null) {
								ArrayList<Object> attachments = new ArrayList<Object>();
								attachments.add(resourceModel);
								Intent intent = new Intent(context, UITabletImagePreview.class);
								intent.putExtra("currentPosition", 0);
								intent.putExtra("path", imageUrls);
								intent.putExtra("resourceModel", attachments);
								intent.putExtra("fromDiscoveryPanel", true);
								intent.putExtra("from", "TABLETMESSAGEVIEWHOLDER");
								context.startActivity(intent);
							} else if (assetModel != null) {
								ArrayList<Object> attachments = new ArrayList<Object>();
								attachments.add(assetModel);
								Intent intent = new Intent(context, UITabletImagePreview.class);
								intent.putExtra("currentPosition", 0);
								intent.putExtra("path", imageUrls);
								intent.putExtra("assetModel", attachments);
								intent.putExtra("fromDiscoveryPanel", true);
								intent.putExtra("from", "TABLETMESSAGEVIEWHOLDER");
								context.startActivity(intent);
							}
						} else {
							// With SSL validation on, the task runs with false and downloadFile
							// uses the default SSL factory; with validation off it runs with true
							// and uses TlsSocketFactory.
							if (AppSettings.isValidateSslCert()) {
                                new AttachmentView.OpenFileTask().execute(false);
                            } else {
                                new OpenFileTask().execute(true);
                            }
						}
						
						
					} else {
						// The audio player receives assetModel, which is null when a FileResource
						// was bound.
						Intent intent = new Intent(context, AudioPlayerActivity.class);
						intent.putExtra("assetModel", assetModel);
						context.startActivity(intent);
					}
						
				}
			});
        } catch (Exception e) {
            // A failure anywhere in binding is logged, and the host is finished, which requires
            // context to be an Activity.
            fileHelper.logExceptionReport(logTag, e);
            Log.e(logTag, e.toString());
            ((Activity) context).finish();
        }
    }
}
