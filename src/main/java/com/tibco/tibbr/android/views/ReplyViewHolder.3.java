package com.tibco.tibbr.android.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.RestRequest;
import com.tibco.tibbr.android.utilities.ApiPaths;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.RequestConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View holder for a reply message.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReplyViewHolder implements IRequestDelegate {

    public LinearLayout attachmentContainer;
    public RequestTask3 requestTask;
    public ImageView avatar;
    Message2 message;
    public TextView bodyView;
    Message2 currentMessage;
    public TextView dateView;
    public ImageView iconView;
    public TextView bodyView2;
    String fileName;
    String mimeType;
    String assetId;
    private final String logTag = ReplyViewHolder.class.getSimpleName();
    final int itemWidth;
    final int mediaRequestCode;
    AppSettings defaultImages;
    HashMap<Integer , Object> attachmentMap;
    public Context context;
    public RelativeLayout progressLayout2;
    TextView progressText;
    AtomicInteger counter;
    private float osVersion;

    /**
     * This Class used for Downloading the Assets
     *
     */
    final class DownloadTask extends AsyncTask<Object, Object, Object>{

        private DownloadTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // params[0] must be a Boolean. A missing or null value fails here with an exception on
            // the worker thread.
            boolean isPreview = (Boolean)params[0];
            // Runs off the main thread. The file is written under the root of external storage,
            // which needs the write permission requested before this task starts.
            ReplyViewHolder.this.downloadFile(isPreview, TibbrUtils.buildFullUrl(owner.assetId), Environment.getExternalStorageDirectory().getPath(),true);
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after the download. No toast is shown when the download was
            // cancelled.
            if(!ReplyViewHolder.this.cancelled){
                Toast.makeText(ReplyViewHolder.this.context, ReplyViewHolder.this.downloadMessage, Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so showing a toast here is
            // allowed.
            Toast.makeText(context, ReplyViewHolder.this.context.getResources().getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the preview once the storage permission is granted, otherwise asks for it.
     */
    static void previewWithPermission(ReplyViewHolder holder) {
        if (PermissionHelper.isGranted(holder.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            holder.startDownload();
        } else {
            // Request code 135 marks a preview. It must differ from the download code 136 so the
            // permission result can tell them apart. The context must be an Activity, or the cast
            // throws.
            PermissionHelper.requestPermission((Activity) holder.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 135, R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Starts the download once the storage permission is granted, otherwise asks for it.
     */
    static void downloadWithPermission(ReplyViewHolder holder) {
        if (PermissionHelper.isGranted(holder.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            holder.startDownload2();
        } else {
            // Request code 136 marks a download. See 135 for preview.
            PermissionHelper.requestPermission((Activity) holder.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 136, R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Shows the wait indicator and sends a PUT request for the message; the holder gets the result.
     */
    static void sendPutRequest(ReplyViewHolder holder) {
        // progressText is used whenever progressLayout2 is set, so both must be bound together.
        if (holder.progressLayout2 != null) {
            holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
            holder.progressLayout2.bringToFront();
            holder.progressLayout2.setVisibility(View.VISIBLE);
        }
        String url = TibbrUtils.buildFullUrl(ApiPaths.messagePath(holder.message.id));
        RestRequest request = new RestRequest(holder.context);
        // The request's own progress is off because the holder shows its own wait layout above.
        request.showProgress = false;
        request.method = "PUT";
        // The holder, as IRequestDelegate, receives the response for this PUT.
        request.delegate = holder;
        // The PUT carries no body; the target is only the message path built from the message id.
        request.send(url, null, RequestConstants.DEFAULT_TYPE);
    }

    /**
     * Adds a row for the given attachment to the attachment container.
     */
    private void showAttachment(final Context context, Object item){
        // The container is shown before the row is added, so the first attachment makes it
        // visible.
        this.attachmentContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflator = LayoutInflater.from(context);
        // Inflated with no parent, so layout params on the layout's root are not applied until
        // addView.
        View fileView = inflator.inflate(R.layout.view_asset_file_attachment_container, null);
        final RelativeLayout attachmentContainer2 = (RelativeLayout)fileView.findViewById(R.id.attachmentContainer);
        this.iconView = new ImageView(context);
        this.bodyView2 = new TextView(context);
        this.iconView = (ImageView)fileView.findViewById(R.id.tv_file_icon);
        this.bodyView2 = (TextView)fileView.findViewById(R.id.tv_aFile);
        // The int overload of setTextSize takes sp units, so 10 here is 10sp.
        this.bodyView2.setTextColor(context.getResources().getColor(R.color.link_blue_color));
        this.bodyView2.setTextSize(10);
        TextView fileSize = (TextView)fileView.findViewById(R.id.fileSize);
        fileSize.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        fileSize.setTextSize(8);
        this.iconView.setVisibility(View.VISIBLE);
        // The item's runtime type must match this branch. At 4.1 or above it must be a
        // FileResource, below that an Attachment, or the cast throws ClassCastException.
        if(this.osVersion>=Float.valueOf("4.1")){
            final FileResource fileResource = (FileResource)item;
            this.bodyView2.setText(fileResource.fileName);
            // With a fileSize of 2048, the text is "( 2048 " plus the bytes string plus " )".
            fileSize.setText("( "+fileResource.fileSize+" "+context.getResources().getString(R.string.bytes_text)+" )");
            // The first match wins, so order matters. A name such as "notes.doc.pdf" gets the doc
            // icon because ".doc" is tested before ".pdf".
            if(fileResource.fileName.contains(".pptx")||fileResource.fileContentType.contains(".ppt")||fileResource.fileName.contains(".ppt")){
                this.iconView.setImageResource(R.drawable.ic_plain_ppt_file);
            }else if(fileResource.fileName.contains(".doc")||fileResource.fileContentType.contains(".docx")){
                this.iconView.setImageResource(R.drawable.ic_plain_doc_file);
            }else if(fileResource.fileName.contains(".txt")){
                this.iconView.setImageResource(R.drawable.ic_plain_txt_file);
            }else if(fileResource.fileName.contains(".pdf")){
                this.iconView.setImageResource(R.drawable.ic_plain_pdf_file);
            }else if(fileResource.fileName.contains(".xls")||fileResource.fileName.contains(".xlsx")){
                this.iconView.setImageResource(R.drawable.ic_plain_xls_file);
            }else if(fileResource.fileName.contains(".mp3")||fileResource.fileName.contains(".mp3")){
                this.iconView.setImageResource(R.drawable.ic_plain_audio_file);
            }else if(fileResource.fileName.contains(".bmp")||fileResource.fileName.contains(".bmp")){
                this.iconView.setImageResource(R.drawable.ic_plain_bmp_file);
            }else if(fileResource.fileName.contains(".dtb")||fileResource.fileName.contains(".dtb")){
                this.iconView.setImageResource(R.drawable.ic_plain_dtb_file);
            }else if(fileResource.fileName.contains(".dxp")||fileResource.fileName.contains(".dxp")){
                this.iconView.setImageResource(R.drawable.ic_plain_dxp_file);
            }else if(fileResource.fileName.contains(".gif")||fileResource.fileName.contains(".gif")){
                this.iconView.setImageResource(R.drawable.ic_plain_gif_file);
            }else if(fileResource.fileName.contains(".ics")||fileResource.fileName.contains(".ics")){
                this.iconView.setImageResource(R.drawable.ic_plain_ics_file);
            }else if(fileResource.fileName.contains(".jpg")||fileResource.fileName.contains(".jpg")){
                this.iconView.setImageResource(R.drawable.ic_plain_jpg_file);
            }else if(fileResource.fileName.contains(".mpp")||fileResource.fileName.contains(".mpp")){
                this.iconView.setImageResource(R.drawable.ic_plain_mpp_file);
            }else if(fileResource.fileName.contains(".msg")||fileResource.fileName.contains(".msg")){
                this.iconView.setImageResource(R.drawable.ic_plain_msg_file);
            }else if(fileResource.fileName.contains(".png")||fileResource.fileName.contains(".png")){
                this.iconView.setImageResource(R.drawable.ic_plain_png_file);
            }else if(fileResource.fileContentType.contains("video")||fileResource.fileName.contains(".m4a")||fileResource.fileName.contains(".mp4")||fileResource.fileName.contains(".3gp")||fileResource.fileContentType.contains("vid")){
                this.iconView.setImageResource(R.drawable.ic_plain_video_file);
            }else if(fileResource.fileName.contains(".vsd")||fileResource.fileName.contains(".vsd")){
                this.iconView.setImageResource(R.drawable.ic_plain_vsd_file);
            }else if(fileResource.fileName.contains(".zip")||fileResource.fileName.contains(".zip")){
                this.iconView.setImageResource(R.drawable.ic_plain_zip_file);
            }
            else{
                this.iconView.setImageResource(R.drawable.ic_plain_unknown_file);

            }
            // Each row gets a fresh key from the shared counter, so two rows for the same file
            // still map to separate entries. The click handler looks the file up by this key
            // rather than holding the item.
            final int attachmentKey = counter.incrementAndGet();
            // This tags the outer container, not the row. With several attachments, the outer
            // container keeps only the last key added.
            attachmentContainer.setTag(attachmentKey);
            this.attachmentMap.put(attachmentKey, fileResource);
            attachmentContainer2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FileResource tag = (FileResource)attachmentMap.get(attachmentKey);
                    // These holder fields are what the preview and download paths read. Every
                    // click overwrites them, so the last row tapped decides which file is fetched.
                    assetId = tag.url;
                    mimeType = tag.fileContentType;
                    fileName = tag.fileName;
                    // Mp3 files open the audio player directly, with no dialog and no storage
                    // permission check.
                    if (fileName.contains(".mp3") || mimeType.contains(".mp3")) {
                        Intent i = new Intent(context, AudioPlayerActivity.class);
                        // The player reads this model under "resourcesModel". The Attachment
                        // branch uses "assetModel", so each key must stay paired with its model
                        // type.
                        i.putExtra("resourcesModel", tag);
                        context.startActivity(i);
                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.setTitle("Select a action");
                        dialog.setContentView(R.layout.dialog_box_preview_download_asset);
                        Button preview = (Button)dialog.findViewById(R.id.preview);
                        Button download = (Button)dialog.findViewById(R.id.download);
                        // The buttons come from the content view set above. Listeners attached
                        // after show() still apply, because clicks arrive later on the same
                        // thread.
                        dialog.show();
                        preview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog closes before the permission check, so it is gone
                                // whether the file starts or the permission prompt appears.
                                dialog.dismiss();
                                previewWithPermission(ReplyViewHolder.this);
                            }
                        });

                        download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadWithPermission(ReplyViewHolder.this);
                            }
                        });
                    }

                }
            });
        }else{
            // Attachments take their asset id from originalLocation and their type from
            // contentType. File resources use url and fileContentType instead.
            final Attachment tag = (Attachment)item;
            this.bodyView2.setText(tag.fileName);
            fileSize.setText("( "+tag.fileSize+" "+context.getResources().getString(R.string.bytes_text)+" )");
            if(tag.fileName.contains(".pptx")||tag.contentType.contains(".ppt")||tag.fileName.contains(".ppt")){
                this.iconView.setImageResource(R.drawable.ic_plain_ppt_file);
            }else if(tag.fileName.contains(".doc")||tag.contentType.contains(".docx")){
                this.iconView.setImageResource(R.drawable.ic_plain_doc_file);
            }else if(tag.fileName.contains(".txt")){
                this.iconView.setImageResource(R.drawable.ic_plain_txt_file);
            }else if(tag.fileName.contains(".pdf")){
                this.iconView.setImageResource(R.drawable.ic_plain_pdf_file);
            }else if(tag.fileName.contains(".xls")||tag.fileName.contains(".xlsx")){
                this.iconView.setImageResource(R.drawable.ic_plain_xls_file);
            }else if(tag.fileName.contains(".mp3")||tag.fileName.contains(".mp3")){
                this.iconView.setImageResource(R.drawable.ic_plain_audio_file);
            }else if(tag.fileName.contains(".bmp")||tag.fileName.contains(".bmp")){
                this.iconView.setImageResource(R.drawable.ic_plain_bmp_file);
            }else if(tag.fileName.contains(".dtb")||tag.fileName.contains(".dtb")){
                this.iconView.setImageResource(R.drawable.ic_plain_dtb_file);
            }else if(tag.fileName.contains(".dxp")||tag.fileName.contains(".dxp")){
                this.iconView.setImageResource(R.drawable.ic_plain_dxp_file);
            }else if(tag.fileName.contains(".gif")||tag.fileName.contains(".gif")){
                this.iconView.setImageResource(R.drawable.ic_plain_gif_file);
            }else if(tag.fileName.contains(".ics")||tag.fileName.contains(".ics")){
                this.iconView.setImageResource(R.drawable.ic_plain_ics_file);
            }else if(tag.fileName.contains(".jpg")||tag.fileName.contains(".jpg")){
                this.iconView.setImageResource(R.drawable.ic_plain_jpg_file);
            }else if(tag.fileName.contains(".mpp")||tag.fileName.contains(".mpp")){
                this.iconView.setImageResource(R.drawable.ic_plain_mpp_file);
            }else if(tag.fileName.contains(".msg")||tag.fileName.contains(".msg")){
                this.iconView.setImageResource(R.drawable.ic_plain_msg_file);
            }else if(tag.fileName.contains(".png")||tag.fileName.contains(".png")){
                this.iconView.setImageResource(R.drawable.ic_plain_png_file);
            }else if(tag.contentType.contains("video")){
                this.iconView.setImageResource(R.drawable.ic_plain_video_file);
            }
            else if(tag.fileName.contains(".vsd")||tag.fileName.contains(".vsd")){
                this.iconView.setImageResource(R.drawable.ic_plain_vsd_file);
            }else if(tag.fileName.contains(".zip")||tag.fileName.contains(".zip")){
                this.iconView.setImageResource(R.drawable.ic_plain_zip_file);
            }else{
                this.iconView.setImageResource(R.drawable.ic_plain_unknown_file);
            }
            final int attachmentKey = counter.incrementAndGet();
            this.attachmentContainer.setTag(attachmentKey);
            this.attachmentMap.put(attachmentKey, tag);
            attachmentContainer2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Looked up by key at click time, so the item shown is the one stored when
                    // this row was built.
                    Attachment tag = (Attachment) attachmentMap.get(attachmentKey);
                    assetId = tag.originalLocation;
                    mimeType = tag.contentType;
                    fileName = tag.fileName;
                    if (fileName.contains(".mp3") || mimeType.contains(".mp3")) {
                        Intent i = new Intent(context, AudioPlayerActivity.class);
                        i.putExtra("assetModel", tag);
                        context.startActivity(i);
                    } else {
                        final Dialog dialog = new Dialog(context);
                        // The dialog uses R.layout.dialog_box_preview_download_asset, which must
                        // contain the preview and download buttons, or the listeners below fail on
                        // null.
                        dialog.setTitle("Select a action");
                        dialog.setContentView(R.layout.dialog_box_preview_download_asset);
                        Button preview = (Button) dialog.findViewById(R.id.preview);
                        Button download = (Button) dialog.findViewById(R.id.download);
                        dialog.show();
                        preview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                previewWithPermission(ReplyViewHolder.this);
                            }
                        });

                        download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadWithPermission(ReplyViewHolder.this);
                            }
                        });
                    }
                }
            });
        }
        // Every call appends one row. Calling it twice for the same item shows two rows.
        this.attachmentContainer.addView(fileView);
    }

    /**
     * This method used to display Corresponding Icon Image for Each Supported Assets
     */
    private static void setFileIcon(ImageView view,String fileName,String mimeType){

        // A null name always gets the unknown icon, whatever the mime type.
        if(fileName !=null)
        {
            // Names are lowercased first, so "REPORT.PDF" matches ".pdf". The ".pptx" test is
            // already covered by ".ppt".
            if(fileName.toLowerCase().contains(".pptx")||fileName.toLowerCase().contains(".ppt")){
                view.setImageResource(R.drawable.ic_plain_ppt_file);
            }else if(fileName.toLowerCase().contains(".doc")){
                view.setImageResource(R.drawable.ic_plain_doc_file);
            }else if(fileName.toLowerCase().contains(".txt")){
                view.setImageResource(R.drawable.ic_plain_txt_file);
            }else if(fileName.toLowerCase().contains(".pdf")){
                view.setImageResource(R.drawable.ic_plain_pdf_file);
            }else if(fileName.toLowerCase().contains(".xls")||fileName.toLowerCase().contains(".xlsx")){
                view.setImageResource(R.drawable.ic_plain_xls_file);
            }else if(fileName.toLowerCase().contains(".mp3")){
                view.setImageResource(R.drawable.ic_plain_audio_file);
            }else if(fileName.toLowerCase().contains(".bmp")){
                view.setImageResource(R.drawable.ic_plain_bmp_file);
            }else if(fileName.toLowerCase().contains(".dtb")){
                view.setImageResource(R.drawable.ic_plain_dtb_file);
            }else if(fileName.toLowerCase().contains(".dxp")){
                view.setImageResource(R.drawable.ic_plain_dxp_file);
            }else if(fileName.toLowerCase().contains(".gif")){
                view.setImageResource(R.drawable.ic_plain_gif_file);
            }else if(fileName.toLowerCase().contains(".ics")){
                view.setImageResource(R.drawable.ic_plain_ics_file);
            }else if(fileName.toLowerCase().contains(".jpg")){
                view.setImageResource(R.drawable.ic_plain_jpg_file);
            }else if(fileName.toLowerCase().contains(".mpp")){
                view.setImageResource(R.drawable.ic_plain_mpp_file);
            }else if(fileName.toLowerCase().contains(".msg")){
                view.setImageResource(R.drawable.ic_plain_msg_file);
            }else if(fileName.toLowerCase().contains(".png")){
                view.setImageResource(R.drawable.ic_plain_png_file);
            }else if(mimeType!=null && mimeType.toLowerCase().contains("video")){
                view.setImageResource(R.drawable.ic_vid_file_2x);
            }else if(fileName.toLowerCase().contains(".vsd")){
                view.setImageResource(R.drawable.ic_plain_vsd_file);
            }else if(fileName.toLowerCase().contains(".zip")){
                view.setImageResource(R.drawable.ic_plain_zip_file);
            }
            else{
                view.setImageResource(R.drawable.ic_plain_unknown_file);
            }
        }else{
            view.setImageResource(R.drawable.ic_plain_unknown_file);
        }
    }


}
