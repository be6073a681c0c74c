/*
 * Lets the user edit a list of specialities and save it to their profile. Bubbles in a flow layout
 * mirror the shared `specialities` list. A debounced search fills a suggestion list, and tapping a
 * row toggles its entry in or out of that list. Save posts the comma-joined list as a profile
 * update; the request reports back through the IRequestDelegate callbacks, which post message
 * codes to the handler. The handler hides the loading overlay, broadcasts the server's
 * specialities and finishes, or shows a certificate retry dialog wired to
 * SpecialitiesRetryListener and SpecialitiesCancelListener.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.PeopleSpecialitiesAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.feed.NameHolder;
import com.tibco.tibbr.android.feed.UserProfile;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 
 * Activity to edit user's specialities from people wall
 * 
 * 
 */

public class UIPeopleWallEditSpecialities extends Activity implements IListDelegate, IRequestDelegate {

	private ImageView clearSearchButton;
	/**
	 * The one pending debounce timer, or null when no search is scheduled. Each text change
	 * replaces it, and onDestroy cancels it.
	 */
	private SearchDebounceTimer searchTimer;
	/**
	 * A search runs 3000 ms after the last qualifying keystroke. The 1000 ms tick interval has no
	 * effect because onTick is empty.
	 */
	long searchDelayMillis = 3000;
	long searchTickMillis = 1000;
	/**
	 * Holds only the bubble created most recently, since each addSpecialityBubble call overwrites
	 * it. The click handlers work on the view they receive instead.
	 */
	private Button bubbleButton;
	public ProgressBar progressBar;
	private EditText searchEditText;
	private FlowLayout selectedBubbleLayout;
	private RelativeLayout loadingContainer;
	private UserProfile profile;
	ListView peopleList;
	PeopleSpecialitiesAdapter peopleSpecialitiesAdapter;
	/**
	 * The handler tells messages apart by these codes, so the three values must stay distinct.
	 */
	private int successMessage = 0;
	private int hideLoadingMessage = 1;
	/**
	 * Package-visible because SpecialitiesRetryListener compares its stored code against this
	 * field before it retries.
	 */
	int certificateErrorMessage = 101;
	TibbrUtils connectionHelper;
	/**
	 * An alias for this activity, used by the handler's dialog builder and by
	 * SpecialitiesCancelListener for logout.
	 */
	Context context = this;
	/**
	 * The working selection. It is seeded from the intent extra or set to an empty list in
	 * onCreate, and it is kept in step with the bubbles. Every add path checks contains first, so
	 * entries stay unique.
	 */
	ArrayList<String> specialities;

	/*
	 * It handles it all
	 */
	private Handler handler = new Handler() {

		// The handler is built in a field initializer on the main thread, so these view changes
		// run there even when the request callbacks post from elsewhere.
		@Override
		public final void handleMessage(Message msg) {

			/**
			 * Handle everything from all requests

			 */

			if (msg.what == successMessage) {
				// onRequestFinished sets profile before it posts this code, so
				// profile.specialities holds the server's copy here.
				loadingContainer.setVisibility(View.GONE);
				Intent intentWeb = new Intent("com.tibco.tibbr.android.SPECIALTIESEDITED");
				intentWeb.putExtra("editedSpecialities", profile.specialities);
				sendBroadcast(intentWeb);
				finish();
			} else	if (msg.what == hideLoadingMessage) {
				loadingContainer.setVisibility(View.GONE);
			} else if (msg.what == certificateErrorMessage) {
				// In case of certificate error, ask the user to confirm a retry
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The dialog cannot be dismissed without a choice, so the user must either retry
				// or log out.
				builder.setCancelable(false);
				builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
				builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
				// The retry listener gets the current certificateErrorMessage, so its equality
				// check passes and the edit is resent.
				builder.setPositiveButton(context.getString(R.string.yes_button),
						new SpecialitiesRetryListener(UIPeopleWallEditSpecialities.this, certificateErrorMessage));
				builder.setNegativeButton(context.getString(R.string.no_text_button),
						new SpecialitiesCancelListener(UIPeopleWallEditSpecialities.this));
				builder.show();
			}
		};

	};

