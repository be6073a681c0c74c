package com.tibco.tibbr.android.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIAnnouncementScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.controllers.UIMessageSearch;
import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;

/**
 * View holder that binds a reply message to its row views.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReplyViewHolder implements IRequestDelegate {

	private final String logTag = ReplyViewHolder.class.getSimpleName();

	public TextView subtitleView;
	public TextView nameView;
	public TextView timestampView;
	int messageId;
	public TextView dateView;
	public TextView descriptionView;
	public TextView bodyView;
	public ImageView avatar;
	public LinearLayout attachmentContainer;
	public ImageView iconView;

	public String text;
	AppSettings defaultImages;
	private double latitude;
	private double longitude;
	private ReverseGeocodeTask conversation;
	public RelativeLayout contentLayout, contentLayout2;
	public RelativeLayout footerLayout2;
	public RelativeLayout progressLayout, progressLayout2;
	private SlidingDrawer actionDrawer;
	public TextView descriptionViewTwo;
	
	public RelativeLayout footerLayout;
	public RelativeLayout container2;
	private TextView actionTitle;
	public ViewGroup container;
	private ImageView arrowIcon;
	private com.a.a_2 imageLoader;
	private View.OnClickListener clickListener;
	
	Message2 currentMessage;
	TextView progressText;
	Message2 message;
	public HorizontalScrollView attachmentScroll;
	private GridView actionsGrid;
	final int itemWidth;
	final int itemHeight;
	private ImageView[] dotViews;
	private int imageCount;
	private RelativeLayout actionTitleContainer;
	private RelativeLayout bottomLayout;
	private ImageView closeButton;
	String assetId;
	String fileName;
	String mimeType;
	public String filterTag;
	final int bottomInset;
	private int scrollPosition;
	final int msgRemove;
	final int itemMargin;
	public ProgressDialog progressDialog;
	private long downloadId;
	private DownloadManager downloadManager;
	private String currentUserLikeKey;
	public TextView countLabel;
	public Gallery imageGallery;
	String defaultText;
	public ArrayList<Attachment> assetModels;
	public ArrayList<FileResource> recipients;
	private float osVersion;
	private String acceptKey;
	private String unacceptKey;
	private String[] imageUrls;
	public Context context;
	ReplyViewHolder owner;

	private ActionMode.Callback actionCallback;
	private TibbrUtils helper;
	
	private MessageDataSource adapter;
	private int position;
	private ArrayList<String> pendingIds;
	private ArrayList<String> downloadUrls;
	private ArrayList<String> imagePaths;
	private ArrayList<User> attachmentList;
	public LinkEnabledTextView authorLinkView;
	public LinkEnabledTextView linkTextView;
	public LinkEnabledTextView secondLinkTextView;
	public ImageView unlikeButton;
	public ImageView likeButton;
	public TextView likeCountText;
	public TextView likesLabel;
	private HttpEntity responseEntity;
	public RequestTask3 requestTask;
	public ImageView badgeView;

	public LinearLayout headerLayout;

	public BroadcastReceiver downloadReceiver;
	public ImageView moreActionIcon;
	
	
	public static HashMap imageCache = new HashMap();
	public static HashMap bitmapCache = new HashMap();

	private static String htmlEncodeText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	final class DownloadTask extends AsyncTask {

		private DownloadTask() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(!cancelled)
			Toast.makeText(
					context,
					downloadMessage,
					0).show();
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(context, context.getResources().getString(R.string.downloading_text), 0).show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			downloadFile(((Boolean) params[0]).booleanValue(), TibbrUtils.buildFullUrl(owner.assetId), Environment.getExternalStorageDirectory().getPath(), true);
			return null;
		}
		

	}
	

	
	public final void bind(final Message2 messageModel, MessageDataSource adapter,
			int position, final com.a.a_2 imageLoader2, View view) {
		try {
			if (messageModel != null) {
				this.adapter = adapter;
				this.position = position;
		
				this.message = messageModel;
				final Message2 model = message;
				attachmentContainer.setVisibility(View.GONE);
				imageGallery.setVisibility(View.GONE);
				final ArrayList<Link> links = messageModel.links;
				final ArrayList<Attachment> assets = messageModel.assets;
				final ArrayList<GeoLocation> geoLocations = messageModel.geoLocations;
				
				attachmentList = messageModel.likers;
				
				final User user = messageModel.user;
				imageLoader = imageLoader2.a(view);
				if (this.avatar != null) {
					try {
		
						com.a.a_2 loader = imageLoader2.a(view);
						
						com.a.b.e options = new com.a.b.e();
						Bitmap bitmap = loader.b(TibbrUtils.extractUrlField(user.profileImageUrl, 3));
						
						if(bitmap == null){
							bitmap = BitmapFactory.decodeResource(context.getResources(),
									R.drawable.ic_missing_people_image_medium);
						}
						
						options.a = true;
						options.b = false;
						
						options.c = bitmap;
						
						com.a.a_2 localImageLoader = (com.a.a_2)loader.b(avatar);
						localImageLoader.a(TibbrUtils.extractUrlField(user.profileImageUrl, 3), options);
		
							
							if(AppSettings.getLoggedInUserId() == user.id){
								if (!user.profileImageUrl.equalsIgnoreCase(AppSettings.getLoggedInUserProfileImage())) {
									AppSettings.setLoggedInUserProfileImage(user.profileImageUrl);
									Intent broadCast = new Intent("TIBBR_PROFILE_CHANGE");
									context.sendBroadcast(broadCast);
								}
								
								if (!user.fullName.equalsIgnoreCase(AppSettings.getUserFullName())) {
									AppSettings.setUserFullName(user.fullName);
									Intent broadCast = new Intent("TIBBR_PROFILE_CHANGE");
									context.sendBroadcast(broadCast);
								}
							}
						
					} catch (Exception e) {

					}
					
					
					avatar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							User user2 = new User();
							user2.id = user.id;
							user2.login = user.login;
							user2.firstName = user.firstName;
							user2.lastName = user.lastName;
							Intent intent = new Intent (context, UIUserWallScreenPager.class);
							intent.putExtra("userModel", user2);
							context.startActivity(intent);
						}
					});
				}
				
				context.registerReceiver(downloadReceiver, new IntentFilter(
				        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			
				
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getResources().getString(
						R.string.loading_text));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setIndeterminate(true);
			
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
					@Override
					public void onCancel(DialogInterface dialog) {
		
						dialog.dismiss();
						downloadManager.remove(downloadId);
					}
				});
				downloadManager = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
		
				
				if (authorLinkView != null) {
					
					String autherName = "";
					String userName = htmlEncodeText(user.fullName);
					if (messageModel.targetUser != null) {
						String targetUserName = htmlEncodeText(messageModel.targetUser.fullName);
						autherName = "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "User"
								+ "/" + user.id + "/" + userName + "\'> "
								+ userName + " </a> > " + "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "User" + "/" + messageModel.targetUser.id
								+ "/" + targetUserName + "\'> "
								+ targetUserName + " </a>";
					} else {
						autherName = "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "User"
								+ "/" + user.id + "/" + userName + "\'> "
								+ userName + " </a>";
					}
			
					authorLinkView.setText(Html.fromHtml((autherName)));
					authorLinkView.setMovementMethod(LinkMovementMethod
							.getInstance());
					setLinkUnderline(authorLinkView, false);
				}
				if (AppSettings.isMentions()) {
					String updateMessage = "";
					
					if (!messageModel.content.trim().equalsIgnoreCase(messageModel.richContent.trim().toLowerCase())) {
				         if (messageModel.richContent != null && !"".equals(messageModel.richContent)) {
							updateMessage = messageModel.richContent;
							
							if (updateMessage.contains("@[User:")) {
								
								updateMessage = updateMessage.replace("@[User:", " @[User:");
								
							}
				         } else {
				        	 updateMessage = messageModel.content;
				         }
					} else {
						if(messageModel.content.contains("http://") || messageModel.content.contains("https://")){
							updateMessage = messageModel.content.replaceAll("&nbsp", " ");
						}else{
							updateMessage = messageModel.content;
						}
					}
		
					
					updateMessage = TibbrUtils.stripHtmlParagraphs(updateMessage);
					scrollPosition = updateMessage.length();
					Pattern MY_PATTERN = Pattern
							.compile("^#\\w+|\\s#\\w+");
					Matcher mat = MY_PATTERN.matcher(updateMessage);
					StringBuffer sb = new StringBuffer(
							updateMessage.length());
					while (mat.find()) {
		
						mat.appendReplacement(sb, "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "messages/"
								+ mat.group() + "'>" + mat.group() + "</a>");
		
					}
					mat.appendTail(sb);
					
					String url = sb.toString();

					MY_PATTERN = Pattern
							.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					mat  = MY_PATTERN.matcher(url);
					sb = new StringBuffer(url.length());
					while (mat.find()) {
		
						mat.appendReplacement(sb, "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "url/"
								+ mat.group() + "'>" + mat.group() + "</a>");
		
					}
					mat.appendTail(sb);

					final StringBuffer sb2 = new StringBuffer(
							sb.toString().length());
		
					MY_PATTERN = Pattern
							.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
					mat = MY_PATTERN.matcher(sb.toString());
		
					while (mat.find()) {
		
						if (mat.group(1).equalsIgnoreCase("User")
								|| mat.group(1).equalsIgnoreCase("Subject")
								|| mat.group(1).equalsIgnoreCase("Message")
								|| mat.group(1).equalsIgnoreCase("Group")) {
		
							mat.appendReplacement(sb2,
									"<a href=\'" + "com.tibco.tibbr.android://tibbr/"
											+ mat.group(1) + "/"
											+ mat.group(2) + "/"
											+ mat.group(3) + "'> "
											+ mat.group(3) + " </a>");
						} else {
		
							mat.appendReplacement(sb2, "<b>" + mat.group(3)
									+ "</b>");
		
						}
		
					}
		
					mat.appendTail(sb2);
		
					
					try {
						
						if(sb2.toString().length()>1500){
							
							String updateMessageShort = sb2.toString().substring(0, 1500);
							updateMessageShort = updateMessageShort.substring(0, updateMessageShort.lastIndexOf(" "));
							
							bodyView.setText(Html.fromHtml(updateMessageShort,null, new ListItemTagHandler()));
							bodyView.append(Html.fromHtml("<a href=\'" + "com.tibco.tibbr.android://tibbr/"
									+ "messageDetail" + "/"+ messageModel.id + "/true" + "'> (" 
									+ context.getResources().getString(
											R.string.continue_text) + ")</a>"));
							bodyView.setMovementMethod(LinkMovementMethod.getInstance());
							setLinkUnderline(bodyView, true);
							
						}else{
							bodyView.setText(Html.fromHtml(sb2.toString(),null, new ListItemTagHandler()));
							bodyView.setMovementMethod(LinkMovementMethod.getInstance());
							setLinkUnderline(bodyView, true);
							
						}
					} catch (Exception e) {
						bodyView.setText(messageModel.content);
					}
				}else {
					String url = "";
					
					Pattern MY_PATTERN = Pattern
							.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					url = messageModel.content;
					scrollPosition = url.length();
					Matcher mat  = MY_PATTERN.matcher(url);
					StringBuffer sb = new StringBuffer(url.length());
					
					while (mat.find()) {
		
						mat.appendReplacement(sb, "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "url/"
								+ mat.group() + "'>" + mat.group() + "</a>");
		
					}
					mat.appendTail(sb);
		
					if (bodyView != null) {
						try {
							if(sb.toString().length()>1500){
								
								String updateMessageShort = sb.toString().substring(0, 1500);
								updateMessageShort = updateMessageShort.substring(0, updateMessageShort.lastIndexOf(" "));
								
								bodyView.setText(Html.fromHtml(updateMessageShort,null, new ListItemTagHandler()));
								bodyView.append(Html.fromHtml("<a href=\'" + "com.tibco.tibbr.android://tibbr/"
										+ "messageDetail" + "/"+ messageModel.id + "/true" + "'> (" 
										+ context.getResources().getString(
												R.string.continue_text) + ")</a>"));
								bodyView.setMovementMethod(LinkMovementMethod.getInstance());
								setLinkUnderline(bodyView, true);
								
							}else{
								bodyView.setText(Html.fromHtml(sb.toString(),null, new ListItemTagHandler()));
								bodyView.setMovementMethod(LinkMovementMethod.getInstance());
								setLinkUnderline(bodyView, true);
								
							}
						} catch (Exception e) {
		
							bodyView.setText(messageModel.content);
						}
					}
				}

				actionCallback = new ActionMode.Callback() {

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						MenuInflater inflater = mode.getMenuInflater();
						
						mode.setTitle(context.getResources().getString(R.string.text_selection_title));
						
						inflater.inflate(R.menu.activity_main, menu);
						return true;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_copy:
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							
							String copiedText = bodyView.getText().toString();
							
							// Leave the "(continue)" link of a shortened message out of the copied text
							if(copiedText.contains("(" + context.getResources()
								.getString(R.string.continue_text) + ")") &&  scrollPosition > 1500){
								int indexOf = copiedText.lastIndexOf("(" + context.getResources()
										.getString(R.string.continue_text) + ")");
								if (indexOf != -1) {
									copiedText = copiedText.substring(0,  copiedText.lastIndexOf("(" + context.getResources()
											.getString(R.string.continue_text) + ")"));
								}
							}
							
				            clipboard.setText(copiedText);
				            mode.finish();
				            return true;
						default:
							break;
						}
						
						return false;
					}
				};
				
				bodyView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						bodyView = (TextView) v;
						((Activity)context).startActionMode(actionCallback);
						return false;
					}
				});
				
				
		
				if (timestampView != null) {
					timestampView.setText(helper.formatRelativeDateTime(messageModel.createdAt));
				}
				
				messageId = messageModel.id;
				
				if (osVersion >= Float.valueOf("4.1")) {
					updateLikeViews();
					
					if (messageModel.likesCount > 0) {
						likeCountText.setVisibility(View.VISIBLE);
						likesLabel.setVisibility(View.VISIBLE);
						likeCountText.setText("" + messageModel.likesCount);
					} else {
		
						likeCountText.setVisibility(View.GONE);
						likesLabel.setVisibility(View.GONE);
						likeCountText.setText("");
					}
				} else {
					updateLikeSummary();
					
					if (attachmentList.size() > 0) {
						likeCountText.setVisibility(View.VISIBLE);
						likesLabel.setVisibility(View.VISIBLE);
						likeCountText.setText("" + attachmentList.size());
					} else {
		
						likeCountText.setVisibility(View.GONE);
						likesLabel.setVisibility(View.GONE);
						likeCountText.setText("");
					}
				}
				
				if (messageModel.actions.contains(currentUserLikeKey)) {
					unlikeButton.setVisibility(View.VISIBLE);
					likeButton.setVisibility(View.GONE);
					
				} else {
					unlikeButton.setVisibility(View.GONE);
					likeButton.setVisibility(View.VISIBLE);
				}
				
				footerLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendLikeRequest(false);
					}
				});
				
				if (osVersion >= Float.valueOf("4.1")) {
					container2.setVisibility(View.VISIBLE);
				} else {
					container2.setVisibility(View.GONE);
				}
				
				container2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if (context instanceof UIReplyScreen) {
							((UIReplyScreen) context).setSelectedMessage(model);
							((UIReplyScreen) context).pendingReplyOpen = true;
							
							((UIReplyScreen) context).showReplyBox(true);
						} else if (context instanceof EventDetailActivity) {
							((EventDetailActivity) context).setReplyInfo(model);
							((EventDetailActivity) context).isReplyPending = true;
							((EventDetailActivity) context).openReplyContainer(true);
						} else if (context instanceof UIQueryMessageDetailScreen) {
							((UIQueryMessageDetailScreen) context).questionFragment.setReplyMessage(model);
							((UIQueryMessageDetailScreen) context).questionFragment.replyPending = true;
							((UIQueryMessageDetailScreen) context).questionFragment.showReplyBox(true);
						} else if (context instanceof UIScreenSingleReply) {
							Intent intent = new Intent(
									context,
									UINotificationPostLoadingScreen.class);
							intent.putExtra("Id", ((UIScreenSingleReply) context).parentId);
							intent.putExtra("screen", "com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN");
							intent.putExtra("isReply", true);
							
							context.startActivity(intent);
							((UIScreenSingleReply) context).finish();
						}
					}
				});
					
				if (geoLocations != null) {
					for (int i = 0; i < geoLocations.size(); i++) {
						GeoLocation geoLocationModel = (GeoLocation) geoLocations
								.get(i);
						latitude = geoLocationModel.latitude;
						longitude = geoLocationModel.longitude;
		
						text = geoLocationModel.place;
		
					}
				
					
					if (geoLocations.size() > 0
							&& (latitude != 0.0 && longitude != 0.0 && latitude != 0.0 && longitude != 0.0)) {
						
						badgeView.setVisibility(View.VISIBLE);
						countLabel.setVisibility(View.VISIBLE);
						countLabel.setText(" "+ text);
						countLabel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (progressLayout2 != null) {
									progressText.setText(context.getResources().getString(R.string.please_wait_text));
									
									progressLayout2.bringToFront();
									progressLayout2.setVisibility(View.VISIBLE);
								}
								conversation = new ReverseGeocodeTask(context, null);
								conversation.delegate = owner;
								
								conversation.reverseGeocode(Double.valueOf(owner.latitude), Double.valueOf(owner.longitude));
								
							}
						});
						
					
					} else {
						badgeView.setVisibility(View.GONE);
						countLabel.setVisibility(View.GONE);
						countLabel.setText("");
					}
				
				}
				
				
				if (this.message.actions.contains("delete")) {
					footerLayout2.setVisibility(View.VISIBLE);
					footerLayout2.setClickable(true);
				} else {
					
					footerLayout2.setVisibility(View.INVISIBLE);
					footerLayout2.setClickable(false);
				}
				
				footerLayout2.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle(context.getResources().getString(
								R.string.are_you_sure_to_delete_reply_message));
						builder.setNeutralButton(context.getResources()
								.getString(R.string.ok_button),
								new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										deleteMessage(false);
									}
		
								});
						builder.setNegativeButton(context.getResources()
								.getString(R.string.cancel_text_capital_button),
								new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					}
				});
				
				if (headerLayout.getChildCount() > 0) {
					headerLayout.removeAllViews();
				}
				
				View linkView;
				TextView linkTitle;
				TextView linkDescription;
				TextView linkUrl;
				ImageView linkImage;
				ImageView linkIconPlay;
				for (Link link : links) {
					headerLayout.setVisibility(View.VISIBLE);
					linkView = LayoutInflater.from(context).inflate(
							R.layout.view_asset_link_container,
							null);
					linkImage = (ImageView) linkView
							.findViewById(R.id.linkIcon);
					linkIconPlay = (ImageView) linkView
							.findViewById(R.id.linkIconPlay);
					linkTitle = (TextView) linkView
							.findViewById(R.id.linkTitle);
					linkUrl = (TextView) linkView
							.findViewById(R.id.tv_link);
					linkDescription = (TextView) linkView
							.findViewById(R.id.linkDescription);
					linkTitle.setVisibility(View.VISIBLE);
					linkUrl.setVisibility(View.VISIBLE);
					
					final String linkVal = link.url;
					
					linkUrl.setText(link.url);
					linkUrl.setBackgroundColor(Color.parseColor("#00000000"));
					linkTitle.setText(link.title);
					
					if (linkVal.contains("vimeo")
							|| linkVal.contains("youtube")) {
						
						linkIconPlay.setVisibility(View.VISIBLE);
						linkImage.setVisibility(View.VISIBLE);
						linkDescription.setVisibility(View.VISIBLE);
						linkDescription.setEllipsize(TextUtils.TruncateAt.END);
						linkDescription.setText(link.description);
					
						if (linkVal.contains("vimeo")) {
							String vimeoUrl;
							try {
								int index = linkVal.lastIndexOf("/");
								String uid = linkVal.substring(
										index,
										linkVal.length());
								vimeoUrl = AppSettings.getUrlScheme()
										+ "vimeo.com/api/v2/video" + uid
										+ ".json";
								linkImage.setVisibility(View.VISIBLE);
								
								Bitmap imageBitmap;
								
								try {
									imageBitmap = defaultImages.firstBitmap;
									linkImage.setImageBitmap(imageBitmap);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (uid != null) {
									new ImageLoadTask(
											context).load(vimeoUrl,
											linkImage);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (linkVal.contains("youtube")) {

							try {
								
								com.a.a_2 localImageLoader = imageLoader2.a(view);
								
								Bitmap bitmap2 = localImageLoader.c(R.drawable.ic_missing_video);
								
								localImageLoader = (com.a.a_2)localImageLoader.b(linkImage);
								
								localImageLoader.a(link.previewImage, false, true, 0, R.drawable.ic_missing_video, bitmap2);
								
							} catch (Exception e) {
							}
							
							
							try {
								if (linkVal.contains("v=")) {
										linkVal.split("v=");
										linkImage.setVisibility(View.VISIBLE);
			
										Bitmap imageBitmap;
										
										try {
											imageBitmap = defaultImages.firstBitmap;
											linkImage.setImageBitmap(imageBitmap);
										} catch (OutOfMemoryError e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
								}
			
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						linkUrl.setLinkTextColor(context.getResources().getColor(R.color.link_blue_color));
						linkUrl.setBackgroundResource(R.drawable.selector_background_asset);
						linkUrl.setFocusable(false);
						linkUrl.setFocusableInTouchMode(false);
						Linkify.addLinks(linkUrl,
								Linkify.WEB_URLS);
						linkUrl.setFocusable(false);
						linkUrl.setFocusableInTouchMode(false);
					} else {
						linkIconPlay.setVisibility(View.GONE);
						linkImage.setVisibility(View.GONE);
						linkDescription.setVisibility(View.VISIBLE);
						linkDescription.setEllipsize(TextUtils.TruncateAt.END);
						linkDescription.setText(link.description);
						
						linkUrl.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						linkUrl.setBackgroundResource(R.drawable.selector_background_asset);
						linkUrl.setFocusable(false);
						linkUrl.setFocusableInTouchMode(false);
						
						// Links to this tibbr server's messages, subjects, users or groups open inside the app
						boolean isMatch = false;
						
						if(link.url.trim().contains(AppSettings.getDomainName()+"/tibbr/#!/messages/")|| link.url.trim().contains(AppSettings.getDomainName()+"/m/#/message-id/"))
						{
							isMatch = true;
						}
						else if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/subjects/") || link.url.contains(AppSettings.getDomainName()+"/m/#/subjects/"))
						{
							isMatch = true;
						}
						else if(link.url.contains(AppSettings.getDomainName()+"/m/#/users/") || link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/users/"))
						{
							isMatch = true;
						}
						else if(link.url.contains(AppSettings.getDomainName()+"/m/#/groups/") || link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/groups/"))

						{
							isMatch = true;
						}
						
						if (!isMatch) {
							
							linkUrl.setLinkTextColor(context.getResources().getColor(R.color.link_blue_color));
							Linkify.addLinks(linkUrl,
									Linkify.WEB_URLS);
							linkUrl.setFocusable(false);
							linkUrl.setFocusableInTouchMode(false);
						} else {

							
							linkUrl.setText(TibbrUtils.underlineText(linkVal));
							
							linkUrl.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/messages/") || link.url.contains(AppSettings.getDomainName()+"/m/#/message-id/") )

									{
										String messageId = link.url.trim()
												.substring(
														link.url
																.lastIndexOf("/") + 1,
														link.url
																.trim()
																.length());
										Intent intent = new Intent(
												context,
												UINotificationPostLoadingScreen.class);
										intent.putExtra("Id", messageId);
										intent.putExtra("isReply", false);
										context.startActivity(intent);
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/subjects/"))
									{
										
										String subjectId = link.url.trim()
												.substring(
														link.url
																.trim()
																.lastIndexOf("/") + 1,
														link.url
																.trim()
																.length());
										Intent intent = new Intent(
												context,
												UISubjectWallScreen.class);
										intent.putExtra("subjectId", Integer.parseInt(subjectId));
										context.startActivity(intent);
										
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/m/#/subjects/"))
									{
										String subjectId = link.url.trim()
												.substring(
														link.url
																.trim()
																.lastIndexOf("/") + 1,
														link.url
																.trim()
																.length());
										Intent intent = new Intent(
												context,
												UISubjectWallScreen.class);
										intent.putExtra("subjectId", Integer.parseInt(subjectId));
										context.startActivity(intent);
										
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/m/#/users/"))
									{
										
										int index = link.url.contains("/profile") ? link.url
												.indexOf("/users/") + 7
												: link.url.lastIndexOf("/") + 1;
										int lastIndex = link.url.contains("/profile") ? link.url
												.lastIndexOf("/")
												: link.url.length();
										String profileId = link.url.substring(
												index, lastIndex);
										Intent intent = new Intent(
												context,
												UIUserWallScreenPager.class);
										intent.putExtra("userId", Integer.parseInt(profileId));
										context.startActivity(intent);
										
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/users/"))
									{
										
										int index = link.url.contains("/profile") ? link.url
												.indexOf("/users/") + 7
												: link.url.lastIndexOf("/") + 1;
										int lastIndex = link.url.contains("/profile") ? link.url
												.lastIndexOf("/")
												: link.url.length();
										String profileId = link.url.substring(
												index, lastIndex);
										Intent intent = new Intent(
												context,
												UIUserWallScreenPager.class);
										intent.putExtra("userId", Integer.parseInt(profileId));
										context.startActivity(intent);
										
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/m/#/groups/"))

									{
										int index = link.url.lastIndexOf("/") + 1;
										String groupId = link.url.substring(index,
												link.url.length());
										Intent intent = new Intent(
												context, UIGroupScreen.class);
										intent.putExtra("groupId", Integer.parseInt(groupId));
										context.startActivity(intent);
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/groups/"))
										
									{
										int index = link.url.lastIndexOf("/") + 1;
										String groupId = link.url.substring(index,
												link.url.length());
										Intent intent = new Intent(
												context, UIGroupScreen.class);
										intent.putExtra("groupId", Integer.parseInt(groupId));
										context.startActivity(intent);
									}
								}
							});
						}
					}
					
					headerLayout.addView(linkView);
				}
				
				imageGallery.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
				attachmentContainer.setVisibility(View.GONE);
		
				if (attachmentContainer.getChildCount() > 0) {
					attachmentContainer.removeAllViews();
				}
					
				if(messageModel.imageTitles.size() > 0) {
					
					int recipientHeight = 600;
					int recipientWidth = 800;
					
					try {
						
						if (osVersion >= Float.valueOf("4.1")) {
							recipients = messageModel.fileResources;
							
							if (recipients != null && recipients.size() > 0) {
								
								recipientHeight = recipients.get(0).height;
								recipientWidth = recipients.get(0).width;
							}
						} else {
							assetModels = messageModel.assets;
							if(assetModels != null && assetModels.size() > 0){
								recipientHeight = assetModels.get(0).height;
								recipientWidth = assetModels.get(0).width;
							}
						}
						
						ArrayList<String> imageUrls2 = messageModel.imageUrls;
						
						imagePaths = messageModel.imageTitles;
						
						downloadUrls = messageModel.imageTypes;
						pendingIds = messageModel.imageFiles;
						
						imageUrls = new String[imageUrls2.size()];
						
						for (int i = 0; i < imageUrls2.size(); i++) {
							
							imageUrls[i] = TibbrUtils.buildFullUrl(imageUrls2.get(i) + "?disposition=inline");
							
						}
						
						final ImageGalleryAdapter adapter = new ImageGalleryAdapter(context, imageLoader2,
								imageUrls, recipientHeight, recipientWidth);
						imageGallery.setSpacing(helper.dpToPx(5));
						imageGallery.setAdapter(adapter);
						
						imageGallery.setVisibility(View.VISIBLE);
						imageCount = imageGallery.getAdapter().getCount();
						dotViews = new ImageView[imageCount];
						
						if (container.getChildCount() > 0) {
							container.removeAllViews();
						}
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						params.setMargins(7, 0, 7, 0);
						container.setVisibility(View.VISIBLE);
						for (int i = 0; i < imageCount; i++) {
							
							dotViews[i] = new ImageView(context);
							dotViews[i].setLayoutParams(params);
							dotViews[i]
									.setImageResource(R.drawable.ic_image_nav_dot);
							container.addView(dotViews[i]);
						}
						
						imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								for (int i = 0; i < imageCount; i++) {
									dotViews[i]
											.setImageResource(R.drawable.ic_image_nav_dot);
								}

								dotViews[position]
										.setImageResource(R.drawable.ic_image_nav_dot_sel);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}
						});
						
						if(imageUrls2.size()>1){
							imageGallery.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View view, MotionEvent event) {
									if(event.getAction() == MotionEvent.ACTION_DOWN){

										if(context instanceof UIReplyScreen){

											((UIReplyScreen)context).gestureOverlay.setEnabled(false);
										}

									} else if(event.getAction() == MotionEvent.ACTION_UP){

										if(context instanceof UIReplyScreen){

											((UIReplyScreen)context).gestureOverlay.setEnabled(true);
										}
									}

									
									return false;
								}
							});
						}
						
						imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								
								helper.disableViewTemporarily(imageGallery,
										AppConstants.maxTimeout,
										AppConstants.pollInterval);
								
								for(int i = 0; i < imageUrls.length ;i++){
									if(position==i){
										
										owner.assetId = imagePaths.get(i);
										owner.mimeType = downloadUrls.get(i);
										owner.fileName = pendingIds.get(i);
									}
								}
								
								String[] strArray = new String[imagePaths.size()];
								
								for (int i = 0; i < imagePaths.size(); i++) {
									strArray[i] = TibbrUtils.buildFullUrl(imagePaths
											.get(i) + "?disposition=inline");
								}
								
								Intent intent = new Intent(context,
										UIImagePreview.class);
								
								intent.putExtra("currentPosition", position);
								
								if (osVersion >= Float.valueOf("4.1")) {
									intent.putExtra("resourceModel", recipients);
								} else {
									intent.putExtra("assetModel", assetModels);
								}
								intent.putExtra("path", strArray);
								imageCache.clear();
								
								imageCache.put(messageModel.id, messageModel);
								
								intent.putExtra("messageId", messageModel.id);
								intent.putExtra("from", "REPLYVIEWHOLDER");
								context.startActivity(intent);
								
							}
						});
						
		
						adapter.notifyDataSetChanged();
						
					} catch (Exception e) {}
					
				}
				if (osVersion >= Float.valueOf("4.1")) {
					for (final FileResource resource : messageModel.fileResources) {
							if (resource.guid != null && resource.guid.equalsIgnoreCase("tibbr_native_files")) {
							
								
								if (resource.fileContentType != null && !resource.fileContentType.contains("image")) {
									showAttachment(context, resource);
								}
								
							}
					}
					
				} else {
					for (final Attachment asset : assets) {
						if (asset.contentType != null && !asset.contentType.contains("image")) {
							
							showAttachment(context, asset);
							
						}
						
					}
				}
				
				if (moreActionIcon != null) {
					if (message.privateMessage) {
						moreActionIcon.setImageResource(R.drawable.ic_more_action_private);
					} else {
						
						if (context instanceof UIReplyScreen) {
							if (((UIReplyScreen) context).message != null && ((UIReplyScreen) context).message.calendar != null){
								moreActionIcon.setImageResource(R.drawable.ic_more_action_event);
							}
						} else {
							moreActionIcon.setImageResource(R.drawable.ic_more_action_public);
						}
						
					}
					
				}
				
				if (context instanceof MainActivity || context instanceof UIUserWallScreenPager
						|| context instanceof UISubjectWallScreen
						|| context instanceof UIGroupScreen
						|| context instanceof UIAnnouncementScreen
						|| context instanceof UIMessageSearch || context instanceof UIQueryMessageDetailScreen
						| context instanceof UIReplyScreen) {
					
					if (context instanceof MainActivity) {
						actionDrawer = ((MainActivity) context).messageActionDrawer;
					} else if (context instanceof UIReplyScreen) {
						actionDrawer = ((UIReplyScreen) context).messageActionDrawer;
					} else if (context instanceof UIUserWallScreenPager) {
						actionDrawer = ((UIUserWallScreenPager) context).actionDrawer;
					} else if (context instanceof UISubjectWallScreen) {
						if (((UISubjectWallScreen) context).wallController.postList !=null) {
							actionDrawer = ((UISubjectWallScreen) context).getPostListDrawer();
						} else if (((UISubjectWallScreen) context).wallController.announcementList != null){
							actionDrawer = ((UISubjectWallScreen) context).getAnnouncementDrawer();
						}
					} else if (context instanceof UIGroupScreen) {
						actionDrawer = ((UIGroupScreen) context).actionDrawer;
					} else if (context instanceof UIAnnouncementScreen) {
						actionDrawer = ((UIAnnouncementScreen) context).actionDrawer;
					} else if (context instanceof UIMessageSearch) {
						actionDrawer = ((UIMessageSearch) context).messageDrawer;
					} else if (context instanceof UIQueryMessageDetailScreen) {
						actionDrawer = ((UIQueryMessageDetailScreen) context).messageActionDrawer;
					}
					
					actionsGrid = (GridView) actionDrawer.findViewById(R.id.actionsGridView);
				
					arrowIcon = (ImageView) actionDrawer.findViewById(R.id.tibUserImageView);
				
					actionTitleContainer = (RelativeLayout) actionDrawer.findViewById(R.id.actionTitleContainer);
					
					bottomLayout = (RelativeLayout) actionDrawer.findViewById(R.id.gridContainer);
					
					ImageView cancelButton = (ImageView) actionDrawer.findViewById(R.id.cancelButton);
					
					 closeButton = (ImageView) actionDrawer.findViewById(R.id.closeImageView);
					
					 actionTitle = (TextView) actionDrawer.findViewById(R.id.actionTitleTextView);
					
					cancelButton.setOnClickListener(clickListener);
					closeButton.setOnClickListener(clickListener);
					
					moreActionIcon.setOnClickListener(new View.OnClickListener() {
						private MessageActionAdapter actionAdapter;
						
						@Override
						public void onClick(View v) {
							currentMessage = message;
							
							bottomLayout.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));
							
							String currentTab = "";
							
							if(currentMessage.privateMessage){
								actionTitleContainer.setBackgroundResource(R.drawable.private_action_bar_new);
								closeButton.setImageResource(R.drawable.close_white);
								actionTitle.setTextColor(context.getResources().getColor(R.color.white));
								currentTab = "private";
							}else if(currentMessage.calendar != null){
								actionTitleContainer.setBackgroundResource(R.drawable.event_action_bar_new);
								closeButton.setImageResource(R.drawable.close_blue);
								actionTitle.setTextColor(context.getResources().getColor(R.color.green_event));
								currentTab ="event";
							}else{
								actionTitleContainer.setBackgroundResource(R.drawable.public_action_bar_new);
								closeButton.setImageResource(R.drawable.close_blue);
								actionTitle.setTextColor(context.getResources().getColor(R.color.blue_public));
								currentTab ="public";
							}
							
							ArrayList<KeyValue> actions = new ArrayList<KeyValue>();
							
							final com.a.a_2 loader = (com.a.a_2) imageLoader.b(arrowIcon);
							
							loader.a(TibbrUtils.extractUrlField(user.profileImageUrl, 3), false);
							
							if ((!currentMessage.privateMessage) && !(osVersion < Float.valueOf("4.1"))) {
								actions.add(new KeyValue(
										context.getResources().getString(
												R.string.share_post_tib_message_button),
										currentTab));
							}
							
							actions.add(new KeyValue(
									context.getResources().getString(
											R.string.copy_link_button),
									currentTab));
							
							actions.add(new KeyValue(
									context.getResources().getString(
											R.string.email_link_button),
									currentTab));
								
							
							if (currentMessage.actions != null && currentMessage.actions.contains("unmute") && !currentMessage.messageKind.equalsIgnoreCase("chat")) {
								actions.add(new KeyValue(context.getResources().getString(R.string.show_button), currentTab));
								
							} else if (currentMessage.actions != null && currentMessage.actions.contains("mute") 
									&& !currentMessage.messageKind.equalsIgnoreCase("chat") 
									&& filterTag != null && filterTag.equalsIgnoreCase("MYWALLMESSAGES")) {
								
								actions.add(new KeyValue(context.getResources().getString(R.string.hide_button), currentTab));
								
							}
							
							
							if(currentMessage.actions != null && currentMessage.actions.contains("global_announcement")){
								
								actions.add(new KeyValue(
										context.getResources().getString(
												R.string.announce_text_button),
												currentTab));
							}
							
							
							if(currentMessage.actions.contains(currentUserLikeKey))
							{
								actions.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text), currentTab));
							}
							else {
								actions.add(new KeyValue(context.getResources().getString(R.string.like_message_text), currentTab));
							}
							
							int brdCstFlag=-1;
							for(int i=0;i<currentMessage.subjects.size();i++)
							{
								if(currentMessage.subjects.get(i).type.equalsIgnoreCase("broadcast"))
								{
									brdCstFlag=i;
									break;
								}
							}
							
							
							
							if(currentMessage.actions.contains("convert_to_query"))
							{
								actions.add(new KeyValue(context.getResources().getString(R.string.convert_toQuery_action),currentTab));
							}
			
							if(currentMessage.actions.contains("edit"))
							{
								actions.add(new KeyValue(context.getResources().getString(R.string.edit_content_text),currentTab));
							}
			
							if(currentMessage.edited)
							{
								actions.add(new KeyValue(context.getResources().getString(R.string.edit_history_text),currentTab));
							}
							
							if (context instanceof UIQueryMessageDetailScreen) {
								if (currentMessage.answer != null) {
									if (currentMessage.answer.actions.contains(acceptKey)) {
										actions.add(new KeyValue(context.getResources().getString(R.string.answer_accept_action),currentTab));
									} else if (currentMessage.answer.actions.contains(unacceptKey)) {
										actions.add(new KeyValue(context.getResources().getString(R.string.answer_unaccept_action),currentTab));
									}
								}
								
								if(currentMessage.actions.contains("convert_to_answer"))
								{
									actions.add(new KeyValue(context.getResources().getString(R.string.convert_toAnswer_action),currentTab));
								}
							}
							actionAdapter = new MessageActionAdapter(context,actions);
							
							actionsGrid.setAdapter(actionAdapter);
							
							actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									bottomLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
									
									if(actionDrawer!= null && actionDrawer.isOpened())
										actionDrawer.animateClose();
			
									KeyValue kv = (KeyValue) parent.getAdapter().getItem(position);
									if(kv != null)
										showDetailsDialogForActions(kv.key);
									
								}
							});
							actionDrawer.animateOpen();
						}
					});
					
					if (!(context instanceof UISubjectWallScreen)) {
						actionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

							@Override
							public void onDrawerOpened() {
								actionDrawer.setClickable(true);
							}
						});

						actionDrawer
								.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

									@Override
									public void onDrawerClosed() {
										actionDrawer.setClickable(false);
									}
								});
					}
				}
					
					if(message.resources != null && message.resources.size() > 0){
							
							if (attachmentScroll.getChildCount() > 0) {
								attachmentScroll.removeAllViews();
							}
							
							final LinearLayout attachmentLinearLayout = new LinearLayout(context);
							
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params.rightMargin = 2;
					 		
							attachmentLinearLayout.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
							attachmentLinearLayout.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2));
					 		attachmentLinearLayout.setLayoutParams(params);
							
							final int llCount = message.resources.size();
							
							attachmentScroll.setVisibility(View.VISIBLE);

							if (attachmentLinearLayout.getChildCount() > 0) {
								attachmentLinearLayout.removeAllViews();
							}
							
							View resourcesView;
							ImageView resourceImageIcon;
							ImageView resourceTypeImageIcon;
							TextView resourcesDescription;
							FlowLayout resourcesActionContainer;
							
							for (int i = 0; i < llCount; i++) {
								
								attachmentScroll.setVisibility(View.VISIBLE);
								float cellWidth = TibbrUtils.getScreenWidth(context);
								
								
								resourcesView = LayoutInflater.from(context)
										.inflate(R.layout.view_tibbr_resources, null);
								
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.rightMargin = 2;
								
								resourcesView.setLayoutParams(layoutParams);
								resourceImageIcon = (ImageView) resourcesView
										.findViewById(R.id.resourceImage);
								resourceTypeImageIcon = (ImageView) resourcesView
										.findViewById(R.id.resourceTypeImage);
								resourcesDescription = (TextView) resourcesView
										.findViewById(R.id.resourceDescription);
								resourcesActionContainer = (FlowLayout) resourcesView
										.findViewById(R.id.resourcesActionContainer);
								
								resourcesActionContainer.setVisibility(View.GONE);
								
								if (message.resources.get(i).actionLinks.size() > 0) {
									resourcesActionContainer.setVisibility(View.VISIBLE);
									
									if (resourcesActionContainer.getChildCount() > 0) {
										resourcesActionContainer.removeAllViews();
									}
									
									for (int j = 0; j < message.resources.get(i).actionLinks.size(); j++) {
										
										
										View subView = LayoutInflater.from(context)
												.inflate(R.layout.view_button, null);
										final Button button = (Button) subView.findViewById(R.id.res);
										button.setVisibility(View.VISIBLE);
										
										button.setText("  " + message.resources.get(i).actionLinks.get(j).name + "  ");
										final int tempi = i;
										final int tempj = j;
										
										button.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												
												
												if (message.resources.get(tempi).actionLinks.get(tempj).inline && message.resources.get(tempi).actionLinks.get(tempj).inlineHeight >= 0) {
													TibbrUtils.openWebView(TibbrUtils.buildFullUrl(message.resources.get(tempi).actionLinks.get(tempj).url), context);
												} else {
													Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
													browserIntent.setData(Uri.parse(TibbrUtils.buildFullUrl(message.resources.get(tempi).actionLinks.get(tempj).url)));
													context.startActivity(browserIntent);
												}
											}
										});
										
										resourcesActionContainer.addView(subView);
										
									}
								}
								
								
								if (message.resources.get(i).type.equalsIgnoreCase("og:file")) {
									if (message.resources.get(i).appIconUrl != null) {
										((com.a.a_2) imageLoader2.b(resourceImageIcon)).a(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(message.resources.get(i).appIconUrl,1)));
									}
									
									
									if (message.resources.get(i).fileName != null && message.resources.get(i).fileName.trim().length() > 0) {
										setFileIcon(resourceTypeImageIcon, message.resources.get(i).fileName, message.resources.get(i).fileContentType);
									} else if (message.resources.get(i).title != null && message.resources.get(i).title.trim().length() > 0) { 
										setFileIcon(resourceTypeImageIcon, message.resources.get(i).title, message.resources.get(i).fileContentType);
									} else {
										((com.a.a_2) imageLoader2.b(resourceTypeImageIcon)).b(R.drawable.ic_icon_unknown);
									}
									
									if (message.resources.get(i).fileName != null && message.resources.get(i).fileName.trim().length() > 0) {
										resourcesDescription.setText(message.resources.get(i).fileName);
									} else if (message.resources.get(i).title != null && message.resources.get(i).title.trim().length() > 0) {
										resourcesDescription.setText(message.resources.get(i).title);
									}
									
									attachmentLinearLayout.addView(resourcesView);
								}
							}
							
							attachmentScroll.setFocusable(false);
							attachmentScroll.setFocusableInTouchMode(false);
							
							if (attachmentLinearLayout.getChildCount() > 0) {
								attachmentScroll.addView(attachmentLinearLayout);
							}
							
							
							  attachmentScroll.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View view, MotionEvent event) {
									if (context instanceof UIReplyScreen) {
										((UIReplyScreen)context).gestureOverlay.setEnabled(false);
									}
									
									return false;
								}
							});
					} else {
						attachmentScroll.setVisibility(View.GONE);
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			helper.logExceptionReport(logTag, e);
			Log.e(logTag, e.toString());
			((Activity)context).finish();
		}

	}

	
}
