/*
 * Lists a subject's attachments one page at a time, showing each row's file name with an icon
 * picked from the file name or content type. loadPage resets pageNumber to 1 or advances it, then
 * hands an ItemListRequestModel a subject-assets URL; results arrive through addItems and
 * setTotalCount. A failure whose exception message contains "No peer certificate" is posted to the
 * handler, which shows a dialog. Its Yes button (RetryClickListener) undoes a page advance, sets
 * loaded and calls loadPage again; its No button logs out. loadPage must run before getView,
 * because getView uses the imageLoader that loadPage creates.
 */
package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.request.ItemListRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.HeaderViewHolder;
import com.androidquery.AQuery;

import java.util.ArrayList;

/**
 * ListView adapter for displaying subject assets (attachments)
 */
public final class ContentListAdapter extends ArrayAdapter<Attachment> implements IDataSource,IRequestDelegate 
{
    /**
     * Same list passed to super, so rows added or cleared through the ArrayAdapter are the ones
     * getView reads by position.
     */
    private ArrayList<Attachment> items; 
    private ItemListRequestModel dataRequest;  
    private final ContentListAdapter self;
    private final int layoutResId;
    private TibbrUtils utils;
    private AQuery imageLoader;
    /**
     * Holds whatever total the request reports through setTotalCount.
     */
    public int page;
    /**
     * 1-based page index placed in the request URL; RetryClickListener decrements it before a
     * retry so the page is fetched again rather than skipped.
     */
    int pageNumber = 1;
    /**
     * Remembers the kind of the last load so a certificate retry repeats it, e.g. load-more from
     * page 3 goes back to 2 and loadPage(true) requests 3 again.
     */
    boolean loadingMore;
    AppSettings appState = AppSettings.getInstance();
    private int subjectId = -1;
    Context context;
    private String listType;
    /**
     * Message code shared by onRequestFailed, the handler and RetryClickListener, which only
     * retries when its stored code equals this value.
     */
    int certErrorWhat = 101;
    private IListDelegate listDelegate;
    private Retryable callback;
    /**
     * Copied into the next request's secure flag; only RetryClickListener sets it true, and
     * addItems sets it back to false.
     */
    boolean loaded;  
    private String filter = null;
    public IRequestDelegate requestDelegate;
    private String version;     
    private Float versionNumber;
    private View voteListView;
        

