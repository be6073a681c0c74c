/*
 * Lets the user pick people, groups or subjects for an existing message and sends them to the
 * server so the message is shared with them. onCreate takes the message from one of three static
 * stores named by the "fromview" extra and shows it in a one-row list. It also wires the search
 * box: three or more typed characters arm a SearchTimer, whose finish calls loadSearchTargets, and
 * the reply reaches onRequestFinished and is drawn through the Handler and BubbleAdapter. Chosen
 * results become bubbles held in four parallel lists, and the post button joins them into a
 * subject id string sent by PUT. Request callbacks touch views only through Handler message codes,
 * and certificate failures go through showCertificateErrorDialog to retry.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.event.EventMessageBundleHelper;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.SearchItem;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.SimpleGetRequest;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as list delegate for the one-row MessageDataSource and as request delegate for both the
 * target search and the add-subjects request; each reply goes through onRequestFinished or
 * onRequestFailed and then through the Handler.
 */
public class UIAddToMessageSubject extends Activity implements IListDelegate, IRequestDelegate{

	/** Defining the subject Id */
	private String subjectIds;

	/** Defining the message ID */
	private int messageId;

	/** The activity context */
	private Context context;

	/** The Screen Tag */
	private String screenTag;

	/** The listrow view which will be inflated for each post */
	private View listRowView;

	/** The Main container Listview that will contain the messages */
	private ListView mainListView;

	/** The RelativeLayout which will contain the full screen loading view */
	private RelativeLayout loadingContainer;

	/** The LinearLayout which will contain the ListView search results */
	private LinearLayout searchResultsLayout;

	/** The postButton */
	private ImageView postButton;


	/** The TitleView of Screen */
	private TextView titleView;

	/** The cancelButton */
	private ImageView cancelButton;

	/** The closeSearch layout */
	private LinearLayout closeSearchLayout;

	/** The Button to show on each selected subject */
	private Button bubbleButton;

	/** Drawable containing the icon of the subject bubble */
	private Drawable bubbleIcon;

	/** View For the search bubble */
	private View searchBubbleView;

	/** Boolean to see the request for search is pending or not */
	private boolean searchPending;

	/** The variable to store the current Item object */
	private SearchItem currentItem;

	/** Define the ValueHolder for Bubbles */
	public final class BubbleHolder {

		/**
		 * Filled for each new row view in BubbleAdapter.getView; valueView is written there only
		 * when it is not null.
		 */
		TextView nameView;
		TextView valueView;
		ImageView imageView;

	}

	/** The ViewHolder for the Bubble **/
	private BubbleHolder bubbleHolder;

	/** The Bubble Adapter to store the items that will be displayed as bubbles */
	private BubbleAdapter bubbleAdapter;

	/** The Search Edittext */
	private EditText searchEditText;


	/** The Search RequestURL */
	private String searchUrl;


	/** The progressBar to show */
	private ProgressBar searchProgressBar;

	/** The search results listview */
	private ListView searchListView;

	/** The closeSearch button */
	private Button closeSearchButton;

	/** The current message */
	static Message2 currentMessage;

	/** The ArrayList to store the search results */
	private ArrayList<SearchItem> searchResults;

	/** The checkbox for share messages/similarMessages */
	CheckBox shareMessageCheckBox;

	/** The timeout timer for request */
	SearchTimer searchTimer;

	/** The ArrayLists to store the values selected from autocomplete */
	static ArrayList<String> selectedCaptions;
	/**
	 * Parallel lists: entry i of selectedCaptions, selectedValues, selectedTypes and
	 * selectedPrivacies describes the same chosen item, so every add and remove must touch all
	 * four at the same index; selectedValues also rejects duplicates and filters search results.
	 */
	ArrayList<String> selectedValues;
	static ArrayList<String> selectedPrivacies;
	ArrayList<String> selectedTypes;

	/** Variable for fromView **/
	private String fromView;

	/** An object for the adapter class for reply messages. */
	private MessageDataSource  messageAdapter;

	/** The object for UIHelper.*/
	private TibbrUtils uiHelper;

	/** The request that will search for users/subjects against a pattern. */
	private SimpleGetRequest targetListRequest;

	/** The AQuery object */
	private com.androidquery.AQuery imageLoader;

	/** The layout that holds the selected bubbles and the search box */
	private FlowLayout selectedBubbleLayout;

	/** The TimeInterval for which the timer will refresh */
	long searchTimeoutMillis = 3000;

	/** The interval period of tick */
	long searchTickMillis= 1000;

	/** Handler message code for closing the screen */
	private final int finishWhat = 11;

