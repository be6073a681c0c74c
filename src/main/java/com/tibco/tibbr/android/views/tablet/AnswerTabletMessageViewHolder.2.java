package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIAnnouncementScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIMessageSearch;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the views of one answer message row on tablets, and fills them with file attachments and
 * read-only poll options.
 */
public class AnswerTabletMessageViewHolder implements IRequestDelegate {

	final int firstType;
	final int secondType;
	final int thirdType;
	// Version number compared against feature thresholds such as 4.1 and 5.2
	private float osVersion;
	// Source of the tags that link attachment containers to their data
	private AtomicInteger attachmentTagCounter;
	/**
	 * Keys come from attachmentTagCounter, and values are the FileResource or Attachment bound
	 * under that tag.
	 */
	HashMap<Integer, Object> attachmentsByTag;
	
	public LinkEnabledTextView messageText;
	public TextView infoText;
	public String messageSource;
	public ImageView primaryImage;
	public TextView detailText;
	/**
	 * highlightLinks and bindPollOption use this field, so it must be set before either runs.
	 * bindFileAttachment uses its own context parameter instead.
	 */
	transient Context context;
	/**
	 * Poll option rows are appended here, one per bindPollOption call.
	 */
	public LinearLayout checkBoxesContainer;
	
	public ImageView fileIcon;
	public TextView fileNameText;
	public TextView fileSizeText;
	public ImageView secondaryImage;
	/**
	 * Must be set before bindFileAttachment, which makes it visible and appends a row to it.
	 */
	public LinearLayout fileAttachmentContainer;
	
	/**
	 * Link span that is drawn without an underline
	 */
	public class URLSpanNoUnderline extends URLSpan
	{
		public URLSpanNoUnderline(String url)
	    {
	        super(url);
	    }

	    @Override
	    public void onClick(View widget)
	    {
		    super.onClick(widget);
	    }
	    
