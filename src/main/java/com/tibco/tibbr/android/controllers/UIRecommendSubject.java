/*
 * Lets the user recommend a subject to chosen users and to typed e-mail addresses, then posts the
 * recommendation to the server. Typing in the search field starts a delayed user search; the
 * results come back through onRequestFinished, are padded with filler rows, and are passed to
 * messageHandler, which fills the list on the UI thread. Picking a row adds a bubble button and
 * stores the user id in selectedUserIds. The post button joins the non-empty e-mail fields and
 * sends them with the ids. Request failures caused by a missing peer certificate open a dialog
 * that retries the same request or logs out.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.AQuery;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.SimpleGetRequest;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for recommending a subject to other users and to e-mail addresses.
 * It provides a search bar for picking the users.
 */
public class UIRecommendSubject extends Activity implements GestureOverlayView.OnGesturePerformedListener, IRequestDelegate {


	/**
	 * Set to this activity in onCreate; the adapter, handler, dialogs and timers all use it for
	 * resources and system services.
	 */
	Context context;
	private TibbrUtils utilities;

	private ListView searchListView;
	private FlowLayout bubbleLayout;
	private View searchBubbleView;
	private EditText searchEdit;
	private ProgressBar searchProgress;
	private SimpleGetRequest userListRequest;
	private TextView titleView;

	private SuggestionAdapter suggestionAdapter;
	private ArrayList<Suggestion> suggestions;

	private Suggestion selectedSuggestion;
	private Button selectedBubbleButton;

	private LinearLayout closeSearchLayout;
	private Button closeSearchButton;
	/**
	 * Ids of the picked users in order of selection; they become the params[user_ids][] entries
	 * when posting, and suggestions are filtered against them.
	 */
	ArrayList<Integer> selectedUserIds;

	private LinearLayout listLayout;
	private EditText messageEdit;
	private LinearLayout emailContainer;
	private ImageView cancelButton;
	private ImageView postButton;

	private AQuery imageLoader;
	private ViewHolder viewHolder;
	/**
	 * Static, so it is shared by every instance of this screen; onCreate resets it to 0 so the
	 * first e-mail field is always key 0 in emailFields.
	 */
	private static int emailIndex; 

	private Drawable bubbleIcon;

	private Button addEmailButton;
	/**
	 * Maps a running index to each e-mail field; the post code reads keys 0 to size-1 in order, so
	 * the keys must stay contiguous from 0.
	 */
	HashMap<Integer, EditText> emailFields = new HashMap<>();

	private int userId;
	private int subjectId;

	/**
	 * The search fires 3000 ms after the last text change; ticks every 1000 ms do nothing.
	 */
	long searchDelayMillis=3000;
	long searchTickMillis=1000;
	private SearchTimer searchTimer;

	private RelativeLayout loadingContainer;
	private String userListUrl;

	/**
	 * Message codes for the certificate-error dialog; they differ from the handler's other codes
	 * 0, 1 and 9 so each branch is picked unambiguously.
	 */
	private int userListErrorCode = 101;

	private final int recommendErrorCode= 102;

	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;

	/**
	 * List adapter for the search suggestions.
	 */

	public final class SuggestionAdapter extends ArrayAdapter<Suggestion> {

		public ArrayList<Suggestion> items;

		public SuggestionAdapter(Context context, ArrayList<Suggestion> items) {
			super(context, R.layout.list_row_bubble_post_section, items);
			this.items = items;
		}

		@Override
		public final View getView(int position,View convertView, ViewGroup parent) {

			// A view is inflated and given a ViewHolder only when no recycled row is passed in;
			// recycled rows already carry their holder as the tag.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row_bubble_post_section, null);
				ViewHolder holder = new ViewHolder();
				holder.nameView = (TextView) v.findViewById(R.id.bubbleName);
				holder.imageView = (ImageView) v.findViewById(R.id.bubbleImage);
				v.setTag(holder);
			}

			// Writes the activity's selectedSuggestion and viewHolder fields, so those fields hold
			// the last rendered row until onItemClick sets selectedSuggestion again from the
			// adapter.
			selectedSuggestion = items.get(position);

			if(selectedSuggestion !=null)
			{
				viewHolder = (ViewHolder) v.getTag();
				if (viewHolder.nameView != null) {

					viewHolder.nameView.setText(selectedSuggestion.caption);
				}
				if (viewHolder.idView != null) {


					viewHolder.idView.setText(selectedSuggestion.userId);
				}

				// The AQuery recycle call ties image loading to this row, so the image requested
				// for a row lands in that row.
				AQuery rowLoader = imageLoader.recycle(convertView);
				Bitmap placeHolderBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_people_image_medium);

