/*
 * Lets the user pick a mention target (a person or a subject) or a hashtag by typing a query, and
 * returns the pick to the calling activity as result extras. Keystrokes restart a two-second
 * SearchTimer. When it ends, search() builds a URL, records it in requestUrl and starts a
 * SimpleGetRequest with this activity as its delegate. onRequestFinished parses the JSON array
 * into items (through targets for mentions) and posts a message to handler, which builds a fresh
 * ResultAdapter and shows either the list or a no-match text. The intent extra "type" chooses
 * hashtag or mention mode, which sets the URLs, the parsing, the title and the row images.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.SimpleGetRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This will display list with a search box. Very customized list for mention / associate to search.
 */
public class UIListWithSearch extends Activity implements GestureOverlayView.OnGesturePerformedListener, IRequestDelegate {
  
  /**
   * Inner view holder class
   */
  public final class ViewHolder {
    /**
     * Views of one row, kept as the row view's tag so that recycled rows skip findViewById.
     */
    TextView bubbleName;
    ImageView bubbleImage;
    public ImageView scope;
  }
  
  /**
   * Inner class to maintain the search result.
   */
  public final class ResultItem {
    /**
     * Text shown for the row; when it is null, getView shows caption and detail joined by a space.
     * Mention rows take it from the JSON caption, and hashtag rows from the typed query or the
     * suggested caption.
     */
    public String name;
    public String imageUrl;
    /**
     * Server id, or -1 for hashtag rows; it is sent back as the "id" result extra.
     */
    int id = -1;
    /**
     * For mentions this is the JSON "t" field, and for hashtag suggestions the JSON "value"
     * string; it is returned as the "type" extra.
     */
    String type;
    String caption;
    String detail;
    boolean isHashTag;
    /**
     * Set when a mention's JSON "s" field contains "private"; both places that build hashtag rows
     * pass false.
     */
    boolean isScopePrivate;
    
    public ResultItem(String name, String imageUrl, int id, String type, String caption, String detail, boolean isScopePrivate,
        boolean isHashTag) {
      
      this.name = name;
      this.imageUrl = imageUrl;
      this.id = id;
      this.type = type;
      this.caption = caption;
      this.detail = detail;
      this.isHashTag = isHashTag;
      this.isScopePrivate = isScopePrivate;
    }
  }
  
  /**
   * Inner adapter class to maintain the search result
   */
  public final class ResultAdapter extends ArrayAdapter<ResultItem> {
    /**
     * getView reads rows from this list by position.
     */
    public ArrayList<ResultItem> items;
    
