/*
 * Builds one ImageView per position for a Gallery, showing both the thumbnail and the full image
 * at that position of thumbnailUrls and imageUrls. Each bitmap comes from the AQuery cache when
 * present and is otherwise downloaded into the same view with the session's auth_token and
 * client_key headers, file cache on and memory cache off. The thumbnail request carries a callback
 * that falls back to the full image on a non-blank error. getCount reads thumbnailUrls, so
 * imageUrls needs at least as many entries; the list passed in is kept as FileResource or
 * Attachment items depending on the API version.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Adapter class for the image gallery browser.
 *
 */
public final class ImageGalleryAdapter extends BaseAdapter {
	
	/**
	 * Stored as the ImageView's tag so a recycled convertView gives back its ImageView.
	 */
	private static final class ViewHolder {
		ImageView imageView;
	}

	private Context context;
	private AQuery imageCache;
	private ArrayList<FileResource> galleryItems;
	private ArrayList<Attachment> legacyItems;
	private String[] thumbnailUrls;
	private String[] imageUrls;
	private boolean thumbnailMode;
	private TibbrUtils utilities;
	/**
	 * holder, imageView and param are fields rather than locals: each getView call overwrites them
	 * and reads them back only within that call.
	 */
	private ViewHolder holder;
	private ImageView imageView;
	private Gallery.LayoutParams param;
	private String androidVersion;
	/**
	 * Parsed from the first three characters of the API version, e.g. "4.1.2" gives 4.1; text that
	 * is not a number there makes Float.valueOf throw NumberFormatException in the constructor.
	 */
	private float androidVersionNumber;
	
	
	public ImageGalleryAdapter(Context context, AQuery imageCache, String[] thumbnailUrls, String[] imageUrls,  ArrayList<?> galleryItems, boolean thumbnailMode)  {
		this.context = context;
        this.imageCache = imageCache;
    	// A null cache argument is replaced by an AQuery on the context, so later getCachedImage
    	// calls have a cache to query.
    	if(this.imageCache == null)
    		this.imageCache = new AQuery(context);
        this.thumbnailUrls = thumbnailUrls;       
        this.imageUrls = imageUrls;
        this.thumbnailMode = thumbnailMode;
        this.androidVersion = AppSettings.getApiVersion();
    	if(androidVersion.length() > 3 )
    		androidVersion = androidVersion.substring(0,3);
    	androidVersionNumber = Float.valueOf(androidVersion);
    	// From 4.1 up the list is held as FileResource items, below it as Attachment items; the
    	// casts are unchecked, so a list of the wrong element type passes here and fails only
    	// where an element is read.
    	if(androidVersionNumber >= Float.valueOf("4.1"))
    		this.galleryItems = (ArrayList<FileResource>)galleryItems;
    	else
    		this.legacyItems = (ArrayList<Attachment>)galleryItems;
		
		this.utilities = new TibbrUtils(context);
	}

	@Override
	public int getCount() {		
		// One page per thumbnail URL; a null thumbnailUrls array throws here.
		return thumbnailUrls.length;
	}

