package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.ui.CircularImageView;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.imaging.ImageLoader;
import java.util.ArrayList;

/**
 * Used To store Components objects of a tablet message cell view
 */

public class TabletMessageViewHolder implements IRequestDelegate, TextCallback {
    public LinearLayout mainContainer;
    public transient Context context;
    private ImageView fileIconView;
    private TextView fileNameView;
    private TextView fileSizeView;
    public float osVersion;
    ForegroundColorSpan highlightSpan;
    public TextView authorName;
    public TextView postTime;
    public TextView activeTagsTextView;
    public TextView avatarsLabel;
    public TextView companyTextView;
    public LinearLayout attachmentLayout;
    public RelativeLayout contentWrapper;
    boolean isExpanded;
    public TibbrUtils tibbrUtils;

	private void addFileAttachment(Context context, Object attachmentObject) {
			attachmentLayout.setVisibility(View.VISIBLE);
			// Inflated with no parent, so the XML root's layout params are dropped. The row gets
			// default params when it is added below.
			View view = LayoutInflater.from(context).inflate(R.layout.tablet_view_asset_file_attachment_container, null);
			view.findViewById(R.id.attachmentContainer);
			fileIconView=new ImageView(context);
			fileIconView = (ImageView) view.findViewById(R.id.tv_file_icon);
			fileNameView=new TextView(context);
			fileNameView = (TextView) view.findViewById(R.id.tv_aFile);
			fileNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
			fileNameView.setTextSize(14);
			fileSizeView=new TextView(context);
			fileSizeView = (TextView) view.findViewById(R.id.fileSize);
			fileSizeView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
	        fileSizeView.setTextSize(11);
			
			fileIconView.setVisibility(View.VISIBLE);
		
			String fileName,fileContentType,fileSize;
			// Picks the model class by platform version. From 4.1 up the object must be a
			// FileResource, and below it an Attachment; any other type makes the cast fail with
			// ClassCastException. In both branches the file name and content type are dereferenced
			// directly, so they must be non-null.
			if(osVersion>=Float.valueOf("4.1")){
				fileName=((FileResource)attachmentObject).fileName;
				fileNameView.setText(fileName);
			
				long filesize = ((FileResource)attachmentObject).fileSize;
				// The byte count becomes a short readable size: 1536, for example, reads roughly
				// as 1.5 KB. Units and rounding follow the platform's Formatter rules.
				fileSize=Formatter.formatShortFileSize(context,filesize);
				fileSizeView.setText(fileSize);
				
				fileContentType=((FileResource)attachmentObject).fileContentType;
				
				// The first match wins and matching is case-sensitive, so "a.pdf.zip" shows the
				// PDF icon and "A.PDF" falls through to the unknown icon. Any new extension has to
				// be placed with that order in mind.
				if (fileName.contains(".pptx") || fileContentType.contains(".ppt") || fileName.contains(".ppt")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);
	        	} else if (fileName.contains(".doc") || fileContentType.contains(".docx")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
	        	} else if (fileName.contains(".txt")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
	        	} else if (fileName.contains(".pdf")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
	        	} else if (fileName.contains(".xls") || fileName.contains(".xlsx")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
	        	} else if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
	        	}else if (fileName.contains(".bmp") || fileName.contains(".bmp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
	        	}else if (fileName.contains(".dtb") || fileName.contains(".dtb")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
	        	}else if (fileName.contains(".dxp") || fileName.contains(".dxp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
	        	}else if (fileName.contains(".gif") || fileName.contains(".gif")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
	        	}else if (fileName.contains(".ics") || fileName.contains(".ics")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
	        	}else if (fileName.contains(".jpg") || fileName.contains(".jpg")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
	        	}else if (fileName.contains(".mpp") || fileName.contains(".mpp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
	        	}else if (fileName.contains(".msg") || fileName.contains(".msg")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
	        	}else if (fileName.contains(".png") || fileName.contains(".png")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_png_file);
	        	}else if (fileContentType.contains("video") || fileName.contains(".m4a")|| fileName.contains(".mp4")|| fileName.contains(".3gp") || fileContentType.contains("vid")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_video_file);
	        	}else if (fileName.contains(".vsd") || fileName.contains(".vsd")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
	        	}else if (fileName.contains(".zip") || fileName.contains(".zip")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
	        	} else {
	        		 fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
	        	}
			}
			else
			{
				fileName=((Attachment)attachmentObject).fileName;
				fileNameView.setText(fileName);
				
				long filesize = ((Attachment)attachmentObject).fileSize;
				fileSize=Formatter.formatShortFileSize(context,filesize);
				fileSizeView.setText(fileSize);
				
				fileContentType=((Attachment)attachmentObject).contentType;
				
				if (fileName.contains(".pptx") || fileContentType.contains(".ppt") || fileName.contains(".ppt"))
	            {
	                fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);
	        	} 
				else if (fileName.contains(".doc") || fileContentType.contains(".docx")){
	                fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
	        	} 
				else if (fileName.contains(".txt")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
	        	} else if (fileName.contains(".pdf")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
	        	} else if (fileName.contains(".xls") || fileName.contains(".xlsx")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
	        	} else if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
	        	}else if (fileName.contains(".bmp") || fileName.contains(".bmp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
	        	}else if (fileName.contains(".dtb") || fileName.contains(".dtb")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
	        	}else if (fileName.contains(".dxp") || fileName.contains(".dxp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
	        	}else if (fileName.contains(".gif") || fileName.contains(".gif")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
	        	}else if (fileName.contains(".ics") || fileName.contains(".ics")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
	        	}else if (fileName.contains(".jpg") || fileName.contains(".jpg")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
	        	}else if (fileName.contains(".mpp") || fileName.contains(".mpp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
	        	}else if (fileName.contains(".msg") || fileName.contains(".msg")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
	        	}else if (fileName.contains(".png") || fileName.contains(".png")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_png_file);
	        	}else if (fileContentType.contains("video")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_video_file);
	        	}else if (fileName.contains(".vsd") || fileName.contains(".vsd")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
	        	}else if (fileName.contains(".zip") || fileName.contains(".zip")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
	        	} else {
	        		 fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
	        	}
			}

			// Each call appends one more row and nothing clears the layout here. Calling this
			// twice for the same attachment shows it twice.
			attachmentLayout.addView(view);
	}
	
	/**
	 * Method will help in setting files icons as per the extension
	 * of the file name
	 */
	
	private static void setFileIcon(ImageView imageIcon, String fileName, String contentType) {
		// Unlike addFileAttachment, this matches on the lower-cased name and tolerates null for
		// both arguments. A null file name gets the unknown icon.
		if (fileName != null) {			
	        if(fileName.toLowerCase().contains(".pptx")|| fileName.toLowerCase().contains(".ppt")) {
	        	imageIcon.setImageResource(R.drawable.ic_plain_ppt_file);
        	} 
            else if(fileName.toLowerCase().contains(".doc")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_doc_file);
        	}
            else if(fileName.toLowerCase().contains(".txt")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_txt_file);
        	}
            else if(fileName.toLowerCase().contains(".pdf")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_pdf_file);
        	}
            else if(fileName.toLowerCase().contains(".xls") || fileName.toLowerCase().contains(".xlsx")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_xls_file);
        	}
            else if(fileName.toLowerCase().contains(".mp3")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_audio_file);
        	}
            else if(fileName.toLowerCase().contains(".bmp")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_bmp_file);
        	}
            else if(fileName.toLowerCase().contains(".dtb")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_dtb_file);
        	}
            else if(fileName.toLowerCase().contains(".dxp")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_dxp_file);
        	}
            else if(fileName.toLowerCase().contains(".gif")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_gif_file);
        	}
            else if(fileName.toLowerCase().contains(".ics")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_ics_file);
        	}
            else if(fileName.toLowerCase().contains(".jpg")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_jpg_file);
        	}
            else if(fileName.toLowerCase().contains(".mpp")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_mpp_file);
        	}
            else if(fileName.toLowerCase().contains(".msg")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_msg_file);
        	}
            else if(fileName.toLowerCase().contains(".png")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_png_file);
        	}
            else if(contentType != null && contentType.toLowerCase().contains("video")) {
        		imageIcon.setImageResource(R.drawable.ic_vid_file_2x);
        		}
            else if(fileName.toLowerCase().contains(".vsd")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_vsd_file);
        	}
            else if(fileName.toLowerCase().contains(".zip")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_zip_file);
        	}
            else
            {
            	 imageIcon.setImageResource(R.drawable.ic_plain_unknown_file);
            }
			
	    } else {
	    	imageIcon.setImageResource(R.drawable.ic_plain_unknown_file);
        }
	}
	
	private void addProfileImage(LinearLayout containerView, final User user,ImageLoader imageLoader) {
		
		LayoutInflater inflater =  LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.circular_image_container, null);
		CircularImageView circularImageView=(CircularImageView) view.findViewById(R.id.profileImage);
		// Fixed 50dp square for each avatar, converted to pixels for the current density.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tibbrUtils.dpToPx(50), tibbrUtils.dpToPx(50));
		
		// The user must be non-null here, since the profile URL is read before the click listener
		// is set.
		String imageUrl=TibbrUtils.extractUrlField(user.profileImageUrl,5);
		imageLoader.forView(circularImageView).loadImage(imageUrl, true);
		
		
		circularImageView.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				if(user!=null)
				{
					// Opens the user's wall, passing id, login and full name. The flag marks it as
					// opened from the people menu.
					Intent i = new Intent( context, UIPeopleWallScreen.class);
					i.putExtra("userId",user.id);
					i.putExtra("userName",user.login);
					i.putExtra("displayName",user.fullName);
					i.putExtra("isFromPeopleMenu", true);
					context.startActivity(i);
				}
			}
		});
		containerView.addView(circularImageView, params);
	}
	
	/**
	 * The plain Handler binds to the calling thread's Looper, so this must run on a thread that
	 * has one, normally the UI thread. The run body executes two seconds later on that thread and
	 * is not covered by this method's lock.
	 */
	private synchronized void addDelayedSummary(final LinearLayout containerView,final ArrayList<Message2> latestAdvocates){
		new Handler().postDelayed(new Runnable() {
			
			public void run() {
				final String summary[] = updateAnswerSummary(latestAdvocates);
				if (latestAdvocates != null && latestAdvocates.size()>0) {
					// summary[0] must contain ':'. Otherwise indexOf returns -1 and setSpan
					// rejects the negative end with an exception.
					int comma = summary[0].indexOf(":");
					
					SpannableStringBuilder ssb = new SpannableStringBuilder(summary[0]); 
					ssb.setSpan(highlightSpan, 0, comma, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                
				    avatarsLabel.setText(Html.fromHtml(ssb.toString()));
				}
				
				// Runs even when latestAdvocates is null or empty; only the label highlight is
				// skipped.
				showLatestAnswersDelayed(containerView,summary);
				
			
			}
		}, 2000);
	}
	
	/**
	 * this method decorates mentions & hash tags in text view
	 */
	private void applyMentionColors(TextView textField) {
		// The TextView's text must already be Spannable, or this cast throws ClassCastException.
		Spannable spans = (Spannable) textField.getText();

		URLSpan[] spanUrls = spans.getSpans(0, spans.length(), URLSpan.class);
		for (URLSpan span : spanUrls) {
			

			// Start and end are read before the span is removed, because a span that is no longer
			// attached reports -1 for both.
			int start = spans.getSpanStart(span);
			int end = spans.getSpanEnd(span);

			// Removing the URLSpan ends the link behaviour for this range. Only the mention colour
			// applied below stays on the text.
			spans.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			spans.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mentionColor)), start, end, 0);
		}
		// Sets the edited Spannable back on the view so the new colour spans are displayed.
		textField.setText(spans);
		textField.setFocusable(false);
	}

	/**
	 * Inner, non-static class, so each instance keeps a reference to the holder that created it.
	 */
	public class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	      super(url);
	      
	    }

		@Override
	    public void onClick(View v) {
			super.onClick(v);
	       
	    }
		
	    /**
	     * super sets the link colour and underline first. The underline is switched off
	     * afterwards, so the order of these two calls matters.
	     */
	    @Override public void updateDrawState(TextPaint ds) {
	      super.updateDrawState(ds);
	      ds.setUnderlineText(false);
	    }
	  }

}
