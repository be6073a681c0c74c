/*
 * Lets the user pick colleagues through a live user search and share a message with them, posting
 * the message id, an optional personal note and the chosen user ids to the share-message API.
 * Typing three or more characters starts a SearchTimer; when it runs out, searchUsers issues a GET
 * whose result arrives in onRequestFinished, which builds and pads searchResults and hands a code
 * to messageHandler to show the list. Tapping a result adds a bubble to the flow layout and the id
 * to selectedUserIds, which the share button and the certificate-retry dialog both join into a
 * comma-separated list. Request callbacks never touch the views directly; they post numeric codes
 * to messageHandler, which hides the loading overlay and then shows results, closes the screen or
 * prompts for a retry after a certificate error.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.AQuery;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the delegate for both of its requests, so onRequestFinished and onRequestFailed tell the
 * search and the share apart by request tag: "unknownUserList" for the search and the POST_EMAIL
 * tag for the share.
 */
public class UIPostEmail extends Activity implements IRequestDelegate {

                // Instance variables
                private TextView titleView;
                /**
                 * Helper instance used to show and hide the keyboard and to size the results list;
                 * URLs and logout go through static TibbrUtils calls instead.
                 */
                private TibbrUtils utilities;

                /*
                 * Search selected view related variables
                 */
                private LinearLayout searchPanel, resultsPanel;
                /**
                 * Holds the chosen-recipient bubbles followed by searchBubbleView, which is kept
                 * as the last child so the search field always trails the bubbles.
                 */
                private FlowLayout selectedBubbleLayout ;
                /**
                 * Inflated once in onCreate and holding searchEdit and progressBar; it is removed
                 * and re-added each time a bubble is inserted.
                 */
                private View searchBubbleView ;
                /**
                 * searchEdit drives the user search; messageEdit supplies the trimmed personal
                 * note sent as recommendation_text.
                 */
                private EditText searchEdit, messageEdit;
                /**
                 * Spinner inside the search bubble, shown while a user search runs and hidden
                 * again by message codes 9 and 0.
                 */
                private ProgressBar progressBar;
                /**
                 * Drop-down list of search matches, including the blank padding rows added in
                 * onRequestFinished.
                 */
                private ListView resultsList;
                /**
                 * Clears the search text and hides the results and the search panel, leaving
                 * chosen recipients untouched.
                 */
                private Button closeSearchButton;
                /**
                 * Created anew by messageHandler for each displayed result set; it stays null
                 * until the first search shows results, which is why the empty-text branch checks
                 * it.
                 */
                private BubbleAdapter resultsAdapter;
                /**
                 * Points at the button of the most recently added bubble; each bubble keeps its
                 * own click listener, so this field only matters while that bubble is being built.
                 */
                private Button selectionButton;                

                // delay before launching a search query
                long searchDelayMs = 3000;
                // the interval for the search delay timer
                long searchIntervalMs = 1000;
                /**
                 * The pending delayed search, or null when none is pending; onTextChanged cancels
                 * it on every edit so only the timer from the last edit fires.
                 */
                private SearchTimer searchTimer;
                /**
                 * Shared by the list click handler and BubbleAdapter.getView, which both overwrite
                 * it; it only holds meaningful data right after the assignment in each of them.
                 */
                private UserEntry selectedItem;
    
                // others variables 
                private ImageView cancelButton,shareButton;
                /**
                 * Code for retrying the share after a certificate failure, used both as a dialog
                 * request code and as a messageHandler what-value.
                 */
                private int retryPostCode = 101; // retryPost code
                /**
                 * Code for retrying the user search after a certificate failure, used the same two
                 * ways as retryPostCode.
                 */
                private int retryUserListCode = 102; // retryUserList code
                /**
                 * The activity itself, used as the Context for dialogs, inflaters, resources and
                 * requests.
                 */
                private Context context = this;
                /**
                 * AQuery instance that BubbleAdapter uses to load result avatars with a fallback
                 * bitmap.
                 */
                private AQuery imageLoader;
                /**
                 * Last user-search URL built by searchUsers.
                 */
                private String requestUrl;
                /**
                 * Full-screen loading overlay shown while the share is posting; every message
                 * handled by messageHandler hides it.
                 */
                private RelativeLayout loadingLayout;                
                /**
                 * Id of the message being shared, kept as a string; it is "-1" when the launching
                 * intent carries no messageId extra.
                 */
                private String messageId;
                /**
                 * Icon for the bubble being built; if an entry's type matches none of u, s or g,
                 * it keeps the icon set by the previous selection.
                 */
                private Drawable typeIcon;
                /**
                 * Shared with BubbleAdapter.getView, which reassigns it for each row it binds.
                 */
                private ViewHolder holder;
                
