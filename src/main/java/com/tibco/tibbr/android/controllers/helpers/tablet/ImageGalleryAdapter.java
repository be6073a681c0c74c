package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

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
	 * The holder is stored as the ImageView's tag, so a recycled view gets its holder back.
	 */
	private static final class ViewHolder {
		ImageView imageView;
	}

	private Context context;
	private com.a.a_2 imageCache;
	private ArrayList<FileResource> galleryItems;
	private ArrayList<Attachment> legacyItems;
	private String[] thumbnailUrls;
	private String[] imageUrls;
	private boolean thumbnailMode;
	private TibbrUtils utilities;
	private ViewHolder holder;
	private ImageView imageView;
	private Gallery.LayoutParams param;
	private String androidVersion;
	private float androidVersionNumber;
	
	
	public ImageGalleryAdapter(Context context, com.a.a_2 imageCache, String[] thumbnailUrls, String[] imageUrls,  ArrayList<?> galleryItems, boolean thumbnailMode)  {
		this.context = context;
        this.imageCache = imageCache;
    	if(this.imageCache == null)
    		this.imageCache = new com.a.a_2(context);
        this.thumbnailUrls = thumbnailUrls;       
        this.imageUrls = imageUrls;
        this.thumbnailMode = thumbnailMode;
        this.androidVersion = AppSettings.getApiVersion();
    	// Only the first three characters are parsed. They must form a valid float, or
    	// Float.valueOf throws NumberFormatException.
    	if(androidVersion.length() > 3 )
    		androidVersion = androidVersion.substring(0,3);
    	androidVersionNumber = Float.valueOf(androidVersion);
    	// This is an unchecked cast. From "4.1" upward the list must hold FileResource items;
    	// below it, Attachment items. Only one of the two fields is ever set.
    	if(androidVersionNumber >= Float.valueOf("4.1"))
    		this.galleryItems = (ArrayList<FileResource>)galleryItems;
    	else
    		this.legacyItems = (ArrayList<Attachment>)galleryItems;
		
		this.utilities = new TibbrUtils(context);
	}

	@Override
	public int getCount() {		
		// The count comes from thumbnailUrls. imageUrls is indexed by the same positions, so it
		// must be at least as long.
		return thumbnailUrls.length;
	}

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
		
		// This override calls the parent's a first. Then, when imageLoaderResult.o is non-null and
		// non-blank after trimming, it handles imageUrls[position]. If imageCache.b returns a
		// bitmap for that URL, the bitmap is set directly; otherwise a new request is built for
		// that URL.
		com.a.b.d request = new com.a.b.d() {

	            protected void a(String url, ImageView tv, Bitmap bitmap, com.a.b.c imageLoaderResult) {

	                super.a(url, tv, bitmap, imageLoaderResult);
	             
	                if (imageLoaderResult.o != null)
	                {	
	                	if(imageLoaderResult.o.toString().trim().length() > 0) {
	                		
	                		if (imageCache.b(imageUrls[position]) != null)
			                { 
			                	Bitmap img = imageCache.b(imageUrls[position]);
			                	holder.imageView.setImageBitmap(img);
			                }
	                		else {	                		
			                	com.a.b.d imageRequest = new com.a.b.d();
			                	imageRequest.a("auth_token",AppSettings.getActiveAccessToken()) ;
			       		     	imageRequest.a("client_key",AppSettings.getClientKey()) ;	                  
			                	imageRequest.c_3 = imageUrls[position];
			                	imageRequest = (com.a.b.d) imageRequest.b(false);
			                	imageRequest.a(true);
			                	com.a.a_2 imageLoader = new com.a.a_2((ImageView)holder.imageView);
			            		imageLoader.a(imageRequest);	
	                			                		
	                		}		                
		                }	                	
	                }
	        }

	 };
		
		 // A recycled view already carries its holder as a tag, so returning holder.imageView then
		 // returns convertView itself.
		 if (convertView == null) {	     	        
	            holder = new ViewHolder();	            
	            imageView = new ImageView(context);
	            holder.imageView = imageView;
	            imageView.setTag(holder);
	     } 
	     else {	    	 
	            holder = (ViewHolder) convertView.getTag();
	     }
	     
	     // Both modes set the full image first and then the thumbnail, in the same view. Only the
	     // size differs: 250 by 200 dip in thumbnail mode and 520 by 450 dip otherwise.
	     if(thumbnailMode) {
	    	 if (imageCache.b(imageUrls[position]) != null)
	         { 
	        	 Bitmap img = imageCache.b(imageUrls[position]);
	        	 holder.imageView.setImageBitmap(img);
	         }
	    	 else {	     		              	
			     com.a.b.d imageRequest = new com.a.b.d();
			     imageRequest.a("auth_token",AppSettings.getActiveAccessToken()) ;
			     imageRequest.a("client_key",AppSettings.getClientKey()) ;             	
				 imageRequest.c_3 = imageUrls[position];
				 imageRequest = (com.a.b.d) imageRequest.b(false);
				 imageRequest.a(true);
				 com.a.a_2 imageLoader = new com.a.a_2((ImageView)holder.imageView);
				 imageLoader.a(imageRequest);	
	    		                		
	    	}		                			     	 
	        
	    	if (imageCache.b(thumbnailUrls[position]) != null) {
	    		Bitmap img = imageCache.b(thumbnailUrls[position]);
	    		holder.imageView.setImageBitmap(img);
	    	}
	    	else {
	    		request.a("auth_token",AppSettings.getActiveAccessToken()) ;
	    		request.a("client_key",AppSettings.getClientKey()) ;
	            request.c_3 = thumbnailUrls[position];
	            request = (com.a.b.d) request.b(false);
	            request.a(true);
	            com.a.a_2 loader1 = new com.a.a_2((ImageView)holder.imageView);
	            loader1.a(request);
	    	}
	        
	    	 param = new Gallery.LayoutParams(TibbrUtils.dipToPixels(250, context), TibbrUtils.dipToPixels(200, context));
		     
		     holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    }
	    else {
	    	if (imageCache.b(imageUrls[position]) != null)
	         { 
	        	 Bitmap img = imageCache.b(imageUrls[position]);
	        	 holder.imageView.setImageBitmap(img);
	         }
	    	 else {	     		              	
			     com.a.b.d imageRequest = new com.a.b.d();
			     imageRequest.a("auth_token",AppSettings.getActiveAccessToken()) ;
			     imageRequest.a("client_key",AppSettings.getClientKey()) ;             	
				 imageRequest.c_3 = imageUrls[position];
				 imageRequest = (com.a.b.d) imageRequest.b(false);
				 imageRequest.a(true);
				 com.a.a_2 imageLoader = new com.a.a_2((ImageView)holder.imageView);
				 imageLoader.a(imageRequest);	
	    		                		
	    	}
	        
	    	if (imageCache.b(thumbnailUrls[position]) != null) {
	    		Bitmap img = imageCache.b(thumbnailUrls[position]);
	    		holder.imageView.setImageBitmap(img);
	    	}
	    	else {
	    		request.a("auth_token",AppSettings.getActiveAccessToken()) ;
	    		request.a("client_key",AppSettings.getClientKey()) ;
	            request.c_3 = thumbnailUrls[position];
	            request = (com.a.b.d) request.b(false);
	            request.a(true);
	            com.a.a_2 loader1 = new com.a.a_2((ImageView)holder.imageView);
	            loader1.a(request);
	    	}
	        
	    	 param = new Gallery.LayoutParams(TibbrUtils.dipToPixels(520, context), TibbrUtils.dipToPixels(450, context));
		     
		     holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    }
	    
	    holder.imageView.setLayoutParams(param);
	    // CENTER_CROP fills the whole view once a bitmap is set, so the white background shows
	    // only while no bitmap is present.
	    holder.imageView.setBackgroundColor(context.getResources().getColor(R.color.white));
	     
		return holder.imageView;
	}
	
}
