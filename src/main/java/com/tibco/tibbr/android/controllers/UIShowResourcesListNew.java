/*
 * Shows a subject's file and link resources in a paged list and opens the one the user taps.
 * onCreateView reads the subject id and context. onActivityCreated builds the adapter, the
 * see-more footer and pull to refresh, then starts a NetworkCheckTask; its result comes back in
 * onNetworkChecked, which asks the adapter to load and attaches it. A tap picks a way to open the
 * item: a web view, the audio player, the image preview, an ACTION_VIEW intent, or
 * OpenResourceTask, which downloads the file to a temp folder on a background thread before
 * viewing it. Fields such as fileName, mimeType and fileUrl are set by the tap and read later by
 * that task, and a certificate failure comes back through certificateHandler, which offers a retry
 * or a logout.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import com.androidquery.callback.BitmapAjaxCallback;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Controller to display resources for a Subject
 */
public class UIShowResourcesListNew extends ListFragment
		implements GestureOverlayView.OnGesturePerformedListener, IListDelegate, INetChecker, IRequestDelegate, Retryable {

	/**
	 * Static, so one flag serves every instance: onResume reloads only when it is true, and both
	 * setup and a successful network check set it back to false.
	 */
	public static boolean reloadRequired = false;
	    /**
	     * Read from the "subjectId" argument in onCreateView and handed to the adapter, which
	     * loads that subject's resources.
	     */
	    private int subjectId;
	    private RelativeLayout emptyView;
	    private ListView listView;
	    private RelativeLayout messageContainer;
	    /**
	     * Assigned the activity in onCreateView, which the fragment lifecycle runs before
	     * onActivityCreated, where this field is first used.
	     */
	    Context context = null;
	    /**
	     * True while a pull to refresh is loading and false for paging; the adapter can read it
	     * through isRefreshing and reset it through clearRefreshing.
	     */
	    boolean refreshing = false;
	    /**
	     * Set only by pull to refresh, so that a failed network check then leaves the list in
	     * place instead of swapping in the error container; onNetworkChecked clears it after every
	     * result.
	     */
	    private boolean suppressRefresh = false;
	    private NetworkCheckTask subjectLoadTask;
	    /**
	     * The tapped item and the next three fields are copied from it on each click, and
	     * OpenResourceTask and downloadToTempFile read them later on a background thread.
	     */
	    private FileResource selectedResource;
	    private ProgressDialog progressDialog;
	    private String fileUrl;
	    String mimeType,fileName;
	    private DownloadManager downloadManager;
	    private GestureLibrary gestureLibrary;
	    private EmptyListHelper controllerHelper;
	    
	    /* for see more variables***********************/
	    private AttachmentListAdapter resourceAdapter;
	    /**
	     * Holds seeMoreButton as its first child and loadingView as its second, so showPrevious
	     * goes back from the spinner to the button.
	     */
	    private ViewSwitcher footerSwitcher;
	    private Button seeMoreButton;
	    private View loadingView;
	    /**
	     * Keeps the scroll listener from starting a second page load while one is pending; onRetry
	     * clears it.
	     */
	    boolean loadingMore;
	    /**
	     * Deletes depth first, because File.delete fails on a directory that still has children.
	     * The results for nested entries are ignored, and only the result of deleting the top
	     * entry is returned.
	     */
	    private static boolean deleteRecursive(File fileOrDirectory) {
	        if (fileOrDirectory.exists()) {
	            File[] children = fileOrDirectory.listFiles();
	            if (children == null) {
	                return true;
	            }

	            for (int i = 0; i<children.length; i++) {
	                if (children[i].isDirectory()) {
	                    deleteRecursive(children[i]);
	                }
	                else {
	                    children[i].delete();
	                }
	            }
	        }
	        return fileOrDirectory.delete();
	    }

	    // Sets up the list, its footer, pull to refresh and the first load once the views exist.
	    @Override
	    public final void onActivityCreated(Bundle savedState)
	    {
	        super.onActivityCreated(savedState);
	        
	        // Used later to build full server URLs and to log out from the certificate dialog.
	        fileUtils = new TibbrUtils(context);
	        controllerHelper = new EmptyListHelper(context);
	        
	        // Hidden at the start and brought to the front, so that onNetworkChecked can later
	        // show it above the list when there is no connection.
	        messageContainer = (RelativeLayout) getActivity().findViewById(R.id.customMessageContainer);
	        messageContainer.setVisibility(View.GONE);
	        messageContainer.bringToFront();
	        RelativeLayout headerPlain = (RelativeLayout)getActivity().findViewById(R.id.header_plain);
			headerPlain.setVisibility(View.GONE);

	        listView = getListView();

	        final SwipeRefreshLayout refreshLayout =
					(SwipeRefreshLayout)getActivity().findViewById(R.id.swipe_container);

			refreshLayout.setColorSchemeResources(
					R.color.green_event,
					R.color.blue_public,
					R.color.grey_black,
					R.color.orange_notification);

			// Without an active network the spinner stops at once and a toast is shown. Otherwise
			// the spinner is stopped after 6000 ms whatever the load does, and the network check
			// starts in refresh mode.
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh()
				{

					final ConnectivityManager cm =
							(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

					if(cm.getActiveNetworkInfo() == null)
					{
						refreshLayout.setRefreshing(false);
						Toast.makeText(context,
								context.getString(R.string.no_internet_connection_error_text),
								Toast.LENGTH_SHORT).show();
					} else {

						new Handler().postDelayed(new Runnable() {

							public void run() {
								refreshLayout.setRefreshing(false);
							}
						}, 6000);

						refreshing = true;
						suppressRefresh = true;
						// self.context is the same field as context; the outer reference is needed
						// inside this anonymous class.
						subjectLoadTask =  new NetworkCheckTask(UIShowResourcesListNew.this, self.context);
						subjectLoadTask.execute(new Object[]{});
					}
				}
			});

	        listView.setOnItemClickListener(itemClickListener);

	        listView.setEmptyView(emptyView);
	        
	        ArrayList<FileResource> resources = new ArrayList<FileResource>();

	        // The adapter starts empty and is filled by loadAssets after the network check, and it
	        // reports its requests back to this fragment through requestDelegate.
	        resourceAdapter = new AttachmentListAdapter(context, resources, "TIBBR_SUBJECT_RESOURCES", subjectId, this, this);
	        resourceAdapter.requestDelegate = this;
	        resourceAdapter.setNotifyOnChange(true);
	        resourceAdapter.clear();

	        // The footer can show either the see-more button or the loading view, switched by the
	        // adapter and the scroll listener.
	        seeMoreButton = (Button) View.inflate(getActivity(), R.layout.view_see_more, null);
	        loadingView = View.inflate(getActivity(), R.layout.view_loading, null);

	        footerSwitcher = new ViewSwitcher(getActivity());
	        footerSwitcher.addView(seeMoreButton);
	        footerSwitcher.addView(loadingView);
	        
	        seeMoreButton.setOnClickListener(seeMoreListener);


	        // The footer is added before setListAdapter is called in onNetworkChecked, because
	        // older ListView versions accept footers only before an adapter is set. Passing false
	        // keeps the footer from being selectable, so taps on it do not reach
	        // itemClickListener.
	        listView.addFooterView(footerSwitcher, null, false);

		// The first load always runs here, so the flag is cleared to keep onResume from starting a
		// second load right away.
		reloadRequired = false;

		subjectLoadTask = new NetworkCheckTask(UIShowResourcesListNew.this, context);
		subjectLoadTask.execute(new Object[]{});

		// Pages in more data when the user scrolls to the footer, so the See more button is not
		// needed.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Lists of 10 rows or fewer, footer included, never trigger paging.
				if (totalItemCount <= 10 || resourceAdapter == null) return; // do not bother

				// totalItemCount counts the footer. With 25 rows plus the footer, totalItemCount
				// is 26, so a pageNumber of 25 shows the no-more-results text and moves the
				// switcher back from the spinner.
				if (resourceAdapter.pageNumber == totalItemCount-1) { // if it is the last item, adjust text

					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton.setText(getString(R.string.no_more_result_text));
					if (footerSwitcher.getCurrentView() == loadingView) {
						footerSwitcher.showPrevious();
					}
				} else {

					// The load starts only when the footer is the last visible row. In the 26-row
					// example, a last visible position of 25 gives 25+1 == 26, and 24 must differ
					// from pageNumber and no load may be pending.
					if ((listView.getLastVisiblePosition()+1 == totalItemCount)
						&& !(listView.getLastVisiblePosition()-1 == resourceAdapter.pageNumber) && !loadingMore) {

						loadingMore = true;
						refreshing=false;
						resourceAdapter.loadAssets(true);
					}
				}
			}
		});

		// The receiver is registered with the app's broadcast permission, so only senders holding
		// that permission can finish this screen; onDestroyView unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		getActivity().registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	        
	}

	    /**
	     * Called when a load fails and can be retried; clearing the flag lets the next scroll to
	     * the footer try again.
	     */
	    @Override
		public final void onRetry()
		{
			loadingMore = false;
		}
	    
	    // Reloads the resources when another screen asked for it.
	    @Override
		public final void onResume()
        {

            super.onResume();
            // The adapter is cleared first so that the loadAssets call made after the network
            // check refills the list instead of adding to the old rows.
            if (reloadRequired) {

                if (resourceAdapter != null) {
                    resourceAdapter.clear();
                }

                subjectLoadTask = new NetworkCheckTask(UIShowResourcesListNew.this, context);
                subjectLoadTask.execute(new Object[]{});
            }
        }
	    
	    /**
	     * Closes the host activity when the logout broadcast arrives.
	     */
	    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context receiverContext, Intent intent)
			{
				getActivity().finish();
			}
		};


	    @Override
		public final View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState)
	    {
	        // The fragment must be created with an arguments bundle, because getArguments would
	        // return null otherwise; a missing "subjectId" gives 0.
	        final Bundle arguments = getArguments();

	        subjectId = arguments.getInt("subjectId");

	        final View cv = inflater.inflate(R.layout.list_custom_pulltorefresh_subject, container, false);

	        context = getActivity();
	        
	        return cv;
	    }
	    
	    /**
	     * Each tapped resource is appended to openedResources, with duplicates kept, and the whole
	     * list goes to the image preview.
	     */
	    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(final AdapterView<?> parent,final View view,final int position,final long id)
            {
                selectedResource = (FileResource)parent.getAdapter().getItem(position);

                Intent intent = null;

                if (selectedResource != null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getResources().getString(R.string.loading_text));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(0);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            dialog.dismiss();
                            downloadManager.remove(downloadId);
                        }
                    });

                    fileUrl = selectedResource.fileDownloadUrl;
                    mimeType = selectedResource.fileContentType;
                    fileName = selectedResource.fileName;

                    openedResources.add(selectedResource);

                    downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);

                    // Links open description in a web view with "&disposition=inline" added; file
                    // types are sent on by where they are stored.
                    if (selectedResource.type != null && selectedResource.type.contains("og:link")) {

                        if (selectedResource.description != null) {
                            Context context = UIShowResourcesListNew.this.context;
                            TibbrUtils.openWebView(selectedResource.description+"&disposition=inline", context);
                        }
                    } else if (selectedResource.type != null && selectedResource.type.contains("og:file")) {

                        // Native files are split by name and mime type: mp3 names go to the audio
                        // player, image names or mime types go to the preview, and everything else
                        // is downloaded by OpenResourceTask.
                        if (selectedResource.guid != null && selectedResource.guid.equalsIgnoreCase("tibbr_native_files")) {

                            if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
                                intent = new Intent(context, AudioPlayerActivity.class);
                                intent.putExtra("resourceModel", selectedResource);
                                context.startActivity(intent);
                            } else if (fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains(".png") || (mimeType != null && mimeType.contains("image"))) {
                                // The preview gets a single full URL with "?disposition=inline"
                                // added, and index 0 selects it.
                                final String uri = fileUtils.buildFullUrl(fileUrl+"?disposition=inline");
                                String[] fileURIs = new String[]{uri};
                                intent = new Intent(context, UIImagePreview.class);

                                intent.putExtra("currentPosition", 0);
                                intent.putExtra("path", fileURIs);
                                intent.putExtra("resourceModel", openedResources);
                                intent.putExtra("fromBackActionMessageView", true);

                                context.startActivity(intent);
                            } else {

                                final Context context = UIShowResourcesListNew.this.context;
                                // The task's Boolean says whether to trust any certificate, so it
                                // is the inverse of the certificate-validation setting.
                                if (AppSettings.isValidateSslCert()) {
                                    new OpenResourceTask().execute(false);
                                } else {
                                    new OpenResourceTask().execute(true);
                                }
                            }
                        } else {
                            // Non-native files open with ACTION_VIEW using the first non-empty
                            // value among url, downloadActionUrl and previewActionUrl; only url is
                            // trimmed before its length is checked.
                            intent = new Intent(Intent.ACTION_VIEW);

                            if (selectedResource.url != null && selectedResource.url.trim().length() > 0) {
                                intent.setData(Uri.parse(fileUtils.buildFullUrl(selectedResource.url.toString())));
                            } else if (selectedResource.downloadActionUrl != null && selectedResource.downloadActionUrl.length() > 0) {
                                intent.setData(Uri.parse(fileUtils.buildFullUrl(selectedResource.downloadActionUrl.toString())));
                            } else if (selectedResource.previewActionUrl != null && selectedResource.previewActionUrl.length() > 0) {
                                intent.setData(Uri.parse(fileUtils.buildFullUrl(selectedResource.previewActionUrl.toString())));
                            }

                            context.startActivity(intent);
                        }
                    }
                }
            }
        };

        /**
         * Requests the next page without marking a refresh; unlike the scroll path, it does not
         * set loadingMore.
         */
        private View.OnClickListener seeMoreListener = new View.OnClickListener() {

            @Override
            public final void onClick(View v)
            {
                refreshing=false;
                resourceAdapter.loadAssets(true);
            }
        };

		/**
		 * Lets the adapter flip between the see-more button and the loading view.
		 */
		@Override
		public final ViewSwitcher getFooterSwitcher()
		{
			return footerSwitcher;
		}
	    
	    
        TibbrUtils fileUtils;

        /**
         * Grows by one entry per tap and is passed whole to UIImagePreview.
         */
        public ArrayList<FileResource> openedResources = new ArrayList<FileResource>();
        private long downloadId;
        /**
         * Kept as fields so that the outer finally in downloadToTempFile can close the stream and
         * consume the entity after the inner try.
         */
        private InputStream is;
        private HttpEntity entity;
        
        
        /**
         * Clears the shared bitmap cache of the image-loading library before the framework handles
         * low memory.
         */
        @Override
        public void onLowMemory() {
            BitmapAjaxCallback.clearCache();
            super.onLowMemory();
        }

        /**
         * Closes the screen when any prediction named "swipe" scores above 1.0.
         */
        @Override
        public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
            for (Prediction prediction : gestureLibrary.recognize(gesture)) {
                if (prediction.score > 1.0 && prediction.name.toString().equalsIgnoreCase("swipe")) {
                    getActivity().finish();
                }
            }
        }

        
        @Override
        public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

            super.onActivityResult(requestCode, resultCode, data);

        }



        /**
         * Receives the result of every NetworkCheckTask started here, from setup, onResume and
         * pull to refresh.
         */
        @Override
        public final void onNetworkChecked(final Object status)
        {
            if(status.equals(NetworkCheckTask.ConnectionState.NETOK))
            {
                // Loads the first page in non-paging mode and then attaches the adapter, which by
                // now has its footer.
                resourceAdapter.loadAssets(false);
                setListAdapter(resourceAdapter);
                reloadRequired = false;
            }
            else
            {
                // A failed check replaces the list with the message container, except during a
                // pull to refresh, where the toast or spinner is feedback enough.
                if(!suppressRefresh)
                {
                    listView.setVisibility(View.GONE);
                    messageContainer.setVisibility(View.VISIBLE);
                    
                }
            }
            suppressRefresh = false;
        }//end of network status

        
        /**
         * Reset at the start of each download and set when the failure mentions a missing peer
         * certificate; onPostExecute reads it so the error toast is not shown while the
         * certificate dialog is up.
         */
        private boolean certificateError;
        
        /**
         * Runs on OpenResourceTask's background thread and returns the path of the written temp
         * file, or null after a non-200 status or any exception. Temp files stay in the tibbrTemp
         * folder until onDestroyView deletes it.
         */
        final String downloadToTempFile(boolean trustAllSSL,String downloadUrl) {
            String tmpAbsolutePath = null;
            certificateError = false;
            FileOutputStream out = null;
            ThreadSafeClientConnManager mgr = null;
            try {

                final File root = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
                if(!root.exists())
                {
                    root.mkdir();
                }

                // The suffix is taken from the last dot in fileName, so "report.pdf" gives ".pdf",
                // which lets a viewer app recognize the type. A name with no dot gives a null
                // suffix, and createTempFile then uses ".tmp".
                final File tempFile = File.createTempFile("TempFile", fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : null, root);
                tmpAbsolutePath = tempFile.getAbsolutePath();
                out = new FileOutputStream(tempFile); 

                DefaultHttpClient httpcl = new DefaultHttpClient();

                SchemeRegistry registry = new SchemeRegistry();

                // The default factory is http only.
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                // trustAllSSL chooses which socket factory handles https: TlsSocketFactory, or the
                // default factory with the browser-compatible hostname verifier.
                if(trustAllSSL) {
                    registry.register(new Scheme("https", new TlsSocketFactory(), 443));
                } else {

                    X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                    sf.setHostnameVerifier(verifier);
                    registry.register(new Scheme("https", sf, 443));
                }

                // The connection manager allows one connection in total and one per route, which
                // is enough for this single request.
                HttpParams params = new BasicHttpParams();
                params.setParameter("http.conn-manager.max-total", 1);
                params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
                params.setParameter("http.protocol.expect-continue", false);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "utf8");

                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), 
                        new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));

                mgr = new ThreadSafeClientConnManager(params, registry);

                HttpContext localContext = new BasicHttpContext();

                localContext.setAttribute("http.auth.credentials-provider", credsProvider); 

                httpcl = new DefaultHttpClient(mgr, params);

                HttpGet httpGet = new HttpGet(downloadUrl);

                // The request carries the app's auth headers, so the server accepts it as coming
                // from the signed-in user.
                httpGet.setHeaders(TibbrUtils.getAuthHeaders());


                HttpResponse response = httpcl.execute(httpGet);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK) {
                    Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + downloadUrl);
                    return null;
                }

                entity = response.getEntity();
                if (entity != null) {
                    is = null;
                    try {
                        is = entity.getContent();
                        byte[] buffer = new byte[1024];
                        // Copies the body in 1024-byte chunks until read returns -1 at end of
                        // stream.
                        for (int n; (n = is.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        entity.consumeContent();
                    }
                }
            } catch (Exception e1){ 

                // Any failure makes the method return null. A "No peer certificate" message is
                // also posted to certificateHandler, whose handleMessage shows the dialog.
                tmpAbsolutePath = null;
                e1.printStackTrace();//insecure certificate
                if(e1 != null) {
                    if(e1.getMessage() != null) {
                        final String error = e1.getMessage();
                        if(error.contains("No peer certificate")) {
                            certificateError = true;
                            certificateHandler.sendEmptyMessage(certificateErrorCode);
                        }
                    }
                }
            } finally {
                try {
                    if(is != null) {
                        is.close();
                    }
                    entity.consumeContent();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                try {
                    if(out != null) {
                        out.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
                // Shutting down the manager releases the connection made for this single download.
                if(mgr != null) {
                    mgr.shutdown();
                }
            }
            return tmpAbsolutePath;
        }

        /**
         * Built on the main thread in onPreExecute, read in doInBackground, and reset to empty in
         * onPostExecute.
         */
        private String textUrl = "";
        String downloadUrl = "";
        String errorMessage = null;
        
        
        /**
         * Raw AsyncTask: params[0] is a Boolean that says whether to trust any certificate, and
         * the result is an error message String or null.
         */
        final class OpenResourceTask extends AsyncTask{

            @Override
            protected final void onPreExecute() {
                errorMessage = null;
                // The separator depends on whether fileUrl already has a query: "/f/1?v=2" gives
                // "/f/1?v=2&disposition=inline", and "/f/1" gives "/f/1?disposition=inline".
                // downloadUrl is left without it.
                textUrl = fileUtils.buildFullUrl(fileUrl+(fileUrl != null && fileUrl.contains("?") ? "&" : "?")+"disposition=inline");
                downloadUrl = fileUtils.buildFullUrl(fileUrl);

                if (progressContainer != null) {
                    progressContainer.bringToFront();
                    progressContainer.setVisibility(View.VISIBLE);
                }
            }

            /**
             * The path depends on the mime type: text and unknown types open textUrl in a web
             * view; application, image, audio and video types are downloaded and handed to a
             * viewer app; a null mime type does nothing and returns null.
             */
            private String openResource(Object... params){
                if (mimeType != null) {

                    if(mimeType.contains("text")) {

                        Context context = UIShowResourcesListNew.this.context;
                        TibbrUtils.openWebView(textUrl, context);

                    } else if (mimeType.contains("application") || (mimeType.contains("image")) || (mimeType.contains("audio")) || (mimeType.contains("video"))){
                        Boolean trustAllSSL = (Boolean)params[0];
                        
                        String tmpFilePath = downloadToTempFile(trustAllSSL,downloadUrl);

                        if(tmpFilePath != null) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // Any mime type containing "png" in either case is sent as
                            // "image/png", so "image/PNG" becomes "image/png".
                            if (mimeType.contains("png") || mimeType.contains("PNG")) {
                                intent.setDataAndType(Uri.parse("file://"+tmpFilePath),"image/png");
                            } else {
                                intent.setDataAndType(Uri.parse("file://"+tmpFilePath), mimeType);
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try{
                                context.startActivity(intent);
                                try {
                                    ExifInterface exif = new ExifInterface(tmpFilePath);
                                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "90");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (ActivityNotFoundException e){

                                // The extension is taken from the last dot: "notes.xyz" gives
                                // ".xyz". With no dot, Math.max(-1, 0) is 0, so the whole name is
                                // used.
                                errorMessage = 
                                        context.getResources().getString(R.string.no_application_available_to_view_text)+ " " +
                                        fileName.substring(Math.max(fileName.lastIndexOf("."), 0), fileName.length() )+ " "+
                                        context.getResources().getString(R.string.file_text);
                            } 
                            finally
                            {
                                tmpFilePath=null;
                            }
                        }

                    } else {

                        Context context = UIShowResourcesListNew.this.context;
                        TibbrUtils.openWebView(textUrl, context);
                    }
                }

                return errorMessage;
            }

            @Override
            protected final Object doInBackground(Object... params) {
                return openResource(params);
            }

            /**
             * Hides the progress view and shows any error as a toast, unless a certificate error
             * is being handled by the dialog, then clears the URLs for the next run.
             */
            @Override
            protected final void onPostExecute(Object result) {
                if (progressContainer != null) {

                    progressContainer.setVisibility(View.GONE);
                }
                String resultString = (String)result;
                if(resultString != null && !certificateError) {
                    Toast.makeText(context, resultString, Toast.LENGTH_SHORT).show();
                }

                textUrl = "";
                downloadUrl = "";
            }
        }
        
        /**
         * The message code shared by downloadToTempFile, which sends it, and certificateHandler,
         * which checks for it.
         */
        int certificateErrorCode = 999777;

        /**
         * Gets the certificate failure from the download thread and shows the dialog from
         * handleMessage.
         */
        public Handler certificateHandler = new Handler(){

            @Override
            public final void handleMessage(Message msg) {
                if(msg.what == certificateErrorCode) {
                    handleCertificateError(certificateErrorCode);
                }
            }
        };

        /**
         * The dialog can't be cancelled, so the user must pick one: Yes runs OpenResourceTask
         * again for the same selected file with trustAllSSL set to true, and No logs the user out.
         */
        void handleCertificateError(final int errorCode) {

            AlertDialog.Builder builder = new AlertDialog.Builder(UIShowResourcesListNew.this.context);
            builder.setCancelable(false);
            builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
            builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
            
            builder.setPositiveButton(context.getString(R.string.yes_button),
                    new DialogInterface.OnClickListener() {
                          public final void onClick(DialogInterface dialog,final int which) { 
                              if(errorCode == certificateErrorCode) {
                                  boolean trustAllSSL = true;
                                  new OpenResourceTask().execute(trustAllSSL);
                              }
                            dialog.dismiss();
                          }

                    });
            builder.setNegativeButton(context.getString(R.string.no_text_button),
                    new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, final int which) {
                                fileUtils.logout(context);
                                dialog.dismiss();
                            }

                    });
            builder.show();
        }
        
        private RelativeLayout progressContainer;
        
        // Releases the adapter's loader once the views are gone.
        @Override
        public final void onPause()
        {
            super.onPause();
            if (resourceAdapter != null) {
                if (resourceAdapter.assetLoader != null) {
                    resourceAdapter.assetLoader.cancel(true);
                }
            }
            System.gc();
        }
        
        /**
         * Outer reference used inside the pull-to-refresh listener to reach context.
         */
        private final UIShowResourcesListNew self = this;

        // Removes the temporary download folder and the logout receiver.
        @Override
        public final void onDestroyView()
        {
            try
            {
                File root = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
                if(root.exists())
                {
                    deleteRecursive(root);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            // The library's file cache is cleaned only when this activity is the root of its task.
            if(getActivity().isTaskRoot()) 
            {
                AQUtility.cleanCacheAsync(getActivity());
            }
            
            // unregisterReceiver throws if the receiver is not registered, for example when
            // onActivityCreated never ran, so the exception is caught and logged.
            try
            {
                UIShowResourcesListNew.this.getActivity().unregisterReceiver(logoutReceiver);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            super.onDestroyView();
        }

        /**
         * Lets the adapter change the footer's button text and visibility.
         */
        @Override
		public final Button getSeeMoreButton()
		{
			return seeMoreButton;
		}


		@Override
		public void onRequestFinished(IURLRequest elem) {

		}

		@Override
		public void onRequestFailed(Object arg0, IURLRequest elem) {

		}

		/**
		 * The adapter reads this to tell a pull-to-refresh load from a paging load.
		 */
		@Override
		public final boolean isRefreshing()
		{
			return refreshing;
		}

		/**
		 * The adapter calls this once a refresh load is done, so later loads count as paging.
		 */
		@Override
		public final void clearRefreshing()
		{
			refreshing = false;

		}

		/**
		 * Gives the adapter the container used for the no-connection message.
		 */
		@Override
		public final RelativeLayout getCustomMessageContainer()
		{
			return messageContainer;
		}
    
}
