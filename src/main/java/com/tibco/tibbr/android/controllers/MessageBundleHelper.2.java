package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.Attachment;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class MessageBundleHelper.
 */
@TargetApi(11)
public final class MessageBundleHelper implements IRequestDelegate {

    /** The cache. */
    public static HashMap cache = new HashMap();

    /** The base text. */
    private String baseText = "";

    /** The body. */
    private String body = "";

    /** The bundle id. */
    private String bundleId;

    /** The count. */
    private int count;

    private String downloadUrl;

    /** The file name. */
    private String fileName;

    private float androidVersion;

    private LinearLayout attachmentLayout;

    private final int requestCode;

    /**
     * Holds FileResource values on 4.1 and up and Attachment values below, matching the branch
     * that stored them.
     */
    private HashMap<Integer, Object> attachmentsByTag;

    final MessageBundleHelper helper;

    /**
     * Only incremented, so indices grow with every added attachment.
     */
    private AtomicInteger pendingCount;

    private String errorMessage2 = null;

    private void addAttachmentView(final Context context,
            final Object attachmentObj) {
        // The attachment area becomes visible as soon as any attachment is added; nothing here
        // hides it again.
        attachmentLayout.setVisibility(View.VISIBLE);

        LayoutInflater layoutFactory = null;
        View v = null;
        layoutFactory = LayoutInflater.from(context);
        // With a null root the inflated layout's own root layout parameters are dropped, and
        // addView at the end gives the container default parameters.
        v = layoutFactory.inflate(R.layout.view_asset_file_attachment_container,
                null);
        final RelativeLayout attachmentContainer = (RelativeLayout) v
                .findViewById(R.id.attachmentContainer);

        ImageView tv_file_icon = new ImageView(context);
        tv_file_icon = (ImageView) v.findViewById(R.id.tv_file_icon);

        TextView tv_aFile = new TextView(context);
        tv_aFile = (TextView) v.findViewById(R.id.tv_aFile);
        tv_aFile.setTextColor(context.getResources().getColor(
                R.color.link_blue_color));
        // setTextSize with a bare number uses scaled pixels, so the sizes follow the user's font
        // scale.
        tv_aFile.setTextSize(10);

        TextView tv_aFileSize = new TextView(context);
        tv_aFileSize = (TextView) v.findViewById(R.id.fileSize);
        tv_aFileSize.setTextColor(context.getResources().getColor(
                android.R.color.darker_gray));
        tv_aFileSize.setTextSize(8);

        tv_file_icon.setVisibility(View.VISIBLE);

        // The version decides the type of attachmentObj: from 4.1 up it is cast to FileResource,
        // below that to Attachment, so passing the other type throws ClassCastException.
        if (androidVersion >= Float.valueOf("4.1")) {
            final FileResource file = (FileResource) attachmentObj;
            tv_aFile.setText(file.fileName);

            tv_aFileSize.setText("( " + file.fileSize + " "
                    + context.getResources().getString(R.string.bytes_text)
                    + " )");

            // First match wins and the tests are case-sensitive substring checks, not suffix
            // checks: ".ppt" also matches ".pptx", "notes.pdf.zip" gets the PDF icon, and
            // "REPORT.PDF" falls through to the unknown icon.
            if (file.fileName.contains(".pptx") || file.fileContentType.contains(".ppt")
                    || file.fileName.contains(".ppt")) {

                tv_file_icon.setImageResource(R.drawable.ic_plain_ppt_file);

            } else if (file.fileName.contains(".doc") || file.fileContentType.contains(".docx")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_doc_file);
            } else if (file.fileName.contains(".txt")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_txt_file);
            } else if (file.fileName.contains(".pdf")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_pdf_file);

            } else if (file.fileName.contains(".xls") || file.fileName.contains(".xlsx")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_xls_file);

            } else if (file.fileName.contains(".mp3") || file.fileName.contains(".mp3")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_audio_file);

            } else if (file.fileName.contains(".bmp") || file.fileName.contains(".bmp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_bmp_file);

            } else if (file.fileName.contains(".dtb") || file.fileName.contains(".dtb")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_dtb_file);

            } else if (file.fileName.contains(".dxp") || file.fileName.contains(".dxp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_dxp_file);

            } else if (file.fileName.contains(".gif") || file.fileName.contains(".gif")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_gif_file);

            } else if (file.fileName.contains(".ics") || file.fileName.contains(".ics")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_ics_file);

            } else if (file.fileName.contains(".jpg") || file.fileName.contains(".jpg")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_jpg_file);

            } else if (file.fileName.contains(".mpp") || file.fileName.contains(".mpp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_mpp_file);

            } else if (file.fileName.contains(".msg") || file.fileName.contains(".msg")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_msg_file);

            } else if (file.fileName.contains(".png") || file.fileName.contains(".png")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_png_file);

            } else if (file.fileContentType.contains("video") || file.fileName.contains(".m4a")
                    || file.fileName.contains(".mp4") || file.fileName.contains(".3gp")
                    || file.fileContentType.contains("vid")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_video_file);

            } else if (file.fileName.contains(".vsd") || file.fileName.contains(".vsd")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_vsd_file);

            } else if (file.fileName.contains(".zip") || file.fileName.contains(".zip")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_zip_file);

            } else {
                tv_file_icon
                        .setImageResource(R.drawable.ic_plain_unknown_file);

            }

            // Each call takes a fresh index, so two rows for the same file still get separate map
            // entries and never overwrite each other.
            final int index = pendingCount.incrementAndGet();

            // The layout's tag is replaced on every call, so after several attachments it holds
            // only the most recent index.
            attachmentLayout.setTag(Integer.valueOf(index));
            attachmentsByTag.put(index, file);

            // The listener looks the attachment up by its index when tapped, not when the row was
            // built, so replacing the map entry changes what a later tap opens.
            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {

                    FileResource attachment = (FileResource) attachmentsByTag
                            .get(index);
                    // These shared fields are overwritten on every tap and keep the values of the
                    // most recently tapped attachment; bundleId takes the url and downloadUrl
                    // takes the content type.
                    bundleId = attachment.url;
                    downloadUrl = attachment.fileContentType;
                    fileName = attachment.fileName;

                    final Dialog dialog = new Dialog(context);
                    dialog.setTitle(context.getResources().getString(
                            R.string.select_a_action_title));
                    dialog.setContentView(R.layout.dialog_box_preview_download_asset);

                    final Button previewButton = (Button) dialog
                            .findViewById(R.id.preview);
                    final Button downloadButton = (Button) dialog
                            .findViewById(R.id.download);

                    // Showing before the button listeners are set is fine, because button clicks
                    // are only delivered later on the main thread.
                    dialog.show();

                    previewButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();

                            preViewFile();
                        }
                    });

                    downloadButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            dialog.dismiss();
                            downloadFile();
                        }
                    });
                }

            });

        } else {
            // In this branch a null fileName or contentType throws NullPointerException in the
            // icon tests below.
            final Attachment attachment = (Attachment) attachmentObj;

            tv_aFile.setText(attachment.fileName);

            tv_aFileSize.setText("( " + attachment.fileSize + " "
                    + context.getResources().getString(R.string.bytes_text)
                    + " )");

            if (attachment.fileName.contains(".pptx")
                    || attachment.contentType.contains(".ppt")
                    || attachment.fileName.contains(".ppt")) {

                tv_file_icon.setImageResource(R.drawable.ic_plain_ppt_file);

            } else if (attachment.fileName.contains(".doc")
                    || attachment.contentType.contains(".docx")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_doc_file);
            } else if (attachment.fileName.contains(".txt")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_txt_file);
            } else if (attachment.fileName.contains(".pdf")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_pdf_file);

            } else if (attachment.fileName.contains(".xls")
                    || attachment.fileName.contains(".xlsx")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_xls_file);

            } else if (attachment.fileName.contains(".mp3")
                    || attachment.fileName.contains(".mp3")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_audio_file);

            } else if (attachment.fileName.contains(".bmp")
                    || attachment.fileName.contains(".bmp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_bmp_file);

            } else if (attachment.fileName.contains(".dtb")
                    || attachment.fileName.contains(".dtb")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_dtb_file);

            } else if (attachment.fileName.contains(".dxp")
                    || attachment.fileName.contains(".dxp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_dxp_file);

            } else if (attachment.fileName.contains(".gif")
                    || attachment.fileName.contains(".gif")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_gif_file);

            } else if (attachment.fileName.contains(".ics")
                    || attachment.fileName.contains(".ics")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_ics_file);

            } else if (attachment.fileName.contains(".jpg")
                    || attachment.fileName.contains(".jpg")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_jpg_file);

            } else if (attachment.fileName.contains(".mpp")
                    || attachment.fileName.contains(".mpp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_mpp_file);

            } else if (attachment.fileName.contains(".msg")
                    || attachment.fileName.contains(".msg")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_msg_file);

            } else if (attachment.fileName.contains(".png")
                    || attachment.fileName.contains(".png")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_png_file);

            } else if (attachment.contentType.contains("video")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_video_file);

            } else if (attachment.fileName.contains(".vsd")
                    || attachment.fileName.contains(".vsd")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_vsd_file);

            } else if (attachment.fileName.contains(".zip")
                    || attachment.fileName.contains(".zip")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_zip_file);

            } else {
                tv_file_icon
                        .setImageResource(R.drawable.ic_plain_unknown_file);

            }

            final int index = pendingCount.incrementAndGet();

            attachmentLayout.setTag(Integer.valueOf(index));
            attachmentsByTag.put(index, attachment);

            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {

                    Attachment attachment = (Attachment) attachmentsByTag
                            .get(index);
                    bundleId = attachment.originalLocation;
                    downloadUrl = attachment.contentType;
                    fileName = attachment.fileName;

                    // Audio files open in the player instead of the preview/download dialog
                    if (fileName.contains(".mp3")
                            || downloadUrl.contains(".mp3")) {

                        Intent attachikntent = new Intent(context,
                                AudioPlayerActivity.class);
                        // Intent extras need a Serializable or Parcelable value, so Attachment
                        // must stay one of them for this call to compile.
                        attachikntent.putExtra("assetModel", attachment);
                        context.startActivity(attachikntent);

                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.setTitle(context.getResources().getString(
                                R.string.select_a_action_title));
                        dialog.setContentView(R.layout.dialog_box_preview_download_asset);

                        final Button previewButton = (Button) dialog
                                .findViewById(R.id.preview);
                        final Button downloadButton = (Button) dialog
                                .findViewById(R.id.download);

                        dialog.show();

                        previewButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();

                                preViewFile();
                            }
                        });

                        downloadButton
                                .setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        downloadFile();
                                    }
                                });

                    }
                }

            });

        }
        // Rows are appended, so they appear in the order this method is called.
        attachmentLayout.addView(v);
    }


}