	/**
	 * Add a new speciality bubble
	 */
	public final void addSpecialityBubble(final String text, Context context, FlowLayout bubbleByPostToList) {
		// Builds a bold button that shows the text with a close icon on the right and adds it to
		// the given layout. The caller must add the text to `specialities` separately. Tapping the
		// bubble hides it, resets the matching visible suggestion row and removes the text from
		// the list.
		bubbleButton = new Button(context);
		bubbleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_bg_posttobubble));
		getResources().getDrawable(R.drawable.ic_subject_postto);

		Drawable closeIcon = getResources().getDrawable(R.drawable.ic_close2x);

		bubbleButton.setCompoundDrawablesWithIntrinsicBounds(null, null, closeIcon, null);
		bubbleButton.setCompoundDrawablePadding(5);
		FlowLayout.FlowLayoutParams layoutParams = new FlowLayout.FlowLayoutParams(10, 10);

		bubbleButton.setText(text);
		bubbleButton.setTypeface(Typeface.DEFAULT_BOLD);
		bubbleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		bubbleButton.setTextColor(Color.rgb(2, 64, 97));

		// add the bubble to the flow layout
		bubbleByPostToList.addView(bubbleButton, layoutParams);
		bubbleButton.setTag(text);

		bubbleButton.setPadding(5, 5, 5, 5);

		bubbleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View bubbleButton) {
				((Button) bubbleButton).setVisibility(View.GONE);
				Button button = (Button) bubbleButton;
				// getCount is the adapter's item count, but getChildAt only returns the rows on
				// screen. With 30 items and 8 visible, indices 8 to 29 return null and are
				// skipped.
				int peopleListCount = peopleList.getCount();

				for (int i = 0; i < peopleListCount; i++) {
					View peopleListRow = peopleList.getChildAt(i);

					if (peopleListRow != null) {
						ImageView checkSpecialitiesImageView = (ImageView) peopleListRow.findViewById(R.id.checkSpecialitiesImageView);
						TextView peopleSpecialitiesTextView = (TextView) peopleListRow.findViewById(R.id.peopleSpecialitiesTextView);
						String specialitiesText = peopleSpecialitiesTextView.getText().toString();

						// Only the first matching visible row is reset. Its tag changes back to
						// "unchecked", and that tag is what the row click handler tests.
						if (button.getText().equals(specialitiesText)) {
							checkSpecialitiesImageView.setTag("unchecked");
							checkSpecialitiesImageView.setImageDrawable(getResources().getDrawable(R.drawable.radio_button_selector));
							break;
						}
					}
				}

				// ArrayList.remove drops the first equal string; because entries are unique, that
				// is the only one.
				specialities.remove(button.getText().toString());
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.people_layout_edit_specialities);

		/**
		 * Setup views
		 */

		searchEditText = (EditText) this.findViewById(R.id.searchAddNewEditText);
		clearSearchButton = (ImageView) this.findViewById(R.id.closeImageViewSearchEditText);
		// The clear button stays hidden until text is typed, and the text watcher toggles it after
		// that.
		clearSearchButton.setVisibility(View.GONE);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged, which cancels any pending search and
				// hides this button again.
				searchEditText.setText("");

			}

		});
		loadingContainer = (RelativeLayout) this.findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		findViewById(R.id.saveEditStatusMessageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save sends with useCache false; only the certificate retry path passes true.
				sendEditRequest(false);

			}
		});
		findViewById(R.id.cancelStatusMessageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		findViewById(R.id.addNewSpecialityButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String addedSpeciality = searchEditText.getText().toString(); 
				// Only zero-length input is rejected, so whitespace-only text passes this check.
				if (addedSpeciality.length()==0){
					Toast.makeText(UIPeopleWallEditSpecialities.this, "Field cannot be blank", Toast.LENGTH_LONG).show();
				}
				else{
				if(specialities != null){
					// Duplicates are ignored without a message, and the field keeps its text.
					// Clicks arrive after onCreate has assigned `specialities`, so it is non-null
					// by then.
					if (!specialities.contains(addedSpeciality)&&addedSpeciality.length()!=0){
						addSpecialityBubble(searchEditText.getText().toString(), UIPeopleWallEditSpecialities.this, selectedBubbleLayout);

						specialities.add(searchEditText.getText().toString());
						searchEditText.setText("");
					}
				}
				}

			}
		});
		// This is null when the extra is missing; the else branch below replaces null with an
		// empty list.
		specialities = getIntent().getStringArrayListExtra("peopleSpecialitiesList");
		
			selectedBubbleLayout = (FlowLayout)findViewById(R.id.SelectedBubbleLayout);
	        // setMinimumHeight takes pixels, so the bubble area is at least 200 px tall even when
	        // empty.
	        selectedBubbleLayout.setMinimumHeight(200);
	      
		progressBar = (ProgressBar)findViewById(R.id.progressBarLoading);
		if(specialities != null){
				
			int specialitiesSize = specialities.size(); 
			// Creates one bubble per existing entry, in list order.
			for (int z = 0; z < specialitiesSize; z++) {
			
	            addSpecialityBubble(specialities.get(z), UIPeopleWallEditSpecialities.this, selectedBubbleLayout);
	        	
	        }
		}	
		else{
			specialities = new ArrayList<String>();
		}
		
		connectionHelper = new TibbrUtils(this);
		peopleList = (ListView) this.findViewById(R.id.listViewPeopleSpecialities);

		peopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row's check state lives in the tag of checkSpecialitiesImageView. The tag must
				// be set on every row because equals is called on it, and any value other than
				// "unchecked" counts as checked.
				TextView peopleSpecialitiesTextView = (TextView) view.findViewById(R.id.peopleSpecialitiesTextView);
				String specialitiesText = peopleSpecialitiesTextView.getText().toString();
				ImageView checkSpecialitiesImageView = (ImageView) view.findViewById(R.id.checkSpecialitiesImageView);
				
				if (checkSpecialitiesImageView.getTag().equals("unchecked")) {

					checkSpecialitiesImageView.setTag("checked");
					checkSpecialitiesImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
					
					// Checking a row adds the speciality and its bubble only if it is not already
					// selected.
					if(specialities != null && !specialities.contains(peopleSpecialitiesTextView.getText().toString())){
						specialities.add(peopleSpecialitiesTextView.getText().toString());
						addSpecialityBubble(peopleSpecialitiesTextView.getText().toString(), UIPeopleWallEditSpecialities.this, selectedBubbleLayout);
					}

				} else {

					checkSpecialitiesImageView.setTag("unchecked");
					checkSpecialitiesImageView.setImageDrawable(getResources().getDrawable(R.drawable.radio_button_selector));
					// Unchecking hides every bubble whose text matches and removes that text from
					// the list. Hidden bubbles are still counted here.
					int selectedBubbleLayoutCount = selectedBubbleLayout.getChildCount(); 
					for (int i = 0; i < selectedBubbleLayoutCount; i++) {
						// Relies on every child of selectedBubbleLayout being a bubble Button.
						Button bubbleButton = (Button) selectedBubbleLayout.getChildAt(i);

						if (bubbleButton.getText().equals(specialitiesText)&&specialities!=null) {
							specialities.remove(bubbleButton.getText()
									.toString());
							bubbleButton.setVisibility(View.GONE);
						}
					}

				}
			}
		});


		searchEditText.getCompoundDrawables();

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {/*Do nothing*/}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*Do nothing*/}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// restart the delayed search on every change
				while (searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}
				// A search needs at least three characters. Typing "jav" schedules one; deleting
				// back to "ja" cancels it and leaves the current suggestions in place.
				if (s.length() > 2) {
					searchTimer = new SearchDebounceTimer(searchDelayMillis, searchTickMillis);
					searchTimer.start();
				} 
				// The clear button shows whenever there is text and hides when the field is empty.
				if(s.length() == 0){
					clearSearchButton.setVisibility(View.GONE);
				}
				else if (clearSearchButton.getVisibility() == View.GONE) {
					clearSearchButton.setVisibility(View.VISIBLE);
				}
			}

		});

	}

	/**
	 * Sends the edit request based on data
	 * 
	 */

	protected final void sendEditRequest(boolean useCache) {

		// Joins the entries with a trailing comma, so ["Java", "SQL"] becomes "Java,SQL," and an
		// empty list sends "". The request tag EDITPROFILEREQUEST must match the check in
		// onRequestFailed. With delegate set to this activity, the result comes back through
		// onRequestFinished or onRequestFailed.
		int specialitiesSize = specialities.size();
		String speciality = "";
		for (int i = 0; i < specialitiesSize; i++) {
			speciality = speciality + specialities.get(i) + ","; 
		}
		loadingContainer.setVisibility(View.VISIBLE);
		// bringToFront draws the overlay above the list and bubbles while the request runs.
		loadingContainer.bringToFront();
		String requestURL = TibbrUtils.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));
		ProfileUpdateRequest request = new ProfileUpdateRequest(this);
		request.useCache = useCache;
		request.delegate = this;
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("user[specialities]", speciality));
		request.execute(requestURL, postData, "EDITPROFILEREQUEST");
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();
		// Only 200 and 201 count as success, and the data is expected to be a JSONObject. Any
		// other status just hides the loading container.
		if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

			/**
			 * Get json object response
			 */

			JSONObject jsonResp = (JSONObject) response.getBody();
			// The body is cast to JSONObject. profile must be assigned before the message is
			// posted because the handler reads it.
			profile = new UserProfile(jsonResp);
			handler.sendEmptyMessage(successMessage);

		} else {
			handler.sendEmptyMessage(hideLoadingMessage);
		}

	}	

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		// Every failure hides the overlay first. The retry dialog follows only when the exception
		// message contains "No peer certificate" and the tag is EDITPROFILEREQUEST.
		handler.sendEmptyMessage(hideLoadingMessage);

		if (result != null &&  request != null &&  request.getRequestTag() != null) {
			// Assumes a non-null result is an Exception; any other type fails this cast.
			Exception exception = (Exception) result;
			if (exception != null && exception.getMessage() != null) {
				if (exception.getMessage().contains("No peer certificate")) {
					if (request.getRequestTag().equals("EDITPROFILEREQUEST")) {
						handler.sendEmptyMessage(certificateErrorMessage);
					}
				}
			}
		}

	} 

	/**
	 * A one-shot countdown that runs the search in onFinish once the delay passes without another
	 * text change.
	 */
	final class SearchDebounceTimer extends CountDownTimer {

		public SearchDebounceTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public final void onFinish() {
			try {
				// Clears the shared reference so the next text change finds no timer to cancel.
				while (searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}
			} catch (Exception e) {
			}

			// Each search builds a new adapter with an empty list, the trimmed query and the
			// current specialities. It replaces the list's adapter and then asks it to load a
			// page.
			peopleSpecialitiesAdapter = new PeopleSpecialitiesAdapter( 
					UIPeopleWallEditSpecialities.this, new ArrayList<NameHolder>(), UIPeopleWallEditSpecialities.this, UIPeopleWallEditSpecialities.this, searchEditText.getText().toString().trim(), UIPeopleWallEditSpecialities.this, specialities);
			peopleList.setAdapter(peopleSpecialitiesAdapter);
			
			peopleSpecialitiesAdapter.loadPage(false); 
		}

		@Override
		public final void onTick(long millisUntilFinished) {}

	}

	@Override
	public ListView getListView() {

		// These IListDelegate methods return null or false, so the adapter gets no list view,
		// footer, message container or refresh state from this activity.
		return null;
	}

	@Override
	public final Button getSeeMoreButton() {
		return null;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return null;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return null;
	}

	@Override
	public final boolean isRefreshing() {
		return false;
	}

	@Override
	public final void clearRefreshing() {}

	@Override
	protected void onDestroy() {
		// Cancels a pending search so onFinish cannot touch the list after the activity is
		// destroyed.
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
		}
		super.onDestroy();
	}



}
