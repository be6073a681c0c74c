package com.tibco.tibbr.android.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.RequestTask3;
import java.io.File;
import java.io.IOException;

/**
 * Reply view holder is used to hold the views and some extra attributes of a reply cell.
 */
@TargetApi(11)
public class ReplyViewHolder implements IRequestDelegate
{
     com.tibco.tibbr.android.model.Message2 currentMessage;
   
     private String downloadMessage;
     
     private final String logTag = ReplyViewHolder.class.getSimpleName();
     
     public RelativeLayout progressLayout2;
     
     public ImageView unlikeButton;
     
     private int deleteFailedWhat;
     
     public ImageView likeButton;
     
     TextView progressText;
     
     private int bytesRead;

     private File localFile;
     
     private int msgSendEmail;

     private String currentUserLikeKey;
     
     public TextView likesLabel;
     
     public ImageView avatar;
    
     public Handler handler;
     
     String mimeType;
     
     public Context context;
    
     public String text;
     
     String assetId;
     
     private String errorMessage;
     
     private boolean cancelled;
    
     String errorText;
    
     String defaultText;
     
     com.tibco.tibbr.android.model.Message2 message;

     public RequestTask3 likeRequest;
     
     private com.tibco.tibbr.android.utilities.UrlUtils helper;

	ReplyViewHolder owner;

	final int bottomInset;
	
	String fileName ;
	
	protected final void sendLikeRequest(boolean useCache)
	{
		if (progressLayout2 != null)
		{
		  progressText.setText(context.getResources().getString(R.string.please_wait_text));
		  progressLayout2.bringToFront();
			progressLayout2.setVisibility(View.VISIBLE);
		}
		
	    // A like key already among the likers means this tap unlikes, sent as DELETE; otherwise it
	    // likes, sent as PUT.
	    if (message.likerIds.contains(currentUserLikeKey)) {
	        likeRequest = new com.tibco.tibbr.android.request.RequestTask3(context);
	        likeRequest.useCache = useCache;
	        // Only the button that was tapped is disabled before the request goes out.
	        unlikeButton.setEnabled(false);
	        likeRequest.delegate = this;
	        // The request tag is the localized label, and onRequestFinished routes on that same
	        // string, so the two must stay identical.
	        likeRequest.sendRequest(helper.toAbsoluteUrl(com.tibco.tibbr.android.utilities.ApiPaths.unlikeMessagePath(message.id)), "DELETE", context.getResources().getString(R.string.unlike_message_text));

	    } else {

	        likeRequest = new com.tibco.tibbr.android.request.RequestTask3(context);
	        likeRequest.useCache = useCache;
	        likeButton.setEnabled(false);
	        likeRequest.delegate = this;
	        likeRequest.sendRequest(helper.toAbsoluteUrl(com.tibco.tibbr.android.utilities.ApiPaths.likeMessagePath(message.id)), "PUT", context.getResources().getString(R.string.like_message_text));

	    }
	}
	
