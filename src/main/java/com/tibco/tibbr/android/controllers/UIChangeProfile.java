/*
 * Hosts a web page for editing the signed-in user's profile inside a WebView and connects it to
 * native code. The page calls callNative through the "Android" JavaScript interface, and the call
 * is posted to messageHandler. There it is split into task, argument and callback, and
 * invokeNativeMethod calls the method of this class that is named by the task, passing a HashMap.
 * Picked or captured images come back through onActivityResult, are rotated to match their EXIF
 * orientation, and are sent to the page as base64 JPEG by sendImageToWeb. Profile request results
 * come back through onRequestFinished as profileSavedCode messages; the handler copies the
 * returned fields into AppSettings, broadcasts the change and closes the screen, while certificate
 * failures open a retry-or-logout dialog.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.chat.AutoCheckInService;
import com.tibco.tibbr.android.chat.IAutoCheckInService;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.request.SubjectFetchTask;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Combines a swipe gesture overlay, which closes the screen, with the request-delegate callbacks
 * that return profile and token responses to messageHandler.
 */
@SuppressLint("NewApi")
public class UIChangeProfile extends Activity implements GestureOverlayView.OnGesturePerformedListener, IRequestDelegate
{
	public Context context;
	private TibbrUtils helper;
	public WebView webView;
	private GestureLibrary gestureLibrary;
	private GestureOverlayView gestureOverlay;
	private RelativeLayout loadingContainer;
	private TextView loadingText;
	/**
	 * Incremented once for every activity result, cancelled ones included, and used as the key of
	 * selectedFiles, so each stored pick gets a distinct number.
	 */
	private AtomicInteger requestCounter;
	private ImageView menuBackButton;
	/**
	 * The msg.what codes that messageHandler branches on. They must stay distinct from each other
	 * and from retryProfileCode and retryTokenCode, because handleMessage tests them in one
	 * if-else chain.
	 */
	public final int callNativeCode = 22;
	public final int profileSavedCode = 11;
	public final int hideLoadingCode = 16;
	public final int saveProfileCode = 29;
	public final int autoCheckInCode = 19;
	/**
	 * Read only by the profileSavedCode branch, which merges callbackJson into the reply to the
	 * page. Both are reset to null in that branch's finally block.
	 */
	public String callbackFunction = null;
	public String callbackJson = null;
	
	/**
	 * Used once by sendImageToWeb to build the page callback carrying the image, then set back to
	 * null.
	 */
	public String imageCallbackFunction = null;
	public String imageJson = null;
	private Intent autoCheckInIntent;
	
	/**
	 * Hold the saveProfile task and callback while the page unescapes the argument; the
	 * saveProfileCode branch passes them to invokeNativeMethod.
	 */
	public String pendingTask = null;
	public String pendingCallback = null;
	
	private MediaPicker permissionHandler;
	
	/**
	 * Overwritten on each fixImageOrientation call that rotates an image, so they only hold the
	 * latest rotated image.
	 */
	private ExifInterface exifInterface;
	private Bitmap originalBitmap;
	private Bitmap rotatedBitmap;
	
	/**
	 * The last picked file. The certificate retry dialog attaches it to the re-sent profile
	 * request as user[profile_image].
	 */
	String selectedFilePath;
	String selectedFileName;
	
	/**
	 * Profile fields as JSON text. The retry dialog parses this text and flattens it with
	 * buildParams before re-sending.
	 */
	String pendingProfileJson;
	
	/**
	 * Acts as a one-shot gate. sendImageToWeb does nothing unless this is true, and it sets it
	 * back to false before it does any work.
	 */
	private boolean imageLoading = false;
	
