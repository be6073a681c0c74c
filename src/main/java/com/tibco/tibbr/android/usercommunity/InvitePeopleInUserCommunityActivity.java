/*
 * Runs a screen for inviting people into a user community. Members are found through a delayed
 * search: typing more than two characters starts a SearchTimer, which calls getUnknownUsers when
 * it runs out. The reply reaches onRequestFinished, which posts to messageHandler so the result
 * list is filled. Tapping a row adds a removable bubble and records the item in the selected
 * lists. External addresses come from a comma- or semicolon-separated field and from a contact
 * picker whose result arrives in onActivityResult. sendInvitations joins everything into one
 * request; success shows a toast and finishes, and a "No peer certificate" failure opens a dialog
 * that either retries or logs out.
 */
package com.tibco.tibbr.android.usercommunity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.SearchItem;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the delegate for both request types, so onRequestFinished and onRequestFailed
 * tell them apart by the tags "unknownUserList" and "inviteExternalPeople".
 */
public class InvitePeopleInUserCommunityActivity extends FragmentActivity implements INetChecker, IRequestDelegate {

  ProgressBar                   searchProgress;
  SearchTimer                   searchTimer          = null;
  /**
   * Wait after the last keystroke before a search starts; each new keystroke cancels the pending
   * timer, so only a 3-second pause triggers a request.
   */
  long                          searchDelayMillis    = 3000;
  String                        requestUrl;
  ContactFetchController               communityRequest;
  TibbrUtils                    uiUtils;
  private com.androidquery.AQuery  rowImageLoader;
  /**
   * Because these three lists are static, their contents belong to the class and outlive any one
   * activity instance; selectedEmails, by contrast, is per instance.
   */
  static ArrayList<String>      selectedTokens       = new ArrayList<String>();
  static ArrayList<String>      selectedKinds        = new ArrayList<String>();
  static ArrayList<String>      selectedNames        = new ArrayList<String>();
  /**
   * Holds the values of picked search rows. It is used to skip already-chosen results, to cap
   * searching at 10 picks, and to build the internal email parameters.
   */
  ArrayList<String>             selectedEmails       = new ArrayList<String>();
  /**
   * Replaced wholesale on each contact-picker result; every entry's email is sent as an external
   * address.
   */
  ArrayList<ParcelableContactData>   phoneContacts;
  long                          searchTickMillis     = 1000;
  private final int             modeNone             = 1;
  private final int             modeTyped            = 2;
  private final int             modeContacts         = 3;
  private final int             messageInvited       = 4;
  /**
   * Must match the check in onActivityResult, or picked contacts are ignored.
   */
  private final int             requestCodeContacts  = 100;
  /**
   * Used only as a Message.what code that routes a certificate failure to the dialog.
   */
  private int                   messageCertificateError = 99900;
  @SuppressLint("HandlerLeak")
  Handler                       messageHandler       = new Handler() {
                                                       @Override
                                                       public final void handleMessage(Message message) {
                                                         if (message.what == messageInvited) {
                                                           Toast.makeText(context, getResources().getString(R.string.peopleInvitedSuccessfully), Toast.LENGTH_LONG).show();
                                                           finish();
                                                         }
                                                         // search results are ready
                                                         if (message.what == 9) {
                                                           searchProgress.setVisibility(View.GONE);
                                                           if (!searchResults.isEmpty()) {
                                                             // Because onRequestFinished pads the list, the size
                                                             // exceeds 10 whenever at least one real match
                                                             // exists. For example, 0 matches plus 10 padding
                                                             // rows gives 10, which shows the toast; 3 matches
                                                             // plus 10 gives 13, which shows the list.
                                                             if (searchResults.size() > 10) {
                                                               resultListLayout.setVisibility(View.VISIBLE);
                                                               hideKeyboard(searchEditText);
                                                               searchAdapter = new SearchResultAdapter(context, searchResults);
                                                               searchResultList.setAdapter(searchAdapter);
                                                               // Sizes the ListView to its rows, so every row is
                                                               // laid out at once.
                                                               TibbrUtils.setListViewHeightToContent(searchResultList);
                                                               searchAdapter.notifyDataSetChanged();
                                                             }
                                                             else {
                                                               Toast.makeText(context, context.getResources().getString(R.string.no_result_found_error_text), Toast.LENGTH_SHORT).show();
                                                             }
                                                           }
                                                         }
                                                         else if (message.what == messageCertificateError) {
                                                           showServerCertificateErrorDialog(messageCertificateError);
                                                         }
                                                       }
                                                     };
  private SearchResultAdapter   searchAdapter;
  private SearchItem            currentItem;
  private ViewHolder            currentHolder;
  private ArrayList<SearchItem> searchResults;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == requestCodeContacts && resultCode == RESULT_OK) {
      if (data.hasExtra("CONTACTS_DATA")) {
        // Clears the previous picks so the strip shows only the latest selection.
        if (contactContainer != null) {
          contactContainer.removeAllViews();
        }
        phoneContacts = data.getParcelableArrayListExtra("CONTACTS_DATA");
        if (phoneContacts != null && phoneContacts.size() > 0) {
          contactScrollView.setVisibility(View.VISIBLE);
          selectedContactLabel.setVisibility(View.VISIBLE);
          RelativeLayout customContactLayout;
          TextView name;
          ImageView img;
          for (int i = 0; i < phoneContacts.size(); i++) {
            ParcelableContactData aData = phoneContacts.get(i);
            customContactLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.selected_phonecontact_layout, null);
            name = (TextView) customContactLayout.findViewById(R.id.phoneContactName);
            img = (ImageView) customContactLayout.findViewById(R.id.phoneContactImage);
            // Shows the primary and secondary names joined by one space; a contact without a photo
            // gets the default people image.
            name.setText(aData.contact.primaryName + " " + aData.contact.secondaryName);
            if (aData.contact.photo != null) {
              img.setImageBitmap(aData.contact.photo);
            }
            else {
              img.setImageResource(R.drawable.ic_missing_people_image_medium);
            }
            contactContainer.addView(customContactLayout);
          }
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private ImageView    backButton;
  FlowLayout           bubbleLayout;
  private EditText     searchEditText;
  private View         searchBubbleView;
  private TextView     titleView;
  private TextView     inviteButton;
  private EditText     externalEmailEdit;
  private EditText     inviteMessageEdit;
  private Button       selectContactButton;
  private TextView     selectedContactLabel;
  private Button       bubbleButton;
  private ListView     searchResultList;
  private LinearLayout resultListLayout;
  private LinearLayout contactContainer;
  private HorizontalScrollView contactScrollView;
  Context              context;
  View                 rootView;
  ProgressDialog       progressDialog;
  private int          inputMode;
  private com.androidquery.AQuery contactImageLoader;

  /**
   * Requests focus first, since the input method shows the keyboard only for a focused view.
   * SHOW_FORCED keeps it open until it is explicitly hidden.
   */
  public final void showKeyboard(final EditText edittext) {
    edittext.setFocusable(true);
    edittext.requestFocus();
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(edittext, InputMethodManager.SHOW_FORCED);
  }

  public final void hideKeyboard(final EditText editText) {
    // The window token comes from the given field, so the field must be attached to a window for
    // the call to act.
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }

  // replaces every space with '+'
  private static String encodeSpaces(String s) {
    // An empty string returns empty; a null argument throws a NullPointerException on s.length().
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      if (s.charAt(i) == ' ') {
        sb.append("+");
      }
      else
        sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  /**
   * Required by INetChecker; this screen does nothing when a network check reports back.
   */
  @Override
  public final void onNetworkChecked(Object result) {

  }

  /**
   * sslEnabled is false on the first attempt and true when the certificate dialog retries. The
   * query starts with base_community_url, then adds internal emails, typed and picked external
   * emails, and the message, each value URL-encoded. For example, selected a@x and typed "b@y; c@z"
   * add "&params[emails][]=a%40x&params[external_emails][]=b%40y&params[external_emails][]=c%40z".
   */
  public final void sendInvitations(boolean sslEnabled) {
    hideKeyboard(externalEmailEdit);
    // The dialog is shown before validation, so the branch with nothing to invite must dismiss it
    // again.
    progressDialog = ProgressDialog.show(context, null, getResources().getString(R.string.InvitingPeopleInCommunity), true);
    String url = TibbrUtils.buildFullUrl(ApiUrls.buildInviteToCommunityUrl(AppSettings.getLoggedInUserId()));
    String baseUrl = "params[base_community_url]=" + "https://" + AppSettings.getHomeServer() + "/tibbr";
    String message = inviteMessageEdit.getText().toString();
    String externalEmails = externalEmailEdit.getText().toString();
    String emails = "";
    if (selectedEmails != null && selectedEmails.size() > 0) {
      Iterator<String> iterator = selectedEmails.iterator();
      while (iterator.hasNext()) {
        emails += "&params[emails][]=" + URLEncoder.encode(iterator.next());
      }
    }
    String extEmails = "";
    if (externalEmails != null && !externalEmails.equalsIgnoreCase("")) {
      // The split is on ';' or ','. For example, "b@y; c@z" gives two parts, trimmed to "b@y" and
      // "c@z". A trailing separator such as "b@y;" yields only one part, because String.split
      // drops trailing empty strings.
      String[] emailsdata = externalEmails.split(";|\\,");
      int len = emailsdata.length;
      for (int i = 0; i < len; i++) {
        extEmails += "&params[external_emails][]=" + URLEncoder.encode(emailsdata[i].trim());
      }
    }
    if (phoneContacts != null) {
      Iterator<ParcelableContactData> iterator = phoneContacts.iterator();
      while (iterator.hasNext()) {
        extEmails += "&params[external_emails][]=" + URLEncoder.encode(iterator.next().contact.email);
      }
    }
    // The message is optional; without it no recommendation_text parameter is added.
    if (message != null && !message.equalsIgnoreCase("")) {
      message = "&params[recommendation_text]=" + URLEncoder.encode(message);
    }
    else {
      message = "";
    }
    String postData = baseUrl;

    if (emails != null && !emails.equalsIgnoreCase("")) {
      postData += emails;
    }
    if (extEmails != null && !extEmails.equalsIgnoreCase("")) {
      postData += extEmails;
    }
    if (message != null && !message.equalsIgnoreCase("")) {
      postData += message;
    }
    // A typed message alone is not sent: if no internal or external address was collected, the
    // user gets a toast and no request is made.
    if (emails.equalsIgnoreCase("") && extEmails.equalsIgnoreCase("")) {
      Toast.makeText(context, getResources().getString(R.string.NoPeopleToInvited), Toast.LENGTH_LONG).show();
      progressDialog.dismiss();

    }
    else {
      AppFetchTask task = new AppFetchTask(context, this);
      // False on the first tap; true only when the user accepts the retry in the certificate
      // dialog.
      task.sslEnabled = sslEnabled;
      task.delegate = this;

      // The tag is checked in onRequestFinished and onRequestFailed to route the outcome of this
      // request.
      task.execute(url+postData, "inviteExternalPeople");
    }
  }

  /**
   * Cached row views for SearchResultAdapter; each row's tag holds one ViewHolder, so findViewById
   * runs only when the row is inflated.
   */
  public final class ViewHolder {
    TextView  nameText;
    TextView  emailText;
    ImageView imageView;
  }

  public final class SearchResultAdapter extends ArrayAdapter<SearchItem> {
    public ArrayList<SearchItem> items;
    public SearchResultAdapter(Context context, ArrayList<SearchItem> items) {
      super(context, R.layout.list_row_bubble_post_section, items);
      this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.list_row_bubble_post_section, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.nameText = (TextView) v.findViewById(R.id.bubbleName);
        viewHolder.imageView = (ImageView) v.findViewById(R.id.bubbleImage);
        v.setTag(viewHolder);
      }
      currentItem = items.get(position);
      if (currentItem != null) {
        currentHolder = (ViewHolder) v.getTag();
        if (currentHolder.nameText != null) {
          currentHolder.nameText.setText(currentItem.caption);
        }
        if (currentHolder.emailText != null) {

          currentHolder.emailText.setText(currentItem.value);
        }
        // recycle ties the loader to the reused row, so a late image for an earlier item does not
        // land in it.
        com.androidquery.AQuery rowLoader = rowImageLoader.recycle(convertView);
        Bitmap defaultBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_missing_people_image_medium);
        if (!currentItem.image.equalsIgnoreCase("ab12")) {
          // Loads the full image URL with both caching flags on and uses the missing-people
          // drawable and its decoded bitmap as fallback and preset while loading or on failure.
          rowLoader.id(currentHolder.imageView).image(
              TibbrUtils.buildFullUrl(currentItem.image),
              true,
              true,
              0, R.drawable.ic_missing_people_image_medium, defaultBmp, 0);
        }
      }
      return v;
    }
  }

  private Drawable closeIcon;

  /**
   * Only onFinish does work; ticks are ignored. A timer is created by the search field's text
   * watcher and cancelled by the next keystroke.
   */
  final class SearchTimer extends CountDownTimer {
    public SearchTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
      boolean gotstop = false;
      // The loop runs once: both the success path and the catch set gotstop, so any exception from
      // cancel is ignored and the search still runs.
      while (gotstop != true) {
        try {
          searchTimer.cancel();
          searchTimer = null;
          gotstop = true;
        }
        catch (Exception e) {
          gotstop = true;
        }
      }
      // Searches with the text as it is when the timer ends, trimmed, not the text that started
      // the timer.
      String name = searchEditText.getText().toString().trim();
      getUnknownUsers(name);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    context = this;
    rowImageLoader = new com.androidquery.AQuery(this);
    contactImageLoader = new com.androidquery.AQuery(context);
    uiUtils = new TibbrUtils(context);
    rootView = getLayoutInflater().inflate(R.layout.invitepeople_user_community_activity_layout, null);
    setContentView(rootView);
    titleView = (TextView) rootView.findViewById(R.id.screenTitle);
    titleView.setText(context.getResources().getString(R.string.InvitePeopleTitle));
    backButton = (ImageView) rootView.findViewById(R.id.menuBackActionBar);
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismisses an open progress dialog before finishing so it does not stay attached to a
        // closing activity.
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        finish();
      }
    });
    inviteButton = (TextView) rootView.findViewById(R.id.invitePeopleInCommunity);
    inviteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Stops when no network is active; sendInvitations itself does no connectivity check.
        if (activeNetInfo == null) {
          Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
        }
        else {
          sendInvitations(false);
        }
      }
    });
    bubbleLayout = (FlowLayout) rootView.findViewById(R.id.SelectedBubbleLayout);
    selectedContactLabel = (TextView) rootView.findViewById(R.id.SelectedContactTextView);
    contactScrollView = (HorizontalScrollView) rootView.findViewById(R.id.phoneContactScrollContainer);
    contactContainer = (LinearLayout) contactScrollView.findViewById(R.id.innerLayout);
    externalEmailEdit = (EditText) rootView.findViewById(R.id.externalEmailAddressEditText);
    // Warns once for every separated entry past the tenth; for example, 12 entries separated by
    // ';' give two toasts each time the text changes. It only warns: the entries are still sent.
    externalEmailEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String externalEmails = s.toString();
        String[] emailsdata = externalEmails.split(";|\\,");
        int len = emailsdata.length;
        int emailCount = 0;
        for (int i = 0; i < len; i++) {
          emailCount += 1;
          emailsdata[i].trim();
          if (emailCount > 10) {
            Toast.makeText(InvitePeopleInUserCommunityActivity.this, getResources()
                .getString(R.string.UserCommunityExternalEmailCountErrorText), Toast.LENGTH_LONG).show();
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    inviteMessageEdit = (EditText) rootView.findViewById(R.id.inviteMessageEditText);
    selectContactButton = (Button) rootView.findViewById(R.id.selectFromContactButton);
    selectContactButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker's result comes back in onActivityResult under the "CONTACTS_DATA" extra with
        // requestCodeContacts.
        Intent intContacts = new Intent(InvitePeopleInUserCommunityActivity.this, UserCommunityContactPickerActivity.class);
        startActivityForResult(intContacts, requestCodeContacts);
      }
    });
    RelativeLayout textLayout = (RelativeLayout) rootView.findViewById(R.id.flowlayout);
    textLayout.setVisibility(View.VISIBLE);
    // The search field lives in its own inflated view, which is kept as the last child of the
    // bubble layout so chosen names sit before it.
    searchBubbleView = LayoutInflater.from(context).inflate(R.layout.view_search_bubble, null);
    searchEditText = (EditText) searchBubbleView.findViewById(R.id.search);
    searchEditText.setHint(R.string.UserCommunityInvitePeopleHintText);
    bubbleLayout = (FlowLayout) rootView.findViewById(R.id.SelectedBubbleLayout);
    bubbleLayout.setVisibility(View.VISIBLE);
    searchResultList = (ListView) rootView.findViewById(R.id.bubbleSearch);
    searchResultList.setVisibility(View.VISIBLE);
    resultListLayout = (LinearLayout) rootView.findViewById(R.id.listlayout);
    searchProgress = (ProgressBar) searchBubbleView.findViewById(R.id.progressbarSearch);
    searchProgress.setVisibility(View.GONE);
    searchEditText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.requestFocus();
        showKeyboard(searchEditText);
        // Returns false so the field's normal touch handling, such as cursor placement, still
        // runs.
        return false;
      }
    });
    bubbleLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchEditText.requestFocus();
        showKeyboard(searchEditText);
      }
    });
    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // Cancels any pending search so only the most recent pause in typing produces a request.
        while (searchTimer != null) {
          searchTimer.cancel();
          searchTimer = null;
        }
        // Emptying the field hides and clears the current results.
        if (sequence.length() == 0 && searchAdapter != null) {
          resultListLayout.setVisibility(View.GONE);
          searchAdapter.clear();
          searchAdapter.notifyDataSetChanged();
        }
        // A search starts only after three or more characters, and only while fewer than 10 people
        // are picked; otherwise a limit toast is shown.
        if (sequence.length() > 2) {
            if(selectedEmails.size() < 10){
              searchTimer = new SearchTimer(searchDelayMillis, searchTickMillis);
              searchTimer.start();
            }else{
              Toast.makeText(InvitePeopleInUserCommunityActivity.this, getResources()
                  .getString(R.string.UserCommunityInternalEmailCountErrorText), Toast.LENGTH_LONG).show();
            }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int i, int j, int k) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    bubbleLayout.addView(searchBubbleView);
    searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
        currentItem = (SearchItem) parent.getAdapter().getItem(arg2);
        // Ignores rows already picked and the padding rows marked "ab12". The search text is
        // cleared first, which also cancels any pending timer through the text watcher.
        if (!selectedEmails.contains(currentItem.value) && !currentItem.image.equalsIgnoreCase("ab12")) {
          searchEditText.setText("");
          InvitePeopleInUserCommunityActivity activity = InvitePeopleInUserCommunityActivity.this;
          final String name = currentItem.caption;
          final String email = currentItem.value;
          final String token = currentItem.type;
          final String kind = currentItem.subtype;
          View view1 = LayoutInflater.from(activity.context).inflate(R.layout.view_selection_button, null);
          activity.bubbleButton = (Button) view1.findViewById(R.id.res);
          activity.bubbleButton.setVisibility(android.view.View.VISIBLE);
          activity.bubbleButton.setText("  " + name + "  ");
          Drawable drawableRight = activity.context.getResources().getDrawable(R.drawable.ic_close2x);
          activity.bubbleButton.setCompoundDrawablesWithIntrinsicBounds(activity.closeIcon, null, drawableRight, null);
          // Removing and re-adding the search view keeps it after the new bubble.
          activity.bubbleLayout.removeView(activity.searchBubbleView);
          activity.bubbleLayout.addView(view1);
          activity.bubbleLayout.addView(activity.searchBubbleView);
          // Removal deletes each value's first match from the four lists and only hides the
          // bubble; the view stays in the layout.
          activity.bubbleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              selectedNames.remove(name);
              selectedEmails.remove(email);
              selectedTokens.remove(token);
              selectedKinds.remove(kind);
              v.setVisibility(View.GONE);
            }
          });
          if (activity.inputMode != modeTyped) {
            activity.searchEditText.setFocusableInTouchMode(true);
            activity.searchEditText.requestFocus();
          }
          else {
            activity.searchEditText.setFocusable(false);
            activity.searchEditText.setFocusableInTouchMode(false);
          }
          // The four lists grow together, one entry per pick, but are only read by value, not by
          // shared index.
          selectedEmails.add(currentItem.value);
          selectedNames.add(currentItem.caption);
          selectedTokens.add(currentItem.type);
          selectedKinds.add(currentItem.subtype);
          resultListLayout.setVisibility(View.GONE);
          searchAdapter.clear();
          searchEditText.requestFocus();
          searchEditText.setFocusable(true);
          searchEditText.setFocusableInTouchMode(true);
          searchAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  @Override
  public void onRequestFailed(Object data, IURLRequest request){
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if(data != null && request != null && request.getRequestTag() != null){
      Exception ref = null;
      if (data != null) {
        ref = (Exception) data;
      }
      if (ref != null && ref.getMessage() != null) {
        if (ref.getMessage().contains("No peer certificate")) {
          if (request.getRequestTag().equals("inviteExternalPeople")) {
            messageHandler.sendEmptyMessage(messageCertificateError);
          }
        }
      }
    }
  }

  @Override
  public void onRequestFinished(IURLRequest response) {
    int i;
    Message message = new Message();
    if (response.getRequestTag().equalsIgnoreCase("unknownUserList")) {
      searchResults = new ArrayList<SearchItem>();
      JSONArray jsonArray = (JSONArray) response.getResponse().getBody();
      for (i = 0; i < jsonArray.length(); i++) {
        String emailId = "";
        String name = "";
        String key = "";
        String kind = "";
        String image = "";
        try {
          JSONObject node = (JSONObject) jsonArray.get(i);
          if (!node.isNull("caption")) {
            name = node.getString("caption");
          }
          if (!node.isNull("value")) {
            emailId = node.getString("value");
          }
          if (!node.isNull("image")) {
            image = node.getString("image");
          }
          if (!node.isNull("t")) {
            key = node.getString("t");
          }
          if (!node.isNull("s")) {
            kind = node.getString("s");
          }
          if (!selectedEmails.contains(emailId)) {
            SearchItem item = new SearchItem(name, emailId, image, key, kind);
            searchResults.add(item);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          Log.e("for loop error", "json array");
        }
      }
      // pad the list with placeholder rows
      if (searchResults.size() <= 10) {
        for (int j = 0; j < 10; j++) {
          SearchItem item = new SearchItem("", "", "ab12", "", "");
          searchResults.add(item);
        }
      }
      else {
        for (int j = 0; j < 2; j++) {
          SearchItem item = new SearchItem("", "", "ab12", "", "");
          searchResults.add(item);
        }
      }
      // UI changes go through the handler with code 9, which hides the spinner and shows or
      // rejects the list.
      message.what = 9;
      messageHandler.sendMessage(message);
    }
    else if (response.getRequestTag().equalsIgnoreCase("inviteExternalPeople")) {
      messageHandler.sendEmptyMessage(messageInvited);
      progressDialog.dismiss();
    }
  }

  private void getUnknownUsers(String name) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    if (activeNetInfo == null) {
      Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
    }
    else {
      // Builds the search URL from the home server plus the user-list path for the logged-in user
      // and the typed name; the spinner stays visible until message 9 hides it.
      requestUrl = "https://" + AppSettings.getHomeServer() + "/tibbr";
      requestUrl += ApiUrls.buildListUsersUrl(AppSettings.getLoggedInUserId(), name);
      searchProgress.setVisibility(View.VISIBLE);
      communityRequest = new ContactFetchController(context);
      communityRequest.useSsl = false;
      communityRequest.delegate = this;
      communityRequest.execute(requestUrl, "unknownUserList");
    }
  }

  /**
   * Non-cancelable, so the user must choose: Yes repeats the whole invite with sslEnabled true,
   * which shows a new progress dialog; No logs the user out through TibbrUtils.
   */
  private void showServerCertificateErrorDialog(final int message) {
    final InvitePeopleInUserCommunityActivity activity = this;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
    builder.setCancelable(false);
    builder.setTitle(activity.context.getString(R.string.server_certificate_error_dialog_title));
    builder.setMessage(activity.context.getString(R.string.server_certificate_error_dialog_message));
    builder.setPositiveButton(activity.context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.sendInvitations(true);
      }
    }
        );
    builder.setNegativeButton(activity.context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        activity.uiUtils.logout(activity.context);
        dialog.dismiss();
      }
    }
        );
    builder.show();
  }
}