	public ContentListAdapter(final Context context, final ArrayList<Attachment> items,final String listType, final int bubbleId, final IListDelegate delegate, Retryable callback)
    {
		super(context, R.layout.list_row_custom, items);
		
        this.context = context;
        this.layoutResId = R.layout.list_row_custom;    
        this.items = items; 
        this.pageNumber = 1;
        this.self = this;
        this.subjectId = bubbleId;
        this.listType = listType;
        this.listDelegate = delegate; 
        this.utils = new TibbrUtils(context);
        this.callback = callback;            
        // Keeps at most the first three characters before parsing, e.g. "2.10.1" becomes "2.1" and
        // versionNumber 2.1; a shorter string is parsed whole.
        version = AppSettings.getApiVersion();
        if(version.length() > 3)
        {
            version = version.substring(0, 3);    
        }
        versionNumber = Float.valueOf(version);    
    }
	
	
	/**
	 * Created during construction, so it posts to that thread's Looper and the dialog is built
	 * there whichever thread reports the failure.
	 */
	private Handler handler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            if(msg.what == certErrorWhat)
            {
                showDialog(certErrorWhat);
            }
        }
	};

	@Override
	public final void onRequestFinished(IURLRequest request)
	{
		
	}
	
	@Override
	public final void onRequestFailed(Object results, IURLRequest request)
	{
		// Only failures carrying an Exception whose message contains the certificate phrase raise
		// the dialog; all others are ignored here.
		if(results != null)
		{    
			Exception ex = (Exception)results;
			if(ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate"))
			{
				handler.sendEmptyMessage(certErrorWhat);
			}
		}
	} 
	
	@Override
	public final void setTotalCount(int page) 
	{
		this.page = page;
	}
	
	
	@Override
	public final void addItems(ArrayList<?> items) 
	{
		loaded = false;
		
		// Every element must be an Attachment; the cast is unchecked, so any other type fails in
		// this loop.
		for(Attachment tag : (ArrayList<Attachment>)items)
		{	
			this.add(tag);
		}
		
		// The vote-list dialog is shown only for the TIBBR_VOTE_LIST type and only once
		// voteListView is set.
		if (listType.equals("TIBBR_VOTE_LIST") && voteListView != null) 
		{
			Dialog dialog = new Dialog(self.context);
			dialog.setContentView(voteListView);
			dialog.setTitle(context.getResources().getString(R.string.vote_user_list_title));
			dialog.show();
		}
		
		loaded = false;
	} 

    @Override
	public final void clearItems() 
	{
		this.clear();
	}
    	
    /**
     * Creates a fresh request each call and also replaces the imageLoader that getView relies on.
     */
    public final void loadPage(boolean loadMore)
    {
		imageLoader = new AQuery(context);
		
    	loadingMore = loadMore;
    	
    	if(loadMore)
    	{
    		pageNumber += 1;  
    	}
    	else if(!loadMore)
    	{
    		pageNumber = 1;
    	}
    	
		dataRequest = new ItemListRequestModel(context, self, listDelegate, this, callback);
		// The secure flag is true only on a retry from the certificate dialog.
		dataRequest.secure = loaded;
		dataRequest.callback = requestDelegate;
		
		// Only TIBBR_SUBJECT_ASSETS issues a request; for any other list type the page number
		// still changes but nothing is fetched.
		if(listType.equals("TIBBR_SUBJECT_ASSETS"))
		{
			int currentUserId = AppSettings.getLoggedInUserId();
			String sUrl = ApiUrls.subjectAssetsUrl(currentUserId, subjectId, pageNumber);
			sUrl = TibbrUtils.buildFullUrl(sUrl);

			this.dataRequest.execute(sUrl, "userFollowingTo");
		}
    }
		
     
    @Override
    public final int getItemCount() 
    {
        return getCount();
    }
    
	@Override
	public final int getPageSize()
	{
		return 10;
	}

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent)
    {
		View newView = convertView;
        HeaderViewHolder vh;

        // A recycled row reuses its HeaderViewHolder and has its title cleared first so an item
        // without a holder title never shows stale text.
        if (null == convertView)
        {
	        newView = LayoutInflater.from(this.context).inflate(layoutResId, parent, false);
	        vh = new HeaderViewHolder(context);
	        vh.titleText = (TextView) newView.findViewById(R.id.bubbleName);
	        vh.iconImage = (ImageView) newView.findViewById(R.id.bubbleImage);
	        newView.setTag(vh);
        }
        else
        {
	        vh = (HeaderViewHolder) newView.getTag();
	        vh.titleText.setText("");
        }
        
		Attachment bubble = items.get(position);
		Context contextRef = context;
		AQuery imgLoader = imageLoader;
        
		try
		{
			vh.context = contextRef;
			
			if (bubble != null)
			{
		        if(vh.titleText != null)
		        {
		        	vh.titleText.setText(bubble.fileName);
		        }
		        
		        imgLoader.id(newView);  
		        if(vh.iconImage != null)     
		        {
		        	// The first matching test wins, so order matters: "plan.doc.txt" gets the doc
		        	// icon, and "data.xlsx" already matches ".xls".
		        	if(bubble.fileName.contains(".pptx") || bubble.contentType.contains(".ppt") || bubble.fileName.contains(".ppt"))
					{
		        		vh.iconImage.setImageResource(R.drawable.ic_plain_ppt_file);
					}
					else if(bubble.fileName.contains(".doc") || bubble.contentType.contains(".docx"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_doc_file);
					}
					else if(bubble.fileName.contains(".txt"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_txt_file);
					}
					else if(bubble.fileName.contains(".pdf"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_pdf_file);
					}
					else if(bubble.fileName.contains(".xls") || bubble.fileName.contains(".xlsx"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_xls_file);
					}
					else if(bubble.contentType.contains("image"))
					{
						if(bubble.fileName.contains(".jpg"))
						{
							vh.iconImage.setImageResource(R.drawable.ic_plain_jpg_file);
						}
						else if(bubble.fileName.contains(".gif"))
						{
							vh.iconImage.setImageResource(R.drawable.ic_plain_gif_file);
						}
						else if(bubble.fileName.contains(".png"))
						{
							vh.iconImage.setImageResource(R.drawable.ic_plain_png_file);
						}
						else
						{
							vh.iconImage.setImageResource(R.drawable.ic_plain_img_file);
						}
					}
					else if(bubble.contentType.contains("video"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_video_file);
					}
					else if(bubble.fileName.contains(".mp3"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_audio_file);
					}
					else if(bubble.fileName.contains(".bmp"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_bmp_file);
					}
					else if(bubble.fileName.contains(".dtb"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_dtb_file);
					}
					else if(bubble.fileName.contains(".dxp"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_dxp_file);
					}
					else if(bubble.fileName.contains(".ics"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_ics_file);
					}
					else if(bubble.fileName.contains(".mpp"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_mpp_file);
					}
					else if(bubble.fileName.contains(".msg"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_msg_file);
					}  
					else if(bubble.fileName.contains(".vsd"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_vsd_file);
					} 
					else if(bubble.fileName.contains(".zip"))
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_zip_file);
					}    
					else
					{
						vh.iconImage.setImageResource(R.drawable.ic_plain_unknown_file);
					}
		        }
			}
		}
		catch(Exception ex)
		{
			vh.utils.logExceptionReport(vh.tag, ex);
			Log.e(vh.tag, ex.toString());
			((Activity)contextRef).finish();
		}
		
		return newView;
    }
    
    
	/**
	 * Displays the dialog if a certificate error occurs
	 */
	private void showDialog(int what) 
	{
		try 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
			builder.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(context.getResources().getString(R.string.yes_button), new RetryClickListener(ContentListAdapter.this, what));
			builder.setNegativeButton(context.getResources().getString(R.string.no_text_button), new DismissClickListener(this));
			builder.show();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