    public ResultAdapter(Context context, ArrayList<ResultItem> items) {
      super(context, R.layout.list_row_custom, items);
      this.items = items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
      View view = convertView;
      if (view == null) {
        // Inflates only when no recycled view is offered; the new holder goes into the view's tag
        // for reuse.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.list_row_custom, null);
        viewHolder = new ViewHolder();
        viewHolder.bubbleName = (TextView) view.findViewById(R.id.bubbleName);
        viewHolder.bubbleImage = (ImageView) view.findViewById(R.id.bubbleImage);
        viewHolder.scope = (ImageView) view.findViewById(R.id.scope);
        view.setTag(viewHolder);
      }
      
      // currentItem and viewHolder are activity fields shared by all rows; each getView call
      // overwrites them before use.
      currentItem = items.get(position);
      if (currentItem != null) {
        viewHolder = (ViewHolder) view.getTag();
        if (viewHolder.bubbleName != null) {
          if (currentItem.name != null) {
            viewHolder.bubbleName.setText(currentItem.name);
          } else {
            // Fallback for items with no name: for example, caption "Ann" and detail "Lee" show
            // "Ann Lee".
            viewHolder.bubbleName.setText(currentItem.caption + " " + currentItem.detail);
          }
        }
        
        // Put in place the image, using the custom Image Loader
        AQuery il = imageLoader.recycle(convertView);
        // Passed to AQuery as the preset bitmap, with the same drawable id as the fallback, so a
        // row shows the default picture until, or instead of, the downloaded one.
        Bitmap defaultBitmap = il.getCachedImage(R.drawable.ic_missing_people_image_medium);
        if (viewHolder.bubbleImage != null) {
          // Hashtag mode shows no pictures at all, whatever the item's imageUrl holds.
          if (searchType != null && searchType.equalsIgnoreCase("hashtag")) {
            viewHolder.bubbleImage.setVisibility(View.GONE);
          } else {
            viewHolder.bubbleImage.setVisibility(View.VISIBLE);
            if (currentItem.imageUrl != null) {
              // Three URL forms are handled. Absolute http(s) URLs are used as they are.
              // Comma-separated values go to extractUrlField, which takes field 3. Anything else
              // is treated as a server-relative path for buildFullUrl, including the empty string
              // that a mention with no image gets.
              if (currentItem.imageUrl.startsWith("http://") || currentItem.imageUrl.startsWith("https://")) {
                AQuery loader = il.id(viewHolder.bubbleImage);
                loader.image(currentItem.imageUrl, true, true, 0, R.drawable.ic_missing_people_image_medium, defaultBitmap, 0);
              } else {
                if (currentItem.imageUrl.contains(",")) {
                  AQuery loader = il.id(viewHolder.bubbleImage);
                  String url = stringUtils.extractUrlField(currentItem.imageUrl, 3);
                  loader.image(url, true, true, 0, R.drawable.ic_missing_people_image_medium, defaultBitmap, 0);
                } else {
                  AQuery loader = il.id(viewHolder.bubbleImage);
                  String imgUrl = stringUtils.buildFullUrl(currentItem.imageUrl);
                  loader.image(imgUrl, true, true, 0, R.drawable.ic_missing_people_image_medium, defaultBitmap, 0);
                }
              }
              // With both an image URL and a caption present, the scope icon is hidden; otherwise
              // its visibility stays as the layout or a recycled row left it.
              if (viewHolder.scope != null && currentItem.caption != null) {
                viewHolder.scope.setVisibility(View.GONE);
              }
            } else {
              // Null URL: the default picture is set directly, without AQuery.
              viewHolder.bubbleImage.setImageResource(R.drawable.ic_missing_people_image_medium);
            }
          }
        }
      }
      return view;
    }
  }
  
  private RelativeLayout loadingContainer;
  private TextView titleView;
  private ImageView backButton;
  private ProgressBar progressBar;
  private ImageButton clearButton;
  private TextView noResultView;
  EditText searchBox;
  private ListView listView;
  
  private ResultAdapter adapter;
  /**
   * what codes read by handler: 1 for mention results and 2 for hashtag results.
   * certificateErrorCode (101) opens the certificate dialog. Any other code, such as the 0 sent on
   * failure, only hides the progress bar.
   */
  private final int resultsMessage = 1;
  private final int hashtagResultsMessage = 2;
  
  private ResultItem currentItem;
  ViewHolder viewHolder;
  
  /**
   * Query of the latest search; hashtag parsing puts it first in the list and drops suggestions
   * equal to it.
   */
  private String lastQuery;
  /**
   * Parsed mention targets, filled by onRequestFinished and turned into ResultItems by handler.
   */
  private ArrayList<User> targets;
  /**
   * Rows of the latest accepted response; onRequestFinished replaces this with a new list for
   * every response it accepts.
   */
  ArrayList<ResultItem> items;
  
  TibbrUtils stringUtils;
  private SimpleGetRequest request;
  /**
   * URL of the most recent search; responses for any other URL are dropped.
   */
  private String requestUrl;
  private AQuery imageLoader;
  
  // gesture objects
  private GestureOverlayView gestureOverlay;
  private GestureLibrary gestureLibrary;
  
  // delays the search while typing
  SearchTimer searchTimer = null;
  /**
   * Debounce: the search runs 2000 ms after the last qualifying keystroke; the 1000 ms tick does
   * nothing.
   */
  long delayMillis = 2000;
  long tickMillis = 1000;
  
  // intent extras
  private String searchType;
  
  // click handling for items in the list
  public ResultItem selectedItem;
  
  // certificate error code
  int certificateErrorCode = 101;
  
  /**
   * Set to the activity itself in the constructor and used wherever a Context is needed.
   */
  Context context;
  
  /**
   * Runs when the activity is instantiated, before onCreate; stringUtils serves URL building,
   * image URL parsing and logout.
   */
  public UIListWithSearch() {
    context = this;
    stringUtils = new TibbrUtils(context);
  }
  
