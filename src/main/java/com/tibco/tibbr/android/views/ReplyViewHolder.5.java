package com.tibco.tibbr.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.RequestUtils;
import com.tibco.tibbr.android.utilities.SecureSocketFactory;
import com.tibco.tibbr.android.utilities.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * This View Holder class is used  for holding replies row views. 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReplyViewHolder implements IRequestDelegate {

	public TextView descriptionView;
	public TextView nameView;
	public LinkEnabledTextView firstLikerView;
	public LinkEnabledTextView secondLikerView;
	public TextView connectorView;
	public LinkEnabledTextView likerMoreView;
	public TextView dateView;
	public TextView likeCountText;
	public TextView likesLabel;
	public ImageView avatar;
	public ImageView iconView;
	public ImageView likeButton, unlikeButton;
	public RequestTask3 requestTask;
	public Context context;
	public RelativeLayout contentLayout;
	
	public TextView countView;


	/** this method is used for updating the like view. */
	private void updateLikeViews()
	{
		try{
			firstLikerView.setVisibility(View.GONE);
			secondLikerView.setVisibility(View.GONE);
			connectorView.setVisibility(View.GONE);
			likerMoreView.setVisibility(View.GONE);
			secondLikerView.setVisibility(View.GONE);
			countView.setVisibility(View.GONE);
			// Everything below depends on attachmentList having entries, not on likesCount. With
			// an empty list, the count and label are hidden and the liker views keep the GONE
			// state set just above.
			if(attachmentList.size()>0)
			{
				int likeCount = 0;
				likeCount = message.likesCount;
					likeCountText.setVisibility(View.VISIBLE);
					likesLabel.setVisibility(View.VISIBLE);
					if(attachmentList.size()>0)
						likeCountText.setText(String.valueOf(likeCount));
					else
						likeCountText.setText("");
					
					firstLikerView.setVisibility(View.VISIBLE);
					secondLikerView.setVisibility(View.VISIBLE);
					connectorView.setVisibility(View.VISIBLE);
					likerMoreView.setVisibility(View.VISIBLE);
					countView.setVisibility(View.VISIBLE);
					
					if(message.actions.contains(currentUserLikeKey))
					{
						likeCountText.setTextColor(context.getResources().getColor(R.color.gray_comment));
						likesLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
						firstLikerView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
						connectorView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
						countView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
						secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						likerMoreView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						countView.setVisibility(View.VISIBLE);
						
						// The current user has liked and there are three or more likes. The first
						// view reads "you," and the second shows one other liker. If entry 0 has
						// the user's own display name (compared without case), entry 1 is shown
						// instead, so the list must hold at least two entries. For example, 5
						// likes gives "3 more".
						if(message.likesCount>=3)
						{
							secondLikerView.setVisibility(View.VISIBLE);
							connectorView.setVisibility(View.VISIBLE);
							firstLikerView.setText(context.getResources().getString(R.string.you_text)+",");
							if(!UserSession.getDisplayName().equalsIgnoreCase(attachmentList.get(0).displayName))
								secondLikerView.setText(attachmentList.get(0).displayName);
							else
								secondLikerView.setText(attachmentList.get(1).displayName);
							likerMoreView.setText((message.likesCount-2)+" "+context.getResources().getString(R.string.more_small_text));
						}
						else if(message.likesCount==2)
						{
							connectorView.setVisibility(View.VISIBLE);
							secondLikerView.setVisibility(View.GONE);
							firstLikerView.setText(context.getResources().getString(R.string.you_text));
							if(!UserSession.getDisplayName().equalsIgnoreCase(attachmentList.get(0).displayName))
								likerMoreView.setText(attachmentList.get(0).displayName);
							else
								likerMoreView.setText(attachmentList.get(1).displayName);
						}
						else if(message.likesCount==1)
						{
							
							firstLikerView.setText(context.getResources().getString(R.string.you_text));
							connectorView.setVisibility(View.GONE);
							likerMoreView.setVisibility(View.GONE);
							secondLikerView.setVisibility(View.GONE);
						}
					}
					else 
					{
						likeCountText.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
						likesLabel.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
						firstLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						likerMoreView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						// The current user has not liked, so names come straight from list order:
						// entry 0 goes in the first view and entry 1 in the second, or in
						// likerMoreView when there are two likes.
						if(message.likesCount>=3)
						{
							secondLikerView.setVisibility(View.VISIBLE);
							firstLikerView.setText(""+attachmentList.get(0).displayName+",");
							connectorView.setVisibility(View.VISIBLE);
							secondLikerView.setText(attachmentList.get(1).displayName);
							likerMoreView.setText((message.likesCount-2)+" "+context.getResources().getString(R.string.more_small_text));
							countView.setVisibility(View.VISIBLE);
						}
						else if(message.likesCount==2)
						{
							secondLikerView.setVisibility(View.GONE);
							firstLikerView.setText(attachmentList.get(0).displayName);
							connectorView.setVisibility(View.VISIBLE);
							likerMoreView.setText(attachmentList.get(1).displayName);
							countView.setVisibility(View.VISIBLE);
						}
						else if(message.likesCount==1)
						{
							
							firstLikerView.setText(attachmentList.get(0).displayName);
							connectorView.setVisibility(View.GONE);
							likerMoreView.setVisibility(View.GONE);
							secondLikerView.setVisibility(View.GONE);
							countView.setVisibility(View.VISIBLE);
						}
					}
					// Taps on "you" or "you," do nothing. Any other text in the first view opens
					// the wall of attachmentList entry 0.
					firstLikerView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(firstLikerView.getVisibility()==View.VISIBLE && !firstLikerView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)))
							{
								if(firstLikerView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)+","))
								{
									
								}
								else
								{
									int userId = attachmentList.get(0).id;
									String userLogin = attachmentList.get(0).login;
									String firstName = attachmentList.get(0).firstName;
									String lastName = attachmentList.get(0).lastName;
									User userModel=new User();
									userModel.id = userId;
									userModel.login = userLogin;
									userModel.firstName = firstName;
									userModel.lastName = lastName;
									Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
									userIntent.putExtra("userModel", userModel);
									context.startActivity(userIntent);
								}
								
							}
						}
					});
					// This checks the literal text "you,", not the string resource. When the first
					// view reads exactly that, entry 0 opens. Otherwise entry 1 opens, which
					// matches the layout for three or more likes when the user has not liked.
					secondLikerView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(secondLikerView.getVisibility()==View.VISIBLE && !firstLikerView.getText().toString().equalsIgnoreCase("you,"))
							{
								int userId = attachmentList.get(1).id;
								String userLogin = attachmentList.get(1).login;
								String firstName = attachmentList.get(1).firstName;
								String lastName = attachmentList.get(1).lastName;
								User userModel=new User();
								userModel.id = userId;
								userModel.login = userLogin;
								userModel.firstName = firstName;
								userModel.lastName = lastName;
								
								Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
								userIntent.putExtra("userModel", userModel);
								context.startActivity(userIntent);
							}
							else
							{
								int userId = attachmentList.get(0).id;
								String userLogin = attachmentList.get(0).login;
								String firstName = attachmentList.get(0).firstName;
								String lastName = attachmentList.get(0).lastName;
								User userModel=new User();
								userModel.id = userId;
								userModel.login = userLogin;
								userModel.firstName = firstName;
								userModel.lastName = lastName;
								
								Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
								userIntent.putExtra("userModel", userModel);
								context.startActivity(userIntent);
								
							}
						}
					});
					
					// With three or more likes, this view holds the "N more" text and opens the
					// full liker list for messageId. With exactly two, it holds a single name and
					// opens that person's wall.
					likerMoreView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(likerMoreView.getVisibility()==View.VISIBLE && message.likesCount>=3)
							{
								Intent userListIntent=new Intent(context,UIShowPeopleList.class);
								userListIntent.putExtra("controller", "LIKE_USERS");
								userListIntent.putExtra("id", messageId);
								context.startActivity(userListIntent);
							}
							else if(message.likesCount==2)
							{
								
								// This uses the same choice as the label text. If entry 0 is the
								// current user, entry 1 is opened, otherwise entry 0. This keeps
								// the opened wall matching the name shown.
								if(message.actions.contains(currentUserLikeKey))
								{
									int userId = 0;
									String userLogin = "";
									String firstName = "";
									String lastName = "";
									User userModel=new User();
									if(UserSession.getDisplayName().equalsIgnoreCase(attachmentList.get(0).displayName))
									{
										userId = attachmentList.get(1).id;
										userLogin = attachmentList.get(1).login;
										firstName = attachmentList.get(1).firstName;
										lastName = attachmentList.get(1).lastName;
										userModel.id = userId;
										userModel.login = userLogin;
										userModel.firstName = firstName;
										userModel.lastName = lastName;
										userModel.displayName = attachmentList.get(1).displayName;
									}
									else
									{
										userId = attachmentList.get(0).id;
										userLogin = attachmentList.get(0).login;
										firstName = attachmentList.get(0).firstName;
										lastName = attachmentList.get(0).lastName;
										userModel.id = userId;
										userModel.login = userLogin;
										userModel.firstName = firstName;
										userModel.lastName = lastName;
										userModel.displayName = attachmentList.get(0).displayName;
									}
									Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
									userIntent.putExtra("userModel", userModel);
									context.startActivity(userIntent);
										
							}
							else
							{
								int userId = attachmentList.get(1).id;
								String userLogin = attachmentList.get(1).login;
								String firstName = attachmentList.get(1).firstName;
								String lastName = attachmentList.get(1).lastName;
								User userModel=new User();
								userModel.id = userId;
								userModel.login = userLogin;
								userModel.firstName = firstName;
								userModel.lastName = lastName;
								userModel.displayName = attachmentList.get(1).displayName;
								
								Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
								userIntent.putExtra("userModel", userModel);
								context.startActivity(userIntent);
							}
						}
							
						}
					});
			
				
			}
			else
			{
				// Only the count and label are hidden here. The liker views were already set to
				// GONE at the top.
				likeCountText.setVisibility(View.GONE);
				likesLabel.setVisibility(View.GONE);
			}
			
		  }catch(Exception ex)
		  {
			  
		  }
	}
	
	/**
	 * This method is used for toggling like.
	 */
	private void toggleLike(){
		// The overlay is shown only when a progress layout was attached. bringToFront keeps it
		// drawn above the rest of the row.
		if(progressLayout2!=null)
		{
			progressText.setText(context.getResources().getString(R.string.please_wait_text));
			progressLayout2.bringToFront();
			progressLayout2.setVisibility(View.VISIBLE);
		}
		// The like key in actions means the user has already liked. Its presence sends DELETE
		// (unlike) and its absence sends PUT (like).
		if (message.actions.contains(currentUserLikeKey)) {
		
			requestTask = new RequestTask3(context);
			// The tapped button is disabled before the request is sent.
			unlikeButton.setEnabled(false);
			requestTask.showProgressDialog=false;
			// The response is delivered to this holder through IRequestDelegate.
			requestTask.delegate=this;
			 requestTask.sendRequest(RequestUtils.buildUrl(ApiUrls.unlikeMessage(message.id)), "DELETE", context.getResources().getString(R.string.unlike_message_text));
		
		} else {
			
			requestTask = new RequestTask3(context);
			likeButton.setEnabled(false);
			requestTask.showProgressDialog=false;
			requestTask.delegate=this;
			 requestTask.sendRequest(RequestUtils.buildUrl(ApiUrls.likeMessage(message.id)), "PUT", context.getResources().getString(R.string.like_message_text));
			
		}

	}
	
	/**
	 * This method is used for toggling Answer Accept and UnAccept.
	 */
	private void toggleAnswerAccept(){
		if(progressLayout2!=null)
		{
			progressText.setText(context.getResources().getString(R.string.please_wait_text));
			progressLayout2.bringToFront();
			progressLayout2.setVisibility(View.VISIBLE);
		}
			// Accept is sent when acceptKey is offered and unaccept when unacceptKey is offered.
			// If neither is present, no request is sent, but the overlay above is already visible.
			// The like and unlike buttons are the ones disabled here.
			if (message.answer.actions.contains(acceptKey)) {
			
				requestTask = new RequestTask3(context);
				unlikeButton.setEnabled(false);
				requestTask.showProgressDialog=false;
				requestTask.delegate=this;
				 requestTask.sendRequest(RequestUtils.buildUrl(ApiUrls.acceptAnswer(message.answer.id)), "POST", context.getResources().getString(R.string.answer_accept_action));
			
			} else if(message.answer.actions.contains(unacceptKey)){
				
				requestTask = new RequestTask3(context);
				likeButton.setEnabled(false);
				requestTask.showProgressDialog=false;
				requestTask.delegate=this;
				 requestTask.sendRequest(RequestUtils.buildUrl(ApiUrls.unacceptAnswer(message.answer.id)), "POST", context.getResources().getString(R.string.answer_unaccept_action));
				
			}
		
	}
	
	public RelativeLayout progressLayout2;
	TextView progressText;
	private String currentUserLikeKey;
	int messageId;
	com.tibco.tibbr.android.model.Message2 message;
	public Handler handler;
	String fileName;
	final  int bottomInset;
	public String text;
	private boolean cancelled;
	private HttpGet request;
	private HttpEntity responseEntity;
	private InputStream inputStream;
	private String acceptKey;
	private String unacceptKey;
	private ArrayList<User> attachmentList;
	private String errorMessage;
	
	/**
	 * This method is used to download file from the server.
	 * 
	 * @param isSecure - whether https uses the secure socket factory
	 * @param urlString - url of the file resource
	 * @return - path of the temporary file in the external storage, or null
	 */
	final String downloadToTemp(boolean isSecure , String urlString){
		String filePath = null;
		// This resets on every call. It is set again only for the missing-certificate error.
		cancelled = false;
		try {

			// Files are written under the "tibbrTemp" folder in external storage.
			File tempDir = new File(Environment.getExternalStorageDirectory().getPath(),"tibbrTemp");
			
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}

			HttpClient client = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			if (isSecure) {
				registry.register(new Scheme("https", new SecureSocketFactory(), 443));
			} else {
				// Use the default socket factory with standard hostname verification for https
				X509HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				org.apache.http.conn.ssl.SSLSocketFactory socketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier(hostnameVerifier);
				registry.register(new Scheme("https", socketFactory, 443));
			}

			BasicHttpParams params = new BasicHttpParams();
			// Only one connection is allowed in total and per route. Expect-continue is off, so
			// the GET does not wait for a 100-continue reply.
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope("yourServerHere.com", -1), new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));



			ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
					registry);




			HttpContext localcontext = new BasicHttpContext();
			localcontext.setAttribute(ClientContext.CREDS_PROVIDER,credentialsProvider);            

			DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);


			request = new HttpGet(urlString);
			
			try{
				// If reading the headers fails, the request is still sent without them.
				Header[] headers = RequestUtils.getHeaders();
				request.setHeaders(headers);
			}catch(Exception ex)
			{

			}
			// Execute the GET call and obtain the response
			HttpResponse response = httpClient.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			responseEntity = response.getEntity();
			// With no response entity, no file is written and null is returned.
			if (responseEntity != null) {
				inputStream = null;
				inputStream = responseEntity.getContent();
				
				// A failed request carries a JSON body that may hold an error message
				if(responseCode!=HttpURLConnection.HTTP_OK)
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder total = new StringBuilder();
					String line;
					while ((line = r.readLine()) != null) {
					    total.append(line);
					}
					JSONObject obj = new JSONObject(total.toString());
					if(!obj.isNull("error")){
						errorMessage = obj.getString("error");
					}
					
					else {
						Log.w("ImageDownloader", "Error " + responseCode
								+ " while retriving bitmap from " + urlString);
					}
					return null;
				}
				
				// The suffix is the extension of fileName, including the dot. For example,
				// "report.pdf" becomes a file named like "TempFile123.pdf". A fileName with no dot
				// makes substring throw, and the catch then leaves the method returning null.
				File tempFile = File.createTempFile("TempFile", fileName.substring(fileName.lastIndexOf("."),fileName.length()), tempDir);
				// The path is assigned before copying, so an exception during the copy still
				// returns this path.
				filePath = tempFile.getAbsolutePath();
				OutputStream out = new FileOutputStream(tempFile);
				// The body is copied in chunks of up to 1024 bytes until read returns -1.
				byte[] buf = new byte[1024];
				int len;

				while((len=inputStream.read(buf))!=-1){
					out.write(buf, 0, len);
				}
				out.close();
			}

		} catch (Exception e) {

			request.abort();
			e.printStackTrace();
			// Tell the UI that the server sent no certificate
			if(e.getMessage()!=null && e.getMessage().contains("No peer certificate")){
				cancelled = true;
				handler.sendEmptyMessage(89977);
			}


		}
		finally {
			// This runs on every exit, including the early null return, so the stream is closed
			// and the entity consumed. Each step catches its own exception, so one failure does
			// not skip the other.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					responseEntity.consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}

			
		}

		return filePath;

	}


}