	/**
	 * Items have no object or id of their own: null and 0 for every position.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {		
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// This override calls the parent's a first. Then, when imageLoaderResult.getError() is non-null and
		// non-blank after trimming, it handles imageUrls[position]. If imageCache.b returns a
		// bitmap for that URL, the bitmap is set directly; otherwise a new request is built for
		// that URL.
		BitmapAjaxCallback request = new BitmapAjaxCallback() {

	            protected void callback(String url, ImageView tv, Bitmap bitmap, AjaxStatus imageLoaderResult) {

	                super.callback(url, tv, bitmap, imageLoaderResult);
	             
	                if (imageLoaderResult.getError() != null)
	                {	
	                	if(imageLoaderResult.getError().toString().trim().length() > 0) {
	                		
	                		// position is the final parameter of the enclosing getView, so the
	                		// fallback fetches the full image of the same page.
	                		if (imageCache.getCachedImage(imageUrls[position]) != null)
			                { 
			                	Bitmap img = imageCache.getCachedImage(imageUrls[position]);
			                	tv.setImageBitmap(img);
			                }
	                		else {	                		
			                	BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
			                	imageRequest.header("auth_token",AppSettings.getActiveAccessToken()) ;
			       		     	imageRequest.header("client_key",AppSettings.getClientKey()) ;	                  
			                	imageRequest.url(imageUrls[position]);
			                	imageRequest = imageRequest.memCache(false);
			                	imageRequest.fileCache(true);
			                	// Binding the loader to tv, the view the failed request targeted,
			                	// puts the full image in that view.
			                	AQuery imageLoader = new AQuery(tv);
			            		imageLoader.image(imageRequest);	
	                			                		
	                		}		                
		                }	                	
	                }
	        }

	 };
		
		 // A new view gets a fresh holder as its tag; a recycled one gives back the holder set
		 // when it was created.
		 if (convertView == null) {	     	        
	            holder = new ViewHolder();	            
	            imageView = new ImageView(context);
	            holder.imageView = imageView;
	            imageView.setTag(holder);
	     } 
	     else {	    	 
	            holder = (ViewHolder) convertView.getTag();
	     }
	     
	     // Thumbnail mode sets the full image first and then the thumbnail; full-size mode sets the
	     // thumbnail first and then the full image, in the same view. The size also differs: 250 by
	     // 200 dip in thumbnail mode and 520 by 450 dip otherwise.
	     if(thumbnailMode) {
	    	 if (imageCache.getCachedImage(imageUrls[position]) != null)
	         { 
	        	 Bitmap img = imageCache.getCachedImage(imageUrls[position]);
	        	 holder.imageView.setImageBitmap(img);
	         }
	    	 else {	     		              	
			     BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
			     imageRequest.header("auth_token",AppSettings.getActiveAccessToken()) ;
			     imageRequest.header("client_key",AppSettings.getClientKey()) ;             	
				 imageRequest.url(imageUrls[position]);
				 imageRequest = imageRequest.memCache(false);
				 imageRequest.fileCache(true);
				 // Each load gets its own AQuery bound to the holder's view, so the result lands
				 // in that view.
				 AQuery imageLoader = new AQuery(holder.imageView);
				 imageLoader.image(imageRequest);	
	    		                		
	    	}		                			     	 
	        
	    	if (imageCache.getCachedImage(thumbnailUrls[position]) != null) {
	    		Bitmap img = imageCache.getCachedImage(thumbnailUrls[position]);
	    		holder.imageView.setImageBitmap(img);
	    	}
	    	else {
	    		// This uses request, the callback built above, so only the thumbnail load has the
	    		// full-image fallback; the full-image requests use a plain callback.
	    		request.header("auth_token",AppSettings.getActiveAccessToken()) ;
	    		request.header("client_key",AppSettings.getClientKey()) ;
	            request.url(thumbnailUrls[position]);
	            request = request.memCache(false);
	            request.fileCache(true);
	            AQuery loader1 = new AQuery(holder.imageView);
	            loader1.image(request);
	    	}
	        
	    	 // dipToPixels turns these density-independent sizes into pixels for this screen.
	    	 param = new Gallery.LayoutParams(TibbrUtils.dipToPixels(250, context), TibbrUtils.dipToPixels(200, context));
		     
		     holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    }
	    else {
	    	if (imageCache.getCachedImage(thumbnailUrls[position]) != null) {
	    		Bitmap img = imageCache.getCachedImage(thumbnailUrls[position]);
	    		holder.imageView.setImageBitmap(img);
	    	}
	    	else {
	    		request.header("auth_token",AppSettings.getActiveAccessToken()) ;
	    		request.header("client_key",AppSettings.getClientKey()) ;
	            request.url(thumbnailUrls[position]);
	            request = request.memCache(false);
	            request.fileCache(true);
	            AQuery loader1 = new AQuery(holder.imageView);
	            loader1.image(request);
	    	}
	    	
	    	if (imageCache.getCachedImage(imageUrls[position]) != null)
	         { 
	        	 Bitmap img = imageCache.getCachedImage(imageUrls[position]);
	        	 holder.imageView.setImageBitmap(img);
	         }
	    	 else {	     		              	
			     BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
			     imageRequest.header("auth_token",AppSettings.getActiveAccessToken()) ;
			     imageRequest.header("client_key",AppSettings.getClientKey()) ;             	
				 imageRequest.url(imageUrls[position]);
				 imageRequest = imageRequest.memCache(false);
				 imageRequest.fileCache(true);
				 AQuery imageLoader = new AQuery(holder.imageView);
				 imageLoader.image(imageRequest);	
	    		                		
	    	}
	        
	    	 param = new Gallery.LayoutParams(TibbrUtils.dipToPixels(520, context), TibbrUtils.dipToPixels(450, context));
		     
		     holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    }
	    
	    // Both branches assign param, so here it always holds the size for the current mode.
	    holder.imageView.setLayoutParams(param);
	    // The white background shows while a bitmap is still loading.
	    holder.imageView.setBackgroundColor(context.getResources().getColor(R.color.white));
	     
		return holder.imageView;
	}
	
}