  /**
   * Starts one request for text. augment becomes the request's useCache flag and is true only when
   * the search is retried from the certificate dialog. Each call replaces request and requestUrl,
   * so only the newest search's response is shown. The tag passed to execute ("hashtag" or
   * "mentions") chooses the parser in onRequestFinished and the check in onRequestFailed.
   */
  void search(String text, boolean augment) {
    
    lastQuery = text;
    
    // Construct a string to use for a search URL
    
    if (searchType != null && searchType.equalsIgnoreCase("hashtag")) {
      progressBar.setVisibility(View.VISIBLE);
      int userId = AppSettings.getLoggedInUserId();
      // The query is URL-encoded before it goes into the URL, so spaces or & characters in it are
      // escaped.
      String encoded = URLEncoder.encode(text);
      String url = ApiUrls.buildHashTagsListUrl(userId, encoded);
      String urlFinal = stringUtils.buildFullUrl(url);
      
      // Execute the search and display progress indicator
      request = new SimpleGetRequest(context);
      request.useCache = augment;
      request.delegate = this;
      requestUrl = urlFinal;
      request.execute(urlFinal, "hashtag");
      
    } else {
      progressBar.setVisibility(View.VISIBLE);
      
      // Build a URL string
      String searchEndpoint = "/users/" + AppSettings.getLoggedInUserId()
          + "/list_message_targets.json?params[users_filters][page]=1&params[users_filters][per_page]=999&params[users_filters][search_str]="
          + URLEncoder.encode(text)
          + "&params[subjects_filters][page]=1&params[subjects_filters][per_page]=999&params[subjects_filters][search_str]="
          + URLEncoder.encode(text)
          + "&params[value_type]=id&params[users_filters][only_postable]=true&params[subjects_filters][only_postable]=true";
      
      // The mention search asks for page 1 with up to 999 users and 999 subjects matching the same
      // text, limited to targets the user can post to, with ids as values.
      String url = stringUtils.buildFullUrl(searchEndpoint);
      
      // Execute the search and display progress indicator
      request = new SimpleGetRequest(context);
      request.useCache = augment;
      request.delegate = this;
      requestUrl = url;
      request.execute(url, "mentions");
      
    }
  }
  
  // close virtual keyboard
  public void hideKeyboard(EditText e) {
    // Hides the soft keyboard by using the edit text's window token; called after results are
    // shown.
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // load gestures library as a view
    gestureOverlay = new GestureOverlayView(this);
    LayoutInflater inflater = getLayoutInflater();
    // The screen layout is wrapped in a GestureOverlayView so that swipes over the list reach
    // onGesturePerformed.
    View viewMain = inflater.inflate(R.layout.list_custom_with_searchbox, null);
    gestureOverlay.addView(viewMain);
    // Transparent strokes keep gestures from being drawn over the list.
    gestureOverlay.setGestureColor(Color.TRANSPARENT);
    gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
    gestureOverlay.addOnGesturePerformedListener(this);
    gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
    // If the gesture library fails to load, finish() is called, but the rest of onCreate still
    // runs.
    if (!gestureLibrary.load()) {
      finish();
    }
    setContentView(gestureOverlay);
    
    // Slide-up entry animation; onPause sets the matching exit.
    overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);
    
    imageLoader = new AQuery(this);
    
    listView = (ListView) findViewById(R.id.showPeopleList);
    listView.setVisibility(View.VISIBLE);
    progressBar = (ProgressBar) findViewById(R.id.progressbarSearch);
    progressBar.setVisibility(View.GONE);
    searchBox = (EditText) findViewById(R.id.SearchView);
    searchBox.setHint(context.getResources().getString(R.string.type_person_name_hint_text));
    clearButton = (ImageButton) findViewById(R.id.closeImageForSearch);
    clearButton.setVisibility(View.VISIBLE);
    
    searchBox.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change drops any pending timer first, so the search fires only once typing pauses.
        // Empty text clears the list. One or two characters only show the clear button. Three or
        // more start a new two-second timer. Example: typing a, n, n starts the timer at "ann";
        // adding "a" within two seconds cancels it and restarts, so only "anna" is searched.
        while (searchTimer != null) {
          searchTimer.cancel();
          searchTimer = null;
        }
        
