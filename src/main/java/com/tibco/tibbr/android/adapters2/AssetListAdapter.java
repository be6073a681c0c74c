/*
 * Shows a folder's shared files as rows on the tablet assets screen, fetching pages through
 * ItemListTask and rendering each FileResource with an icon or a network preview. loadAssets
 * starts a task that receives this adapter in two argument positions, and the IDataSource methods
 * clearItems, addItems and setTotalCount fill or reset the list. pageNumber, refresh and
 * reloadNeeded are shared between loading and the failure path. When a request fails with a
 * certificate error, onRequestFailed posts to errorHandler, whose dialog either logs out or calls
 * loadAssets again for the same page.
 */
package com.tibco.tibbr.android.adapters2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewEventListener;
import com.tibco.tibbr.android.controllers.tablet.UIAssetsResourcesSpecializedScreen;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.request2.ItemListTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.SubjectAssetView;

import java.util.ArrayList;

/**
 * List adapter implementation for the assets screen
 * 
 */
public final class AssetListAdapter extends ArrayAdapter<FileResource> implements
		IDataSource, IRequestDelegate {

	/**
	 * Message code that onRequestFailed sends and errorHandler matches before it builds the
	 * certificate dialog.
	 */
	private final int errorWhat = 101;
	Context context;
	int layoutId;
	int folderId;
	LayoutHolder requester;
	/**
	 * Last flag passed to loadAssets; the certificate retry reuses it, so it decides whether
	 * pageNumber is stepped back.
	 */
	boolean refresh;
	/**
	 * Set through setTotalCount; nothing in this adapter reads it.
	 */
	public int pageIndex;
	/**
	 * Page last requested; it starts at 1 and each refresh load moves it up by one before the URL
	 * is built, so the first refresh asks for page 2.
	 */
	int pageNumber = 1;
	final int pageSize = 10;
	/**
	 * Raised only by the certificate dialog's retry and cleared by both loadAssets and addItems,
	 * so it lasts for at most one task.
	 */
	public boolean reloadNeeded;

	private ViewEventListener viewHelper;
	private TibbrUtils fileUtils;

	public AssetListAdapter(final Context context, final int folderId,
			final ArrayList<FileResource> objects, final LayoutHolder requester,
			ViewEventListener viewHelper) {
		// The same layout is kept in layoutId because getView inflates rows itself instead of
		// relying on ArrayAdapter's default row.
		super(context, R.layout.tablet_view_asset_specialized, objects);
		this.context = context;
		layoutId = R.layout.tablet_view_asset_specialized;
		this.requester = requester;
		this.folderId = folderId;
		this.viewHelper= viewHelper;
		fileUtils = new TibbrUtils(this.context);
	}

	/**
	 * Call to reset the data
	 * 
	 */
	@Override
	public void clearItems() {
		// ArrayAdapter.clear empties the backing list, so the next addItems starts from an empty
		// row set.
		clear();
	}

	/**
	 * Setting the page index for rendered view
	 * 
	 * @param pageIndex
	 *            page index
	 */
	@Override
	public void setTotalCount(int pageIndex) {
		// Stores the given value in pageIndex.
		this.pageIndex = pageIndex;
	}

	/**
	 * Add list to the adapter
	 * 
	 * @param arrayList
	 *            list items
	 */
	@Override
	public void addItems(ArrayList<?> arrayList) {
		// Each element is cast to FileResource, so a list holding any other type throws
		// ClassCastException partway through, after earlier items were already added.
		reloadNeeded = false;
		for (FileResource asset : (ArrayList<FileResource>) arrayList) {
			add(asset);
		}
	}

	/**
	 * Load data
	 * 
	 * @param refresh
	 *            flag
	 */
	public void loadAssets(boolean refresh) {
		// The adapter is passed twice, once before and once after requester, so the task can reach
		// it both as data source and as request delegate.
		ItemListTask resourcesTask = new ItemListTask(context, this, requester,
				this);
		// cacheEnabled is true only for a retry started from the certificate dialog; reloadNeeded
		// is cleared once passed on.
		resourcesTask.cacheEnabled = reloadNeeded;
		reloadNeeded = false;
		// Remembered so the retry in errorHandler can repeat the call with the same flag.
		this.refresh = refresh;
		String url = null;
		// Without refresh no URL is built and null goes to the task, and pageNumber stays
		// unchanged; with refresh the search is for shared files in folderId, newest share date
		// first.
		if (refresh) {
			pageNumber++;
			url = TibbrUtils.buildFullUrl(ApiUrls.buildResourceSearchUrl(
					AppSettings.getLoggedInUserId(), "og:file", 
					"og_share_date", "desc", 
					folderId, pageNumber, "og:share"));
		} 
		
		resourcesTask.execute(url, "assets");
		
	}

	/**
	 * Get listadapter's item count
	 * 
	 * @return count
	 */
	@Override
	public int getItemCount() {
		// Reports ArrayAdapter's own count, so it reflects items added through addItems.
		return getCount();
	}

	/**
	 * Get listadapter's page count
	 * 
	 * @return page count
	 */
	@Override
	public int getPageSize() {
		return 0;
	}

	/**
	 * Binds the file resource at the given position to its row view
	 */
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		SubjectAssetView subjectHolder = null;
		// Rows are recycled: a new row gets a SubjectAssetView holder stored as its tag, and a
		// reused row takes the holder back from the tag instead of looking up its views again.
		if (convertView == null) {
			// Inflate view and initialize all subviews
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, null);
			subjectHolder = new SubjectAssetView(context, viewHelper);
			subjectHolder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.assetImageIcons);
			subjectHolder.previewImage = (ImageView) convertView
					.findViewById(R.id.assetImageIconsCircular);
			subjectHolder.nameView = (TextView) convertView
					.findViewById(R.id.assetTitleText);
			subjectHolder.sizeView = (TextView) convertView
					.findViewById(R.id.assetFileSizeText);
			subjectHolder.dateView = (TextView) convertView
					.findViewById(R.id.nextViewButton);
			subjectHolder.contentLayout = (RelativeLayout) convertView
					.findViewById(R.id.assetSpecialisedFrontContainer);
			convertView.setTag(subjectHolder);
		} else {
			subjectHolder = (SubjectAssetView) convertView.getTag();
		}
		AQuery imgLoader = new AQuery(convertView);
		FileResource fileItem = getItem(position);
		try {
			// The loading container is linked only when the holder's context is the specialized
			// assets screen; with any other context progressLayout is left unset.
			if(subjectHolder.context instanceof UIAssetsResourcesSpecializedScreen) {
				subjectHolder.progressLayout = ((UIAssetsResourcesSpecializedScreen)subjectHolder.context)
						.loadingContainer;
			}
			// A recycled row may still show a preview from an earlier item, so the plain icon is
			// made visible and the preview hidden before each bind.
			subjectHolder.thumbnailView.setVisibility(View.VISIBLE);
			subjectHolder.previewImage.setVisibility(View.GONE);

			if (fileItem != null) {
				String fileName = fileItem.fileName;
				String fileType = null;
				fileType = fileItem.fileContentType;
				// Checks run in order and the first match wins, mostly on lower-cased file name
				// substrings; because contains is used, ".ppt" also covers ".pptx", and a name
				// like "a.pptx.zip" still gets the presentation icon.
				if (null != fileName
						&& (fileName.toLowerCase().contains(".pptx") || fileName
								.toLowerCase().contains(".ppt"))) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_ppt_file);
				} else if (null != fileType
						&& fileType.toLowerCase().contains(".ppt")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_ppt_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".doc")
						|| (null != fileType && fileType.toLowerCase()
								.contains(".docx"))) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_doc_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".txt")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_txt_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".pdf")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_pdf_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".xls")
						|| (null != fileType && fileType.toLowerCase()
								.contains(".xlsx"))) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_xls_file);
				} else if (null != fileType
						&& fileType.toLowerCase().contains("image")) {
					if ((null != fileName && fileName.toLowerCase().contains(
							".jpg"))
							|| (null != fileName && fileName.toLowerCase()
									.contains(".jpeg"))) {
						// A preview needs both a download URL and a non-null full URL; otherwise
						// the matching plain icon is shown in the thumbnail view.
						if (null != fileItem.fileDownloadUrl) {
							String imageUrl = TibbrUtils.buildFullUrl(fileItem.fileDownloadUrl);
							if (imageUrl != null) {
								subjectHolder.thumbnailView.setVisibility(View.GONE);
								subjectHolder.previewImage.setVisibility(View.VISIBLE);
								BitmapAjaxCallback request = new BitmapAjaxCallback();
								// The access token and client key go with each preview request as
								// headers.
								request.header("auth_token", AppSettings.getActiveAccessToken());
								request.header("client_key", AppSettings.getClientKey());
								request.url(imageUrl);
								// Previews are not kept in memory but are cached on file.
								request.memCache(false).fileCache(true).timeout(200);
								
								// A new AQuery is bound to the preview view so the bitmap loads
								// into it instead of the row's root view.
								imgLoader = new AQuery(
										subjectHolder.previewImage);
								imgLoader.image(request);
							} else {
								subjectHolder.thumbnailView
								.setImageResource(R.drawable.ic_plain_jpg_file);
							}
						} else {
							subjectHolder.thumbnailView
									.setImageResource(R.drawable.ic_plain_jpg_file);
						}
					} else if (null != fileName
							&& fileName.toLowerCase().contains(".gif")) {
						// Same preview steps as the JPEG branch, with the GIF icon as fallback.
						if (null != fileItem.fileDownloadUrl) {
							String imageUrl = TibbrUtils.buildFullUrl(fileItem.fileDownloadUrl);
							if (imageUrl != null) {
								subjectHolder.thumbnailView.setVisibility(View.GONE);
								subjectHolder.previewImage.setVisibility(View.VISIBLE);
								BitmapAjaxCallback request = new BitmapAjaxCallback();
								request.header("auth_token", AppSettings.getActiveAccessToken());
								request.header("client_key", AppSettings.getClientKey());
								request.url(imageUrl);
								request.memCache(false).fileCache(true).timeout(200);
								
								imgLoader = new AQuery(
										subjectHolder.previewImage);
								imgLoader.image(request);
							} else {
								subjectHolder.thumbnailView
								.setImageResource(R.drawable.ic_plain_gif_file);
							}
						} else {
							subjectHolder.thumbnailView
									.setImageResource(R.drawable.ic_plain_gif_file);
						}
					} else if (null != fileName
							&& fileName.toLowerCase().contains(".png")) {
						// Same preview steps as the JPEG branch, with the PNG icon as fallback.
						if (null != fileItem.fileDownloadUrl) {
							String imageUrl = TibbrUtils.buildFullUrl(fileItem.fileDownloadUrl);
							if (imageUrl != null) {
								subjectHolder.thumbnailView.setVisibility(View.GONE);
								subjectHolder.previewImage.setVisibility(View.VISIBLE);
								BitmapAjaxCallback request = new BitmapAjaxCallback();
								request.header("auth_token", AppSettings.getActiveAccessToken());
								request.header("client_key", AppSettings.getClientKey());
								request.url(imageUrl);
								request.memCache(false).fileCache(true).timeout(200);
								
								imgLoader = new AQuery(
										subjectHolder.previewImage);
								imgLoader.image(request);
							} else {
								subjectHolder.thumbnailView
								.setImageResource(R.drawable.ic_plain_png_file);
							}
						} else {
							subjectHolder.thumbnailView
									.setImageResource(R.drawable.ic_plain_png_file);
						}
					} else if (null != fileName
							&& fileName.toLowerCase().contains(".bmp")) {
						subjectHolder.thumbnailView
								.setImageResource(R.drawable.ic_plain_bmp_file);
					} else {
						subjectHolder.thumbnailView
								.setImageResource(R.drawable.ic_plain_unknown_file);
					}
				} else if (null != fileType
						&& fileType.toLowerCase().contains("video")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_video_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".mp3")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_audio_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".bmp")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_bmp_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".dtb")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_dtb_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".dxp")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_dxp_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".ics")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_ics_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".mpp")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_mpp_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".msg")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_msg_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".vsd")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_vsd_file);
				} else if (null != fileName
						&& fileName.toLowerCase().contains(".zip")) {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_zip_file);
				} else {
					subjectHolder.thumbnailView
							.setImageResource(R.drawable.ic_plain_unknown_file);
				}
				subjectHolder.nameView.setText(fileItem.fileName);
				// The size shows as "(" + converted size + "KB)"; the conversion is done by
				// SubjectAssetView.toKilobytes.
				subjectHolder.sizeView.setText("("
						+ SubjectAssetView.toKilobytes(fileItem.fileSize) + "KB)");
				subjectHolder.dateView.setVisibility(View.VISIBLE);
				// Listeners are rebuilt on every bind with the current fileItem, so a recycled row
				// never acts on the item it showed before.
				subjectHolder.dateView
						.setOnClickListener(subjectHolder.clickListenerDate(convertView, fileItem));

				subjectHolder.contentLayout
						.setOnClickListener(subjectHolder.clickListenerContainer(fileItem));
			}
		} catch (Exception e) {
			// Any exception while binding is reported and logged, then the host is finished; this
			// cast assumes the holder's context is an Activity.
			subjectHolder.utils.logExceptionReport(subjectHolder.TAG, e);
			Log.e(subjectHolder.TAG, e.toString());
			((Activity) subjectHolder.context).finish();
		}
		return convertView;
	}

	/**
	 * @see IRequestDelegate
	 */
	@Override
	public void onRequestFinished(IURLRequest req) {
	}

	/**
	 * @see IRequestDelegate
	 */
	@Override
	public void onRequestFailed(Object e, IURLRequest req) {
		/*
		 * check for invalid SSL certificate chain exception and show an dialog.
		 */
		Exception ex = (Exception) e;
		// Only failures whose message contains "No peer certificate" lead to the dialog; every
		// other failure, and a null error, is ignored here.
		if (ex != null && ex.getMessage() != null
				&& ex.getMessage().contains("No peer certificate")) {
			errorHandler.sendEmptyMessage(errorWhat);
		}
	}

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the adapter; the dialog is therefore shown there rather than on the thread reporting the
	 * failure.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == errorWhat) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					// Not cancelable, so the user must pick retry or logout.
					builder.setCancelable(false);
					builder.setTitle(context.getResources().getString(
							R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getResources().getString(
							R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(context.getResources()
							.getString(R.string.yes_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (errorWhat == errorWhat) {
										// Enable reload
										reloadNeeded = true;
										// reloadNeeded is set before loadAssets so the new task
										// starts with cacheEnabled true. The last refresh flag is
										// reused, so pageNumber is stepped back first and the
										// retry asks for the same page again.
										if (refresh) {
											pageNumber--;
										}
										AssetListAdapter.this.loadAssets(refresh);
									}
									dialog.dismiss();
								}
							});
					// Declining the certificate ends the session through TibbrUtils.logout instead
					// of retrying.
					builder.setNegativeButton(context.getResources().getString(
							R.string.no_text_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									TibbrUtils.logout(context);
									dialog.dismiss();
								}
							});
					builder.show();
				} catch (Exception e) {
					// Failures while building or showing the dialog are only printed, so no dialog
					// appears and no retry happens.
					e.printStackTrace();
				}
			}
		}
	};

}
