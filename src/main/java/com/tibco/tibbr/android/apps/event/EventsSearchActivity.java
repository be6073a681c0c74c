/*
 * Search screen where the user types a query and picks people, groups or subjects as the category.
 * Each text change cancels the pending SearchDelayTimer, and text of three or more characters
 * starts a new 5-second countdown, so the search runs 5 s after the last keystroke. The keyboard
 * search action cancels the timer and searches at once. performSearch hides the keyboard and
 * replaces the fragment tagged "First" with the matching search fragment, passing the text as
 * "searchKey". onPause and onResume hold a pending countdown and restart it, and switching
 * category clears the text.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class EventsSearchActivity extends FragmentActivity  implements View.OnClickListener {

	private EditText searchEditText;
	private Context context;
	/**
	 * The three buttons work as one choice through their selected state, and onClick keeps exactly
	 * one selected.
	 */
	Button peopleSearchButton,groupSearchButton,subjectSearchButton;
	/**
	 * A countdown timer for performing auto search on text entry only after an interval
	 */
	final class SearchDelayTimer extends CountDownTimer {
		
		/**
		 * @param millisInFuture
		 * @param countDownInterval
		 */
		public SearchDelayTimer(long millisInFuture, long countDownInterval) {
			// Runs once for millisInFuture; the ticks do nothing because onTick is empty.
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			
			// just in case
			try {
				// The loop body runs at most once because it sets searchTimer to null. Clearing
				// the field keeps onPause and onResume from restarting a countdown that has
				// already finished.
				while (searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}
			}
			catch (Exception e) {
				
			}
			
			// perform the search
			performSearch(searchEditText.getText().toString().trim());
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
	}
	
	SearchDelayTimer searchTimer = null;
	long timerDelayMillis = 5000;	// the delay after the last keystroke before searching
	/**
	 * The tick spacing only drives onTick, which does nothing.
	 */
	long timerIntervalMillis = 1000;
	private boolean suppressNextSearch;
		
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	

		context=this;
		setTheme(R.style.Theme_Transparent);

		LayoutInflater inflater = getLayoutInflater();
		View rootView = inflater.inflate(R.layout.event_search_layout2, null);
		setContentView(rootView);
		
		ImageView backButton;

		backButton = (ImageView)findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check if we are top of the stack
				if (isTaskRoot())
					TibbrUtils.startMainActivity(EventsSearchActivity.this);
				
				finish();
			}
		});

		// configure search text
		searchEditText = (EditText)findViewById(R.id.searchEditText);
		// The field is emptied before the text watcher is attached, so this call starts no timer.
		searchEditText.setText("");
		
		peopleSearchButton=(Button)findViewById(R.id.peopleSearchButton);
		peopleSearchButton.setOnClickListener(this);
		// People search is the category preselected when the screen opens.
		peopleSearchButton.setSelected(true);
		
		groupSearchButton=(Button)findViewById(R.id.groupSearchButton);
		groupSearchButton.setOnClickListener(this);
		
		subjectSearchButton=(Button)findViewById(R.id.subjectSerachButton);
		subjectSearchButton.setOnClickListener(this);
		
		// configure search handler
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// cancel the auto-search timer
				while (searchTimer != null) {
					// Cancelling before any restart means only the latest keystroke's countdown
					// can ever finish.
					searchTimer.cancel();
					searchTimer = null;
				}
				
				// start the auto-search time if there is something to search for and start the timer
				if ((s.length() != 0 || suppressNextSearch) && s.length()>2) {
					suppressNextSearch = false; 
					searchTimer = new SearchDelayTimer(timerDelayMillis, timerIntervalMillis);
					searchTimer.start();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		// configure search confirmation actions
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					// cancel the auto-search timer
					while (searchTimer != null) {
						searchTimer.cancel();
						searchTimer = null;
					}
					
					// A single non-blank character is enough here, unlike the three-character
					// minimum for the timer.
					if (searchEditText.getText().toString().trim().length()>0)
					{
						performSearch(searchEditText.getText().toString().trim());
					}
				}
				
				// Every editor action is reported as handled, including actions other than search.
				return true;
			}
		});
		
	}
	/**
	 * @param searchStr
	 */
	
	public void performSearch(String searchStr) {
	// take search string and trigger appropriate fragment into view.		
		EditText search = searchEditText;
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the result fragment appears.
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		
			// The three checks are independent, but because only one button is selected, exactly
			// one fragment is added per search.
			if (peopleSearchButton.isSelected()) 
			{
				
				Fragment f = new EventPeopleSearchFragment();
				Bundle bundle = new Bundle();
				bundle.putString("searchKey", searchStr);
				f.setArguments(bundle);
		
				FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

	            // Removing the fragment tagged "First" and adding the new one under the same tag
	            // keeps a single result fragment in the container.
	            Fragment prev = fm.findFragmentByTag("First");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            
				ft.add(R.id.fragment_container,f, "First");				
				ft.commit();
			}
		
			if (subjectSearchButton.isSelected()) 
			{
				Fragment f = new EventSubjectSearchFragment();
				Bundle bundle = new Bundle();
				bundle.putString("searchKey", searchStr);
				f.setArguments(bundle);
		
				FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

	            Fragment prev = fm.findFragmentByTag("First");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            
				ft.add(R.id.fragment_container, f, "First");				
				ft.commit();
			}
		
			if (groupSearchButton.isSelected()) 
			{
				Fragment f = new EventGroupSearchFragment();
				Bundle bundle = new Bundle();
				bundle.putString("searchKey", searchStr);
				f.setArguments(bundle);
		
				FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

	            Fragment prev = fm.findFragmentByTag("First");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            
				ft.add(R.id.fragment_container, f, "First");				
				ft.commit();
			}
		
	}// end performSearch(String )

	@Override
	protected void onPause() {
		super.onPause();
		// hold a pending auto-search while the screen is not in front; it restarts on resume
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer = new SearchDelayTimer(timerDelayMillis, timerIntervalMillis);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a timer kept by onPause is non-null here, because a finished or cancelled search
		// sets the field to null.
		if (searchTimer != null) {
			searchTimer.start();
		}
	}

	@Override
	public void onClick(View v) {
		
		Button clickedButton = (Button)v;
		// Clearing the text fires onTextChanged with length 0, which cancels any pending search,
		// so a countdown from the old category never runs.
		searchEditText.getText().clear();
		
		peopleSearchButton.setSelected(false);
		groupSearchButton.setSelected(false);
		subjectSearchButton.setSelected(false);
		
		// The cast holds because this listener is registered only on the three category buttons.
		clickedButton.setSelected(true);
		
	}

}