				// Filler rows built in onRequestFinished carry this marker as their image URL; no
				// image is loaded for them and they keep only the layout's default.
				if(!selectedSuggestion.imageUrl.equalsIgnoreCase("ab12"))
					rowLoader.id(viewHolder.imageView).image(utilities.buildFullUrl(selectedSuggestion.imageUrl), true, true, 0, R.drawable.ic_missing_people_image_medium, placeHolderBmp, 0);
			}
			return v;
		}
	}

	/**
	 * Holds the views of one suggestion row.
	 */
	public final class ViewHolder {
		ImageView imageView;
		TextView nameView;
		TextView idView;
	}



	/**
	 * One entry of the search results.
	 */
	public final class Suggestion {
		/**
		 * Fields are filled from the JSON keys caption, value, image, t and s; missing values
		 * become "" or -1 for the id.
		 */
		public String caption;
		public int userId;
		public String imageUrl;
		public String type;
		public String subtype;

		public Suggestion(String caption, int userId,String imageUrl, String type,String subtype){
			this.caption = caption;
			this.userId = userId;
			this.imageUrl = imageUrl;
			this.type =type;
			this.subtype =subtype;
		}
	}



	/**
	 * Updates the screen after a request has finished or failed.
	 */
	private Handler messageHandler = new Handler() {
		// Runs on the thread that created the handler, so request callbacks can touch views safely
		// by posting messages here; the loading overlay is hidden for every message.
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (loadingContainer != null) {
				loadingContainer.setVisibility(View.GONE);
			}

			// Code 9 means the user list arrived; the suggestions list is never empty here because
			// onRequestFinished always pads it.
			if (msg.what == 9){
				searchProgress.setVisibility(View.GONE);
				if (!suggestions.isEmpty()){
					// The threshold matches the padding: no real matches gives exactly 10 filler
					// rows and shows the no-result toast, while 3 matches gives 13 rows and shows
					// the list.
					if (suggestions.size()>10){
						listLayout.setVisibility(View.VISIBLE);
						closeSearchLayout.setVisibility(View.VISIBLE);
						closeSearchLayout.bringToFront();
						utilities.hideKeyboard(context, searchEdit);
						suggestionAdapter = new SuggestionAdapter(context, suggestions);
						searchListView.setAdapter(suggestionAdapter);
						utilities.setListViewHeightToContent(searchListView);
						suggestionAdapter.notifyDataSetChanged();
					}else{
						Toast.makeText(context, context.getResources().getString(R.string.no_result_found_error_text), Toast.LENGTH_SHORT).show();
					}
				}
			}else if (msg.what == 0) {
				searchProgress.setVisibility(View.GONE);
			}else if (msg.what == 1) {
				// Code 1 is sent for any finished request other than the user list, which means
				// the recommendation post succeeded, so the screen closes.
				finish();
			}else if(msg.what == recommendErrorCode){
				showCertificateErrorDialog(recommendErrorCode);
			} else if(msg.what == userListErrorCode)
			{
				showCertificateErrorDialog(userListErrorCode);
			}
		}
	};

	/**
	 * Asks whether to retry after a server certificate error; declining logs out.
	 */
	public final void showCertificateErrorDialog(final int errorCode) {

		// Not cancelable, so the user must pick retry or log out.
		AlertDialog.Builder d = new AlertDialog.Builder(context);

		d.setCancelable(false);

		d.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		d.setMessage(context.getString(R.string.server_certificate_error_dialog_message));

		d.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For a failed recommendation the post is rebuilt from the current form state,
				// with the same rules as the post button.
				if(errorCode == recommendErrorCode){
					ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectivityManager.getActiveNetworkInfo() == null) {

						Toast toast = Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT);
						toast.show();
					} else {

						// Joins the non-empty trimmed fields with commas: fields "a@x", "" and
						// "b@y" give "a@x,b@y"; the first flag stops a leading comma.
						String email = "";
						String temp = "";

						boolean first = true;
						for (int i = 0; i < emailFields.size(); i++) {
							if (first == true) {
								temp = emailFields.get(i).getText().toString().trim();

								if (temp.length() > 0) {
									email = email + emailFields.get(i).getText().toString().trim();
									first = false;
								}
							} else {
								temp = emailFields.get(i).getText().toString().trim();

								if (temp.length() > 0)
									email = email + "," + emailFields.get(i).getText().toString().trim();
							}
						}

						// Nothing is sent when there are neither e-mails nor picked users.
						if (email.trim().toString().length() <= 0 && selectedUserIds.size() <= 0) {
							Toast.makeText(context, context.getResources().getString(R.string.subject_users_are_invalid_hint_text), Toast.LENGTH_SHORT).show();
						} else {
							if (loadingContainer != null) {
								loadingContainer.setVisibility(View.VISIBLE);
								loadingContainer.bringToFront();
							}

							String url = utilities.buildFullUrl(ApiUrls.buildRecommendSubjectUrl(AppSettings.getLoggedInUserId()));
							List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
							parameters.add(new BasicNameValuePair("params[subject_id]", Integer.toString(subjectId)));
							parameters.add(new BasicNameValuePair("params[recommendation_text]", messageEdit.getText().toString().trim()));

							for (int i = 0; i < selectedUserIds.size(); i++) {
								parameters.add(new BasicNameValuePair("params[user_ids][]", Integer.toString(selectedUserIds.get(i))));
							}
							// With no picked users a single empty user_ids[] value is still sent.
							if (selectedUserIds.size() == 0) {
								parameters.add(new BasicNameValuePair("params[user_ids][]", ""));
							}
							parameters.add(new BasicNameValuePair("params[emails]", email));

							FormSubmitTask formRequest = new FormSubmitTask(context);
							// This retry marks the request cacheable, unlike the post button's
							// first attempt.
							formRequest.cacheable =true;
							formRequest.httpMethod = "POST";
							formRequest.delegate = UIRecommendSubject.this;
							formRequest.execute(url, parameters, "com.tibco.tibbr.android.RECOMMEND_SUBJECT");
						}
					}
				}else if(errorCode == userListErrorCode)
				{
					// A failed user search is retried with the cache allowed.
					fetchUserList(true);
				}
				dialog.dismiss();
			}
		});

		d.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining the retry logs the user out.
				utilities.logout(context);
				dialog.dismiss();
			}
		});

		d.show();
	}



	/**
	 * Shows the search progress and requests the users matching the search text.
	 */
	public final void fetchUserList(boolean cache){

		// Without an active network only a toast is shown and no request starts.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager.getActiveNetworkInfo() == null) {

			Toast toast = Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT);
			toast.show();
		} else {

			// Asks for page 1 with up to 999 users matching the trimmed, URL-encoded search text,
			// and excludes the logged-in user from the results.
			userListUrl = utilities.buildFullUrl("/users/" + AppSettings.getLoggedInUserId() + "/list_users.json?params[page]=1&params[perpage]=999&params[search_str]=" + URLEncoder.encode(searchEdit.getText().toString().trim()) + "&params[value_type]=id&params[exclude_id][]="+AppSettings.getLoggedInUserId());

			searchProgress.setVisibility(View.VISIBLE);
			this.userListRequest = new SimpleGetRequest(context);
			this.userListRequest.delegate = this;
			// The timer-driven search passes false, while the certificate retry passes true.
			userListRequest.useCache = cache;
			this.userListRequest.execute(userListUrl, "unknownUserList");
		}
	}

	/**
	 * Hides the search list or the loading overlay first; otherwise closes the screen.
	 */
	@Override
	public void onBackPressed() {

		// Back first closes the suggestion list, then the loading overlay, and only then the
		// screen.
		if (listLayout.getVisibility() == View.VISIBLE) {
			listLayout.setVisibility(View.GONE);
			closeSearchLayout.setVisibility(View.GONE);
		}else if (loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.GONE);
		}
		else {
			finish();
			super.onBackPressed();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole layout is wrapped in a gesture overlay with transparent strokes, so swipes are
		// detected without drawing on screen.
		gestureOverlay = new GestureOverlayView(this);

		View inflate = getLayoutInflater().inflate(R.layout.screen_recommend_subject, null);

		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);

		gestureOverlay.addOnGesturePerformedListener(this);
		// If the gesture file cannot be loaded the activity finishes, though the rest of onCreate
		// still runs.
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);

		if (!gestureLibrary.load()) {
			finish();
		}

		setContentView(gestureOverlay);

		// Must be set before the views and adapters below use context.
		context = this;

		emailIndex=0;

		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);

		searchListView = (ListView) findViewById(R.id.searchListView);
		bubbleLayout = (FlowLayout) findViewById(R.id.SelectedBubbleLayout);
		searchBubbleView = LayoutInflater.from(context).inflate(R.layout.view_search_bubble, null);
		searchEdit = (EditText) (searchBubbleView).findViewById(R.id.search);
		searchProgress = (ProgressBar) (searchBubbleView).findViewById(R.id.progressbarSearch);
		closeSearchLayout = (LinearLayout) findViewById(R.id.closeSearch);
		closeSearchButton = (Button) closeSearchLayout.findViewById(R.id.closeSearchButton);
		cancelButton = (ImageView) findViewById(R.id.cancelButton);
		postButton = (ImageView) findViewById(R.id.postButton);
		cancelButton.setVisibility(View.VISIBLE);
		postButton.setVisibility(View.VISIBLE);
		listLayout = (LinearLayout)findViewById(R.id.listlayout);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		messageEdit=(EditText)findViewById(R.id.personalMessageEditTiew);


		// Both ids come from the launching intent's extras; subjectId is sent with each post.
		userId = getIntent().getExtras().getInt("userId");
		subjectId= getIntent().getExtras().getInt("subjectId");
		selectedUserIds = new ArrayList<Integer>();
		// The search field sits inside the bubble layout and is kept as its last child when
		// bubbles are added.
		bubbleLayout.addView(searchBubbleView);

		utilities = new TibbrUtils(context);
		titleView = (TextView) findViewById(R.id.screen_title_textView_reply);
		titleView.setText(context.getResources().getString(R.string.invite_people_button));


		bubbleLayout.clearFocus();
		searchEdit.clearFocus();

		imageLoader = new AQuery(context);

		searchEdit.setHint(context.getResources().getString(R.string.type_person_name_hint_text));

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Every text change cancels a pending search, so only the last change within the
				// delay triggers a request.
				while (searchTimer!= null){
					searchTimer.cancel();
					searchTimer = null;
				}
				// Clearing the field hides the list and empties the adapter, if a search has
				// already filled one.
				if (s.length() == 0 && suggestionAdapter != null){
					listLayout.setVisibility(View.GONE);
					suggestionAdapter.clear();
					suggestionAdapter.notifyDataSetChanged();
					closeSearchLayout.setVisibility(View.GONE);
				}

				// Searching needs at least three characters: typing "ann" starts the timer, and
				// typing "anna" within 3 s restarts it.
				if (s.length() >2){
					searchTimer = new SearchTimer(searchDelayMillis,searchTickMillis);
					searchTimer.start();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchListView.setOnItemClickListener (new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The item is read from the adapter, not from the rendered-row fields, so it
				// matches the tapped position.
				selectedSuggestion =(Suggestion) parent.getAdapter().getItem(position);
				// Already-picked users and filler rows are ignored.
				if(!(selectedUserIds.contains(selectedSuggestion.userId)) && !selectedSuggestion.imageUrl.equalsIgnoreCase("ab12")){

					searchEdit.setText("");
					closeSearchLayout.setVisibility(View.GONE);

					final int selectedId = selectedSuggestion.userId;
					final View convertView = LayoutInflater.from(context).inflate(R.layout.view_selection_button, null);
					selectedBubbleButton = (Button) convertView.findViewById(R.id.res);
					selectedBubbleButton.setVisibility(View.VISIBLE);
					selectedBubbleButton.setText("  " + selectedSuggestion.caption + "  ");


					// The icon follows the type code: "u" person, "g" group, "s" subject with a
					// private, protected or default variant.
					if (selectedSuggestion.type.equalsIgnoreCase("u")) {
						bubbleIcon = context.getResources().getDrawable(R.drawable.ic_person_postto);
					} else if (selectedSuggestion.type.equalsIgnoreCase("s")) {
						if (selectedSuggestion.subtype.equalsIgnoreCase("private"))	{
							bubbleIcon = context.getResources().getDrawable(R.drawable.ic_privatesubject_post_to);
						} else if (selectedSuggestion.subtype.equalsIgnoreCase("protected")){
							bubbleIcon = context.getResources().getDrawable(R.drawable.ic_protectedsubject_post_to);
						} else {
							bubbleIcon = context.getResources().getDrawable(R.drawable.ic_subject_postto);
						}
					} else if (selectedSuggestion.type.equalsIgnoreCase("g")) {
						bubbleIcon = context.getResources().getDrawable(R.drawable.ic_group_postto);
					}

					Drawable close = context.getResources().getDrawable(R.drawable.ic_close2x);

					selectedBubbleButton.setCompoundDrawablesWithIntrinsicBounds(bubbleIcon, null, close, null);

					// Removing and re-adding the search view places the new bubble before it, so
					// the search field stays last.
					bubbleLayout.removeView(searchBubbleView);
					bubbleLayout.addView(convertView);
					bubbleLayout.addView(searchBubbleView);

					selectedBubbleButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// indexOf gives a position, and remove(int) removes by position;
							// passing the raw id would be read as a position. The bubble is only
							// hidden, not removed from the layout.
							selectedUserIds.remove(selectedUserIds.indexOf(selectedId));
							v.setVisibility(View.GONE);
						}
					});

					searchEdit.setFocusableInTouchMode(true);
					searchEdit.clearFocus();
					searchEdit.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});


					// The id is recorded after the bubble is built; later results exclude it
					// through the check in onRequestFinished.
					selectedUserIds.add(selectedSuggestion.userId);

					listLayout.setVisibility(View.GONE);
					suggestionAdapter.clear();
					bubbleLayout.clearFocus();
					searchEdit.clearFocus();
					searchEdit.setFocusable(true);
					searchEdit.setFocusableInTouchMode(true);
					suggestionAdapter.notifyDataSetChanged();
				}
			}
		});

		bubbleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		closeSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listLayout.setVisibility(View.GONE);
				searchEdit.setText("");
				suggestionAdapter.clear();
				suggestionAdapter.notifyDataSetChanged();
				closeSearchLayout.setVisibility(View.GONE);
			}
		});


		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});


		// The first e-mail field is created here under key 0; the add button adds more.
		emailContainer=(LinearLayout)findViewById(R.id.emailAddEditViewContainer);
		final View emailViewForContainer= LayoutInflater.from(context).inflate(R.layout.edit_text,null);
		final EditText emailEditText=(EditText)emailViewForContainer.findViewById(R.id.emailEditText);
		emailContainer.addView(emailViewForContainer);
		emailFields.put(emailIndex, emailEditText);

		addEmailButton=(Button)findViewById(R.id.addEmailButton);
		addEmailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				{

					View emailViewForContainer= LayoutInflater.from(context).inflate(R.layout.edit_text,null);
					EditText emailEditText=(EditText)emailViewForContainer.findViewById(R.id.emailEditText);

					// The index grows on every click, and fields are added while the container has
					// fewer than six children, so with the initial field at most six exist; the
					// click that hits the limit hides the button.
					emailIndex++;
					if(emailContainer.getChildCount()<6) {
						emailContainer.addView(emailViewForContainer);
						emailFields.put(emailIndex, emailEditText);
					}
					else {
						v.setVisibility(View.GONE);
						Toast.makeText(context, getString(R.string.exceed_limit_error_text), Toast.LENGTH_SHORT).show();
					}
				}


			}
		});


		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager.getActiveNetworkInfo() == null) {

					Toast toast = Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT);
					toast.show();
				} 
				else {

					// Same joining as in the retry dialog: non-empty trimmed fields separated by
					// commas.
					String email = "";
					String temp = "";

					boolean first = true;
					for (int i = 0; i < emailFields.size(); i++) {
						if (first == true) {
							temp = emailFields.get(i).getText().toString().trim();

							if (temp.length() > 0) {
								email = email + emailFields.get(i).getText().toString().trim();
								first = false;
							}
						} else {
							temp = emailFields.get(i).getText().toString().trim();

							if (temp.length() > 0)
								email = email + "," + emailFields.get(i).getText().toString().trim();
						}
					}

					if (email.trim().toString().length() <= 0 && selectedUserIds.size() <= 0) {
						Toast.makeText(context, context.getResources().getString(R.string.subject_users_are_invalid_hint_text), Toast.LENGTH_SHORT).show();
					} else {
						if (loadingContainer != null) {
							loadingContainer.setVisibility(View.VISIBLE);
							loadingContainer.bringToFront();
						}

						String url = utilities.buildFullUrl(ApiUrls.buildRecommendSubjectUrl(AppSettings.getLoggedInUserId()));
						List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
						parameters.add(new BasicNameValuePair("params[subject_id]", Integer.toString(subjectId)));
						parameters.add(new BasicNameValuePair("params[recommendation_text]", messageEdit.getText().toString().trim()));

						for (int i = 0; i < selectedUserIds.size(); i++) {
							parameters.add(new BasicNameValuePair("params[user_ids][]", Integer.toString(selectedUserIds.get(i))));
						}
						// An empty user_ids[] entry is sent when only e-mails are given.
						if (selectedUserIds.size() == 0) {
							parameters.add(new BasicNameValuePair("params[user_ids][]", ""));
						}
						parameters.add(new BasicNameValuePair("params[emails]", email));

						FormSubmitTask formRequest = new FormSubmitTask(context);
						// The first post is not cacheable, whereas the certificate retry sets it
						// to cacheable.
						formRequest.cacheable =false;
						formRequest.httpMethod = "POST";
						formRequest.delegate = UIRecommendSubject.this;

						formRequest.execute(url, parameters, "com.tibco.tibbr.android.RECOMMEND_SUBJECT");
					}
				}
			}
		});

	}


	/**
	 * Delays the user search until the typing pauses.
	 */
	final class SearchTimer extends CountDownTimer{

		/**
		 * The two values are the total delay and the tick interval, both in milliseconds.
		 */
		public SearchTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			try {
				// Clears the shared timer reference so the next text change starts a fresh timer.
				while (searchTimer!= null){

					searchTimer.cancel();
					searchTimer = null;
				}
			} catch (Exception e) {

			}

			// Searches with the cache disabled, so results reflect the current text.
			fetchUserList(false);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	/**
	 * Plays the closing animation when the screen is paused.
	 */
	@Override
	protected void onPause() {

		overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);

		super.onPause();
	}


	/**
	 * Closes the screen on a swipe gesture.
	 */

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Any prediction named swipe with a score above 1.0 closes the screen.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);   
		for (Prediction prediction : predictions)
		{
			if (prediction.score > 1.0 && prediction.name.toString().equalsIgnoreCase("swipe"))
			{
				finish();
			} 
		}
	}




	/**
	 * Called when a request fails; certificate errors open the retry dialog.
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

		// Only exceptions whose message contains "No peer certificate" open the retry dialog; the
		// request tag decides whether the search or the post is retried.
		if (error != null && request != null && request.getRequestTag() != null) {
			Exception e = (Exception) error;
			if (e != null && e.getMessage()!=null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("unknownUserList")) {
				messageHandler.sendEmptyMessage(userListErrorCode);
			} else if (e != null && e.getMessage()!=null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("com.tibco.tibbr.android.RECOMMEND_SUBJECT")) {
				messageHandler.sendEmptyMessage(recommendErrorCode);
			}
		}
		// Always sent, even after a dialog message, so the search progress is hidden for every
		// failure.
		messageHandler.sendEmptyMessage(0);
	}

	/**
	 * Called when a request completes; fills the suggestion list or closes the screen.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

		Message msg = new Message();

		// The tag tells the user search apart from the recommendation post; every other finished
		// request is treated as a completed post.
		if (request.getRequestTag().equalsIgnoreCase("unknownUserList")) {

			suggestions = new ArrayList<Suggestion>();
			JSONArray responseArray = (JSONArray) request.getResponse().getBody();

			for (int i = 0; i < responseArray.length(); i++) {
				try {
					JSONObject tmp = (JSONObject) responseArray.get(i);

					// JSON nulls default to empty strings and -1 for the id; an entry that throws
					// is logged and skipped.
					String caption = tmp.isNull("caption")? "" : tmp.getString("caption");
					int userId = tmp.isNull("value")? -1 : tmp.getInt("value");
					String imageUrl = tmp.isNull("image")? "" : tmp.getString("image");
					String type = tmp.isNull("t")? "" : tmp.getString("t");
					String subtype = tmp.isNull("s")? "" : tmp.getString("s");

					// Users already in selectedUserIds are left out of the new results.
					if(!selectedUserIds.contains(userId)) {
						Suggestion sug = new Suggestion(caption, userId, imageUrl, type, subtype);
						suggestions.add(sug);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("for loop error", "json array");
				}
			}
			// Pads with filler rows, 10 when there are ten or fewer real results and 2 otherwise;
			// the handler's size check and the adapter's marker test depend on this padding.
			if (suggestions.size()<=10){
				for (int i =0; i<10; i++){
					Suggestion sug = new Suggestion("",-1,"ab12","","");
					suggestions.add(sug);
				}
			}else {
				for (int i=0; i<2; i++){
					Suggestion sug = new Suggestion("",-1,"ab12","","");
					suggestions.add(sug);
				}
			}

			msg.what = 9;
			messageHandler.sendMessage(msg);
		}else {
			msg.what = 1;
			messageHandler.sendMessage(msg);
		}
	}


}