	public final void startDownload2() 
	{
	    String path = Environment.getExternalStorageDirectory().getPath();
	    try
	    {
	      localFile = new File(path+"/tibbr/", fileName);
	      // A file name that escapes the "tibbr" folder clears localFile and returns before any
	      // download starts.
	      if (!isInsideFolder(new File(path+"/tibbr/"), localFile))
	      {
	        localFile = null;
	        return;
	      }
	    }
	    catch(Exception e)
	    {
	      
	    }
	      
	    // An existing local file needs confirmation before it is downloaded again; Cancel leaves
	    // it untouched.
	    if (localFile != null && localFile.exists())
	    {
	      AlertDialog.Builder builder =new AlertDialog.Builder(context);
	      builder.setMessage(context.getResources().getString(R.string.file_exists_download_text));
	      builder.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              // proceed with download
              if (com.tibco.tibbr.android.utilities.AppSettings.isValidateSslCert())
              {
                new DownloadTask().execute(false);
              }
              else
              {
                new DownloadTask().execute(true);
              }
          }
	      });
	      builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),new DialogInterface.OnClickListener() 
	      {
          @Override
          public void onClick(DialogInterface dialog, int which) 
          {
          }
	      });
	      builder.show();
	    }
	    else
	    {
	      // The download flag is the inverse of the SSL validation setting: true only when
	      // validation is off. DownloadTask reads it as args[0].
	      if (com.tibco.tibbr.android.utilities.AppSettings.isValidateSslCert())
	      {
	        new DownloadTask().execute(false);
	      }
	      else
	      {
	        new DownloadTask().execute(true);
	      }
	    }
	}
	
	private static boolean isInsideFolder(File base, File file)
	{
	  try
	  {
	    String basePath = base.getCanonicalPath();
	    String filePath = file.getCanonicalPath();
	    // Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	    // keeps a sibling such as "/sdcard/tibbr2/a" from matching base "/sdcard/tibbr", and the
	    // base folder itself never counts as inside.
	    return filePath.startsWith(basePath + File.separator);
	  }
	  catch (IOException e)
	  {
	    // A path that cannot be resolved is treated as outside, so the caller downloads nothing.
	    return false;
	  }
	}
	
	final class DownloadTask extends AsyncTask<Object, Object, Object> 
	{
		@Override
		protected final Object doInBackground(Object[] args) 
		{
			Boolean useCache = (Boolean)args[0];
			downloadFile(useCache, helper.toAbsoluteUrl(owner.assetId), Environment.getExternalStorageDirectory().getPath(), true);
			return null;
		}
	
		@Override
		protected final void onPostExecute(Object response) 
		{
		    // Toasts are suppressed once the holder is cancelled.
		    if (!cancelled)
          Toast.makeText(context, downloadMessage, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected final void onPreExecute() 
		{
	      Toast.makeText(context, context.getResources().getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the request that converts the current message to an answer.
	 */
	protected final void convertToAnswer()
	{
	  String path = com.tibco.tibbr.android.utilities.UrlUtils.toAbsoluteUrl(com.tibco.tibbr.android.utilities.ApiPaths.convertToAnswerPath(currentMessage.id));
    FormSubmitTask task = new FormSubmitTask(context);
    // Not cacheable, so the PUT always reaches the server.
    task.cacheable = false;
    task.httpMethod = "PUT";
    task.delegate = this;
    task.submit(path, null, com.tibco.tibbr.android.utilities.Constants.showMessageAction);
	}

	public class URLSpanNoUnderline extends URLSpan 
	{
	   private boolean mentioned;
	   
		 public URLSpanNoUnderline(String url, boolean ismentioned) 
		 {
	     super(url);
	     mentioned = ismentioned;
	   }
		 
	   @Override public void updateDrawState(TextPaint ds) {
	      // The parent style is applied first so only the underline and color are overridden
	      // afterwards.
	      super.updateDrawState(ds);
	      ds.setUnderlineText(false);
        if (mentioned)
        {
          ds.setColor(context.getResources().getColor(R.color.mentionColor));
        }
        else
        {
          ds.setColor(context.getResources().getColor(R.color.black_text)); 
        }
	     }
	}
	
	@Override
  public void onRequestFinished(IURLRequest request)
  {
    // A new Message is built for every call because a Message already sent to a Handler cannot be
    // sent again.
    Message msg = new Message();
    if (request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))) 
    {
      msg.what = 3;
      handler.sendMessage(msg);
    }
    else if (request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))
    {
      msg.what = 4;
      handler.sendMessage(msg);
    }
    else if (request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) 
    {
      msg.what = 5;
      handler.sendMessage(msg);
    }
    else if (request.getRequestTag().equals(context.getResources().getString(R.string.convert_toAnswer_action))) 
    {
      msg.what = 6;
      handler.sendMessage(msg);
    }
    else
    {
      // Any tag not matched above, including a null-safe miss, reports code 1.
      msg.what = 1;
      handler.sendMessage(msg);
    }
  }
	
	@Override
	public void onRequestFailed(Object response, IURLRequest request) 
	{
		// Code 2 is sent for every failure. A "No peer certificate" error on like, unlike or
		// delete then sends a second message with that request's own code.
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
		// A certificate failure is reported with its own code for each request kind.
		if (response != null && request != null && request.getRequestTag() != null)
		{
		  // A non-null response must be an Exception, or the cast throws.
		  if (((Exception)response).getMessage() != null && ((Exception)response).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text)))
		  {
		    handler.sendEmptyMessage(bytesRead);
		  }
		  else if (((Exception)response).getMessage() != null && ((Exception)response).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))
		  {
		    handler.sendEmptyMessage(msgSendEmail);
		  }
		  else if (((Exception)response).getMessage() != null && ((Exception)response).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button)))
      {
        handler.sendEmptyMessage(deleteFailedWhat);
      }
		}
	}
	
	private final class FileViewTask extends AsyncTask<Object, Object, Object> 
  {
      @Override
      protected final Object doInBackground(Object[] args) 
      {
          return openFile(args);
      }
  
      @Override
      protected final void onPostExecute(Object result) 
      {
        String error = (String)result;
        if (error != null && !cancelled)
          Toast.makeText(owner.context, error, Toast.LENGTH_SHORT).show();
        // Both the returned error and errorMessage can be shown, one toast each.
        if (errorMessage != null && errorMessage.trim().length() > 0 && !cancelled)
          Toast.makeText(owner.context, errorMessage, Toast.LENGTH_SHORT).show();
        if (progressLayout2 != null)
        {
          progressLayout2.setVisibility(View.GONE);
        }
        defaultText = "";
      }
      
      @Override
      protected final void onPreExecute() 
      {
        // The absolute asset URL is staged in defaultText for openFile, which runs on the
        // background thread, and is cleared again in onPostExecute.
        defaultText = helper.toAbsoluteUrl(owner.assetId);
        
        if (progressLayout2 != null)
        {
          progressText.setText(context.getResources().getString(R.string.please_wait_text));
          progressLayout2.bringToFront();
          progressLayout2.setVisibility(View.VISIBLE);
        }
      }
      
      private String openFile(Object... args) 
      {
          if (owner.mimeType != null)
          {
            Boolean useCache = (Boolean)args[0];
            final ReplyViewHolder holder = ReplyViewHolder.this;
            String filePath = holder.downloadToTemp(useCache, holder.defaultText);
            if (filePath != null)
            {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              // The mime type is matched by substring, so any type containing one of these
              // fragments opens in the inline player.
              if (holder.owner.mimeType.contains("video") || holder.owner.mimeType.contains("mp4") || holder.owner.mimeType.contains("avi") ||
                  holder.owner.mimeType.contains("mpg") || holder.owner.mimeType.contains("mov") || holder.owner.mimeType.contains("mp3") ||
                  holder.owner.mimeType.contains("wav") || holder.owner.mimeType.contains("3gp"))
              {
                intent = new Intent(holder.context, VideoPlayerInlineActivity.class);
                intent.putExtra("fileName", "file://"+filePath);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                holder.owner.context.startActivity(intent);
              }
              else
              {
                // PNG files get an explicit image type. Other files are sent with the URI only,
                // leaving the type to be resolved from the path.
                if (holder.mimeType.contains("png") || holder.mimeType.contains("PNG"))
                {
                	intent.setDataAndType(Uri.parse("file://" + filePath), "image/png");
                }
                else
                {
                	intent.setData(Uri.parse("file://" + filePath));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try
                {
                  holder.owner.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                  // Building the extension requires fileName to contain a dot, since lastIndexOf
                  // returns -1 otherwise and substring throws.
                  holder.errorText=holder.context.getResources().getString(R.string.no_application_available_to_view_text)+" "+holder.owner.fileName.substring(holder.owner.fileName.lastIndexOf("."), holder.owner.fileName.length())+ " " +holder.context.getResources().getString(R.string.file_text);
                }
              }
            } 
          }
          // The error text is returned to onPostExecute, which shows it as a toast when it is
          // non-null.
          return errorText;
      }
  }
}