	/** Handler message codes for the certificate error retries */
	private final int messageRetryWhat = 101;
	/**
	 * Besides these codes the Handler reacts to 9, which shows search results, and to 0, which
	 * onRequestFailed sends after every failure and which hides the search spinner.
	 */
	private final int userListRetryWhat = 102;

	/**
	 * Created with no Looper argument in the constructor, so it is bound to the thread that builds
	 * the activity, the main thread; request callbacks post here so views change only on that
	 * thread.
	 */
	private Handler handler;

	public UIAddToMessageSubject(){

		this.handler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {

				super.handleMessage(msg);

				// Every message, whatever its code, hides the full-screen loading view first, so
				// both a finished post and any failure clear it.
				if(loadingContainer != null) {
					loadingContainer.setVisibility(View.GONE);
				}

				// The empty code 0 from onRequestFailed also hides the search progress spinner.
				if(msg.what == 0 && searchProgressBar != null) {
					searchProgressBar.setVisibility(View.GONE);
				}

				// Show the search results
				if(msg.what == 9){

					searchProgressBar.setVisibility(View.GONE);
					if(!searchResults.isEmpty()){
						// Results arrive padded with placeholder rows: n real results become n+2
						// rows when n is above 10 and n+10 otherwise, so the size exceeds 10
						// exactly when there is at least one real result; e.g. n=0 gives 10 rows
						// and the toast, n=1 gives 11 rows and the list.
						if(searchResults.size()>10){
							searchResultsLayout.setVisibility(View.VISIBLE);
							closeSearchLayout.setVisibility(View.VISIBLE);
							closeSearchLayout.bringToFront();
							// A new adapter wraps the searchResults list itself, so clearing the
							// adapter later also empties that list.
							bubbleAdapter = new BubbleAdapter(context, searchResults);
							searchListView.setAdapter(bubbleAdapter);
							TibbrUtils.setListViewHeightToContent(searchListView);
							bubbleAdapter.notifyDataSetChanged();
						}else{
							Toast.makeText(
									context,
									context.getResources().getString(R.string.no_result_found_error_text),
									Toast.LENGTH_SHORT
									).show();
						}
					}

					// Finish dialog upon post submission
				} else if(msg.what == finishWhat){
					finish();

					// Show certificate error retry
				} else if(msg.what ==  userListRetryWhat ){
					showCertificateErrorDialog(userListRetryWhat);
					// Show message post retry
				} else if(msg.what ==  messageRetryWhat ){
					showCertificateErrorDialog(messageRetryWhat);
				}

			}
		};
	}

	@Override
	public void onBackPressed() {


		// Close the search results or the loading view before leaving the screen

		if(searchResultsLayout.getVisibility() == View.VISIBLE) {
			// Back closes the open search results first, then the loading overlay, and only then
			// leaves the screen; hiding the overlay does not cancel a running post, whose success
			// still finishes the screen.
			searchResultsLayout.setVisibility(View.GONE);
			closeSearchLayout.setVisibility(View.GONE);
		} else if (loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.GONE);
		} else { 
			finish();
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_addto_message_subject);
		context = this;
		imageLoader = new com.androidquery.AQuery(context);

		// Add activity transition
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);

		// Find all the UI References

		searchListView = (ListView)findViewById(R.id.searchListView);
		selectedBubbleLayout = (FlowLayout)findViewById(R.id.SelectedBubbleLayout);
		// The search box lives in its own inflated view so it can be moved behind each new bubble
		// in the FlowLayout.
		searchBubbleView = LayoutInflater.from(context).inflate(R.layout.view_search_bubble, null);
		searchEditText = (EditText)searchBubbleView.findViewById(R.id.search);
		searchProgressBar = (ProgressBar) searchBubbleView.findViewById(R.id.progressbarSearch);
		closeSearchLayout = (LinearLayout)findViewById(R.id.closeSearch);
		closeSearchButton = (Button)closeSearchLayout.findViewById(R.id.closeSearchButton);
		cancelButton = (ImageView)findViewById(R.id.cancelButton);
		postButton = (ImageView)findViewById(R.id.postButton);
		searchResultsLayout = (LinearLayout)findViewById(R.id.listlayout);
		loadingContainer = (RelativeLayout)findViewById(R.id.loadingContainer);
		mainListView = (ListView)findViewById(R.id.mainContainer);
		shareMessageCheckBox = (CheckBox)findViewById(R.id.sharemessageCheckBox);

		// The intent must carry extras; messageId is the key into whichever static store
		// "fromview" names.
		fromView = getIntent().getExtras().getString("fromview");
		messageId = getIntent().getExtras().getInt("messageId");

		// If fromview is null or matches none of the three names, currentMessage keeps whatever
		// the static field already holds; the code below reads its privateMessage and subjects, so
		// it must not be null by then.
		if(fromView!=null){
			if(fromView.equalsIgnoreCase("MESSAGEVIEWHOLDER")){			
				currentMessage = MessageViewHolder.messageStore.get(messageId);				
			}else if(fromView.equalsIgnoreCase("MESSAGEBUNDLEHELPER")){			
				currentMessage = (Message2)MessageBundleHelper.bundleCache.get(messageId);
			}else if(fromView.equalsIgnoreCase("EVENTMESSAGEBUNDLEHELPER")){			
				currentMessage = (Message2)EventMessageBundleHelper.bundleIndex.get(messageId);
			}
		}

		// The four lists are recreated on each onCreate, so a new screen starts with no selections
		// even though two of them are static.
		selectedValues = new ArrayList<String>();
		selectedCaptions = new ArrayList<String>();
		selectedTypes = new ArrayList<String>();
		selectedPrivacies =new ArrayList<String>();

		// The search bubble starts as the only child; selected bubbles are later placed before it.
		selectedBubbleLayout.addView(searchBubbleView);

		uiHelper = new TibbrUtils(this);

		cancelButton.setVisibility(View.VISIBLE);
		postButton.setVisibility(View.VISIBLE);

		screenTag = "UIADDTOMESSAGEPOST";

		listRowView = getLayoutInflater().inflate(R.layout.list_row_messages_new, null);

		ArrayList<Message2> messageArray = new ArrayList<Message2>();
		// A one-item adapter shows the message being shared above the picker, with this activity
		// as both its list and request delegate.
		messageAdapter = new MessageDataSource(context, R.layout.list_row_messages_new, messageArray, -1, -1, -1, this);
		messageAdapter.isRefreshing = false;
		messageAdapter.listKey = "loadMessages";
		messageAdapter.requestDelegate = this;
		messageAdapter.setNotifyOnChange(true); 
		messageAdapter.templateMessage = currentMessage;
		messageAdapter.add(currentMessage);
		mainListView.setAdapter(messageAdapter);

		titleView = (TextView)findViewById(R.id.screen_title_textView_reply);
		titleView.setText(context.getResources().getString(R.string.add_to_post_title));

		shareMessageCheckBox.setEnabled(true);
		// Private messages show the share checkbox checked by default; for public ones it is
		// hidden and unchecked, so the post path never appends the ".p" suffix for them.
		if (currentMessage.privateMessage) {
			shareMessageCheckBox.setVisibility(View.VISIBLE);
			shareMessageCheckBox.setChecked(true);
		} else {
			shareMessageCheckBox.setVisibility(View.GONE);
			shareMessageCheckBox.setChecked(false);
		}

		searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchEditText.setHint(context.getResources().getString(R.string.type_person_or_subject_name_hint_text));

		searchEditText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Clearing and then requesting focus makes the box take focus again on every
				// touch; returning false lets the EditText still handle the touch itself.
				searchEditText.clearFocus();
				searchEditText.requestFocus();
				return false;
			}
		});

		// Set the searching here 
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Any pending timer is cancelled on each change, so the search fires only after
				// 3000 ms without further edits; the loop body runs at most once because it nulls
				// the field.
				while(searchTimer!=null) {
					searchTimer.cancel();
					searchTimer = null;
				}

				// On clearing the edittext , we clear the autocomplete list as well
				if(s.length()==0 && bubbleAdapter !=null){
					// Emptying the box hides and clears the result list, but only once an adapter
					// exists from an earlier search.
					searchResultsLayout.setVisibility(View.GONE);
					bubbleAdapter.clear();
					bubbleAdapter.notifyDataSetChanged();
					closeSearchLayout.setVisibility(View.GONE);
				}

				// Only three or more characters arm a new timer; e.g. typing "jo" cancels the old
				// timer and starts none.
				if(s.length() > 2) {
					searchTimer = new SearchTimer(searchTimeoutMillis, searchTickMillis);
					searchTimer.start();				
				}				

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Do nothing , just to inherit				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Do nothing , just to inherit				
			}
		});

		searchListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Overwrites the same currentItem field that BubbleAdapter.getView writes while
				// drawing rows.
				currentItem = (SearchItem)parent.getAdapter().getItem(position);

				// Select the item if the value is not in added users
				if(!selectedValues.contains(currentItem.value) ){

					// Values already chosen are ignored, and placeholder rows with image "ab12",
					// added in onRequestFinished, cannot be selected.
					if(!currentItem.image.equalsIgnoreCase("ab12")){

						searchEditText.setText("");	
						closeSearchLayout.setVisibility(View.GONE);

						final String caption = currentItem.caption;
						final String value = currentItem.value;
						final String type = currentItem.type;
						final String privacy = currentItem.subtype;

						View bubbleView = LayoutInflater.from(context).inflate(R.layout.view_selection_button, null);
						bubbleButton = (Button)bubbleView.findViewById(R.id.res);
						bubbleButton.setVisibility(View.VISIBLE);
						bubbleButton.setText("  "+caption+"  ");
						// The icon follows the type "u", "s" or "g", and for subjects also the
						// privacy; for any other type bubbleIcon keeps the previous bubble's icon,
						// or null for the first.
						if(type.equalsIgnoreCase("u")){
							bubbleIcon = context.getResources().getDrawable(R.drawable.ic_person_postto);
						}else if(type.equalsIgnoreCase("s")){
							if(privacy.equalsIgnoreCase("private")){
								bubbleIcon = context.getResources().getDrawable(R.drawable.ic_privatesubject_post_to);
							}else if(privacy.equalsIgnoreCase("protected")){
								bubbleIcon = context.getResources().getDrawable(R.drawable.ic_protectedsubject_post_to);
							}else{
								bubbleIcon = context.getResources().getDrawable(R.drawable.ic_subject_postto);
							}
						}else if(type.equalsIgnoreCase("g")){
							bubbleIcon = context.getResources().getDrawable(R.drawable.ic_group_postto);
						}
						Drawable crossIcon = context.getResources().getDrawable(R.drawable.ic_close2x);
						bubbleButton.setCompoundDrawablesWithIntrinsicBounds(bubbleIcon, null, crossIcon, null);

						// Removing and re-adding the search bubble keeps the text box after the
						// newest bubble.
						selectedBubbleLayout.removeView(searchBubbleView);

						// Add bubbleView and searchEditText 
						selectedBubbleLayout.addView(bubbleView);
						selectedBubbleLayout.addView(searchBubbleView);

						bubbleButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Finds the index by the value captured when this bubble was made,
								// then removes that index from all four lists so they stay
								// aligned.
								int index = selectedValues.indexOf(value);
								selectedCaptions.remove(index);
								selectedValues.remove(index);
								selectedTypes.remove(index);
								selectedPrivacies.remove(index);

								// For a private message: with nothing left the checkbox is
								// re-enabled, with any subject still chosen it stays unchecked and
								// disabled, and with users but no subjects it is re-enabled; other
								// mixes leave it unchanged.
								if (currentMessage.privateMessage == true && selectedValues.isEmpty()) {
									shareMessageCheckBox.setEnabled(true);
								} else if (currentMessage != null && currentMessage.privateMessage && selectedTypes.contains("s")) {
									shareMessageCheckBox.setChecked(false);
									shareMessageCheckBox.setEnabled(false);
								} else if (currentMessage != null && currentMessage.privateMessage && selectedTypes.contains("u")) {
									shareMessageCheckBox.setEnabled(true);
								}

								// Only the button is hidden; its inflated row view stays in the
								// FlowLayout.
								v.setVisibility(View.GONE);

							}
						});


						searchEditText.setFocusableInTouchMode(true);
						searchEditText.requestFocus();

						// The four lists are appended together, keeping index i aligned across
						// them.
						selectedValues.add(currentItem.value);
						selectedCaptions.add(currentItem.caption);
						selectedTypes.add(currentItem.type);
						selectedPrivacies.add(currentItem.subtype);

						searchResultsLayout.setVisibility(View.GONE);
						// Clearing the adapter also empties searchResults, the list it wraps.
						bubbleAdapter.clear();
						searchEditText.requestFocus();
						searchEditText.setFocusable(true);
						searchEditText.setFocusableInTouchMode(true);
						bubbleAdapter.notifyDataSetChanged();

						// Choosing any subject for a private message forces the checkbox off and
						// locks it, so all values are then sent without the suffix.
						if (currentMessage != null && currentMessage.privateMessage && 
								selectedTypes.contains("s")) {

							shareMessageCheckBox.setChecked(false);
							shareMessageCheckBox.setEnabled(false);

						}
					}else{
						return;
					}

				}
			}


		});

		selectedBubbleLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A touch anywhere in the bubble area focuses the search box and shows the
				// keyboard; returning false passes the touch on.
				searchEditText.requestFocus();
				uiHelper.showKeyboard(context, searchEditText);

				return false;
			}
		});

		closeSearchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				searchResultsLayout.setVisibility(View.GONE);
				searchEditText.setText("");
				bubbleAdapter.clear();
				bubbleAdapter.notifyDataSetChanged();
				closeSearchLayout.setVisibility(View.GONE);
			}
		});

		cancelButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				uiHelper.hideKeyboard(context, searchEditText);
				finish();
			}
		});

		postButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {



				// Nothing is sent until at least one item has been chosen.
				if(selectedValues.size()>0){

					// show a dialog box saying subjects with public status will get added

					if (currentMessage.privateMessage && !shareMessageCheckBox.isChecked() && selectedPrivacies.contains("public")) {
						// Posting a private message unshared while a public subject is chosen
						// first asks for confirmation; OK sends the same request the direct path
						// below builds, and Cancel only closes the dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle("");
						builder.setMessage(context.getResources().getString(R.string.on_select_private_subject_text));
						builder.setNeutralButton(
								context.getResources().getString(R.string.ok_button),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										searchPending = false;
										if(loadingContainer != null) {
											loadingContainer.setVisibility(View.VISIBLE);
											loadingContainer.bringToFront();
										}
										if(shareMessageCheckBox.isChecked()){
											boolean first =true;
											for(int i=0;i<selectedValues.size();i++){
												if(first){
													if(selectedTypes.get(i).equalsIgnoreCase("g"))
													{
														subjectIds = selectedValues.get(i);
													}
													else{
														subjectIds = selectedValues.get(i)+".p";
													}
													first = (first)?false:true;
												}else{
													if(selectedTypes.get(i).equalsIgnoreCase("g"))
													{
														subjectIds += ","+selectedValues.get(i);
													}
													else
														subjectIds += ","+selectedValues.get(i)+".p";
												}
											}
										}else{
											boolean first =true;
											for(int i=0;i<selectedValues.size();i++){
												if(first){
													subjectIds = selectedValues.get(i);
													first = (first)?false:true;
												}else{
													subjectIds += ","+selectedValues.get(i);
												}
											}
										}
										List<NameValuePair> urlParamDict = new ArrayList<NameValuePair>();

										String postUrl = TibbrUtils.buildFullUrl("/messages/" + currentMessage.id + "/add_subjects.json");
										urlParamDict.add(new BasicNameValuePair("params[subject_ids]", subjectIds));
										FormSubmitTask addToMessageRequest = new FormSubmitTask(context);
										addToMessageRequest.cacheable = false;
										addToMessageRequest.httpMethod = "PUT";
										addToMessageRequest.delegate = UIAddToMessageSubject.this;
										addToMessageRequest.execute(postUrl,
												urlParamDict, AppConstants.addToPeopleSuccessAction);

										return;
									}
								});
						builder.setNegativeButton(
								context.getResources().getString(R.string.cancel_text_capital_button),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();

						return;
					}

					if(loadingContainer != null) {
						loadingContainer.setVisibility(View.VISIBLE);
						loadingContainer.bringToFront();
					}

					// Builds the comma-separated id list: with sharing checked every non-group
					// value gets ".p", e.g. values "12","34" of types "s","g" give "12.p,34",
					// while unchecked gives "12,34"; the first flag makes the first value start
					// the string instead of adding a comma.
					if(shareMessageCheckBox.isChecked()){
						boolean first =true;
						for(int i=0;i<selectedValues.size();i++){
							if(first){
								if(selectedTypes.get(i).equalsIgnoreCase("g"))
								{
									subjectIds = selectedValues.get(i);
								}
								else{
									subjectIds = selectedValues.get(i)+".p";
								}
								first = (first)?false:true;
							}else{
								if(selectedTypes.get(i).equalsIgnoreCase("g"))
								{
									subjectIds += ","+selectedValues.get(i);
								}
								else
									subjectIds += ","+selectedValues.get(i)+".p";
							}
						}
					}else{
						boolean first =true;
						for(int i=0;i<selectedValues.size();i++){
							if(first){
								subjectIds = selectedValues.get(i);
								first = (first)?false:true;
							}else{
								subjectIds += ","+selectedValues.get(i);
							}
						}
					} 

					List<NameValuePair> urlParamDict = new ArrayList<NameValuePair>();

					// The id list goes as a single form field in a PUT to the message's
					// add_subjects endpoint; its tag routes the reply to the add branch of
					// onRequestFinished or the retry branch of onRequestFailed.
					String postUrl = TibbrUtils.buildFullUrl("/messages/" + currentMessage.id + "/add_subjects.json");
					urlParamDict.add(new BasicNameValuePair("params[subject_ids]", subjectIds));
					FormSubmitTask addToMessageRequest = new FormSubmitTask(context);
					addToMessageRequest.cacheable = false;
					addToMessageRequest.httpMethod = "PUT";
					addToMessageRequest.delegate = UIAddToMessageSubject.this;
					addToMessageRequest.execute(postUrl,
							urlParamDict, AppConstants.addToPeopleSuccessAction);


				}else{
					Toast.makeText(context,context.getResources().getString(R.string.choose_from_list_error_text),
							Toast.LENGTH_SHORT).show();
				}	
			}
		});

	}

	/**
	 * Appends the search parameters for users and subjects to the given url
	 * @param searchUrlString the base url of the search request
	 * @return the url with the search parameters
	 */
	private String buildTargetsUrl(String searchUrlString) {

		String searchString = searchEditText.getText().toString().trim();

		// Append the ? at the end
		if (!searchUrlString.endsWith("?")) {
			// A "?" is added only when missing; loadSearchTargets already passes a url ending in
			// one.
			searchUrlString += "?";
		}

		// Build url parameters
		List<NameValuePair> params = new LinkedList<NameValuePair>();

		// Enable only postable users
		params.add(new BasicNameValuePair("params[users_filters][only_postable]", "true"));

		// Everyone the message already targets is excluded: custom subjects by subject id, any
		// other subject type by its user id.
		ArrayList<Subject2> subjects = currentMessage.subjects;

		for(int i =0;i<subjects.size();i++){
			Subject2 sub = subjects.get(i);
			String subType = sub.stype;

			if(subType.equals("custom")){
				params.add(new BasicNameValuePair("params[subjects_filters][exclude_id][]", Integer.toString(sub.id)));
			}else{
				params.add(new BasicNameValuePair("params[users_filters][exclude_id][]", Integer.toString(sub.userId)));
			}
		}

		// The search text is encoded here, encoded again by format below, and the whole url is
		// decoded once at the end, leaving it encoded once; e.g. "a b" becomes "a+b", then
		// "a%2Bb", then "a+b", and the bracketed keys come out unencoded.
		params.add(new BasicNameValuePair("params[users_filters][search_str]", URLEncoder.encode(searchEditText.getText().toString().trim())));
		// Enable only postable subjects
		params.add(new BasicNameValuePair("params[subjects_filters][only_postable]", "true"));

		// Users and subjects each ask for page 1 with 10 per page.
		params.add(new BasicNameValuePair("params[users_filters][page]","1"));
		params.add(new BasicNameValuePair("params[users_filters][per_page]","10"));

		params.add(new BasicNameValuePair("params[subjects_filters][page]","1"));
		params.add(new BasicNameValuePair("params[subjects_filters][per_page]","10"));

		params.add(new BasicNameValuePair("params[subjects_filters][search_str]", URLEncoder.encode(searchEditText.getText().toString().trim())));
		params.add(new BasicNameValuePair("params[value_type]", "login"));

		// Generate the url
		return URLDecoder.decode(searchUrlString + URLEncodedUtils.format(params, "utf-8"));
	}

	/**
	 * Returns null: this delegate supplies no list view to the adapter.
	 */
	@Override
	public ListView getListView() {
		return null;
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		/** A message object */
		android.os.Message message = new android.os.Message();

		// Replies are told apart by the tag string given when each request was executed.
		if(request.getRequestTag().equalsIgnoreCase("unknownUserList")){

			// A fresh list replaces searchResults for each reply; the Handler reads it once
			// message 9 arrives.
			searchResults = new ArrayList<SearchItem>();

			// The body must be a JSON array; each element's caption, value, image, t and s keys
			// become a SearchItem, with a null key read as an empty string.
			JSONArray jArray = (JSONArray) request.getResponse().getBody();

			for(int i=0;i<jArray.length();i++){
				try {
					JSONObject jObject = (JSONObject)jArray.get(i);
					String searchLabel = "";
					searchLabel = (jObject.isNull("caption"))?"":jObject.getString("caption");	
					String searchValue = "";
					searchValue = (jObject.isNull("value"))?"":jObject.getString("value");
					String imageUrl = "";
					imageUrl = (jObject.isNull("image"))?"":jObject.getString("image");	
					String searchType = "";
					searchType = (jObject.isNull("t"))?"":jObject.getString("t");
					String searchPrivacy = "";
					searchPrivacy = (jObject.isNull("s"))?"":jObject.getString("s");

					// Values already chosen are left out, so a selected item never shows up again
					// in results.
					if (!selectedValues.contains(searchValue)) {
						SearchItem searchItem = new SearchItem(searchLabel, searchValue, imageUrl, searchType, searchPrivacy);
						searchResults.add(searchItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("for loop error", "json array");
				}	
			}

			// Pad the results with placeholder items
			if(searchResults.size() > 10){
				for(int i=0;i<2;i++){
					SearchItem item = new SearchItem("", "", "ab12","","");
					searchResults.add(item);
				}
			} else {
				for(int i=0;i<10;i++){
					SearchItem item = new SearchItem("", "", "ab12","","");
					searchResults.add(item);
				}
			}


			// Code 9 hands the filled list to the main thread for display.
			message.what = 9;
			handler.sendMessage(message);
		} else if(request.getRequestTag().equalsIgnoreCase(AppConstants.addToPeopleSuccessAction)){

			// The body is read as the updated message; only its actions, subjects and privacy are
			// copied onto currentMessage, the object shown in this screen's list.
			JSONObject jsonObj = (JSONObject)request.getResponse().getBody();
			Message2 currenttMessage2 = new Message2(jsonObj, context);

			// Take the subjects, actions and privacy from the updated message

			currentMessage.actions = currenttMessage2.actions;
			currentMessage.subjects = currenttMessage2.subjects;
			currentMessage.privateMessage = currenttMessage2.privateMessage;

			// Send broadcast

			Intent intent = new Intent(
					"com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
			// Lets any receiver registered for this action know the message changed, before the
			// finish code closes the screen.
			sendBroadcast(intent);

			message.what = finishWhat;
			handler.sendMessage(message);
		}

	}

	@Override
	public void onRequestFailed(Object ex, IURLRequest request) {

		if (ex != null && request != null) {
			if (request.getRequestTag() != null) {
				if (((Exception)ex) != null && ((Exception)ex).getMessage() != null) {
					// A "No peer certificate" failure on either request posts its retry code so
					// the Handler opens the retry dialog; other failures reach only the code 0
					// below.
					if (((Exception)ex).getMessage().contains("No peer certificate") && request.getRequestTag().equals(AppConstants.addToPeopleSuccessAction)) {
						handler.sendEmptyMessage(messageRetryWhat);
					}  else if ((((Exception)ex).getMessage().contains("No peer certificate")) && request.getRequestTag().equals("unknownUserList")) {
						handler.sendEmptyMessage(userListRetryWhat);
					}
				}
			}
		}

		// Always sent, even after a retry code, so the loading view and search spinner are hidden
		// after any failure.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void clearRefreshing() {
		// Do nothing, just to inherit
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		// Do nothing for now
		return null;
	}

	@Override
	public ViewSwitcher getFooterSwitcher() {
		// Do nothing for now
		return null;
	}

	@Override
	public boolean isRefreshing() {
		// Do nothing for now
		return false;
	}

	@Override
	public Button getSeeMoreButton() {
		// Do nothing for now
		return null;
	}


	/** BubbleAdapter Class which shows the search results as rows with name and image **/
	public final class BubbleAdapter extends ArrayAdapter<SearchItem> {

		/**
		 * The same list the adapter was built on, so clear() on the adapter empties it too.
		 */
		public ArrayList<SearchItem> items;

		public BubbleAdapter(Context context, ArrayList<SearchItem> items) {
			super(context, R.layout.list_row_bubble_post_section, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// New rows get a BubbleHolder stored as the view tag; recycled rows reuse theirs.
			if (v == null) {

				LayoutInflater vi = 
						(LayoutInflater)context.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE
								);

				v = vi.inflate(R.layout.list_row_bubble_post_section, null);

				BubbleHolder holder = new BubbleHolder();
				holder.nameView = (TextView)v.findViewById(R.id.bubbleName);
				holder.imageView = (ImageView)v.findViewById(R.id.bubbleImage);

				v.setTag(holder);
			}

			// Writes the activity-wide currentItem field, which onItemClick also sets.
			currentItem = items.get(position);

			if(currentItem != null) {

				bubbleHolder = (BubbleHolder)v.getTag();

				if(bubbleHolder.nameView != null){
					bubbleHolder.nameView.setText(currentItem.caption);
				}

				if(bubbleHolder.valueView != null){
					bubbleHolder.valueView.setText(currentItem.value);
				}

				// The loader is recycled with the row's convertView; placeholder items with image
				// "ab12" get no image request, others load from the full url with the
				// missing-people drawable as fallback.
				com.androidquery.AQuery loaderInstance = imageLoader.recycle(convertView);
				Bitmap defaultImage = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_missing_people_image_medium);

				if(!currentItem.image.equalsIgnoreCase("ab12")){
					loaderInstance.id(bubbleHolder.imageView).image(TibbrUtils.buildFullUrl(currentItem.image), true, true, 0, R.drawable.ic_missing_people_image_medium,defaultImage, 0);
				}
			}

			return v;

		}

	}

	@Override
	protected void onPause() {

		// Set before super.onPause so the closing screen plays the reverse of the opening slide.
		overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
		super.onPause();

	}

	/**
	 * onDestroy to delete the temporary directory
	 */
	protected void onDestroy() {


		super.onDestroy();
		// Cancelling the timer keeps a pending search from firing after the screen is gone.
		while(searchTimer!=null) {
			searchTimer.cancel();
			searchTimer = null;
		}
		try
		{
			// Removes a "tibbrTemp" folder in external storage if it exists; any error is printed
			// and ignored.
			File destroyFile= new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if (destroyFile.exists()){
				deleteRecursively(destroyFile);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Deletes a file, or a directory together with its contents
	 */
	private static boolean deleteRecursively(File file) {
		// Children go first, recursing into subdirectories, since a directory can only be deleted
		// once empty; child results are ignored and only the final delete is returned, and when
		// listFiles gives null it returns true without deleting.
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteRecursively(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return file.delete();
	}

	/**
	 * 
	 * Method to show the certificate error dialog that retries the failed request
	 * @param exceptionType the handler message code of the failed request
	 */
	public void showCertificateErrorDialog(final int exceptionType){

		AlertDialog.Builder d = new AlertDialog.Builder(context);
		// Back cannot dismiss the dialog; the user must choose Yes to retry or No, which logs out.
		d.setCancelable(false);
		d.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		d.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		d.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if(exceptionType == userListRetryWhat){

					// The retried search passes true, so its useCache is set, unlike the
					// timer-driven search.
					loadSearchTargets(true);

				}else if (exceptionType == messageRetryWhat) {

					if(loadingContainer != null) {
						loadingContainer.setVisibility(View.VISIBLE);
						loadingContainer.bringToFront();
					}

					// Rebuilds subjectIds from the current selections and checkbox state the same
					// way the post button does, then resends the PUT, marked cacheable here.
					if(shareMessageCheckBox.isChecked()){
						boolean first =true;
						for(int i=0;i<selectedValues.size();i++){
							if(first){
								if(selectedTypes.get(i).equalsIgnoreCase("g"))
								{
									subjectIds = selectedValues.get(i);
								}
								else{
									subjectIds = selectedValues.get(i)+".p";
								}
								first = (first)?false:true;
							}else{
								if(selectedTypes.get(i).equalsIgnoreCase("g"))
								{
									subjectIds += ","+selectedValues.get(i);
								}
								else
									subjectIds += ","+selectedValues.get(i)+".p";
							}
						}
					}else{
						boolean first =true;
						for(int i=0;i<selectedValues.size();i++){
							if(first){
								subjectIds = selectedValues.get(i);
								first = (first)?false:true;
							}else{
								subjectIds += ","+selectedValues.get(i);
							}
						}
					}

					List<NameValuePair> urlParamDict = new ArrayList<NameValuePair>();

					String postUrl = TibbrUtils.buildFullUrl("/messages/" + currentMessage.id + "/add_subjects.json");
					urlParamDict.add(new BasicNameValuePair("params[subject_ids]", subjectIds));
					FormSubmitTask addToMessageRequest = new FormSubmitTask(context);
					addToMessageRequest.cacheable = true;
					addToMessageRequest.httpMethod = "PUT";
					addToMessageRequest.delegate = UIAddToMessageSubject.this;
					addToMessageRequest.execute(postUrl,
							urlParamDict, AppConstants.addToPeopleSuccessAction);

				}

				dialog.dismiss();
			}

		});
		d.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				TibbrUtils.logout(context);
				dialog.dismiss();
			}

		});

		d.show();

	}

	/**
	 * 
	 * CountDownTimer which starts the search when it finishes
	 */
	final class SearchTimer extends CountDownTimer {

		public SearchTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			try {
				// Clears the shared searchTimer field, this timer included, so the next change
				// starts fresh before the search runs.
				while(searchTimer!=null) {
					searchTimer.cancel();
					searchTimer = null;
				}
			} catch( Exception e) {
				// Do nothing
			}

			// Runs on the main thread, since CountDownTimer calls back on the thread that started
			// it, here the UI thread.
			loadSearchTargets(false);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Do nothing , for now
		}

	}

	/**
	 * Starts the target search: builds the url for the logged-in user, shows the spinner and sends
	 * a GET tagged "unknownUserList"; success ends in code 9 and failure in code 0, both of which
	 * hide the spinner again.
	 */
	public void loadSearchTargets(boolean setCacheable){

		searchUrl = TibbrUtils.buildFullUrl(String.format("/users/%s/list_message_targets.json?", AppSettings.getLoggedInUserId()));
		searchUrl = buildTargetsUrl(searchUrl);

		searchProgressBar.setVisibility(View.VISIBLE);

		targetListRequest = new SimpleGetRequest(context);
		targetListRequest.useCache = setCacheable;
		targetListRequest.delegate = UIAddToMessageSubject.this;
		targetListRequest.execute(searchUrl, "unknownUserList");

	}
}