        if (s.length() == 0) {
          if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
          }
          clearButton.setVisibility(View.INVISIBLE);
        } else if (s.length() > 2) {
          searchTimer = new SearchTimer(delayMillis, tickMillis);
          searchTimer.start();
        } else {
          clearButton.setVisibility(View.VISIBLE);
        }
      }
    });
    
    searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key cancels the pending timer and searches at once with the trimmed text, if
        // it is non-empty. The listener returns true for every action, which consumes it.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          
          while (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
          }
          
          String textClicked = searchBox.getText().toString().trim();
          if (textClicked.length() > 0) {
            search(searchBox.getText().toString().trim(), false);
          }
        }
        return true;
      }
    });
    
    clearButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Setting the empty text last fires onTextChanged with length 0, which clears the adapter.
        clearButton.setVisibility(View.INVISIBLE);
        EditText e = searchBox;
        e.setFocusable(true);
        e.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
        searchBox.setText("");
      }
    });
    
    
    // bring virtual keyboard
    searchBox.requestFocus();
    
    // get intent extras
    searchType = getIntent().getStringExtra("type");
    // charSearch is the initial query. It is inserted at the cursor and searched at once, without
    // the timer. The insertion also fires onTextChanged, which starts a timer for the same text
    // when it has three or more characters. Any exception from the insertion, such as a null text
    // would raise, is printed and onCreate goes on.
    String searchMessage = getIntent().getStringExtra("charSearch");
    
    
    String text = searchMessage;
    
    int start = searchBox.getSelectionStart();
    int end = searchBox.getSelectionEnd();
    try {
      searchBox.requestFocus();
      searchBox.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (searchMessage != null) {
      search(searchMessage, false);
    }
    
    // empty result text
    noResultView = (TextView) findViewById(R.id.noResultView);
    noResultView.setVisibility(View.GONE);
    noResultView.setText(context.getResources().getString(R.string.tibbr_cannot_find_any_matches_error_text));
    
    // set screen title
    titleView = (TextView) findViewById(R.id.screenTitle);
    
    // The title follows the mode; any type other than "hashtag", including none, means mentions.
    if (searchType != null && searchType.equalsIgnoreCase("hashtag")) {
      titleView.setText(context.getResources().getString(R.string.hashtag_title));
      
    } else {
      titleView.setText(context.getResources().getString(R.string.mentions_title));
    }
    
    // loading overlay
    loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
    
    // top header
    backButton = (ImageView) findViewById(R.id.menuBackActionBar);
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        
        finish();
      }
    });
    
    // list click handler
    listView.setOnItemClickListener(itemClickListener);
  }
  
  /**
   * Returns the tapped item with RESULT_OK as the extras id, username, type, isHashTag and
   * isScopePrivate, then closes the screen. Both branches send the same keys and differ only in
   * how username is formed.
   */
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      
      selectedItem = (ResultItem) parent.getAdapter().getItem(position);
      if (selectedItem != null) {
        if (selectedItem.isHashTag) {
          
          Intent returnIntent = new Intent();
          returnIntent.putExtra("id", selectedItem.id);
          // The tag without its "#": the composers keep or write the "#" themselves.
          returnIntent.putExtra("username", selectedItem.name.replaceFirst("^#", ""));
          returnIntent.putExtra("type", selectedItem.type);
          returnIntent.putExtra("isHashTag", selectedItem.isHashTag);
          returnIntent.putExtra("isScopePrivate", selectedItem.isScopePrivate);
          
          setResult(RESULT_OK, returnIntent);
          finish();
        } else {
          int userId = selectedItem.id;
          String username = selectedItem.name;
          Intent returnIntent = new Intent();
          returnIntent.putExtra("id", userId);
          returnIntent.putExtra("username", username);
          returnIntent.putExtra("type", selectedItem.type);
          returnIntent.putExtra("isHashTag", selectedItem.isHashTag);
          returnIntent.putExtra("isScopePrivate", selectedItem.isScopePrivate);
          setResult(RESULT_OK, returnIntent);
          
          finish();
        }
      }
    }
  };
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels a pending search so its timer cannot run search() after the activity is destroyed.
    while (searchTimer != null) {
      searchTimer.cancel();
      searchTimer = null;
    }
  }
  
  @Override
  public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
    
    ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
    
    // close the screen on a swipe gesture
    for (Prediction prediction : predictions) {
      // Only predictions that score above 1.0 and are named "swipe" (in any case) close the
      // screen.
      if (prediction.score > 1.0) {
        if (prediction.name.toString().equalsIgnoreCase("swipe")) {
          finish();
        }
      }
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // The exit animation reverses the entry slide; it is set on every pause, not only on finish.
    overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
  }
  
  /**
   * One-shot debounce timer; only onFinish does any work.
   */
  final class SearchTimer extends CountDownTimer {
    
    public SearchTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }
    
    @Override
    public void onFinish() {
      try {
        // Clears the field first so the next keystroke finds no timer to cancel. The search uses
        // the box text at finish time, not the text that started the timer.
        while (searchTimer != null) {
          searchTimer.cancel();
          searchTimer = null;
        }
      } catch (Exception e) {
      }
      search(searchBox.getText().toString().trim(), false);
      
    }
    
    @Override
    public void onTick(long millisUntilFinished) {
    }
  }
  
  /**
   * Processor for our search result text
   */
  private Handler handler = new Handler() {
    // Runs on the thread that created the activity, the main thread, so request callbacks post
    // here instead of touching views directly. Every message hides the progress bar first.
    @Override
    public void handleMessage(Message message) {
      super.handleMessage(message);
      
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      
      // Mention results: targets are appended to items, the list onRequestFinished just created,
      // and then a new adapter is built. Example: two targets give two rows and hide the no-match
      // text, while zero targets show that text and hide the list.
      if (message.what == resultsMessage) {
        if (targets != null) {
          if (targets.size() > 0) {
            
            for (int i = 0; i < targets.size(); i++) {
              
              // Mapping: fullName to name, profileImageUrl to imageUrl, login to type, firstName
              // to caption, lastName to detail and privateProfile to isScopePrivate; isHashTag is
              // false.
              ResultItem item = new ResultItem(targets.get(i).fullName, targets.get(i).profileImageUrl, targets.get(i).id,
                  targets.get(i).login, targets.get(i).firstName, targets.get(i).lastName, targets.get(i).privateProfile, false);
              items.add(item);
            }
            
            // show list and hide no results message
            noResultView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            
          } else {
            // show no results message and hide list
            noResultView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
          }
        }
        
        adapter = new ResultAdapter(context, items);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        hideKeyboard(searchBox);
      } else if (message.what == certificateErrorCode) {
        
        // The dialog buttons capture the activity. Yes reruns the current box text with useCache
        // set to true, and No logs out through stringUtils. The dialog cannot be cancelled without
        // choosing a button.
        final int errorCode = certificateErrorCode;
        final UIListWithSearch activity = UIListWithSearch.this;
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity.context);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(activity.context.getString(R.string.server_certificate_error_dialog_title));
        dialogBuilder.setMessage(activity.context.getString(R.string.server_certificate_error_dialog_message));
        
        dialogBuilder.setPositiveButton(activity.context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (errorCode == certificateErrorCode) {
              activity.search(activity.searchBox.getText().toString().trim(), true);
            }
            dialog.dismiss();
          }
        });
        
        dialogBuilder.setNegativeButton(activity.context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            
            stringUtils.logout(activity.context);
            dialog.dismiss();
          }
        });
        
        dialogBuilder.show();
        
      } else if (message.what == hashtagResultsMessage) {
        // The list is replaced only when there is at least one row; onRequestFinished adds the
        // typed query first, so any parsed hashtag response meets this.
        if (items != null && items.size() > 0) {
          
          adapter = new ResultAdapter(context, items);
          listView.setAdapter(adapter);
          adapter.notifyDataSetChanged();
          hideKeyboard(searchBox);
          // show list and hide no results message
          noResultView.setVisibility(View.GONE);
          listView.setVisibility(View.VISIBLE);
        }
      }
    }
  };
  
  @Override
  public void onRequestFailed(Object obj, IURLRequest request) {
    
    // Message 0 only hides the progress bar; the list keeps its last rows.
    handler.sendEmptyMessage(0);
    
    if (obj != null && request != null && request.getRequestTag() != null) {
      
      Exception e = (Exception) obj;
      // A failure whose message contains "No peer certificate", under either tag, opens the
      // certificate dialog; other failures show nothing more.
      if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate")
          && request.getRequestTag().equals("mentions")) {
        // Show popup asking for user selection
        handler.sendEmptyMessage(certificateErrorCode);
        
      } else if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate")
          && request.getRequestTag().equals("hashtag")) {
        // Show popup asking for user selection
        handler.sendEmptyMessage(certificateErrorCode);
      }
    }
    
  }
  
  @Override
  public void onRequestFinished(IURLRequest request) {
    // Only the most recent search updates the list; earlier responses are ignored.
    if (!request.getUrl().equals(requestUrl)) {
      // Example: searching "ann" and then "anna" gives two URLs; if "ann" answers last, its URL no
      // longer equals requestUrl and it is skipped.
      return;
    }
    JSONArray array = null;
    // items is replaced before parsing, so rows from an earlier response never mix in.
    items = new ArrayList<ResultItem>();
    if (request.getRequestTag().equalsIgnoreCase("mentions")) {
      
      targets = new ArrayList<User>();
      array = (JSONArray) request.getResponse().getBody();
      
      // Each element is read into a User, and absent or null fields keep their defaults ("" or
      // -1). An element that throws is logged and skipped, and the rest still load.
      for (int i = 0; i < array.length(); i++) {
        try {
          JSONObject obj = (JSONObject) array.get(i);
          
          String caption = "";
          int value = -1;
          String imgUrl = "";
          String type = "";
          String s = "";
          
          if (obj.isNull("caption")) {
            
          } else {
            caption = obj.getString("caption");
          }
          
          if (obj.isNull("value")) {
            
          } else {
            value = obj.getInt("value");
            
          }
          
          if (obj.isNull("image")) {
            
          } else {
            imgUrl = obj.getString("image");
          }
          
          if (obj.isNull("t")) {
            
          } else {
            
            type = obj.getString("t");
          }
          
          if (obj.isNull("s")) {
            
          } else {
            
            s = obj.getString("s");
          }
          
          boolean isScopePrivate = false;
          // Any "s" text containing "private" marks the target private.
          if (s != null && s.contains("private")) {
            
            isScopePrivate = true;
          }
          
          User u = new User();
          u.id = value;
          u.fullName = caption;
          u.profileImageUrl = imgUrl;
          u.login = type;
          u.fullName = caption;
          u.privateProfile = isScopePrivate;
          
          targets.add(u);
        } catch (Exception e) {
          e.printStackTrace();
          Log.e("for loop error", "json array");
        }
      }
      
      Message msg = new Message();
      msg.what = resultsMessage;
      handler.sendMessage(msg);
    } else if (request.getRequestTag().equalsIgnoreCase("hashtag")) {
      
      array = (JSONArray) request.getResponse().getBody();
      
      // The typed query always comes first, as a hashtag row with id -1 and no image, so it can be
      // picked even when the server has no match.
      ResultItem i = new ResultItem(lastQuery, null, -1, null, null, null, false, true);
      items.add(i);
      
      for (int j = 0; j < array.length(); j++) {
        try {
          JSONObject obj = (JSONObject) array.get(j);
          
          String caption = "";
          String value = "";
          String imgUrl = "";
          String type = "";
          
          if (obj.isNull("caption")) {
            
          } else {
            caption = obj.getString("caption");
          }
          
          if (obj.isNull("value")) {
            
          } else {
            value = obj.getString("value");
            
          }
          
          if (obj.isNull("image")) {
            
          } else {
            imgUrl = obj.getString("image");
          }
          
          if (obj.isNull("t")) {
            
          } else {
            
            type = obj.getString("t");
          }
          
          // if not equal to what the user typed, then create a result item
          if (caption != null && !caption.equalsIgnoreCase(lastQuery)) {
            
            // Suggestions equal to the typed query, ignoring case, are skipped so the query is not
            // listed twice. Each kept suggestion uses its caption as name, caption and detail, and
            // its value as type. Example: typing "java" with server captions "Java" and
            // "javascript" lists "java" and then "javascript".
            ResultItem itemHashtag = new ResultItem(caption, imgUrl, -1, value, caption, caption, false, true);
            items.add(itemHashtag);
          }
          
        } catch (Exception e) {
          e.printStackTrace();
          Log.e("for loop error", "json array");
        }
      }
      
      Message msg = new Message();
      msg.what = hashtagResultsMessage;
      handler.sendMessage(msg);
    }
  }
  
}