	/**
	 * selectedPaths is used to reject a repeat pick of the same path. sendImageToWeb clears it
	 * after each send, and onActivityResult then adds the current path, so the list holds the
	 * paths seen since the last send.
	 */
	ArrayList<String> selectedPaths = new ArrayList<String>();
	HashMap<Integer, HashMap<String, String>> selectedFiles = new HashMap<Integer, HashMap<String,String>>();
	IAutoCheckInService autoCheckInService;
	/**
	 * Toggled by the WebViewClient: a second URL load before onPageFinished sets decodedArgument,
	 * and onPageFinished then clears it instead of setting pageReady.
	 */
	boolean pageReady = true;
	boolean decodedArgument = false;
	/**
	 * Created and bound in onCreate, and unbound in onDestroy only when it is non-null.
	 */
	private ServiceConnection autoCheckInConnection = null;
	private final int retryProfileCode = 101;
	private final int retryTokenCode = 102;
	
	/**
	 * Undoes the receiver registration and service binding made in onCreate. Any exception is
	 * logged and not rethrown, so teardown finishes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try 
		{
			unregisterReceiver(autoCheckInReceiver);
			
			if (autoCheckInConnection != null)
				unbindService(autoCheckInConnection);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	
	public UIChangeProfile ()
	{
		// context refers to the activity itself, so the anonymous handler, listeners and dialogs
		// all use this activity.
		context = this;
		helper = new TibbrUtils(context);
	}

	/**
	 * The bridge calls, request callbacks and broadcasts all post to this handler, so WebView
	 * calls, dialogs and view changes run on the thread that built the activity rather than on the
	 * caller's thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler  = new Handler()
	{

		@Override
		public void handleMessage(Message msg) 
		{
			// A non-null body means a saved profile. A null body instead starts a token-based
			// fetch whose result comes back here with the same code.
			if(msg.what == profileSavedCode)
			{
				hideLoadingView();
				
				if (msg.obj != null) 
				{
					// The reply is only applied when a callback function and callback JSON are
					// both non-empty; otherwise the body is dropped, but the finally block still
					// clears the pending state.
					if (callbackFunction != null && callbackFunction.length() > 0) 
					{
						try 
						{
							// Construct JSON for callback.
							if (callbackJson != null && callbackJson.length() > 0) 
							{
								// The callback JSON gains two keys. For example, {"id":"p"}
								// becomes {"id":"p","isError":"false","data":{...body...}} and is
								// passed to JSBridge_resultForCallback together with the function
								// name. The cast below requires msg.obj to be a JSONObject.
								JSONObject callbackJsonObject = new JSONObject(callbackJson);
								callbackJsonObject.put("isError", "false");
								
								callbackJsonObject.put("data", msg.obj);
								
								webView.loadUrl("javascript:JSBridge_resultForCallback("
										+ callbackFunction + ", "
										+ callbackJsonObject + ")");
								
								JSONObject objResponse = (JSONObject)msg.obj;
								
								if (objResponse.has("profile_image_url")) 
								{
									String profileImageURL = ((JSONObject) msg.obj).get("profile_image_url").toString();
									
									AppSettings.setLoggedInUserProfileImage(profileImageURL);
								}
								
								// isNull is true both for a missing key and for JSON null, so
								// title and department are stored as "" in either case.
								String strTitle = objResponse.isNull("title") ? "" : objResponse.getString("title").toString().trim() ;
								AppSettings.setLoggedInUserTitle(strTitle);
								
								String department = objResponse.isNull("department") ? "" : objResponse.getString("department").toString().trim();
								AppSettings.setLoggedInUserDept(department);
								
								// display_name wins when it has non-blank text. Otherwise first
								// and last names are joined with a space; for example,
								// display_name "" with first_name "Ann" and last_name "Lee" stores
								// "Ann Lee".
								String fullName = "";
								
								if (!objResponse.isNull("display_name")) 
								{
									fullName = objResponse.getString("display_name");
								}
							
								if(fullName != null && fullName.trim().length() > 0)
								{
									AppSettings.setUserFullName(fullName);
								}
								
								else
								{
									fullName = objResponse.getString("first_name").toString() +
											" " +
											objResponse.getString("last_name").toString();
									AppSettings.setUserFullName(fullName);
								}
								
								// Unlike mobile, phone is read with no isNull guard. A missing
								// phone throws, and the catch then skips the user id update, both
								// broadcasts and finish().
								String phoneNo = objResponse.getString("phone").toString();
								AppSettings.setLoggedInUserPhoneNo(phoneNo);
								
								String mobileNo = "";
								
								if (!objResponse.isNull("mobile")) 
								{
									mobileNo = objResponse.getString("mobile");
								}
								AppSettings.setLoggedInUserMobileNo(mobileNo);
								int userId = objResponse.getInt("id");
								AppSettings.setLoggedInUserId(userId);
								
								// Sent only after every AppSettings field is written, so receivers
								// of these broadcasts read the updated values.
								Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
								sendBroadcast(intent);
								
								Intent mywall = new Intent("refreshmywall");
								sendBroadcast(mywall);
								finish();
							}
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							callbackJson = null;
							callbackFunction = null;
							pendingTask = null;
							pendingCallback = null;
						}
					}
				} 
				else
				{
					// The result comes back through onRequestFinished under the tag
					// editProfileByToken and is posted again as profileSavedCode.
					String tokenUrl = TibbrUtils.buildFullUrl(ApiUrls.getAuthTokenLoginPath());
					
					SubjectFetchTask task = new SubjectFetchTask(context);
					task.cacheable = false;
					task.delegate = UIChangeProfile.this;
					
					task.execute(tokenUrl,"editProfileByToken");
				}
			}
			else if (msg.what == hideLoadingCode)
			{
				hideLoadingView();
			}
			else if (msg.what == autoCheckInCode)
			{
				hideLoadingView();
				
				try 
				{
					// Coordinates are sent only when at least one of them is non-zero. At 0,0 the
					// page receives an empty object {} with no autoCheckIn flag.
					JSONObject locationData = new JSONObject();
		
					// Location for auto check-in
						LocationHelper locationHelper = LocationHelper.getInstance(context);
						if (null != locationHelper)
						{
							if (locationHelper.latitude != 0 || locationHelper.longitude != 0) 
							{
								locationData.put("latitude", locationHelper.latitude);
								locationData.put("longitude", locationHelper.longitude);
								locationData.put("autoCheckIn", "true");
							}
						}
					webView.loadUrl("javascript:JSBridge_resultForCallback("
								+ "setAutoCheckInLocationFromNative, "
								+ locationData + ")");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else if(msg.what == callNativeCode)
			{
				// Expects {"task":{"value":..},"argument":{"value":..},"callback":{"value":..}}.
				// If any of the three wrappers is missing, getJSONObject throws before task is
				// set, task stays null, and invokeNativeMethod returns at once.
				String json = (String)msg.obj;
				
				String task = null;
				String argument = null;
				String callback = null;		
				
				try 
				{
					JSONObject content = new JSONObject(json);
					
					JSONObject taskObject = content.getJSONObject("task");
					JSONObject argumentObject = content.getJSONObject("argument");
					JSONObject callbackObject = content.getJSONObject("callback");
					
					if (!taskObject.isNull("value")) 
					{
						task = taskObject.getString("value");
					}
					else
					{
						task = "";
					}
					
					if (!callbackObject.isNull("value")) 
					{
						callback = callbackObject.getString("value");
					}
					else
					{
						callback = "";
					}
					
					if (!argumentObject.isNull("value")) 
					{
						// The profile argument is unescaped by the page first and comes back as saveProfileCode.
						if (task.equalsIgnoreCase("saveProfile") )
						{
							pendingTask = task;
							pendingCallback = callback;
							
							webView.loadUrl("javascript:unescapeStringSaveProfile("
								+ JSONObject.quote(argumentObject.getString("value")).replace("%", "%25") + ")");
							return;
						}
						else
						{
							String encodedArgument;
							if (!argumentObject.isNull("value"))
							{
								encodedArgument = argumentObject.getString("value");
							}
							else 
							{
								encodedArgument = "";
							}
							
							// Decodes the argument as ISO-8859-1. For example, "%7B%22a%22%3A1%7D"
							// becomes {"a":1}, and any + becomes a space. A null argument value
							// leaves argument null.
							argument = URLDecoder.decode(encodedArgument,"ISO-8859-1");
						}
					} 
				} 
				
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				invokeNativeMethod(task, argument, callback);
			}
			else if (msg.what == saveProfileCode)
			{
				hideLoadingView();
				// msg.obj is the unescaped profile argument, which is paired with the task and
				// callback saved before unescaping.
				String jsonObject = (String)msg.obj;
				invokeNativeMethod(pendingTask, jsonObject, pendingCallback);
			}
			else if (msg.what == retryProfileCode)
			{
				// Both retry codes come from onRequestFailed when the failure message contains "No
				// peer certificate".
				hideLoadingView();
				showCertificateErrorDialog(retryProfileCode);
			}
			else if (msg.what == retryTokenCode)
			{
				hideLoadingView();
				showCertificateErrorDialog(retryTokenCode);
			}
		}
	};

	/**
	 * Turns each top-level key into a form pair using getString, so numbers and nested objects
	 * become text; for example, {"age":3} gives age=3. If an exception occurs, the pairs gathered
	 * so far are returned.
	 */
	static List<NameValuePair> buildParams(JSONObject object)
	{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		
		try 
		{
			Iterator<?> iterator = object.keys();
			
			while (iterator.hasNext()) 
			{
				String nextKey = (String) iterator.next();
				NameValuePair nameValuePair = new BasicNameValuePair(nextKey, object.getString(nextKey));
				paramList.add(nameValuePair);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return paramList;		
	}
	
	/**
	 * Scales the file to a thumbnail, compresses it as JPEG at quality 100, and hands it to the
	 * page callback as a data URI. An empty imageJson sends the literal null as the payload.
	 */
	private void sendImageToWeb(String selectedFilePath)
	{	
		if (!imageLoading) 
		{
			return;
		}
		imageLoading = false;
		
		byte[] compressedImage = null; 
		
		try 
		{
			Bitmap bitmap = TibbrUtils.scaleBitmapForThumbnail(selectedFilePath);
			
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , outStream);
			
			compressedImage = outStream.toByteArray();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try 
		{
			JSONObject jsonObject = null;
			
			if (imageJson != null && imageJson.length() > 0) 
			{
				jsonObject = new JSONObject(imageJson);
				jsonObject.put("data", "data:image/jpeg;base64," +  Base64.encodeToString(compressedImage, Base64.DEFAULT));
			}
			
			if (imageCallbackFunction != null && imageCallbackFunction.length() > 0) 
			{
				webView.loadUrl("javascript:JSBridge_resultForCallback("
						+ imageCallbackFunction + ", "
						+ jsonObject + ")");
			}
			imageJson = null;
			imageCallbackFunction = null;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			// A failed allocation is reported with a toast instead of crashing the screen.
			System.gc();
			Toast.makeText(context,context.getString(R.string.large_file_error_text),Toast.LENGTH_SHORT).show();
		}
		finally
		{
			// Reached only when the gate let the call through. An early return skips it and leaves
			// selectedPaths as it was.
			selectedPaths.clear();
		}			
	}

	@SuppressLint("NewApi")
	@JavascriptInterface
	public void callNative(String args)
	{
		Message msg = new Message();
		msg.obj = args;
		msg.what = callNativeCode;
		messageHandler.sendMessage(msg);
	}
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final void invokeNativeMethod(String task,String argument, String callback)
	{
		Method method = null;
		Object[] actualParameters = null;		
		
		if (task == null)
		{
			return;
		}
		
		
		String callbackArgument = "";
		String delegateTo = null;
		String taskArgument = null;		
		
		if (argument != null &&  argument.length() > 0)
		{
			try 
			{
				JSONObject argumentJson = new JSONObject(argument);
				
				if (!argumentJson.isNull("delegateTo")) 
				{
					delegateTo = argumentJson.getString("delegateTo");
				}
				else
				{
					delegateTo = "";
				}
				
				if (!argumentJson.isNull("taskArgument")) 
				{
					taskArgument = argumentJson.getString("taskArgument");
				}
				else
				{
					taskArgument = "";
				}
				
				if (!argumentJson.isNull("callbackArgument")) 
				{
					callbackArgument = argumentJson.getString("callbackArgument");
				}
				else
				{
					callbackArgument = "";
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		if (task.equalsIgnoreCase("delegator")) 
		{
			try 
			{
				if (callbackArgument != null && callbackArgument.length() > 0) 
				{
					new JSONObject(callbackArgument);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Tasks from the page are dispatched by name to a method taking a HashMap.
			Class[] parameterTypes = new Class[1];
			parameterTypes[0] = HashMap.class;
			try 
			{
				method = UIChangeProfile.class.getDeclaredMethod(task, parameterTypes);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}			
			// The invoked method receives the keys taskArgument, callback, callbackArgument and
			// delegateTo. If no method matched, method is null, and the NullPointerException from
			// invoke is caught and logged.
			HashMap<String, String> argumentsDictionary = new HashMap<String, String>();
			argumentsDictionary.put("taskArgument", taskArgument);
			argumentsDictionary.put("callback", callback);
			argumentsDictionary.put("callbackArgument", callbackArgument);
			argumentsDictionary.put("delegateTo", delegateTo);
			
			
			actualParameters = new Object[1];
			actualParameters[0] = new HashMap<String, String>(argumentsDictionary);
			try 
			{
				method.invoke(this, actualParameters);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		HashMap<String, String>data = new HashMap<String, String>();
		int fileCountValue = requestCounter.incrementAndGet();
		
		String tempPath = null;
		
		switch (requestCode) 
		{
			case 3: if (resultCode == RESULT_OK) 
					{
						String filePathValue = null;
						if (imageReturnedIntent.hasExtra("fileName") && imageReturnedIntent.hasExtra("filePath")) 
						{
							String fileName = imageReturnedIntent.getStringExtra("fileName");
							String filePath = imageReturnedIntent.getStringExtra("filePath");
							
							// A plain substring test, so any name that contains one of these
							// strings anywhere, such as "a.jpg.txt", is treated as an image.
							if (fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") || fileName.contains("gif")) 
							{
								filePath = fixImageOrientation(filePath);
							}
							
							if (filePath.contains("/mnt")) 
							{
								filePathValue = filePath.substring(filePath.indexOf("/mnt") + 4);
							}
							else
							{
								filePathValue = filePath;
							}
							
							selectedFileName = fileName;
							selectedFilePath = filePathValue;
							
							// For example, picking A sends it and leaves selectedPaths as [A];
							// picking A again before another send finds A in the list, shows the
							// toast, and sends nothing.
							if (selectedPaths.contains(filePathValue) == false)
							{
								data.put("fileName", fileName);
								data.put("filePath", filePathValue);
								selectedFiles.put(fileCountValue, data);
								
								sendImageToWeb(filePathValue);
							}
							else
							{
								Toast.makeText(context, getString(R.string.file_selected_already_error_text),Toast.LENGTH_SHORT).show();
							}
							selectedPaths.add(filePathValue);
						}
					}
					break;
			case 1 :
					if(resultCode == RESULT_OK) 
					{
						Uri selectedImage = imageReturnedIntent.getData();
						
						if (selectedImage != null)
						{
							String selectedImagePath = null;
							Cursor cursor = null;
							int columnIndex = 0;

							String[] projection = {MediaStore.Images.Media.DATA};
							
							// Asks for the DATA column of the returned URI. moveToNext moves to
							// the first row before the column is read.
							cursor = managedQuery(selectedImage, projection, null, null, null);
							String filePathValue = null;
							
							if (cursor != null) 
							{
								columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
								cursor.moveToNext();

								if (cursor.isNull(columnIndex) == false)
								{
									selectedImagePath = cursor.getString(columnIndex);

									int index = selectedImagePath.lastIndexOf("/");
									String fileName = selectedImagePath.substring(index + 1, selectedImagePath.length());
									
									selectedImagePath = fixImageOrientation(selectedImagePath);
									
									if (selectedImagePath.contains("/mnt")) 
									{
										filePathValue = selectedImagePath.substring(selectedImagePath.indexOf("/mnt") + 4);
									}
									else
									{
										filePathValue = selectedImagePath;
									}
									
									selectedFileName = fileName;
									selectedFilePath = filePathValue;									
									
									if (selectedPaths.contains(filePathValue) == false)
									{
										data.put("fileName", fileName);
										data.put("filePath", filePathValue);
										selectedFiles.put(fileCountValue, data);
										
										sendImageToWeb(filePathValue);
									}
									else
									{
										Toast.makeText(context, getString(R.string.file_selected_already_error_text),Toast.LENGTH_SHORT).show();
									}
									selectedPaths.add(filePathValue);
								}
							} 
							else 
							{
								Toast.makeText(context, context.getString(R.string.an_error_occurred_while_reading_a_file_error_text), Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
			}
		
		switch (requestCode) 
		{
			case 2:
					if(resultCode == RESULT_OK)
					{
						// The capture target URI is held in a static field of MediaPicker; the
						// file path is resolved from it here.
						if (MediaPicker.capturedImageUri != null) 
						{
							tempPath = TibbrUtils.getPathFromUri(MediaPicker.capturedImageUri, this);
							
							int index = tempPath.lastIndexOf("/");
							String fileName = tempPath.substring(index + 1, tempPath.length());
							
							tempPath = fixImageOrientation(tempPath);
							
							String filePathValue = null;
							
							if (tempPath.contains("/mnt")) 
							{
								filePathValue = tempPath.substring(tempPath.indexOf("/mnt") + 4);
							}
							else
							{
								filePathValue = tempPath;
							}
							
							selectedFileName = fileName;
							selectedFilePath = filePathValue;
							
							if (selectedPaths.contains(filePathValue) == false)
							{
								data.put("fileName", fileName);
								data.put("filePath", filePathValue);
								selectedFiles.put(fileCountValue, data);
								
								sendImageToWeb(filePathValue);
							}
							else
							{
								Toast.makeText(context, getString(R.string.file_selected_already_error_text),Toast.LENGTH_SHORT).show();
							}
							selectedPaths.add(filePathValue);
						}
					}
				    else if(resultCode == RESULT_CANCELED) 
				    {
				    	// A cancelled capture deletes the media entry created for the capture URI,
				    	// so no empty image is left behind.
				    	ContentResolver resolver = getContentResolver();
				    	if (MediaPicker.capturedImageUri != null)
				    		resolver.delete(MediaPicker.capturedImageUri, null, null);
				    	Toast.makeText(context, getString(R.string.picture_not_taken_error_text),Toast.LENGTH_SHORT).show();
				    }
				    else 
				    {
				    	ContentResolver resolver = getContentResolver();
				    	resolver.delete(MediaPicker.capturedImageUri, null, null);
				    	Toast.makeText(context, getString(R.string.picture_not_taken_error_text),Toast.LENGTH_SHORT).show();
				    }
					// Runs for every result of request code 2, whether the capture succeeded or
					// failed.
					finishActivity(2);
					break;
			}
	}
    
	private String fixImageOrientation(String filePath)
	{
		try 
		{
			exifInterface = new ExifInterface(filePath.toString());
			if (Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_180 || 
					Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_270 || 
					Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_90) 
			{

				BitmapFactory.Options bmpoptions = new BitmapFactory.Options();
				bmpoptions.inSampleSize = 8;
				bmpoptions.inScaled = true;
				originalBitmap = BitmapFactory.decodeFile(filePath, bmpoptions);
				Matrix m = new Matrix();
				int orientation = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
				m.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : (orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 90));
				rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);

				File file = new File(getCacheDir(), new File(filePath).getName());

				FileOutputStream fos = new FileOutputStream(file);
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
				return file.getAbsolutePath();
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (NumberFormatException e) 
		{
			// The image has no orientation tag.
			e.printStackTrace();
		}
		return filePath;
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
       // Request code 128 starts image capture once every permission is granted; otherwise the
       // denied permissions are shown.
       boolean isGranted = false;
       switch (requestCode) {
       case 128:          
          isGranted = PermissionHelper.allGranted(grantResults);
          if(isGranted){
        	  permissionHandler.captureImage();
          }else{
        	  PermissionHelper.showDeniedPermissions(this, permissions);  
          }
          break;
          
       default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
       }
    }    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(R.layout.screen_change_profile, null);
		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestureLibrary.load()) {
			finish();
		}
		setContentView(gestureOverlay);

		requestCounter = new AtomicInteger();

		TextView title = (TextView) findViewById(R.id.screen_title_textView);
		title.setText(R.string.edit_profile_text);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.VISIBLE);
		loadingContainer.bringToFront();
		
		autoCheckInIntent = new Intent(context,AutoCheckInService.class);
		
		try 
		{
			if (autoCheckInConnection == null) 
			{
				autoCheckInConnection = new ServiceConnection() 
				{

					@Override
					public void onServiceDisconnected(ComponentName name) 
					{
						autoCheckInService = null;
					}

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) 
					{
						autoCheckInService = IAutoCheckInService.AutoCheckInStub.asInterface(service);
					}
				};				
			}
			bindService(autoCheckInIntent, autoCheckInConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		menuBackButton = (ImageView) findViewById(R.id.menuBackActionBar);
		menuBackButton.setVisibility(View.VISIBLE);
		
		menuBackButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		try 
		{
			// When the os.name property matches the tested value, the page is loaded from the
			// server domain instead of the bundled asset.
			boolean isQnx = System.getProperty("os.name").equals("qnx");

			String fileStr = "/android_asset/tibbr/index.html";
			
			if (isQnx) 
			{
				fileStr = AppSettings.getUrlScheme() + AppSettings.getDomainName() + "/m/index.html";
			}
			
			webView = (WebView) findViewById(R.id.changeImageProfileWebView);
			
			webView.getSettings().setUserAgentString(AppSettings.getUserAgent());

			if (isQnx) 
			{
				webView.loadUrl(fileStr);
			}
			else
			{
				webView.loadUrl("file://" + fileStr);
			}
			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.getSettings().setAppCacheEnabled(false);
			// Exposes this activity to page script as window.Android. On newer API levels only
			// methods marked @JavascriptInterface, here callNative, can be called.
			webView.addJavascriptInterface(this, "Android");
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.getSettings().setLightTouchEnabled(false);
			webView.getSettings().setBuiltInZoomControls(false);
			
			// the page keeps universal access for the server; it gets the picked image as data, so it reads no local file or content
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
				webView.getSettings().setAllowFileAccessFromFileURLs(false);
				webView.getSettings().setAllowFileAccess(false);
				webView.getSettings().setAllowContentAccess(false);
			}
			
			
			webView.setWebChromeClient(new WebChromeClient() 
			{
				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, final JsResult result)
				{

					return super.onJsAlert(view, url, message, result);
				}
			});

			webView.setWebViewClient(new WebViewClient() 
			{

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					// Returning true keeps the WebView on the loaded page for every navigation.
					// The call only updates the two flags.
					if (pageReady == false) 
					{
						decodedArgument = true;
					}
					
					pageReady = false;
					return true;
				}
			
				@Override
				public void onPageFinished(WebView view, String url) 
				{
					if (decodedArgument == false) 
					{
						pageReady = true;
					}
					
					if (decodedArgument == true)
					{
						decodedArgument = false;
					}
					
					view.requestFocus();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) 
				{
					Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
				{
					// The SSL error handler is passed to a shared dialog helper, which decides
					// whether to proceed or cancel.
					TibbrUtils.showSslErrorDialog(UIChangeProfile.this, handler);
				}
				
			});

			webView.requestFocus(View.FOCUS_DOWN);
			webView.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Makes sure the WebView has focus on touch down and touch up so its input
					// fields receive typing. Returning false lets the WebView handle the event as
					// usual.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
		// Because of the permission argument, only senders that hold this broadcast permission can
		// deliver the location update.
		registerReceiver(autoCheckInReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}
	
	@Override
	public void onGesturePerformed(GestureOverlayView gestureOverlay,
			Gesture gesture) {
		// Any prediction named "swipe" with a score above 1.0 closes the screen. Other gesture
		// names are ignored.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0) {
				String gestureName = prediction.name.toString();

				if (gestureName.equalsIgnoreCase("swipe")) {
					finish();
				}
			}
		}
	}
	
	private BroadcastReceiver autoCheckInReceiver = new BroadcastReceiver() 
	{

		// The intent's contents are not read. The handler reads the current location from
		// LocationHelper.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Message msg = new Message();
			msg.what = autoCheckInCode;
			messageHandler.sendMessage(msg);	
		}		
	};	
	
	public final void hideLoadingView()
	{
		// The null check allows this to run before onCreate has found the loading container.
		if (loadingContainer != null) 
		{
			loadingContainer.setVisibility(View.GONE);
		}
		
		Log.d("Loading View","hideLoadingView");
	}
	
	public final void showCertificateErrorDialog(final int errorCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context); 
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(context.getString(R.string.yes_button),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (errorCode == retryProfileCode)
				{
					if (pendingProfileJson != null && pendingProfileJson.length() > 0) 
					{
						JSONObject jsonObject = null;					
						
						try 
						{
							// If pendingProfileJson cannot be parsed, the dialog closes without a
							// retry.
							jsonObject = new JSONObject(pendingProfileJson);
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							dialog.dismiss();
							return;
						}
						
						String updateProfileUrl = TibbrUtils.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));
						 
						ProfileUpdateRequest updateProfileRequest = new ProfileUpdateRequest(context);
						updateProfileRequest.useCache = true;
						updateProfileRequest.delegate = UIChangeProfile.this;
						
						if (selectedFileName != null && selectedFilePath != null) 
						{
							updateProfileRequest.setCredentials("user[profile_image]", selectedFilePath, selectedFileName);
						}
						updateProfileRequest.execute(updateProfileUrl,buildParams(jsonObject),"EDITPROFILEREQUEST");
					}
				}
				else if (errorCode == retryTokenCode)
				{
					String tokenUrl = TibbrUtils.buildFullUrl(ApiUrls.getAuthTokenLoginPath());
					
					SubjectFetchTask task = new SubjectFetchTask(context);
					task.cacheable = true;
					task.delegate = UIChangeProfile.this;
					
					task.execute(tokenUrl,"editProfileByToken");
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(context.getString(R.string.no_text_button),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
				TibbrUtils.logout(context);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onRequestFinished(IURLRequest request) 
	{
		if (request != null) 
		{
			Message msg = new Message();
			
			if (request.getRequestTag().equalsIgnoreCase("EDITPROFILEREQUEST")) 
			{
				AppSettings.getInstance();

				int logedinUserId = Integer.valueOf(AppSettings.getLoggedInUserId());
				HashMap<String, Object> profileData = new HashMap<String, Object>();
				IResponse response = request.getResponse();
				msg.what = profileSavedCode;
				msg.obj = response.getBody();
				messageHandler.sendMessage(msg);		
			}
			else if (request.getRequestTag().equalsIgnoreCase("editProfileByToken")) 
			{
				IResponse response = request.getResponse();
				msg.what = profileSavedCode;
				msg.obj = response.getBody();
				messageHandler.sendMessage(msg);	
			}
		}
	}

	@Override
	public void onRequestFailed(Object serverException, IURLRequest request) {
		// Only failures whose message contains "No peer certificate" and whose tag is one of the
		// two profile tags lead to the retry dialog. Other failures post no message.
		if(serverException != null)
		{
		if(request != null)
		{
			if(request.getRequestTag() != null)
			{
				Exception exception = (Exception) serverException;
				
				if (exception != null && exception.getMessage() != null && exception.getMessage().contains("No peer certificate") && request.getRequestTag().equals("EDITPROFILEREQUEST")) 
				{
					messageHandler.sendEmptyMessage(retryProfileCode);
				}
				else if (exception != null && exception.getMessage() != null && exception.getMessage().contains("No peer certificate") && request.getRequestTag().equals("editProfileByToken"))
				{
					messageHandler.sendEmptyMessage(retryTokenCode);
				}
			}
		}
	  }	
	}	
}
