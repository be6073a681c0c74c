/*
 * Shows an existing message as a read-only embedded preview and lets the user pick recipients and
 * post a new message that embeds it. onCreate looks the message up in a static cache chosen by the
 * "fromview" extra, renders its links and mention markup as clickable HTML, and builds
 * exclude-query fragments from its subjects. Typing three or more characters in the search box
 * starts a SearchTimer, which calls searchUsers. Results return through onRequestFinished and
 * reach the UI through uiHandler, keyed by its message codes, and a clicked result is appended to
 * four parallel selection lists. Typing '@' or '#' in the message opens a picker (request 64), and
 * postMessage turns the names it recorded into mention markup before posting. A "No peer
 * certificate" failure opens a dialog whose Yes button repeats the failed call with its flag set
 * to true.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.event.EventMessageBundleHelper;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.SearchItem;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request.SimpleGetRequest;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;
import com.tibco.tibbr.android.views.ReplyViewHolder;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EmbeddedMessageScreen extends Activity implements IRequestDelegate{

	/**
	 * Static, so every instance of this screen shares one list; onCreate replaces it with a new
	 * empty list each time.
	 */
	static ArrayList<String> selectedTypes;
	public static HashMap messageMap = new HashMap<>();

	private ProgressBar searchProgress;
	
	private RelativeLayout privacyToggleContainer;
	private View searchBubble;
	
	private TextView loadingText;
	/**
	 * Filled in onCreate with one entry per subject of the embedded message, and only when it has
	 * more than one subject.
	 */
	ArrayList<String> excludeSubjectParams;
	ArrayList<String> excludeUserParams;
	/**
	 * With selectedUsers, selectedTypes and selectedExtras, these lists are appended together, one
	 * entry each, when a search result is chosen.
	 */
	ArrayList<String> selectedNames;
	ArrayList<String> selectedUsers;
	ArrayList<String>selectedExtras;
	/**
	 * Rebuilt from each search response and padded with placeholder rows before the handler shows
	 * it.
	 */
	private ArrayList<SearchItem> searchResults;
	
	private EditText searchEditText;
	private LinearLayout resultsContainer;
	private ListView resultsList;
	private BubbleAdapter adapter;
	private Button selectionButton;
	private Drawable selectionIcon;

	private EditText messageEditText;

	private ImageView postButton;

	private TextView sharedMessageView;
	private Drawable postedToIcon;
	private FlowLayout bubbleLayout;
	private LinearLayout searchContainer;
	private Button closeSearchButton;
	private RelativeLayout loadingContainer;
	
	/**
	 * The "fromview" extra; it picks which static cache messageData is read from.
	 */
	private String fromView;
	private int embeddedMessageId;
	private int messageId;
	private Message2 messageData;
	/**
	 * Built in onCreate and read by uiHandler when it receives sendHtmlToView.
	 */
	private StringBuffer htmlContent;
	private Context context = this;
	
	/**
	 * selectedIdList, mentionNames and mentionTypes are parallel: onActivityResult appends to all
	 * three together, so index i describes one mention in each.
	 */
	ArrayList<Integer> selectedIdList;
	ArrayList<String> mentionNames;
	ArrayList<String> mentionTypes;
	protected boolean isPrivate;
	/**
	 * Set when '@' or '#' is typed or the picker is cancelled; cleared when the picker is
	 * launched.
	 */
	private boolean mentionPending;
	
	/**
	 * Debounce for the search box: at most one live timer; it fires searchUsers 3000 ms after the
	 * last qualifying keystroke, and its 1000 ms ticks do nothing.
	 */
	SearchTimer searchTimer = null;
	long searchDelayMs = 3000;
	long searchIntervalMs = 1000;
	/**
	 * Each fragment ends with "&" so searchUsers can place it directly before the next query
	 * parameter.
	 */
	String subjectExcludeQuery = "";
	String userExcludeQuery = "";
	/**
	 * These codes are also sent as uiHandler message codes, so they must differ from 0, 9 and 90
	 * used there.
	 */
	final int certUserCode = 11;
	final int certListCode = 12;
	
	private com.androidquery.AQuery imageLoader;
	private TibbrUtils helper;

	/**
	 * Index in the message text of the last '@' or '#' typed; until one is typed it keeps this
	 * starting value.
	 */
	private int mentionStart =1000;
	private String mentionSearch = "";
	
	/**
	 * To format Links send a default color for all links
	 * @param text
	 */
	private void styleLinks (TextView text) {
		// The cast requires the view to hold Spannable text; a plain String buffer would throw
		// ClassCastException here.
		Spannable content = (Spannable) text.getText();

    	// Each URLSpan is swapped for a URLSpanNoUnderline over the same range, and a color span
    	// is added; for a link over characters 4..12 both new spans cover 4..12.
    	for (URLSpan urlSpan : content.getSpans(0, content.length(), URLSpan.class)) {
    		int start = content.getSpanStart(urlSpan);
    		int end = content.getSpanEnd(urlSpan);   
    		content.removeSpan(urlSpan);
    		URLSpan linkSpan = new URLSpanNoUnderline(urlSpan.getURL());
    		content.setSpan(linkSpan, start, end, 0);
    		content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mentionColor)), start, end, 0);
		}

		// Setting the edited buffer again makes the view redraw with the new spans.
		text.setText(content);	
		text.setFocusable(false);
	}
	
	/**
	 * Handles clicks exactly like URLSpan but draws the link without an underline.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Runs after super so it overrides the underline that URLSpan turns on.
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Deletes a file or a directory with all its content
	 */
	private static boolean deleteRecursively(File e) {

		// Subdirectories are emptied by recursion and files deleted directly, so a directory is
		// empty by the time its own delete runs.
		if ( e.exists()) {
			File list[] = e.listFiles();
			// listFiles gives null when e is not a directory or cannot be read; the method then
			// returns true at once, without reaching the delete below.
			if ( list == null ) {return true;}    

			for( int i=0; i<list.length; i++ ) {

				if ( list[i].isDirectory() ) {
					deleteRecursively(list[i]);
				}
				else {
					list[i].delete();
				}
			}
		}
		// The result reflects only the delete of e itself; failures on nested entries are ignored.
		boolean isDeleted = e.delete();
		return isDeleted;
	}
	

	/**
	 * To show a pop up while there is an error in certificate and to allow the user to decide 
	 * whether they want to post message / search users or not, if the server shows a wrong certificate then the user can still continue with
	 * request so long the user takes responsibility of the certificate errors. 
	 * @param code
	 */
	public final void showCertificateErrorDialog(final int code){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the user has to choose Yes or No.
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes repeats the request the code names, passing true, which the request receives
				// through its useCache field.
				if(code == certUserCode){
					postMessage(true);
				}else if(code == certListCode){
					searchUsers(true);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// No logs the user out through helper instead of retrying.
				helper.logout(context);
				dialog.dismiss();
			}
		});
		builder.show();
	}
	/**
	 * To hide the keyboard
	 * @param edtText
	 */
	public final void hideKeyboard(EditText edtText){
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(edtText.getWindowToken(),0); 
	}

	/**
	 * Used to fetch the list of users and subjects from server
	 */
	public final void searchUsers(boolean isCertificateErrorOK){

		String url = "";
		// A private post searches list_users with only the search text; a public post uses
		// list_message_targets and also sends the exclude fragments built in onCreate. The
		// one-argument URLEncoder.encode uses the platform default charset.
		if(isPrivate){
			url = "/users/"+AppSettings.getLoggedInUserId()+"/list_users.json?params[page]=1"+"&params[perpage]=999"+
					"&params[search_str]=" + URLEncoder.encode(searchEditText.getText().toString()) + "&params[users_filters][only_postable]=true&params[subjects_filters][only_postable]=true";
		}else{
			// With one subject of id 5 and user 20, the fragments add
			// "params[subjects_filters[exclude_id]][]=5&params[users_filters[exclude_id]][]=20&"
			// here.
			url = "/users/"+AppSettings.getLoggedInUserId()+"/list_message_targets.json?params[page]=1&" +
					"params[perpage]=999&" + subjectExcludeQuery +
					userExcludeQuery +
					"params[users_filters[page]]=1&" +
					"params[users_filters[per_page]]=999&" +
					"params[users_filters[search_str]]=" + URLEncoder.encode(searchEditText.getText().toString().trim())+ "&" +
					"params[subjects_filters[page]]=1&" +
					"params[subjects_filters[per_page]]=999&" +
					"params[subjects_filters[search_str]]=" + URLEncoder.encode(searchEditText.getText().toString().trim()) +
					"&params[users_filters][only_postable]=true&params[subjects_filters][only_postable]=true";

		}

		// The relative path is expanded to a full server URL before the request is sent.
		url = TibbrUtils.buildFullUrl(url);

		searchProgress.setVisibility(View.VISIBLE);
		SimpleGetRequest getRequest = new SimpleGetRequest(this);
		// true only when this call comes from the certificate dialog's Yes button.
		getRequest.useCache = isCertificateErrorOK;
		getRequest.delegate = this;
		// The "unknownUserList" tag is what onRequestFinished and onRequestFailed branch on.
		getRequest.execute(url, "unknownUserList");

	}

	public final void postMessage(boolean isCertificateErrorOK) {
		hideKeyboard(searchEditText);

		String mention = "";
		String richContent ="";
		// Without any chosen recipient only a toast is shown. With recipients but a message that
		// is empty after trimming, nothing is posted and nothing is shown.
		if (!selectedUsers.isEmpty()) {
			boolean first = true;
			// Builds one "@value " per selection; with selectedUsers ["12","40"] mention becomes
			// "@12 @40 ".
			for(String user : selectedUsers)
			{
				if(first == true)
				{					
					mention = "@" + user + " ";
					first  = false;
				}
				else
				{
					mention = mention + "@" + user + " ";
				}
			}
			if(loadingText!=null)
				loadingText.setText(getResources().getString(R.string.posting_text));
			if(messageEditText.getText().toString().trim()!=null && messageEditText.getText().toString().trim().length()>0){
				String tempMessage = messageEditText.getText().toString().trim();

				messageEditText.getText().toString().trim().startsWith("@");
				// Rewrites each mention name recorded by onActivityResult into markup by its type:
				// a name "Ann Lee" with id 7 and type "u" becomes "@[User:7|Ann Lee]", "s" gives
				// Subject and "g" gives Group. String.replace changes every occurrence of the
				// name.
				if(!selectedIdList.isEmpty()){
					for(int i=0;i<selectedIdList.size();i++){
						if(tempMessage.contains(mentionNames.get(i)) && mentionTypes.get(i).contains("u")){
							// When the text already holds the full markup, the replacement leaves
							// it unchanged, so an already-marked name is not wrapped a second
							// time.
							if(tempMessage.contains("@[User:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]")){
								tempMessage = tempMessage.replace("@[User:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]", "@[User:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]");
							}else{
								tempMessage = tempMessage.replace(mentionNames.get(i).toString().trim(), "@[User:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]");
							}
						}
						if(tempMessage.contains(mentionNames.get(i)) && mentionTypes.get(i).contains("s")){
							if(tempMessage.contains("@[Subject:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]")){
								tempMessage = tempMessage.replace("@[Subject:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]", "@[Subject:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]");
							}else{
								tempMessage = tempMessage.replace(mentionNames.get(i).toString().trim(), "@[Subject:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]");
							}
						}
						if(tempMessage.contains(mentionNames.get(i)) && mentionTypes.get(i).contains("g")){
							if(tempMessage.contains("@[Group:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]")){
								tempMessage = tempMessage.replace("@[Group:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]", "@[Group:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]");
							}else{
								tempMessage = tempMessage.replace(mentionNames.get(i).toString().trim(), "@[Group:"+String.valueOf(selectedIdList.get(i))+"|"+mentionNames.get(i).toString().trim()+"]");
							}
						}
					}
				}
				// Mentions first, then the body: "@12 @40 " and "Hello" give "@12 @40 Hello".
				richContent = mention.trim() + " " + tempMessage;
				String url = ApiUrls.getMessagesPath();

				url = TibbrUtils.buildFullUrl(url);
				MessagePostTask postTask = new MessagePostTask(this,null,null);
				postTask.useCache = isCertificateErrorOK;
				postTask.delegate = this;
				postTask.httpMethod = "POST";
				List<NameValuePair> fields = new ArrayList<NameValuePair>();
				fields.add(new BasicNameValuePair("message[rich_content]", richContent));
				// The embedded id is the cached message's own id, not the "embedded_message_id"
				// extra.
				int sharePostId = this.messageData.id;
				fields.add(new BasicNameValuePair("message[embedded_message_id]", ""+sharePostId));


				// The private flag is sent as "1" or as an empty value.
				if(isPrivate){
					fields.add(new BasicNameValuePair("message[private_message]", "1"));
				}else{
					fields.add(new BasicNameValuePair("message[private_message]", ""));
				}

				// The overlay stays up until uiHandler receives stopLoadingMessage after the
				// request finishes or fails.
				if(loadingContainer!=null){
					loadingContainer.bringToFront();
					loadingContainer.setVisibility(View.VISIBLE);
				}
				postTask.execute(url, fields, null);

			}
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.please_enter_a_message_to_post_error_text),
					Toast.LENGTH_SHORT).show();
		}

	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 64 is the request code the message TextWatcher uses to start UIListWithSearch.
		if (resultCode == RESULT_OK && requestCode == 64) {
			if (data != null) {
				// For a hashtag the text from just after the '#' up to the cursor is replaced:
				// with "hi #ab", mentionStart 3 and cursor 6, characters 4..6 become the chosen
				// name and the '#' stays. min and max keep the range ordered if the cursor sits
				// before the trigger.
				boolean isHashTag = data.getBooleanExtra("isHashTag", false);
				if(isHashTag){
					String selectedName = data.getStringExtra("username");

					int start = 0;

					int end = messageEditText.getSelectionEnd();
					int newStart;
					try {
						start = mentionStart + 1;

						newStart = Math.min(start, end);
						end = Math.max(start, end);

						messageEditText.getText().replace(newStart, end,selectedName, 0, selectedName.length());

					} catch (Exception e) {
						e.printStackTrace();
					}
					TibbrUtils.showKeyboard(context,messageEditText);
				}else{
					// For a mention the replacement starts at the '@' itself, so "hi @an" becomes
					// "hi Ann Lee"; the id, type and name are recorded first so postMessage can
					// turn the plain name back into markup.
					int userId = data.getIntExtra("id", 0);
					String userName = data.getStringExtra("username");
					String typeTarget = data.getStringExtra("type");
					int start = 0;

					selectedIdList.add(userId);
					mentionTypes.add(typeTarget);
					mentionNames.add(userName.trim());
					int end = messageEditText.getSelectionEnd();

					try {
						start = mentionStart;
						int newStart = Math.min(start, end);
						end = Math.max(start, end);
						messageEditText.getText().replace(newStart, end,userName, 0, userName.length());

					} catch (Exception e) {
						e.printStackTrace();
					}
					TibbrUtils.showKeyboard(context,messageEditText);
				}

			}
		}else if(resultCode == RESULT_CANCELED && requestCode == 64){
			// Re-arms mention detection after the picker is dismissed without a choice.
			mentionPending = true;
			TibbrUtils.showKeyboard(context,messageEditText);
			
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.embedded_message_layout);
		
		postButton = (ImageView) findViewById(R.id.newMessagePostButton);
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		// Created before any listener that appends to them can run.
		selectedIdList = new ArrayList<Integer>();
		mentionNames= new ArrayList<String>();
		mentionTypes= new ArrayList<String> ();
		
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: at least one recipient, then non-empty text; only then is
				// the post sent without the certificate override.
				if (selectedUsers.isEmpty()) {
					Toast.makeText(EmbeddedMessageScreen.this, R.string.choose_users_from_the_list_text,
							Toast.LENGTH_LONG).show();
				} else if (messageEditText.getText().length() == 0) {
					Toast.makeText(EmbeddedMessageScreen.this, R.string.content_should_not_empty_text,
							Toast.LENGTH_LONG).show();
				}  else {
					
					postMessage(false);
				}
			}
		});
		
		// selectedTypes is static, so this also resets it for any other instance.
		selectedUsers = new ArrayList<String>();
		selectedNames = new ArrayList<String>();
		selectedTypes = new ArrayList<String>();
		selectedExtras = new ArrayList<String>();
		
		privateLockIcon = (ImageView) findViewById(R.id.private_lock);
		privateLockSelIcon = (ImageView) findViewById(R.id.private_lock_sel);
		privacyToggleContainer = (RelativeLayout) findViewById(R.id.filterPrivatePublicPost);
		privacyToggleContainer.setOnClickListener(privacyToggleListener);

		messageEditText = (EditText) findViewById(R.id.shareMessagePostEditText);
		TextWatcher textWatcher = new TextWatcher() {
			
			 int mentionEnd;
			
			@Override
			public void onTextChanged(CharSequence message, int start,
					int lengthBefore, int lengthAfter) {

				Context context = EmbeddedMessageScreen.this.context;
				boolean mentionsEnabled = AppSettings.isMentions();

				try{
					if(mentionsEnabled){
						// A new '@' or '#' records its position and arms detection. When text is
						// removed at the end, start equals the length and charAt throws; the catch
						// below absorbs that.
						if (message.charAt(start)=='@' || message.charAt(start)=='#'){
							mentionStart = start;
							// The picker opens once two characters follow the trigger: '@' at 5
							// gives mentionEnd 7, and after "@an" the cursor is 8, so 7 equals 8-1
							// and the check below passes.
							mentionEnd = mentionStart+2;
							mentionPending = true;
						}
						if (mentionPending && message.length() == mentionStart+1) {
							mentionSearch =String.valueOf(message);
						}
						if(mentionPending && mentionEnd==messageEditText.getSelectionStart()-1 &&
								(message.charAt(mentionStart)=='@' || message.charAt(mentionStart)=='#')){
							// The two characters after the trigger are passed on as the picker's
							// initial search, "an" in the example above.
							mentionSearch = message.toString().substring(mentionStart+1, mentionStart+3);
							mentionPending = false;

							Intent intent = new Intent(context, UIListWithSearch.class);
							if(message.charAt(mentionStart)=='@')
								intent.putExtra("type", "mention");
							else
								intent.putExtra("type", "hashtag");
							intent.putExtra("charSearch", mentionSearch);
							// The result arrives in onActivityResult under request code 64.
							startActivityForResult(intent, 64);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				 
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
		messageEditText.addTextChangedListener(textWatcher);
		
		View cancelPostButton = findViewById(R.id.cancelMessageButton);
		cancelPostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(searchEditText);
				finish();
			}
		});

		bubbleLayout = (FlowLayout)findViewById(R.id.SelectedBubbleLayout);
		helper = new TibbrUtils(this);
		this.imageLoader = new com.androidquery.AQuery(this);
		excludeSubjectParams = new ArrayList<String>();
		excludeUserParams = new ArrayList<String>();
		
		// Expected extras: "fromview", "messageId" and "embedded_message_id".
		if(getIntent().getExtras()!=null ){
			fromView = getIntent().getExtras().getString("fromview");
			messageId = getIntent().getExtras().getInt("messageId");
			embeddedMessageId = getIntent().getExtras().getInt("embedded_message_id");
		}
		// Nothing else sets messageData, so fromview must be one of these four names and messageId
		// must be present in that cache; otherwise reading messageData.user below throws.
		if(fromView!=null){
			if(fromView.equalsIgnoreCase("MESSAGEVIEWHOLDER")){
				messageData = MessageViewHolder.messageStore.get(messageId);
			}else if(fromView.equalsIgnoreCase("MESSAGEBUNDLEHELPER")){
				messageData = (Message2)MessageBundleHelper.bundleCache.get(messageId);
			}else if(fromView.equalsIgnoreCase("EVENTMESSAGEBUNDLEHELPER")){
				messageData = (Message2)EventMessageBundleHelper.bundleIndex.get(messageId);

			}else if(fromView.equalsIgnoreCase("REPLYVIEWHOLDER")){
				messageData = (Message2)ReplyViewHolder.bitmapCache.get(messageId);
			}
		}
		
		final LinearLayout messageContainer = (LinearLayout) findViewById(R.id.tibMessageContainer);
		User author = messageData.user;
		
		searchContainer = (LinearLayout)findViewById(R.id.closeSearch);	
		closeSearchButton = (Button)searchContainer.findViewById(R.id.closeSearchButton);
	
		LayoutInflater vi = LayoutInflater.from(this);
		View embeddedMessageView = vi.inflate(R.layout.view_sharepost_container, null);
		
		
		sharedMessageView = (TextView) embeddedMessageView.findViewById(R.id.sharedMessage);
		
		// Source text: richContent when it differs from content, with a space put before each user
		// mention; otherwise content with "&nbsp" or "&nbsp;" turned into spaces and spaces placed
		// around each <br>.
		if (AppSettings.isMentions()) {
			
			String str = "";
			if(!messageData.content.trim().toString().equalsIgnoreCase(messageData.richContent.trim())){
				str = messageData.richContent;
				if(str.toString().contains("@[User:")){
					str = str.replace("@[User:", " @[User:");
				}
			}else if(messageData.content.contains("http://")||messageData.content.contains("https://")){
				str = messageData.content.replaceAll("&nbsp;?"," ");
				str = str.replaceAll("<br>", "  <br>  ");
				
			}else{
				 str = messageData.content;
				if(str.contains("<br>")){
					str = messageData.content.replaceAll("<br>", "  <br>  ");
				}
			}
			
			String patternStr = "((http|https)(:\\/\\/))?([a-zA-Z0-9]+[.]{1}){2}[a-zA-Z0-9]+([^\\s\\<]+)";
			Pattern pattern = Pattern.compile(patternStr);
			
		    Matcher matcher = pattern.matcher(str);
		    StringBuffer sbuf = new StringBuffer();
		    
		    /* Finds all the URLs in message and converts it into hyperlink */
		    while(matcher.find())
		    {
		       // Each match becomes an anchor whose href is the app's own link scheme with a url
		       // path and the matched text appended, and whose visible text is the match.
		       String replacement = "<a href='com.tibco.tibbr.android://tibbr/url/" + matcher.group() + "'>"+matcher.group()+"</a>";        
		       matcher.appendReplacement(sbuf, replacement);
		       
		    }
		    matcher.appendTail(sbuf);
		    htmlContent = new StringBuffer();
		    // Mention markup "@[Type:id|name]" becomes an anchor to Type/id/name with the name as
		    // link text; "@[User:7|Ann]" links to User/7/Ann and shows " Ann ".
		    String patternString = "@\\[(.*?):(\\d+)\\|(.*?)\\]";
		    
			Pattern patternCompile = Pattern.compile(patternString);
			
			matcher = patternCompile.matcher(sbuf.toString());

			/* Finds all the mentions in message and converts it into hyperlink */
			while(matcher.find())
			{

				String replacement = "<a href='com.tibco.tibbr.android://tibbr/"+matcher.group(1)+"/"+matcher.group(2)+"/"+matcher.group(3)+"'> "+matcher.group(3)+" </a>";                        
				matcher.appendReplacement(htmlContent, replacement);

			}
			matcher.appendTail(htmlContent);
			// The handler sets the HTML on its next turn of the main loop and calls styleLinks
			// again then; the styleLinks call just below acts on the text the view holds now.
			uiHandler.sendEmptyMessage(sendHtmlToView);
		    sharedMessageView.setMovementMethod(LinkMovementMethod.getInstance());
	    	styleLinks(sharedMessageView);


		} else {

			// Without mentions only content is used, the URL match stops only at whitespace, and
			// links use a different host segment of the app scheme.
			String patternStr = "((http|https)(:\\/\\/))?([a-zA-Z0-9]+[.]{1}){2}[a-zA-Z0-9]+([^\\s]+)";

			Pattern pattern  = Pattern.compile(patternStr);
			
			
		    Matcher matcher = pattern.matcher(messageData.content);
		    
		    htmlContent = new StringBuffer();
		    
		    while(matcher.find())
		    {
		       String replacement = "<a href='com.tibco.tibbr.android://tibbrtablet/url/"+matcher.group()+"'>"+matcher.group()+"</a>";        
		       matcher.appendReplacement(htmlContent, replacement);
		       
		    }
		    matcher.appendTail(htmlContent);

			if (sharedMessageView!=null){
				uiHandler.sendEmptyMessage(sendHtmlToView);
				
			    sharedMessageView.setMovementMethod(LinkMovementMethod.getInstance());
		    	styleLinks(sharedMessageView);
			}

		}
		
		
		TextView sharedPersonName = (TextView) embeddedMessageView.findViewById(R.id.sharedPersonName);
		sharedPersonName.setText(" "+author.fullName);

		ImageView image = (ImageView) embeddedMessageView.findViewById(R.id.sharedPersonProfileImage);
		com.androidquery.callback.ImageOptions options = new com.androidquery.callback.ImageOptions();
		// The profile image is drawn with rounded corners of radius 8 and cached on disk.
		options.round = 8;
		options.fileCache = true;
		
		
		this.imageLoader.id(image).image(TibbrUtils.extractUrlField(author.profileImageUrl, 3), options);
		
		TextView sharedDateTime = (TextView) embeddedMessageView.findViewById(R.id.sharedTimeText);
		sharedDateTime.setText(helper.formatRelativeDateTime(messageData.createdAt));

		TextView likesCount = (TextView) embeddedMessageView.findViewById(R.id.sharelikeCountView);
		likesCount.setText(""+messageData.likesCount);
		ArrayList<Subject2> subjectList = messageData.subjects;
		//loop to set posted to data
		String postPersonName ="";
		String displayOrName="";
		TextView postPersonView = (TextView) embeddedMessageView.findViewById(R.id.sharePostedToPersonName);

		// Only the first subject sets the label text; the icon is chosen again for every subject,
		// so the last subject decides it. Once the first subject is of type "custom", every
		// subject takes the scope branch.
		for(int i=0;i<subjectList.size();i++){
			Subject2 Subject = subjectList.get(i);

			if(i==0){
				if(Subject.stype.equals("custom")){
					postPersonName = Subject.getDisplayOrName();
				}else{
					displayOrName = Subject.getDisplayOrName();
				}

			}
			if(postPersonName!=null&&postPersonName!=""){

				if(Subject.scope.equalsIgnoreCase("private")){
					postedToIcon = getResources().getDrawable(R.drawable.ic_private_subject_hover);
				}else if(Subject.scope.equalsIgnoreCase("protected")){
					postedToIcon = getResources().getDrawable(R.drawable.ic_protected_subject_hover);
				}else{
					postedToIcon = getResources().getDrawable(R.drawable.ic_subject_2x);
				}
				postPersonView.setText(" "+postPersonName);
			}else{

				if(Subject.ownerType!=null &&Subject.ownerType.trim().equalsIgnoreCase("Group")){
					postedToIcon = getResources().getDrawable(R.drawable.ic_group_hover);
				}else{
					postedToIcon = getResources().getDrawable(R.drawable.ic_person_hover_2x);
				}
				postPersonView.setText(" "+displayOrName);

			}

		}
		// Every subject adds its id and user id to both query fragments; with subjects 3 and 8,
		// subjectExcludeQuery becomes
		// "params[subjects_filters[exclude_id]][]=3&params[subjects_filters[exclude_id]][]=8&".
		// With no subjects both fragments stay empty.
		if(subjectList.size()>1){
			for(int j=0; j<subjectList.size();j++){
				excludeSubjectParams.add("params[subjects_filters][exclude_id]="+subjectList.get(j).id);

				excludeUserParams.add("params[users_filters][exclude_id]="+subjectList.get(j).userId);

				subjectExcludeQuery= subjectExcludeQuery+"params[subjects_filters[exclude_id]][]="+subjectList.get(j).id+"&";

				userExcludeQuery = userExcludeQuery+"params[users_filters[exclude_id]][]="+subjectList.get(j).userId+"&";

			}
		}else if(subjectList.size()==1){
			subjectExcludeQuery = subjectExcludeQuery+"params[subjects_filters[exclude_id]][]="+subjectList.get(0).id+"&";

			userExcludeQuery = userExcludeQuery+"params[users_filters[exclude_id]][]="+subjectList.get(0).userId+"&";

		}


		if(postPersonView.getText().toString().trim().equals("")){
			postPersonView.setVisibility(View.GONE);
		}else{
			postPersonView.setVisibility(View.VISIBLE);				
		}
		if(postedToIcon!=null){
			// setCompoundDrawables uses the drawable's own bounds, so they are set here to 15 by
			// 15 pixels.
			postedToIcon.setBounds(0, 0, 15, 15);
			postPersonView.setCompoundDrawables(postedToIcon, null, null, null);
		}


		TextView replyCnt = (TextView) embeddedMessageView.findViewById(R.id.sharereplyCountView);
		replyCnt.setText(""+messageData.repliesCount);
		resultsContainer = (LinearLayout)findViewById(R.id.listlayout);//resultant layout that contains the search list
		resultsList = (ListView)findViewById(R.id.bubbleSearch);//search list layout
		resultsList.setVisibility(View.VISIBLE);
		
		TextView viewFullPostTextView = (TextView) embeddedMessageView .findViewById(R.id.shareViewFullPost);
		viewFullPostTextView.setVisibility(View.GONE);

		messageContainer.setVisibility(View.VISIBLE);
	
		messageContainer.addView(embeddedMessageView);	
		
		// The search bubble always stays the last child of the flow layout; chosen recipients are
		// inserted in front of it.
		searchBubble = vi.inflate(R.layout.view_search_bubble, null);
		bubbleLayout.addView(searchBubble);
		searchEditText = (EditText)findViewById(R.id.search);
		searchProgress = (ProgressBar)searchBubble.findViewById(R.id.progressbarSearch);
		searchProgress.setVisibility(View.GONE);
		
		TextWatcher searchWatcher = new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				// Each keystroke cancels the pending timer, so typing "ann" and pausing three
				// seconds sends one search, while a fourth letter within that time restarts the
				// wait.
				while(searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}
				// Emptying the box hides and clears the results, but only once an adapter exists.
				if(s.length() == 0 && adapter != null) {
					resultsContainer.setVisibility(View.GONE);
					adapter.clear();
					adapter.notifyDataSetChanged();
					searchContainer.setVisibility(View.GONE);
				}
				// At least three characters are needed before a search is scheduled.
				if(s.length() > 2) {
					searchTimer = new SearchTimer(searchDelayMs, searchIntervalMs);
					searchTimer.start();
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			public void afterTextChanged(Editable s) {}		
		};
		searchEditText.addTextChangedListener(searchWatcher);
		
		closeSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resultsContainer.setVisibility(View.GONE);
				searchEditText.setText("");
				// The close button only becomes visible after the handler has created the adapter,
				// so adapter is set here.
				adapter.clear();
				adapter.notifyDataSetChanged();
				searchContainer.setVisibility(View.GONE);
						
			}
		});		
		
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
				public SearchItem item;

				@Override
				public void onItemClick(AdapterView<?> av, View v, int position,long rowId) {
					item = (SearchItem) av.getAdapter().getItem(position);
					// Already chosen values and the padding rows, which carry image "ab12", are
					// ignored.
					if(!selectedUsers.contains(item.value) && !item.image.equalsIgnoreCase("ab12")){
						
						searchEditText.setText("");
						searchContainer.setVisibility(View.GONE);
						final String name = item.caption;
						final String id = item.value;
						final String t = item.type;
						final String s = item.subtype;
						
						LayoutInflater vi = LayoutInflater.from(EmbeddedMessageScreen.this);
						View temp = vi.inflate(R.layout.view_selection_button, null);		

						selectionButton = (Button)temp.findViewById(R.id.res);
						selectionButton.setVisibility(View.VISIBLE);
						selectionButton.setText("  "+name+"  ");
						
						// The bubble icon follows the type: "u" person, "s" subject by scope, "g"
						// group.
						if(t.equalsIgnoreCase("u")){
							selectionIcon = getResources().getDrawable(R.drawable.ic_person_postto);
						}else if(t.equalsIgnoreCase("s")){
							if(s.equalsIgnoreCase("private")){
								selectionIcon = getResources().getDrawable(R.drawable.ic_privatesubject_post_to);
							}else if(s.equalsIgnoreCase("protected")){
								selectionIcon = getResources().getDrawable(R.drawable.ic_protectedsubject_post_to);
							}else{
								selectionIcon = getResources().getDrawable(R.drawable.ic_subject_postto);
							}
						}else if(t.equalsIgnoreCase("g")){
							selectionIcon = getResources().getDrawable(R.drawable.ic_group_postto);
						}
						
						Drawable cross = getResources().getDrawable(R.drawable.ic_close2x);
						selectionButton.setCompoundDrawablesWithIntrinsicBounds(selectionIcon, null, cross, null);
						
						// Removing and re-adding the search bubble keeps it after the new
						// selection.
						bubbleLayout.removeView(searchBubble);
						bubbleLayout.addView(temp);
						bubbleLayout.addView(searchBubble);
						
						selectionButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Each list drops the first element equal to this selection's
								// value, so the four lists are matched by value rather than by
								// position; the bubble is hidden rather than removed from the
								// layout.
								selectedNames.remove(name);
								selectedUsers.remove(id);
								selectedTypes.remove(t);
								selectedExtras.remove(s);
								v.setVisibility(View.GONE);
							}
						});
						searchEditText.setFocusableInTouchMode(true);
						searchEditText.requestFocus();
						// All four lists get one entry each here, keeping them the same length.
						selectedUsers.add(item.value);
						selectedNames.add(item.caption);
						selectedTypes.add(item.type);
						selectedExtras.add(item.subtype);

						resultsContainer.setVisibility(View.GONE);
						adapter.clear();
						searchEditText.requestFocus();
						searchEditText.setFocusable(true);
						searchEditText.setFocusableInTouchMode(true);
						adapter.notifyDataSetChanged();					}	
				}				
			});
	
	}

	@Override
	public void onDestroy() {
		try {
			// The temporary folder under external storage is deleted on every destroy; any
			// exception is caught so super.onDestroy still runs.
			File file = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if (file.exists()) {
				deleteRecursively(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void onRequestFailed(Object argument, IURLRequest request) {
		// Every failure hides the posting overlay first.
		uiHandler.sendEmptyMessage(stopLoadingMessage);
		
		// Only a failure whose message contains "No peer certificate" goes further: the "post" tag
		// raises the posting dialog and "unknownUserList" the search dialog, both through
		// uiHandler. Other failures show nothing more.
		if(argument!= null && request!= null && request.getRequestTag()!= null){
			Exception e = (Exception)argument;
			if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals("post")){
				
				uiHandler.sendEmptyMessage(certUserCode);
			}else if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals("unknownUserList")){
				uiHandler.sendEmptyMessage(certListCode);
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		Message message = new Message();
		// For a post, the response is attached on status 200 or 201, but the handler's
		// stopLoadingMessage branch only hides the overlay.
		if (request.getRequestTag().equalsIgnoreCase("post")) {
			IResponse response = request.getResponse();
			JSONObject responseObject = (JSONObject) response.getBody();
			
			if(responseObject!=null && (response.getStatusCode()==200 || response.getStatusCode()==201)) {
				try {
					message.obj = responseObject;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			message.what = stopLoadingMessage;
			uiHandler.sendMessage(message);
		}else if(request.getRequestTag().equalsIgnoreCase("unknownUserList")){
			// The body is read as a JSON array; a missing or null field becomes "", and an element
			// that fails to parse is logged and skipped.
			searchResults = new ArrayList<SearchItem>();
			IResponse response = request.getResponse();
	
			JSONArray jArray = (JSONArray) response.getBody();
			for(int i=0; i < jArray.length() ; i++){
				try {
					JSONObject jsonObject = (JSONObject)jArray.get(i);
					
					String caption = jsonObject.isNull("caption") ? "" : jsonObject.getString("caption");
					String value = jsonObject.isNull("value") ? "" : jsonObject.getString("value");
					String image = jsonObject.isNull("image") ? "" : jsonObject.getString("image");
					String type = jsonObject.isNull("t") ? "" : jsonObject.getString("t");
					String scope = jsonObject.isNull("s") ? "" : jsonObject.getString("s");
					
					SearchItem searchItem = new SearchItem(caption, value, image, type, scope);
					
					searchResults.add(searchItem);
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("for loop error","json array");
				}
			}

			
			// Results are padded with placeholder rows marked "ab12": up to 10 results get 10
			// extra rows and more get 2, so 4 results give 14 rows and 15 give 17. An empty result
			// stays empty and leads to a toast.
			if(searchResults.size() != 0) {
			
				// pad the result list with empty placeholder rows
				if(searchResults.size() <= 10){
					for(int i=0; i < 10 ; i++){
						SearchItem searchItem = new SearchItem("", "", "ab12","","");
						searchResults.add(searchItem);	
					}
						
				}else{
					for(int i=0; i < 2 ; i++){
						SearchItem searchItem = new SearchItem("", "", "ab12","","");
						searchResults.add(searchItem);	
					}
				}
				
			}
			message.what = loadSearchResultsToList;
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * Only onFinish acts, so the timer works as a one-shot delay before searching.
	 */
	final class SearchTimer extends CountDownTimer {		
		
		
		public SearchTimer(long millisInFuture, long countDownInterval ){
			 super(millisInFuture, countDownInterval);
			 
		}
		
		@Override
		public void onFinish() {
			try {
				// Clearing the field lets the next keystroke start a fresh timer; the search then
				// runs without the certificate override.
				while(searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}
			} catch(Exception e) {}
			searchUsers(false);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			//do nothing
		}
		
	}
	
	/**
	 * Handler message codes; certUserCode 11 and certListCode 12 share this space.
	 */
	final static int loadSearchResultsToList = 9;
	final static int stopLoadingMessage = 0;
	final static int sendHtmlToView = 90;

	/**
	 * Built without a Looper argument, so it runs on the thread that creates the activity, the
	 * main thread; request callbacks reach the views only through it.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == stopLoadingMessage && loadingContainer!=null) {							
				loadingContainer.setVisibility(View.GONE);
			}else if(msg.what == loadSearchResultsToList){
				searchProgress.setVisibility(View.GONE);	
				
				// Non-empty results get a new adapter, and the list is sized to its content; the
				// keyboard is hidden so the list can be seen.
				if(!searchResults.isEmpty()){
					if(searchResults.size() >0){
						resultsContainer.setVisibility(View.VISIBLE);
						
						searchContainer.setVisibility(View.VISIBLE);
						searchContainer.bringToFront();
						hideKeyboard(searchEditText);
						adapter = new BubbleAdapter(EmbeddedMessageScreen.this, searchResults);
						resultsList.setAdapter(adapter);
						TibbrUtils.setListViewHeightToContent(resultsList);
						adapter.notifyDataSetChanged();
						
					} else{
						Toast toast = Toast.makeText(EmbeddedMessageScreen.this, getResources().getString(R.string.no_result_found_error_text), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
				} else{
					Toast toast = Toast.makeText(EmbeddedMessageScreen.this, getResources().getString(R.string.no_result_found_error_text), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}else if(msg.what == sendHtmlToView){
				// Html.fromHtml turns the anchors built in onCreate into URLSpans, which
				// styleLinks then restyles.
				sharedMessageView.setText(Html.fromHtml(htmlContent.toString()));
				styleLinks(sharedMessageView);
			}else if(msg.what == certUserCode ){
				showCertificateErrorDialog(certUserCode);
				
			}else if( msg.what == certListCode ){
				showCertificateErrorDialog(certListCode);
			}
		}
	};
        
    /**
     * getView fills nameView, rowContainer and avatarView; subtitleView is never set, so its text
     * step is skipped.
     */
    public final class BubbleViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView subtitleView;
		LinearLayout rowContainer;
	}
    
    /**
     * Shows search results with a caption and avatar per row, reusing rows through
     * BubbleViewHolder tags.
     */
    public final class BubbleAdapter extends ArrayAdapter<SearchItem> {
    	
    	private SearchItem currentItem;
    	private BubbleViewHolder holder;
    	public ArrayList<SearchItem> items;

    	public BubbleAdapter(Context context, ArrayList<SearchItem> _items) {
    	    super(context, R.layout.list_row_bubble_post_section, _items);
    	    items = _items;
    	}
 	    
		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			
			View row;
			// New rows get a holder in their tag; recycled rows keep the holder they already
			// carry.
			if (view == null) {
			    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    row = vi.inflate(R.layout.list_row_bubble_post_section, null);
			    BubbleViewHolder viewHolder = new BubbleViewHolder();
			    viewHolder.nameView = (TextView)row.findViewById(R.id.bubbleName);
			    viewHolder.rowContainer = (LinearLayout)row.findViewById(R.id.rowContainer);
			    viewHolder.avatarView= (ImageView)row.findViewById(R.id.bubbleImage);
			    row.setTag(viewHolder);
			} else {
			    row = view;
			}
		    
		    currentItem = items.get(position);
			if(currentItem != null){
				holder = (BubbleViewHolder)row.getTag();
				
				// Every bind resets the row background to white.
				holder.rowContainer.setBackgroundColor(context.getResources().getColor(R.color.white));

			    if (holder.nameView != null) {
			    	holder.nameView.setText(currentItem.caption);
			    }
			    if (holder.subtitleView != null) {
			    	holder.subtitleView.setText(currentItem.value);
			    }
			    
			    com.androidquery.AQuery simpleLoader =  imageLoader.recycle(view);
				Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_people_image_medium);
				
				// Placeholder rows skip the avatar load. For real rows the bundled missing-person
				// image is the fallback and the bitmap shown while loading, with memory and file
				// caching on.
				if (!currentItem.image.equalsIgnoreCase("ab12")) {
		    			com.androidquery.AQuery complexLoader = simpleLoader.id(holder.avatarView);
		    			complexLoader.image(TibbrUtils.buildFullUrl(currentItem.image), true, true, 0 , R.drawable.ic_missing_people_image_medium, placeholder, 0);
				}
			    
			}
			return row;
		}    	
    }
    
    /**
     * Toggle public and private to post message 
     */
	private ImageView privateLockIcon;
	private ImageView privateLockSelIcon;
	/**
	 * The visible state of the plain lock icon decides the toggle, and isPrivate is what
	 * searchUsers and postMessage read; padding is the same in both states.
	 */
	View.OnClickListener privacyToggleListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (privateLockIcon.getVisibility() == View.VISIBLE) {
				privateLockIcon.setVisibility(View.GONE);
				privateLockSelIcon.setVisibility(View.VISIBLE);
				messageEditText.setPadding(10, 10, 10, 10);
				isPrivate = true;

			}else {
				privateLockSelIcon.setVisibility(View.GONE);
				privateLockIcon.setVisibility(View.VISIBLE);
				messageEditText.setPadding(10, 10, 10, 10);
				isPrivate = false;

			}

		}
	};
	
	
}
