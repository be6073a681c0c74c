package com.tibco.tibbr.android.apps.event;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.tablet.OwnersSpecialisedScreenPhone;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.ui.CircularImageView;
import com.tibco.tibbr.android.utilities.AppSettings;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

@TargetApi(11)
public final class EventMessageBundleHelper implements
		IRequestDelegate
{
	
	private int acceptAction;
	private int starRetryAction;
	private int answerPollFailCode;
	com.a.a_2 imageLoader;
	private boolean certificateError;
	ImageView clBlueStarForeroundImage;

	public final class Label {
		public String value;
		
		public Label (String val) {
			value = val;
		}
	}
	private int attendingFailCode;
	private int maybeAttendingFailCode;
	private int geocoderFailCode;
	private int deleteFailCode;
	private int closeAction;
	private int clearAction;
	private int whatReportReply;
	private int scrollPosition;
	private int columnCount;
	private int pendingCount;
	private int medianHeight;
	final int maxRows;
	final Context context;
	final EventMessageBundleHelper parentHelper;
	private LinearLayout imageContainer;
	private EventListRequest bundleSource;
	private ArrayList<User> notAttendingUsers2;
	private TextView notAttendingCountView;

	private String downloadTitle;
	private String downloadMessage;
	public TibbrUtils dateFormatter;
	
	private Handler handler;
	private ReverseGeocodeTask contentProvider;
	
	private HttpEntity httpEntity;

	private InputStream responseStream;
	String contentText;
	


	private HttpGet downloadRequest;

	private File cacheFile;

	String fileName;
	
	private int maxWidth;
	
	private boolean hasPending;
	private int downloadAction;
	
	/**
	 * Downloads fileUrl into a temporary file in the "tibbrTemp" folder of external storage.
	 * @param option whether https uses the custom socket factory
	 * @param fileUrl address of the file
	 * @return path of the downloaded file, or null
	 */
	final String downloadToTempFile(boolean option, String fileUrl){
		String filePath = null;
		certificateError = false;
		try {
			File appTempDirectmy = new File(Environment.getExternalStorageDirectory().getPath(),"tibbrTemp");
			if (!appTempDirectmy.exists()) {
				appTempDirectmy.mkdir();
			}
			
			HttpParams params;
			HttpClient client = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			if (option) {
				registry.register(new Scheme("https", new TlsSocketFactory(), 443));	
			}
			else{
				final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sslSocketFactory, 443));				
			}	
			params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");
			
			//for preemptive authentication here, please change username, password and server address.
			
			CredentialsProvider credentailProvider = new BasicCredentialsProvider();
			credentailProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT),
					new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
			
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			
			BasicHttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.auth.credentials-provider", credentailProvider);
			
			client = new DefaultHttpClient(manager, params);
			downloadRequest = new HttpGet(fileUrl);
			try{downloadRequest.setHeaders(TibbrUtils.getRequestHeaders());}catch (Exception e) {}
			
			HttpResponse response = client.execute(downloadRequest);
		
			final int responseStatus = response.getStatusLine().getStatusCode();
			 
			httpEntity = response.getEntity();
			
			if (httpEntity != null) {
				responseStream = null;
				responseStream = httpEntity.getContent();
				if(responseStatus != HttpStatus.SC_OK)
				{
					//parse json to get response error
					BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
					StringBuilder responseBody = new StringBuilder();
					String currentLine = null;
					while ((currentLine = reader.readLine()) != null) {			
						responseBody.append(currentLine);
					}  
					try {
						JSONObject jsonObject = new JSONObject(responseBody.toString()); 
						if (!jsonObject.isNull("error"))
						{
							downloadTitle = jsonObject.getString("error");  
						
							return filePath;
						}  
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.w("ImageDownloader", "Error " + responseStatus 	+ " while retriving bitmap from " +  fileUrl);  
					return filePath;
				}
				
				
				 File tempFile = File.createTempFile("TempFile", fileName.substring(fileName.lastIndexOf("."),fileName.length()), appTempDirectmy);
				 filePath = tempFile.getAbsolutePath();
				FileOutputStream fos = new FileOutputStream(tempFile);
				byte[] buf = new byte[1024];
				int dataRead;
				while((dataRead=responseStream.read(buf))!=-1) 
				{
					fos.write(buf, 0, dataRead);
				}
				fos.close();
			}
		} catch (Exception e) {
			downloadRequest.abort();
			e.printStackTrace();

			if(e.getMessage()!=null && e.getMessage().contains("No peer certificate")){
				certificateError = true;
				handler.sendEmptyMessage(pendingCount);
			}
		}
		finally 
		{
			if (responseStream != null) 
			{
				try {
					responseStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}
	
	/**
	 * Downloads fileUrl into the "tibbr" folder of directoryPath, opens it and has the media scanner index it.
	 * @param option whether https uses the custom socket factory
	 * @param fileUrl address of the file
	 * @param directoryPath folder that receives the "tibbr" folder
	 * @param report whether a failure sets the "not downloaded" message
	 * @return path of the downloaded file, or null
	 */
	final String downloadToDirectory(boolean option, String fileUrl, String directoryPath, boolean report) {
		String filePath = null;
		certificateError  = false;
		try {
			File appTempDirectmy = new File(directoryPath,"tibbr");
			if (!appTempDirectmy.exists()) {
				appTempDirectmy.mkdir();
			}
			HttpParams params;
			HttpClient client = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			if (option) {
				registry.register(new Scheme("https", new TlsSocketFactory(), 443));	
			}
			else{
				final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sslSocketFactory, 443));				
			}	
			params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");
			
			//for preemptive authentication here, please change username, password and server address.
			
			CredentialsProvider credentailProvider = new BasicCredentialsProvider();
			credentailProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT),
					new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
			
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			BasicHttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.auth.credentials-provider", credentailProvider);
			
			client = new DefaultHttpClient(manager, params);
			downloadRequest = new HttpGet(fileUrl);
			try{downloadRequest.setHeaders(TibbrUtils.getRequestHeaders());}catch (Exception e) {}
			
			HttpResponse response = client.execute(downloadRequest);
			
			final int responseStatus = response.getStatusLine().getStatusCode();
			httpEntity = response.getEntity();
			
			if (httpEntity != null) {
				responseStream = null;
				try {
					responseStream = httpEntity.getContent();
					if(responseStatus != HttpStatus.SC_OK)
					{
						//parse json to get response error
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
							StringBuilder responseBody = new StringBuilder();
							String currentLine = null;
							while ((currentLine = reader.readLine()) != null) {			
								responseBody.append(currentLine);
							}  
							JSONObject jsonObject = new JSONObject(responseBody.toString()); 
							if (!jsonObject.isNull("error"))
							{
								downloadMessage = jsonObject.getString("error");  
								report = false;
								return filePath;
							}  
						} catch (Exception e) {
						}
						
						downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
						Log.w("ImageDownloader", "Error " + responseStatus 	+ " while retriving bitmap from " +  fileUrl);  
						return filePath;
					}
					 
					 File appDirectory = new File(directoryPath + "/tibbr");
					 cacheFile = new File(appDirectory, fileName);
					 if (!isInsideFolder(appDirectory, cacheFile)) {
						 throw new IOException("Invalid file name: " + fileName);
					 }
					 cacheFile.createNewFile();
					 filePath = cacheFile.getAbsolutePath();
					FileOutputStream fos = new FileOutputStream(cacheFile);
					 
					byte[] buf = new byte[1024];
					int dataRead;
					while((dataRead=responseStream.read(buf))!=-1) 
					{
						fos.write(buf, 0, dataRead);
					}
					fos.close();  
					downloadMessage = context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);  
					
					intent.setDataAndType(Uri.parse("file://" + cacheFile), parentHelper.mimeType);  
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						parentHelper.context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						downloadMessage = context.getResources().getString(R.string.no_application_available_to_view_text) + " " + parentHelper.fileName.substring(parentHelper.fileName.lastIndexOf("."),parentHelper.fileName.length()) + " " + context.getResources().getString(R.string.file_text);

					}
				} finally {
					if (responseStream != null) {
						responseStream.close();
					}
					httpEntity.consumeContent();
				}
				
				// let the media scanner index the downloaded file
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(Uri.fromFile(cacheFile));
				context.sendBroadcast(scanIntent);
			}
		} catch (Exception e) {
			downloadRequest.abort();
			if(report){
				downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
			}
		
			e.printStackTrace();
			if(e.getMessage()!=null && e.getMessage().contains("No peer certificate")){
				certificateError = true;
				handler.sendEmptyMessage(downloadAction);
			}
		}
		finally { 
			if (responseStream != null) {  
				try {   
					responseStream.close(); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}
	

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath + File.separator);
	}

	//To update the owner list 
	public final void showOwnerImages() {
			
		
		imageContainer.removeAllViews();
		
		notAttendingUsers2 = bundleSource.entries;
		int effectiveUsersCount = notAttendingUsers2.size();
		notAttendingCountView.setText(effectiveUsersCount + " ");
		
		for(int ij = 0; ij<effectiveUsersCount; ij+=1){
			
			LinearLayout.LayoutParams imageParams;
			CircularImageView imageView = (CircularImageView)LayoutInflater.from(context).inflate(R.layout.circular_image_container, null);
			
			int imageSize = 60;
			imageParams = new LinearLayout.LayoutParams(dateFormatter.dpToPx(imageSize), dateFormatter.dpToPx(imageSize));                     
			imageView.setAdjustViewBounds(true);
			imageView.setPadding(0, 0, 0, 0);                                                   

			String urlField = TibbrUtils.extractUrlField(notAttendingUsers2.get(ij).profileImageUrl, 3);
			if(urlField != null) {
				((com.a.a_2)imageLoader.b(imageView)).a(urlField, false);
			}
			
				imageContainer.addView(imageView, imageParams);  
		}
	}
	
	/**
	 * Attempt to force recovery from a certificate error.
	 * @param failedAction code of the request that failed
	 */
	public final void showCertificateErrorDialog(final int failedAction){
		
		AlertDialog.Builder checkDialogBox = new AlertDialog.Builder(context);
		checkDialogBox.setCancelable(false);
		checkDialogBox.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		checkDialogBox.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		checkDialogBox.setPositiveButton(context.getString(
				R.string.yes_button),
				new android.content.DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog,
							final int ij) {
						if(failedAction == acceptAction){
							 toggleStar(true);
						}else if(failedAction == starRetryAction){
							 toggleStar(true);
						}else if(failedAction == answerPollFailCode){
							
							if(hasPending){
				
							}
						}else if(failedAction == medianHeight){
						}else if(failedAction == attendingFailCode){
							 toggleVisibility();
						}
						else if(failedAction == maybeAttendingFailCode){
							 toggleVisibilityMaybe();
						}
						else if(failedAction == maxWidth){
							 toggleVisibilitynotAtAll();
						}
						else if(failedAction == geocoderFailCode){
							 openMapApp();
						}
						else if(failedAction == deleteFailCode){
							 deleteMessage(true);
						}
						else if(failedAction == closeAction){
							 toggleLike(true);
						}
						else if(failedAction == columnCount){
							 toggleLike(true);
						}
						else if(failedAction == clearAction){
							 unLikeMessage(true);
						}
						else if(failedAction == scrollPosition){
							 sendVisibilityRequest(true);
						}
						else if(failedAction == whatReportReply){
							 bringUpCalendar();
						}else if(failedAction == downloadAction){

							new DownloadTask().execute(true);

						}else if(failedAction == pendingCount){
							
							new FileOpenTask().execute(true);
						}
						dialog.dismiss();
					}
				});

		checkDialogBox.setNegativeButton(context.getString(
				R.string.no_text_button),
				new android.content.DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog,
							final int ij) {
						dateFormatter.handleCertificateDeclined(context);
						dialog.dismiss();
					}
				});
		checkDialogBox.show();
	}

	public final void openOwnersList(ArrayList<User> array,String header) {
		String tempVersion = AppSettings.getOsVersion();

		float convertedversion = (tempVersion.length()>3) ? Float.valueOf(tempVersion.substring(0, 3)) : Float.valueOf(tempVersion);
		

		if(convertedversion < Float.valueOf("4.1")){
			if(array.size() > 0){
				Intent iLaunchDetail = new Intent(context, UIShowCustomList.class);
				iLaunchDetail.putExtra("rsvpUserlist", array);
				iLaunchDetail.putExtra("rsvpStatusHeader", header);
				context.startActivity(iLaunchDetail);
			}
		}
		else{
			Intent iLaunchDetail = new Intent(context, OwnersSpecialisedScreenPhone.class);
			
			Bundle bundle = new Bundle();            
	         bundle.putSerializable("key", array);
			iLaunchDetail.putExtra("subjectId", "");
			iLaunchDetail.putExtra("controller", "OWNERS_LIST");
			iLaunchDetail.putExtras(bundle);
			
			context.startActivity(iLaunchDetail);
		}
	}

}