	    @Override
	    public void updateDrawState(TextPaint ds)
	    {
	    	super.updateDrawState(ds);
	        // Runs after super so that any underline set there is turned off again.
	        ds.setUnderlineText(false);
	    }
	}

	
	/**
	 * Add a file attachment row showing the file's name, size and type icon
	 * @param context the hosting screen
	 * @param obj a FileResource on newer versions, an Attachment otherwise
	 * @param position the position of the message in its list
	 */
	 private void bindFileAttachment(Context context, Object obj, int position) {

	        this.fileAttachmentContainer.setVisibility(View.VISIBLE);
	    	LayoutInflater inflater = LayoutInflater.from(context);
	        // With no parent, the root's layout parameters from the XML are not applied; the
	        // addView call below gives the row the container's defaults.
	        View customFileAttachment = inflater.inflate(R.layout.view_asset_file_attachment_container, null);
	        this.fileIcon  = (ImageView)customFileAttachment.findViewById(R.id.tv_file_icon);
	        this.fileNameText = (TextView)customFileAttachment.findViewById(R.id.tv_aFile);
	        this.fileNameText.setClickable(true);

	        // The listener captures context and position, and each screen receives the position
	        // shifted by its own offset. For example, message 0 becomes 2 on a group screen or
	        // user wall pager, and 1 on a subject wall, announcement or search screen.
	        this.fileNameText.setOnClickListener(new View.OnClickListener() {
			@Override
	             public final void onClick(View view) {
				
				// Forward the click to the hosting screen
				if (context instanceof UIUserWallScreenPager) {
					((UIUserWallScreenPager) context).setWallVisible(position + 2, false);
				} else if (context instanceof UISubjectWallScreen) {
					// The primary wall wins when both are set; with neither set, the click does
					// nothing.
					if (((UISubjectWallScreen) context).wallController.primaryWall != null) {
						((UISubjectWallScreen) context).wallController.primaryWall.setWallVisible(position + 1, false);
					} else if (((UISubjectWallScreen) context).wallController.secondaryWall != null) {
						((UISubjectWallScreen) context).wallController.secondaryWall.setWallVisible(position + 1, false);
					}
				} else if (context instanceof MainActivity) {
					// MainActivity gets the position plus one only on the my-wall filter at
					// version 5.2 or later; otherwise it gets the position unchanged.
					if (AnswerTabletMessageViewHolder.this.osVersion >= 5.2F && AppSettings.getCurrentUrl().equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title))) {
						((MainActivity) context).onListItemStateChanged(position + 1, AnswerTabletMessageViewHolder.this.messageSource, false);
					} else {
						((MainActivity) context).onListItemStateChanged(position, AnswerTabletMessageViewHolder.this.messageSource, false);
					}
				} else if (context instanceof UIGroupScreen) {
					((UIGroupScreen) context).openMessage(position + 2, false);
				} else if (context instanceof UIAnnouncementScreen) {
					((UIAnnouncementScreen) context).openMessage(position + 1, false);
				} else if (context instanceof UIMessageSearch) {
					((UIMessageSearch) context).openMessage(position + 1, false);
				}
			}
	         });

	        this.fileSizeText = (TextView)customFileAttachment.findViewById(R.id.fileSize);
	        this.fileSizeText.setClickable(true);
	        this.fileIcon.setVisibility(View.VISIBLE);
	        // Float.valueOf("4.1") equals the literal 4.1F, so a version of exactly 4.1 takes this
	        // branch. At or above it, obj must be a FileResource, and below it an Attachment; any
	        // other type throws ClassCastException.
	        if (osVersion >= Float.valueOf("4.1")) {
	        	FileResource innerObj = (FileResource)obj;
	        	
		        // Show the file name and size
		        this.fileNameText.setText(innerObj.fileName);
		        this.fileSizeText.setText(String.valueOf(innerObj.fileSize + " " + context.getResources().getString(R.string.bytes_text)));
		        
		        // Set the file attachment icon
		        if (innerObj.fileName.contains(".pptx") || innerObj.fileContentType.contains(".ppt") || innerObj.fileName.contains(".ppt")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);
		        } else if (innerObj.fileName.contains(".doc") || innerObj.fileContentType.contains(".docx")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
		        } else if (innerObj.fileName.contains(".txt")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
		        } else if (innerObj.fileName.contains(".pdf")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
		        } else if (innerObj.fileName.contains(".xls") || innerObj.fileName.contains(".xlsx")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
		        } else if (innerObj.fileName.contains(".mp3") || innerObj.fileContentType.contains(".mp3")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
		        } else if (innerObj.fileName.contains(".bmp") || innerObj.fileContentType.contains(".bmp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
		        } else if (innerObj.fileName.contains(".dtb") || innerObj.fileContentType.contains(".dtb")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
		        } else if (innerObj.fileName.contains(".dxp") || innerObj.fileContentType.contains(".dxp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
		        } else if (innerObj.fileName.contains(".gif") || innerObj.fileContentType.contains(".gif")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
		        } else if (innerObj.fileName.contains(".ics") || innerObj.fileContentType.contains(".ics")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
		        } else if (innerObj.fileName.contains(".jpg") || innerObj.fileContentType.contains(".jpg")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
		        } else if (innerObj.fileName.contains(".mpp") || innerObj.fileContentType.contains(".mpp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
		        } else if (innerObj.fileName.contains(".msg") || innerObj.fileContentType.contains(".msg")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
		        } else if (innerObj.fileName.contains(".png") || innerObj.fileContentType.contains(".png")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_png_file);
		        } else if (innerObj.fileContentType.contains("video") || innerObj.fileName.contains(".m4a") || innerObj.fileName.contains(".mp4") || innerObj.fileName.contains(".3gp") || innerObj.fileContentType.contains("vid")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_video_file);
		        } else if (innerObj.fileName.contains(".vsd") || innerObj.fileContentType.contains(".vsd")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
		        } else if (innerObj.fileName.contains(".zip") || innerObj.fileContentType.contains(".zip")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
		        } else {
		        	fileIcon.setImageResource(R.drawable.ic_plain_unknown_file);
		        }
	        	
	            // Each bind takes a fresh tag from the counter and overwrites the container's tag.
	            // With several attachments in one container, only the last tag stays on the view,
	            // while every object stays in attachmentsByTag.
	            int index = attachmentTagCounter.incrementAndGet();
	            fileAttachmentContainer.setTag(index);
	            attachmentsByTag.put(index, innerObj);
	        } else {
	        	// Unlike the branch above, this branch recognizes video only by a content type
	        	// containing "video", tested after png. An unmatched name gets the missing-file
	        	// icon rather than the unknown one. fileName and contentType must not be null.
	        	Attachment innerObj = (Attachment)obj;
	        	
		        // Show the file name and size
		        this.fileNameText.setText(innerObj.fileName);
		        this.fileSizeText.setText(String.valueOf(innerObj.fileSize + " " + context.getResources().getString(R.string.bytes_text)));
		        
		        // Acquire file type icon from the file extension
		        if (innerObj.fileName.contains(".pptx") || innerObj.contentType.contains(".ppt") || innerObj.fileName.contains(".ppt")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);
		        } else if (innerObj.fileName.contains(".doc") || innerObj.contentType.contains(".docx")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
		        } else if (innerObj.fileName.contains(".txt")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
		        } else if (innerObj.fileName.contains(".pdf")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
		        } else if (innerObj.fileName.contains(".xls") || innerObj.fileName.contains(".xlsx")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
		        } else if (innerObj.fileName.contains(".mp3") || innerObj.fileName.contains(".mp3")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
		        } else if (innerObj.fileName.contains(".bmp") || innerObj.fileName.contains(".bmp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
		        } else if (innerObj.fileName.contains(".dtb") || innerObj.fileName.contains(".dtb")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
		        } else if (innerObj.fileName.contains(".dxp") || innerObj.fileName.contains(".dxp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
		        } else if (innerObj.fileName.contains(".gif") || innerObj.fileName.contains(".gif")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
		        } else if (innerObj.fileName.contains(".ics") || innerObj.fileName.contains(".ics")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
		        } else if (innerObj.fileName.contains(".jpg") || innerObj.fileName.contains(".jpg")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
		        } else if (innerObj.fileName.contains(".mpp") || innerObj.fileName.contains(".mpp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
		        } else if (innerObj.fileName.contains(".msg") || innerObj.fileName.contains(".msg")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
		        } else if (innerObj.fileName.contains(".png") || innerObj.fileName.contains(".png")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_png_file);
				} else if (innerObj.contentType.contains("video")) {
					fileIcon.setImageResource(R.drawable.ic_plain_video_file);
		        } else if (innerObj.fileName.contains(".vsd") || innerObj.fileName.contains(".vsd")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
		        } else if (innerObj.fileName.contains(".zip") || innerObj.fileName.contains(".zip")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
		        } else {
		        	fileIcon.setImageResource(R.drawable.ic_missing_file);
		        }
	        	
	            int index = attachmentTagCounter.incrementAndGet();
	            fileAttachmentContainer.setTag(index);
	            attachmentsByTag.put(index, innerObj);
	        }
	        // Rows are appended and the container is not cleared here, so binding twice shows two
	        // rows.
	        fileAttachmentContainer.addView(customFileAttachment);

	    }
	 
	 	
	/**
	 * Set the file type icon from the file name, or from the content type for videos
	 * @param iconView the view that shows the icon
	 * @param fileName the file name, may be null
	 * @param contentType the content type, may be null
	 */
	private static void setFileTypeIcon(ImageView iconView, String fileName, String contentType) {
		
        // A null name gives the unknown icon even when the content type says video.
        if (fileName != null) {
        	
        	// Acquire file type icon from the file extension
	        if (fileName.toLowerCase().contains(".pptx") || fileName.toLowerCase().contains(".ppt")) {
	        	iconView.setImageResource(R.drawable.ic_plain_ppt_file);
	        } else if (fileName.toLowerCase().contains(".doc")) {
	        	iconView.setImageResource(R.drawable.ic_plain_doc_file);
	        } else if (fileName.toLowerCase().contains(".txt")) {
	        	iconView.setImageResource(R.drawable.ic_plain_txt_file);
	        } else if (fileName.toLowerCase().contains(".pdf")) {
	        	iconView.setImageResource(R.drawable.ic_plain_pdf_file);
	        } else if (fileName.toLowerCase().contains(".xls") || fileName.toLowerCase().contains(".xlsx")) {
	        	iconView.setImageResource(R.drawable.ic_plain_xls_file);
	        } else if (fileName.toLowerCase().contains(".mp3")) {
	        	iconView.setImageResource(R.drawable.ic_plain_audio_file);
	        } else if (fileName.toLowerCase().contains(".bmp")) {
	        	iconView.setImageResource(R.drawable.ic_plain_bmp_file);
	        } else if (fileName.toLowerCase().contains(".dtb")) {
	        	iconView.setImageResource(R.drawable.ic_plain_dtb_file);
	        } else if (fileName.toLowerCase().contains(".dxp")) {
	        	iconView.setImageResource(R.drawable.ic_plain_dxp_file);
	        } else if (fileName.toLowerCase().contains(".gif")) {
	        	iconView.setImageResource(R.drawable.ic_plain_gif_file);
	        } else if (fileName.toLowerCase().contains(".ics")) {
	        	iconView.setImageResource(R.drawable.ic_plain_ics_file);
	        } else if (fileName.toLowerCase().contains(".jpg")) {
	        	iconView.setImageResource(R.drawable.ic_plain_jpg_file);
	        } else if (fileName.toLowerCase().contains(".mpp")) {
	        	iconView.setImageResource(R.drawable.ic_plain_mpp_file);
	        } else if (fileName.toLowerCase().contains(".msg")) {
	        	iconView.setImageResource(R.drawable.ic_plain_msg_file);
	        } else if (fileName.toLowerCase().contains(".png")) {
	        	iconView.setImageResource(R.drawable.ic_plain_png_file);
			} else if (contentType != null && contentType.toLowerCase().contains("video")) {
				iconView.setImageResource(R.drawable.ic_vid_file_2x);
	        } else if (fileName.toLowerCase().contains(".vsd")) {
	        	iconView.setImageResource(R.drawable.ic_plain_vsd_file);
	        } else if (fileName.toLowerCase().contains(".zip")) {
	        	iconView.setImageResource(R.drawable.ic_plain_zip_file);
	        } else {
	        	iconView.setImageResource(R.drawable.ic_plain_unknown_file);
	        }
        } else {
        	iconView.setImageResource(R.drawable.ic_plain_unknown_file);
        }
    }
	
	
	/**
	 * Replace the links of the text with the mention color and make the view unfocusable
	 * @param view the text view whose links are recolored
	 */
	private void highlightLinks(TextView view) {
        // The text must already be Spannable, for example set with a spannable buffer type, or
        // this cast throws ClassCastException.
        Spannable s = (Spannable)view.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // Only a color span is added back over the same range, so the former links keep their
            // range colored but carry no URLSpan afterwards.
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mentionColor)), start, end, 0);
        }
        
        view.setText(s);
        view.setFocusable(false);
    }
	
	/**
	 * Add a read-only row for one poll option with its vote count and progress
	 * @param poll the poll holding the option
	 * @param position the index of the option
	 * @param size the maximum of the progress bar
	 */
	private void bindPollOption(Poll poll, int position, int size) {
    	
    	// position must be a valid index into poll.options.
    	PollOption option = poll.options.get(position);
    	LayoutInflater inflater = LayoutInflater.from(context);
        View customePollMultiSelect = inflater.inflate(R.layout.view_poll_multiselect_container, null);
        CheckBox checkBox= (CheckBox) customePollMultiSelect.findViewById(R.id.optionsButton);
        TextView optionPolledUsersCount = (TextView) customePollMultiSelect.findViewById(R.id.pollVoteCount);
        EditText optionName = (EditText)customePollMultiSelect.findViewById(R.id.pollQuestionTitleValue);
        ProgressBar progress  = (ProgressBar)customePollMultiSelect.findViewById(R.id.progressBar);

        // Set users text count data
        if (option.optionUsersCount == 1) {
        	optionPolledUsersCount.setText(context.getResources().getString(R.string.vote_text, option.optionUsersCount));
        } else {
        	optionPolledUsersCount.setText(context.getResources().getString(R.string.votes_text, option.optionUsersCount));
        }

        // Set option name data
        optionName.setSingleLine(true);
        optionName.setEllipsize(TextUtils.TruncateAt.END);
        optionName.setText(option.optionLabel);

        // Set checkbox state
        if (option.actions.contains("unselect")) {
        	progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
            checkBox.setChecked(true);
        } else {
        	progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
            checkBox.setChecked(false);
        }

        // The bar fills the vote count out of size, so size 10 with 3 votes shows 30 percent.
        progress.setMax(size);
        progress.setProgress(option.optionUsersCount);
        progress.setTag(option.optionLabel);

        checkBoxesContainer.addView(customePollMultiSelect);

        // The checkbox is disabled, so the row only displays the vote and cannot change it.
        checkBox.setClickable(false);
        checkBox.setEnabled(false);
      }

}