                // for list of users by user Id
                private SimpleGetRequest userListRequest;
                /**
                 * Rebuilt on each search response: real matches not yet selected, followed by
                 * blank padding entries.
                 */
                private ArrayList<UserEntry> searchResults; 
   
                // Array to maintain the list of selected user ids
                ArrayList<Integer> selectedUserIds;

                /**
                 * Dialog to prompt for accepting untrusted server certificates
                 * @param requestCode
                 */
                public void showCertificateErrorDialog(final int requestCode){
                                
                                // Display a warning dialog to prompt for accepting untrusted certs
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // Cancelling is disabled, so the user must choose between retrying
                                // and logging out.
                                builder.setCancelable(false);
                                builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
                                builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
                                
                                // Yes repeats the failed request, chosen by requestCode.
                                builder.setPositiveButton( context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface di, int arg1) {
                                                                // Re-sends the share with the same fields the share
                                                                // button builds, reading the current selections and
                                                                // note at the moment of the tap.
                                                                if (requestCode == retryPostCode) {
                                                                                if(loadingLayout != null){
                                                                                                loadingLayout.setVisibility(View.VISIBLE);
                                                                                                loadingLayout.bringToFront();
                                                                                }

                                                                                // Unlike the first attempt made from
                                                                                // addRecipientListener, this retry marks the request
                                                                                // cacheable.
                                                                                FormSubmitTask createSubjects = new FormSubmitTask(context);
                                                                                createSubjects.cacheable = true;
                                                                                createSubjects.httpMethod = "POST";
                                                                                createSubjects.delegate = UIPostEmail.this;
                                                                                
                                                                                // Joins the ids with commas and no spaces:
                                                                                // selections 5, 12 and 40 yield "5,12,40", a single
                                                                                // id 7 yields "7".
                                                                                String tempUsers = "";
                                                                                boolean isFirst = true;
                                                                                for (int z = 0; z < selectedUserIds.size(); z++) {
                                                                                                if (isFirst == true) {
                                                                                                                tempUsers += String.valueOf(selectedUserIds.get(z));
                                                                                                                isFirst = false;
                                                                                                }
                                                                                                else{
                                                                                                                tempUsers += "," + String.valueOf(selectedUserIds.get(z));
                                                                                                }
                                                                                }
                                                                                
                                                                                // Share endpoint for the logged-in user, expanded to
                                                                                // a full URL.
                                                                                String url = TibbrUtils.buildFullUrl(ApiUrls.buildShareMessageUrl(AppSettings.getLoggedInUserId()));       
                                                                                
                                                                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                                                                // Form fields use the params[...] naming; user_ids
                                                                                // carries the joined id string.
                                                                                params.add(new BasicNameValuePair("params[message_id]", messageId));
                                                                                params.add(new BasicNameValuePair("params[recommendation_text]", messageEdit.getText().toString().trim()));
                                                                                params.add(new BasicNameValuePair("params[user_ids]", tempUsers.trim()));
                                                                                
                                                                                // The tag lets onRequestFinished and onRequestFailed
                                                                                // recognise the share response.
                                                                                createSubjects.execute(url,params,"com.tibco.tibbr.android.POST_EMAIL");
                                                                }
                                                                else if (requestCode == retryUserListCode) {
                                                                                // Retries the search with useCache true, whereas the
                                                                                // timer-driven search passes false.
                                                                                searchUsers(true);
                                                                }
                                                                di.dismiss();
                                                }
                                });
                                // No ends the session through TibbrUtils.logout instead of just
                                // closing the dialog.
                                builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface di, int arg1) {
                                                                TibbrUtils.logout(context);
                                                                di.dismiss();
                                                }
                                });
                                builder.show();
                }
                
                /**
                 * Queries page 1 with up to 999 users matching the trimmed, URL-encoded search
                 * text, asking for values as ids; the response returns through onRequestFinished
                 * under the "unknownUserList" tag, and useCache is handed straight to the request.
                 */
                public void searchUsers(boolean useCache) {
                                // Build the request url for asynchronous refresh
                                // prepare the base url
                                requestUrl = TibbrUtils.buildFullUrl("/users/" + AppSettings.getLoggedInUserId()
                                                                + "/list_users.json?params[page]=1&params[perpage]=999&params[search_str]="
                                                                + URLEncoder.encode(searchEdit.getText().toString().trim()) + "&params[value_type]=id");
                                // The spinner is hidden again when messageHandler gets code 9 or
                                // 0.
                                progressBar.setVisibility(View.VISIBLE);

                                // Each search creates a fresh request with this activity as its
                                // delegate.
                                userListRequest = new SimpleGetRequest(context);
                                userListRequest.useCache = useCache;
                                userListRequest.delegate = this;       
                                userListRequest.execute(requestUrl,"unknownUserList");
                }
                
                /**
                 * Back first closes an open results list, is absorbed while the loading overlay is
                 * up, and only otherwise closes the screen.
                 */
                @Override
                public void onBackPressed() {
                                // Hiding both panels collapses the drop-down but keeps the typed
                                // text and the selections.
                                if(resultsPanel.getVisibility() == View.VISIBLE ){
                                                resultsPanel.setVisibility(View.GONE);
                                                searchPanel.setVisibility(View.GONE);
                                }
                                else if(loadingLayout.getVisibility() == View.VISIBLE){
                                                // Leaves the overlay as it is, so back does nothing
                                                // while the share is posting.
                                                loadingLayout.setVisibility(View.VISIBLE);
                                }
                                else{
                                                // finish runs before the superclass handler, which
                                                // also runs.
                                                this.finish();
                                                super.onBackPressed();
                                }
                }
    
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                                super.onCreate(savedInstanceState);
                                // The layout must be set before any of the findViewById calls
                                // below.
                                setContentView(R.layout.screen_post_email); 

                                // Bound to this activity for avatar loading in BubbleAdapter.
                                imageLoader = new AQuery(context);

                                // Animate the view coming in from the bottom 
                overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);
                                
                                /*
                                 * layout variables
                                 */
                                resultsList = (ListView) findViewById(R.id.searchSubjectToaddListView);
                                // Flow container for bubbles; the search bubble is added to it
                                // further down.
                                selectedBubbleLayout = (FlowLayout)findViewById(R.id.SelectedBubbleLayout);
                                // The search field and spinner live in this separately inflated
                                // view, not in the screen layout, so they are looked up through
                                // it.
                                searchBubbleView = LayoutInflater.from(context).inflate(R.layout.view_search_bubble, null);
                                searchEdit = (EditText)searchBubbleView.findViewById(R.id.search);
                                progressBar = (ProgressBar) searchBubbleView.findViewById(R.id.progressbarSearch);
                                // The close-search strip, shown together with the results list.
                                searchPanel = (LinearLayout) findViewById(R.id.closeSearch);
                                closeSearchButton = (Button) searchPanel.findViewById(R.id.closeSearchButton);
                                cancelButton = (ImageView)findViewById(R.id.cancelButton);
                                shareButton = (ImageView)findViewById(R.id.shareUsingEmailButton);
                                resultsPanel = (LinearLayout)findViewById(R.id.listlayout) ;
                                // Overlay toggled around the share post.
                                loadingLayout = (RelativeLayout)findViewById(R.id.loadingContainer);
                                messageEdit = (EditText)findViewById(R.id.addPersonalMessageEditText);
                                
                                // getIntExtra falls back to -1, so a missing extra is sent as the
                                // string "-1".
                                messageId = Integer.toString(getIntent().getIntExtra("messageId", -1));
                                
                                // Initialise the selected user ids array
                                selectedUserIds = new ArrayList<Integer>();

                                // to make the edit text available in the "searchBubbleView"
                                selectedBubbleLayout.addView(searchBubbleView);     
                                
                                // Needs the context for keyboard handling and list sizing later
                                // on.
                                utilities = new TibbrUtils(context);

                                titleView = (TextView)findViewById(R.id.screenTitlePost);
                                // Title text comes from resources.
                                titleView.setText(context.getResources().getString(R.string.email_this_to_colleague_title));

                                
                                // Keeps the IME from switching to full-screen extract mode, so the
                                // bubbles and results stay visible in landscape.
                                searchEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                                searchEdit.setHint(context.getResources().getString(R.string.type_person_name_hint_text));

                                // clear the focus when the edit text gets a touch
                                searchEdit.setOnTouchListener(new OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View arg0, MotionEvent arg1) {
                                                                // Dropping focus on each touch and returning false
                                                                // lets the touch carry on to the EditText's own
                                                                // handling.
                                                                searchEdit.clearFocus();
                                                                return false;
                                                }
                                });
                                /*
                                 * Start a delayed search when the text changes.
                                  */
                                 searchEdit.addTextChangedListener( new TextWatcher() {                         
                                                 // Only onTextChanged does work; this and
                                                 // beforeTextChanged are empty.
                                                 public void  afterTextChanged(Editable s) {
                                                 }
                                                 public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                 }
                                                 public void onTextChanged( CharSequence s, int start, int before, int count) {                                   
                                                                 // Any edit first cancels the pending search, so a
                                                                 // query runs only after the text has stayed
                                                                 // unchanged for the full delay.
                                                                 while(searchTimer != null){
                                                                                 searchTimer.cancel();
                                                                                 searchTimer = null;
                                                                 }                                                                   
                                                                 // Clearing the field hides and empties any shown
                                                                 // results; with no adapter yet there is nothing to
                                                                 // clear.
                                                                 if (s.length() == 0){
                                                                                 if(resultsAdapter != null){
                                                                                                 resultsPanel.setVisibility(View.GONE);
                                                                                                 resultsAdapter.clear();
                                                                                                 resultsAdapter.notifyDataSetChanged();
                                                                                                 searchPanel.setVisibility(View.GONE);
                                                                                 } 
                                                                 }
                                                                 // Searches need at least three characters: "ab"
                                                                 // cancels the pending timer and starts none, "abc"
                                                                 // starts a 3000 ms countdown, and typing "abcd" a
                                                                 // second later restarts it, so the query fires 3 s
                                                                 // after the last keystroke.
                                                                 if (s.length() > 2) {
                                                                                 searchTimer = new SearchTimer(searchDelayMs, searchIntervalMs);
                                                                                 searchTimer.start();
                                                                 } 
                                                 }
                                 }); 
                                 
                                 resultsList.setOnItemClickListener(new OnItemClickListener(){
                                                 @Override
                                                 public void onItemClick(AdapterView<?> arg0,  View arg1, int arg2, long arg3) {
                                                                 // The clicked entry is fetched from the adapter by
                                                                 // position, padding rows included.
                                                                 selectedItem = (UserEntry) (arg0.getAdapter().getItem(arg2));
                                                                 
                                                                 // Ignores users already selected and the blank
                                                                 // padding rows, which are recognised by their marker
                                                                 // imageUrl.
                                                                 if(!selectedUserIds.contains(selectedItem.userId) && !selectedItem.imageUrl.equalsIgnoreCase("ab12")) {//to avoid blank entry
                                                                                 // Clearing the text also triggers onTextChanged with
                                                                                 // length 0, which cancels any pending search.
                                                                                 searchEdit.setText("");
                                                                                 searchPanel.setVisibility(View.GONE);
                                                                                 // Copied into finals because the bubble's click
                                                                                 // listener below captures them and selectedItem is
                                                                                 // overwritten later.
                                                                                 final String caption = selectedItem.caption;
                                                                                 final int userId = selectedItem.userId;
                                                                                 final String type = selectedItem.type;
                                                                                 final String subType = selectedItem.subType;
                                                                                 
                                                                                 View selectionViewTobeAdded;
                                                                                 // Each selection gets its own inflated bubble view.
                                                                                 selectionViewTobeAdded = LayoutInflater.from(context).inflate(R.layout.view_selection_button, null);
                                                                                 selectionButton = (Button)selectionViewTobeAdded.findViewById(R.id.res);
                                                                                 selectionButton.setVisibility(View.VISIBLE);
                                                                                 selectionButton.setText("  " + caption + "  ");
                                                                                 // Picks the icon by type, ignoring case: u for a
                                                                                 // person, s for a subject with private, protected or
                                                                                 // default variants chosen by subType, and g for a
                                                                                 // group.
                                                                                 if(type.equalsIgnoreCase("u"))
                                                                                 typeIcon = context.getResources().getDrawable(R.drawable.ic_person_postto);
                                                                                 else if(type.equalsIgnoreCase("s")){
                                                                                                 if(subType.equalsIgnoreCase("private"))
                                                                                                 typeIcon = context.getResources().getDrawable(R.drawable.ic_privatesubject_post_to);
                                                                                                 else if(subType.equalsIgnoreCase("protected"))
                                                                                                 typeIcon = context.getResources().getDrawable(R.drawable.ic_protectedsubject_post_to);
                                                                                                 else
                                                                                                 typeIcon = context.getResources().getDrawable(R.drawable.ic_subject_postto);
                                                                                 }
                                                                                 else if(type.equalsIgnoreCase("g"))
                                                                                 typeIcon = context.getResources().getDrawable(R.drawable.ic_group_postto);
                                                                                                 
                                                                                 
                                                                                 // A close icon on the right signals that tapping the
                                                                                 // bubble removes it.
                                                                                 Drawable typeCross = context.getResources().getDrawable(R.drawable.ic_close2x);
                                                                                 selectionButton.setCompoundDrawablesWithIntrinsicBounds(typeIcon, null, typeCross, null);
                                                                                 // Removing and re-adding searchBubbleView puts the
                                                                                 // new bubble in front of it, keeping the search
                                                                                 // field last.
                                                                                 selectedBubbleLayout.removeView(searchBubbleView);
                                                                                 selectedBubbleLayout.addView(selectionViewTobeAdded);
                                                                                 selectedBubbleLayout.addView(searchBubbleView); 
                                                                                 selectionButton.setOnClickListener(new OnClickListener() {
                                                                                                 
                                                                                                 @Override
                                                                                                 public void onClick(View v) {                                        
                                                                                                                 // Removes the id at the position indexOf finds and
                                                                                                                 // only hides the bubble view, which stays in the
                                                                                                                 // layout as a gone child.
                                                                                                                 selectedUserIds.remove(selectedUserIds.indexOf(userId));
                                                                                                                 v.setVisibility(View.GONE);
                                                                                                 }
                                                                                 });
                                                                                 // Drops focus so the keyboard state resets after a
                                                                                 // pick.
                                                                                 selectedBubbleLayout.clearFocus();
                                                                                 searchEdit.clearFocus();
                                                                                 // Recorded after the bubble is built; the contains
                                                                                 // check above keeps duplicate ids out.
                                                                                 selectedUserIds.add(selectedItem.userId);

                                                                                 // Collapses and empties the results after a pick.
                                                                                 resultsPanel.setVisibility(View.GONE);
                                            resultsAdapter.clear();
                                            searchEdit.clearFocus();
                                                                                 // Keeps the search field focusable so the next name
                                                                                 // can be typed.
                                                                                 searchEdit.setFocusable(true);
                                                                                 searchEdit.setFocusableInTouchMode(true);
                                            resultsAdapter.notifyDataSetChanged();
                                                                 }
                                                 }    
                                 });
                                 
                                 // Tapping the bubble area opens the keyboard on the search field.
                                 selectedBubbleLayout.setOnClickListener(new OnClickListener() {    
                                                 @Override
                                                 public void onClick(View v) {  
                                                                 searchEdit.clearFocus();
                                                                 utilities.showKeyboard(context,searchEdit);                                         
                                                 }    
                                 });
                                 
                                 // Resets the search UI only, keeping chosen recipients;
                                 // searchPanel is only made visible by messageHandler after it has
                                 // created resultsAdapter.
                                 closeSearchButton.setOnClickListener(new OnClickListener() {    
                                                 @Override
                                                 public void onClick(View v) {   
                                                                 resultsPanel.setVisibility(View.GONE);
                                                                 searchEdit.setText("");
                                                                 resultsAdapter.clear();
                                                                 resultsAdapter.notifyDataSetChanged();
                                                                 searchPanel.setVisibility(View.GONE);
                                                 }    
                                 });
                                 
                                 // Cancel hides the keyboard and closes without sending anything.
                                 cancelButton.setOnClickListener(new OnClickListener() {        
                                                 @Override
                                                 public void onClick(View v) {       
                                                                 utilities.hideKeyboard(context,searchEdit);
                                                                 finish();
                                                 }    
                                 });
                                 
                                 // The share button runs the recipient check and post below.
                                 shareButton.setOnClickListener(addRecipientListener);
                }
                
                /**
                 * Share handler: with at least one recipient it shows the overlay and posts the
                 * share; with none it only shows a toast.
                 */
                private OnClickListener addRecipientListener= new OnClickListener() {    
                                 @Override
                                 public void onClick(View v) { 
                                                 if(selectedUserIds.size()>0){
                                                                 // Hides the keyboard before the overlay covers the
                                                                 // screen.
                                                                 utilities.hideKeyboard(context,searchEdit);
                                                                 
                                                                 // The overlay stays up until messageHandler receives
                                                                 // any code.
                                                                 if(loadingLayout != null){
                                                                                 loadingLayout.setVisibility(View.VISIBLE);
                                                                                 loadingLayout.bringToFront();
                                                                 }
                                                                 
                                                                 // Same comma join as the retry path: ids 3 and 9
                                                                 // become "3,9".
                                                                 String tempUsers = "";
                                                                 boolean isFirst = true;
                                                                 for (int z = 0; z < selectedUserIds.size(); z++) {
                                                                                 if (isFirst == true) {
                                                                                                 tempUsers += String.valueOf(selectedUserIds.get(z));
                                                                                                 isFirst = false;
                                                                                 }
                                                                                 else{
                                                                                                 tempUsers += "," + String.valueOf(selectedUserIds.get(z));
                                                                                 }
                                                                 }

                                                                 String url = TibbrUtils.buildFullUrl(ApiUrls.buildShareMessageUrl(AppSettings.getLoggedInUserId()));
                                                                 List<NameValuePair> params = new ArrayList<NameValuePair>();
                                                                 params.add(new BasicNameValuePair("params[message_id]", messageId));
                                                                 params.add(new BasicNameValuePair("params[recommendation_text]", messageEdit.getText().toString().trim()));
                                                                 params.add(new BasicNameValuePair("params[user_ids]", tempUsers.trim()));
                                                                 
                                                                 FormSubmitTask createSubjects = new FormSubmitTask(context);
                                                                 // The first attempt is not cacheable, unlike the
                                                                 // certificate retry.
                                                                 createSubjects.cacheable = false;
                                                                 createSubjects.httpMethod = "POST";
                                                                 createSubjects.delegate = UIPostEmail.this;
                                                                 // A finished request yields code 1, which closes the
                                                                 // screen; a failure yields 0 and, for a certificate
                                                                 // error, retryPostCode as well.
                                                                 createSubjects.execute(url,params,"com.tibco.tibbr.android.POST_EMAIL");
                                                                 
                                                                }
                                                                else{
                                                                                // Shown when nothing is selected; no request is
                                                                                // made.
                                                                                Toast.makeText(context, context.getResources()
                                                                                                                .getString(R.string.add_at_least_one_to_email_error_text), Toast.LENGTH_SHORT).show();
                                                                }
                                                }    
                 };
                 
                 protected void onDestroy() {
                                                super.onDestroy();
                                                // Empties the recipient list as the activity goes
                                                // away.
                                                selectedUserIds.clear();
                                }
                                
                                protected void onPause() {
                                                // Sets the exit animation, the reverse of the
                                                // slide-up set in onCreate.
                                                overridePendingTransition(R.anim.hold,R.anim.up_from_bottom_rev);
                                                super.onPause();
    }

                // INNER CLASS:
                final class SearchTimer extends CountDownTimer {

                                /**
                                 * Counts down searchDelayMs with ticks every searchIntervalMs, as
                                 * passed from onTextChanged.
                                 */
                                public SearchTimer(long millisInFuture, long countDownInterval) {
                                                super(millisInFuture, countDownInterval);
                                }

                                /**
                                 * On expiry it clears the shared searchTimer reference and runs
                                 * the search.
                                 */
                                @Override
                                public void onFinish() {
                                                // Any exception while clearing the reference is
                                                // swallowed so the search below still runs.
                                                try {
                                                                while(searchTimer != null){
                                                                                searchTimer.cancel();
                                                                                searchTimer = null;
                                                                }
                                                }
                                                catch (Exception e) {
                                                }
                                                // Passes useCache false, unlike the
                                                // certificate-retry path.
                                                searchUsers(false);
                                }

                                /**
                                 * Ticks are ignored; only the end of the countdown matters.
                                 */
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }
                }

                // Custom Adapter
                public final class BubbleAdapter extends ArrayAdapter<UserEntry> {

                                /**
                                 * When built by messageHandler this is the same list object as
                                 * searchResults, so clearing the adapter empties that list too.
                                 */
                                public ArrayList<UserEntry> items;

                                public BubbleAdapter(Context context, ArrayList<UserEntry> items) {
                                                // The row layout goes to the superclass, but getView
                                                // inflates rows itself.
                                                super(context, R.layout.list_row_bubble_post_section, items);
                                                this.items = items;
                                }

                                /**
                                 * Reuses recycled rows through the tag holder, fills in the
                                 * caption and loads the avatar, leaving padding rows blank.
                                 */
                                public final View getView(int position, View convertView, ViewGroup parent) {
                                                View v = convertView;

                                                // first time when there are no rows to reuse
                                                if (v == null) {
                                                                // Inflates from the activity context and attaches a
                                                                // fresh holder as the row's tag.
                                                                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                                v = vi.inflate(R.layout.list_row_bubble_post_section, null);
                                                                holder = new ViewHolder();

                                                                holder.nameView = (TextView) v.findViewById(R.id.bubbleName);
                                                                holder.imageView = (ImageView) v.findViewById(R.id.bubbleImage);
                                                                v.setTag(holder);
                                                }
                                                
                                                // Writes the activity-wide selectedItem, the same
                                                // field the click handler uses.
                                                selectedItem = items.get(position);

                                                if (selectedItem != null) {
                                                                // Reads the holder back from the tag so a recycled
                                                                // row binds its own child views.
                                                                holder = (ViewHolder) v.getTag();
                                                                if (holder.nameView != null) {
                                                                                holder.nameView.setText(selectedItem.caption);
                                                                }
                                                                
                                                                if (holder.idView != null) {
                                                                                holder.idView.setText(selectedItem.userId);
                                                                }

                                                                AQuery loader = imageLoader.id(convertView);
                                                                // Fallback bitmap for AQuery; real entries load
                                                                // their avatar from the full URL with memory and
                                                                // file caching, while padding rows clear the image
                                                                // so a recycled row shows no stale avatar.
                                                                Bitmap missingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_people_image_medium);
                                                                // blank padding entries have no image
                                                                if(!selectedItem.imageUrl.equalsIgnoreCase("ab12"))
                                                                loader.id(holder.imageView).image(TibbrUtils.buildFullUrl(selectedItem.imageUrl),true,true,0, R.drawable.ic_missing_people_image_medium,missingBitmap,0);
                                                                else
                                                                holder.imageView.setImageDrawable(null);

                                                }
                                                // Returns the recycled or newly inflated row.
                                                return v;
                                }
                }

                /**
                 * Caches a row's child views, looked up once when the row is inflated.
                 */
                public final class ViewHolder {
                                TextView nameView, idView;
                                ImageView imageView;
                }

                /**
                 * One search match: display caption, numeric id, avatar path, type letter and
                 * subtype; padding rows use an empty caption, id -1 and the marker imageUrl.
                 */
                public final class UserEntry {
                                /**
                                 * serverId is stored as userId.
                                 */
                                public UserEntry(String caption, int serverId, String imageUrl,String type,String subType) {
                                                this.caption = caption;
                                                this.userId = serverId;
                                this.imageUrl= imageUrl;
                                this.type = type;
                                this.subType = subType;
                                }

                public String caption;
                                public int userId;
                public String type;
                public String subType;
                 public String imageUrl;
                }

                /**
                 * Invoked by the request when it has finished.
          * @param tibbrRequest The calling request object
                 */
                public void onRequestFinished(IURLRequest tibbrRequest) {

                                // One Message is prepared for whichever branch runs.
                                Message message = new Message();

                                // Search responses are identified by tag; every other finished
                                // request is treated as the share.
                                if (tibbrRequest.getRequestTag().equalsIgnoreCase("unknownUserList")) {
                                                
                                                // A new list replaces the previous one, so an
                                                // adapter built over the old list keeps the old
                                                // items until messageHandler builds another.
                                                searchResults = new ArrayList<UserEntry>();
                                                
                                                                // Build the list of matches from the JSON response            
                                                                final JSONArray jsonArray = (JSONArray) tibbrRequest.getResponse().getBody();

                                                                // Each element is read defensively: null fields
                                                                // become empty strings and a null value becomes id
                                                                // -1.
                                                                for (int i = 0; i < jsonArray.length(); i++) 
                                                                { 
                                                                                try {
                                                                                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);          
                                                                                                    String caption = (jsonObject.isNull("caption") ? "" : jsonObject.getString("caption"));
                                                                                                    int userId = (jsonObject.isNull("value") ? -1 : jsonObject.getInt("value"));
                                                                                                    String imageUrl = (jsonObject.isNull("image") ? "" : jsonObject.getString("image"));
                                                                                                    String type = (jsonObject.isNull("t") ? "" : jsonObject.getString("t")); 
                                                                                                    String subType = (jsonObject.isNull("s") ? "" : jsonObject.getString("s")); 

                                                                                                
                                                                                                // Users already chosen are left out, so the list
                                                                                                // only offers new recipients.
                                                                                                if(!selectedUserIds.contains(userId)) {
                                                                                                        UserEntry item = new UserEntry(caption, userId, imageUrl, type, subType);
                                                                                                        searchResults.add(item);
                                                                                                }
                                                                                                
                                                                                } 
                                                                                catch (Exception e) {
                                                                                                // A malformed element is logged and skipped while
                                                                                                // the loop continues.
                                                                                                e.printStackTrace();
                                                                                                Log.e("for loop error", "json array");
                                                                                }
                                                                }

                                                                // More than 10 matches get 2 blank rows, otherwise
                                                                // 10: 12 matches give 14 rows, 3 give 13, and 0 give
                                                                // exactly 10, which messageHandler reads as no
                                                                // results.
                                                                if(searchResults.size() > 10){
                                                                                
                                                                                for (int e = 0; e < 2; e++) {
                                                                                                // Blank rows carry the marker imageUrl that the
                                                                                                // click handler and getView check.
                                                                                                UserEntry item = new UserEntry("", -1,"ab12","","");
                                                                                                searchResults.add(item);
                                                                                                
                                                                                                // pad the list with blank entries

                                                                                };
                                                                }
                                                                else{
                                                                                for (int e = 0; e < 10; e++) {
                                                                                                UserEntry item = new UserEntry("", -1,"ab12","","");
                                                                                                searchResults.add(item);
                                                                                                // pad the list with blank entries

                                                                                };
                                                                }

                                                                // Code 9 tells messageHandler to display
                                                                // searchResults on the handler's thread.
                                                                message.what = 9;
                                                                messageHandler.sendMessage(message);                           
                                }
                                else {
                                                // This is executed for Post Email API call
                                                message.what = 1;
                                                // Code 1 closes the screen.
                                                messageHandler.sendMessage(message);
                                }
                }

                /**
                 * Invoked by the request if it fails (basically if an Exception is thrown during the HTTP request
                 * processing)
                 */
                public void onRequestFailed(Object error, IURLRequest tibbrRequest) {
                                // Only a failure whose exception message mentions "No peer
                                // certificate" on the search or share tag leads to a retry prompt;
                                // any other error just clears the spinner and overlay.
                                if(error != null && tibbrRequest != null && tibbrRequest.getRequestTag() != null){
                                                Exception e = (Exception)error;
                                                if(e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate") && tibbrRequest.getRequestTag().equals("unknownUserList")){
                                                                // The handler turns this code into the retry dialog
                                                                // for the search.
                                                                messageHandler.sendEmptyMessage(retryUserListCode);
                                                }
                                                else if(e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate") && tibbrRequest.getRequestTag().equals("com.tibco.tibbr.android.POST_EMAIL")){
                                                                // The handler turns this code into the retry dialog
                                                                // for the share.
                                                                messageHandler.sendEmptyMessage(retryPostCode);
                                                }
                                }
                                Message message = new Message();
                                // Sent in every case, after any retry code, so the spinner and
                                // overlay are cleared even when a dialog follows.
                                messageHandler.sendEmptyMessage(0);
                }

                /**
                 * Handler for the request callbacks of this screen:
                 * hides the loading indicator, shows search results, closes the screen
                 * after the email was posted and prompts on certificate errors.
                 */
                private Handler messageHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                // Every code hides the loading overlay first, including the
                                // success code just before finishing.
                                if(loadingLayout != null){
                                                loadingLayout.setVisibility(View.GONE);
                                }

                                                // Code 9 shows the list only when it holds more than
                                                // the 10 padding rows, meaning at least one real
                                                // match; exactly 10 rows means no match and shows a
                                                // toast.
                                                if (msg.what == 9) {
                                                                progressBar.setVisibility(View.GONE);
                                                                if (!searchResults.isEmpty()) {
                                                                                                if(searchResults.size()>10){
                                                                                                resultsPanel.setVisibility(View.VISIBLE);
                                                                                                searchPanel.setVisibility(View.VISIBLE);
                                                                                                searchPanel.bringToFront();
                                                                                                // A new adapter over the fresh searchResults each
                                                                                                // time.
                                                                                                resultsAdapter = new BubbleAdapter(context, searchResults);
                                                                                                resultsList.setAdapter(resultsAdapter);
                                                                                                // Sizes the list to fit its rows.
                                                                                                utilities.setListViewHeightToContent(resultsList);
                                                                                                resultsAdapter.notifyDataSetChanged();
                                                                                                }
                                                                                                else{
                                                                                                                Toast.makeText(context, context.getResources()
                                                                                                                                                .getString(R.string.no_result_found_error_text), Toast.LENGTH_SHORT).show();
                                                                                                }
                                                                                
                                                                } 
                                                }
                                                else if (msg.what == 0) {
                                                                // Failure: only the spinner needs hiding, the
                                                                // overlay is already gone.
                                                                progressBar.setVisibility(View.GONE);
                                                }
                                                else if (msg.what == 1) {
                                                                // The share went through, so the screen closes.
                                                                finish();
                                                }
                                                else if (msg.what == retryPostCode) {
                                                                // Prompts to retry the share or log out.
                                                                showCertificateErrorDialog(retryPostCode);
                                                }
                                                else if (msg.what == retryUserListCode) {
                                                                // Prompts to retry the search or log out.
                                                                showCertificateErrorDialog(retryUserListCode);
                                                }
                                }
                };
}
