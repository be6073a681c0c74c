/*
 * Lets the user add people, groups and subjects to an existing message on a tablet screen. Typing
 * more than two characters starts a countdown whose finish calls loadTargets; the response comes
 * back through onRequestFinished and reaches the views through the handler, which shows a result
 * list. Tapping a row adds a chip and appends to four index-aligned selection lists. The post
 * button joins their ids into one string and sends it by PUT to the message's add_subjects
 * endpoint. On success the static currentMessage is updated and the screen finishes; certificate
 * failures open a dialog that repeats the request or logs out.
 */
package com.tibco.tibbr.android.controllers.tablet;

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
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.SearchItem;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.SimpleGetRequest;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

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
 * Acts as the request delegate for both the target search and the add-subjects request.
 * onRequestFinished tells the two responses apart by request tag. The activity is also the
 * LayoutHolder handed to MessageListAdapter.
 */
public class UIAddToMessageTabletSubject
        extends Activity
        implements IRequestDelegate, LayoutHolder {
    /**
     * Debounce timer for the search field. A new instance starts on each qualifying text change,
     * and a search runs only when one of them reaches the end of its delay without being
     * cancelled.
     */
    final class SearchTimer
            extends CountDownTimer {
        public SearchTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public final void onFinish() {
            try
            {
                // Clears the shared reference so the next text change starts with no pending
                // timer. The loop body runs at most once because it nulls the field.
                while (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }
            } catch (Exception e) {
            }
            UIAddToMessageTabletSubject.this.searchField.getText().toString().trim();
            // Passes false so the search fetches a fresh response rather than a cached one.
            loadTargets(false);
        }

        /**
         * Ticks are ignored; only the end of the delay matters.
         */
        @Override
        public final void onTick(long millisUntilFinished) {}
    }

    /**
     * Handler code that closes the screen after a successful add; onRequestFinished sends it.
     */
    private final int finishCode = 11;
    private Context context = this;
    private View listRow;
    private RelativeLayout loadingContainer;
    private MessageListAdapter messageAdapter;
    private StaggeredGridView mainGrid;
    private ListView searchList;
    private EditText searchField;
    private ProgressBar searchProgress;
    private TextView titleView;
    private UIAddToMessageTabletSubject.BubbleAdapter bubbleAdapter;
    private FlowLayout bubbleLayout;
    private Drawable bubbleIcon;
    private View searchBubble;
    private Button bubbleButton;
    private BubbleViewHolder bubbleHolder;
    /**
     * Rows for the result list, rebuilt on each search response and read by the handler on code 9.
     * It holds padding rows as well as real results.
     */
    private ArrayList<SearchItem> searchResults;
    private SearchItem selectedItem;
    /**
     * Pending debounce timer, or null when none is running. It is cancelled on each text change
     * and in onDestroy.
     */
    SearchTimer searchTimer;
    /**
     * With these values a search fires 3000 ms after the last qualifying keystroke, and the 1000
     * ms ticks do nothing.
     */
    long searchDelay = 3000L;
    long searchInterval = 1000L;
    private TibbrUtils tibbrUtils;
    private String targetsUrl;
    private SimpleGetRequest targetsRequest;
    private String sourceView;
    private int messageId;
    /**
     * Static, and onCreate dereferences it, so it must be non-null before this activity starts.
     * Every holder of the same object sees the changes made here.
     */
    static Message2 currentMessage;
    private LinearLayout searchPanel;
    private AQuery imageLoader;
    private Button closeSearchButton;
    private ImageView cancelButton;
    private ImageView postButton;
    private LinearLayout listLayout;
    private String postTag;
    /**
     * selectedIds, selectedNames, selectedTypes and selectedSubtypes are parallel lists: entry i
     * of each describes the same chip. Every addition or removal must touch all four at the same
     * index.
     */
    ArrayList<String> selectedIds;
    /**
     * Static, so onCreate resets it for each new screen instead of carrying over a previous
     * screen's names.
     */
    static ArrayList<String> selectedNames;
    ArrayList<String> selectedTypes;
    static ArrayList<String> selectedSubtypes;
    /**
     * Comma-separated target ids built just before each add request. It is rebuilt from scratch
     * each time because the first element is assigned rather than appended.
     */
    private String subjectIds;
    private boolean confirmingPrivate;
    CheckBox shareCheckBox;
    /**
     * The original mentionText of currentMessage. It is held while the field is overwritten for
     * display and written back on success and in onDestroy.
     */
    private String savedMentionText;
    /**
     * Built while the activity is being constructed, so it runs messages on that thread's looper.
     * Request callbacks post codes here instead of touching views directly: 0 for a failure, 9 for
     * results ready, finishCode, and the two certificate retry codes.
     */
    private Handler handler =
            new Handler() {
                @Override
                public final void handleMessage(Message message) {
                    super.handleMessage(message);
                    // Every message, whatever its code, first hides the loading overlay shown
                    // during a post.
                    if (loadingContainer != null) {
                        loadingContainer.setVisibility(View.GONE);
                    }
                    if (message.what == 0) {
                        searchProgress.setVisibility(View.GONE);
                    }
                    if (message.what == 9) {
                        searchProgress.setVisibility(View.GONE);
                        if (!searchResults.isEmpty()) {
                            // Padding in onRequestFinished adds ten rows when there are ten or
                            // fewer real results and two otherwise, so a size above 10 means at
                            // least one real result. For example, three results give 13 rows and
                            // the list is shown; no results give exactly 10 and the toast appears.
                            if (searchResults.size() > 10) {
                                listLayout.setVisibility(View.VISIBLE);
                                searchPanel.setVisibility(View.VISIBLE);
                                searchPanel.bringToFront();
                                // A fresh adapter wraps the new list on each response. The list
                                // view is then sized to its content so the panel grows with the
                                // rows.
                                bubbleAdapter =
                                        new UIAddToMessageTabletSubject.BubbleAdapter(context,
                                                                                      searchResults);
                                searchList.setAdapter(bubbleAdapter);
                                TibbrUtils.setListViewHeightToContent(searchList);
                                bubbleAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.no_result_found_error_text), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (message.what == finishCode) {
                        finish();
                    } else if (message.what == 102) {
                        // 102 comes from a failed target search, and its dialog repeats the
                        // search.
                        showCertificateErrorDialog(102);
                    } else if (message.what == certRetryOneCode) {
                        // certRetryOneCode comes from a failed add request, and its dialog repeats
                        // the PUT.
                        showCertificateErrorDialog(certRetryOneCode);
                    }
                }
            };
    /**
     * Both retry codes are compile-time constants, so the handler above can compare against them
     * even though they are declared after it.
     */
    private final int certRetryOneCode = 101;
    private final int certRetryTwoCode = 102;

    /**
     * Back unwinds one layer at a time: an open result list first, then a visible loading overlay,
     * and only then the activity itself.
     */
    @Override
    public void onBackPressed() {
        if (listLayout.getVisibility() == View.VISIBLE) {
            listLayout.setVisibility(View.GONE);
            searchPanel.setVisibility(View.GONE);
        } else if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        } else {
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Sets up the views, loads the target message, and wires the search, selection and post
     * listeners. No network call starts here.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.tablet_screen_addto_message_subject);
        imageLoader = new AQuery(context);
        // Slide-up entrance; onPause sets the matching exit animation.
        overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);
        searchList = (ListView)findViewById(R.id.searchListView);
        bubbleLayout = (FlowLayout)findViewById(R.id.SelectedBubbleLayout);
        // The search field lives in a separate bubble view that is added as a child of the chip
        // layout, so it sits after the chosen chips.
        searchBubble = LayoutInflater.from(context).inflate(R.layout.view_search_bubble, null);
        searchField = (EditText)searchBubble.findViewById(R.id.search);
        searchProgress = (ProgressBar)searchBubble.findViewById(R.id.progressbarSearch);
        searchPanel = ((LinearLayout)findViewById(R.id.closeSearch));
        closeSearchButton = ((Button)searchPanel.findViewById(R.id.closeSearchButton));
        cancelButton = ((ImageView)findViewById(R.id.cancelButton));
        postButton = ((ImageView)findViewById(R.id.postButton));
        listLayout = ((LinearLayout)findViewById(R.id.listlayout));
        loadingContainer = ((RelativeLayout)findViewById(R.id.loadingContainer));
        mainGrid = ((StaggeredGridView)findViewById(R.id.mainContainer));
        shareCheckBox = ((CheckBox)findViewById(R.id.sharemessageCheckBox));
        // Both extras are read without a check, so the launching intent must carry an extras
        // bundle. messageId is the key into AdjustableViews.messagesById.
        this.sourceView = getIntent().getExtras().getString("fromview");
        this.messageId = getIntent().getExtras().getInt("messageId");
        if (this.sourceView != null) {
            // Only the message-view-holder source loads the message here. For any other source,
            // currentMessage keeps whatever static value it already held.
            if (this.sourceView.equalsIgnoreCase("MESSAGEVIEWHOLDER")) {
                currentMessage = (Message2)AdjustableViews.messagesById.get(this.messageId);
            } else if (this.sourceView.equalsIgnoreCase("MESSAGEBUNDLEHELPER")) {}
        }
        // All four selection lists start empty for each new screen, including the two static ones.
        selectedIds = new ArrayList();
        selectedNames = new ArrayList();
        selectedTypes = new ArrayList();
        selectedSubtypes = new ArrayList();
        bubbleLayout.addView(searchBubble);
        tibbrUtils = new TibbrUtils(context);
        cancelButton.setVisibility(View.VISIBLE);
        postButton.setVisibility(View.VISIBLE);
        postTag = "UIADDTOMESSAGEPOST";
        listRow = getLayoutInflater().inflate(R.layout.list_row_messages_new, null);
        ArrayList<Message2> messageObjects = new ArrayList();
        messageAdapter = new MessageListAdapter(context, R.layout.tablet_row_message_detail,
                                                messageObjects, -1, this);
        messageAdapter.messageKey = "loadMessages";
        messageAdapter.requestDelegate = this;
        messageAdapter.setNotifyOnChange(true);
        // Saves the original mentionText, then swaps in the display mode for the adapter and sets
        // hidden, so the value can be restored later.
        savedMentionText = currentMessage.mentionText;
        currentMessage.mentionText = "HORIZONTALLARGE";
        currentMessage.hidden = true;
        // The grid adapter holds only this one message, marked as selected.
        messageAdapter.selectedMessage = currentMessage;
        messageAdapter.addMessage(currentMessage);
        mainGrid.setAdapter(messageAdapter);
        messageAdapter.notifyDataSetChanged();
        titleView = ((TextView)findViewById(R.id.screen_title_textView_reply));
        titleView.setText(context.getResources().getString(R.string.add_to_post_title));
        shareCheckBox.setEnabled(true);
        // The share option is offered only for private messages, where it starts checked. For
        // public messages it is hidden and unchecked, so ids are sent without the .p suffix.
        if (currentMessage.privateMessage) {
            shareCheckBox.setVisibility(View.VISIBLE);
            shareCheckBox.setChecked(true);
        } else {
            shareCheckBox.setVisibility(View.GONE);
            shareCheckBox.setChecked(false);
        }
        searchField.setHint(context.getResources().getString(R.string.type_person_or_subject_name_hint_text));


        // Cycling focus on touch and returning false lets the EditText still handle the touch
        // itself.
        searchField.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public final boolean onTouch(View arg0, MotionEvent arg1) {
                                               UIAddToMessageTabletSubject.this.searchField.clearFocus();
                                               UIAddToMessageTabletSubject.this.searchField.requestFocus();
                                               return false;
                                           }
                                       });

        searchField.addTextChangedListener(new TextWatcher() {
                                               @Override
                                               public final void afterTextChanged(Editable arg0) {}

                                               @Override
                                               public final void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                                               @Override
                                               public final void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                                                   // Any pending search is cancelled on every change,
                                                   // so only the last edit can start one.
                                                   while (searchTimer != null) {
                                                       searchTimer.cancel();
                                                       searchTimer = null;
                                                   }
                                                   // Emptying the field hides and clears the current
                                                   // results. The null check covers the case where no
                                                   // search has returned yet.
                                                   if (arg0.length() == 0) {
                                                       if (bubbleAdapter != null) {
                                                           listLayout.setVisibility(View.GONE);
                                                           bubbleAdapter.clear();
                                                           bubbleAdapter.notifyDataSetChanged();
                                                           searchPanel.setVisibility(View.GONE);
                                                       }



                                                   }

                                                   // Search only after a short pause once more than two characters are typed
                                                   if (arg0.length() > 2) {
                                                       // Example: typing "abc" starts a timer, and typing
                                                       // "abcd" a second later cancels it and starts
                                                       // another, so one search runs about three seconds
                                                       // after the last keystroke. Text of one or two
                                                       // characters only cancels the pending search.
                                                       searchTimer = new SearchTimer(searchDelay, searchInterval);
                                                       searchTimer.start();
                                                   }
                                               }


                                           });

        // Row taps go to DrawerItemClickListener, which turns a result into a chip.
        searchList.setOnItemClickListener(new DrawerItemClickListener());
        // Tapping anywhere in the chip area moves input focus to the search field and opens the
        // keyboard.
        bubbleLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public final void onClick(View arg2) {
                                                UIAddToMessageTabletSubject.this.searchField.clearFocus();
                                                TibbrUtils.showKeyboard(UIAddToMessageTabletSubject.this.context, UIAddToMessageTabletSubject.this.searchField);
                                            }
                                        });
        // Closing the panel clears the text, which also runs the text watcher with empty text. The
        // adapter exists here because the panel only becomes visible after a search response has
        // created it.
        closeSearchButton.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public final void onClick(View arg2) {
                                                     listLayout.setVisibility(View.GONE);
                                                     searchField.setText("");
                                                     bubbleAdapter.clear();
                                                     bubbleAdapter.notifyDataSetChanged();
                                                     searchPanel.setVisibility(View.GONE);
                                                 }
                                             });

        cancelButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public final void onClick(View arg0) {
                                                // Hides the keyboard before leaving without sending
                                                // anything.
                                                TibbrUtils.hideKeyboard(context, searchField);
                                                finish();
                                            }
                                        });
        // Posting requires at least one chip. A private message with sharing unchecked asks for
        // confirmation first; otherwise the request is built and sent at once.
        postButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public final void onClick(View arg0) {
                                              if (selectedIds.size() > 0) {
                                                  if (currentMessage.privateMessage && !shareCheckBox.isChecked()) {
                                                      // The dialog's OK button performs the same
                                                      // build-and-send as the direct path, while Cancel
                                                      // only dismisses it.
                                                      AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context);
                                                      confirmDialog.setTitle("");
                                                      confirmDialog.setMessage(context.getResources().getString(R.string.on_select_private_subject_text));
                                                      confirmDialog.setNeutralButton(context.getResources().getString(R.string.ok_button),
                                                                                     new DialogInterface.OnClickListener()
                                                          {
                                                                  @Override
                                                                  public final void onClick(DialogInterface dialog, int arg1) {
                                                                      UIAddToMessageTabletSubject.this.confirmingPrivate = false;
                                                                      if (loadingContainer != null) {
                                                                          // The loading overlay covers the screen until the
                                                                          // handler hides it on success or failure.
                                                                          loadingContainer.setVisibility(View.VISIBLE);
                                                                          loadingContainer.bringToFront();
                                                                      }
                                                                      // With sharing on, every id whose type is not g gets
                                                                      // a .p suffix, and group ids are sent as they are.
                                                                      if (shareCheckBox.isChecked()) {
                                                                          boolean isFirst = true;
                                                                          for (int i = 0; i < selectedIds.size(); i++) {
                                                                              if (isFirst) {
                                                                                  if (selectedTypes.get(i).equalsIgnoreCase("g")) {
                                                                                      subjectIds = selectedIds.get(i);
                                                                                  } else {
                                                                                      subjectIds = (selectedIds.get(i) + ".p");
                                                                                  }
                                                                                  isFirst =
                                                                                          !isFirst;
                                                                              } else if (selectedTypes.get(i).equalsIgnoreCase("g")) {
                                                                                  subjectIds += "," + selectedIds.get(i);
                                                                              } else {
                                                                                  subjectIds += "," + selectedIds.get(i) + ".p";
                                                                              }
                                                                          }
                                                                      } else {
                                                                          // With sharing off, the ids are joined as they are,
                                                                          // whatever their type.
                                                                          boolean isFirst = true;
                                                                          for (int i = 0; i < selectedIds.size(); i++) {
                                                                              if (isFirst) {
                                                                                  subjectIds = selectedIds.get(i);
                                                                                  isFirst =
                                                                                          !isFirst;
                                                                              } else {
                                                                                  subjectIds += "," + selectedIds.get(i);
                                                                              }
                                                                          }

                                                                      }


                                                                      List<NameValuePair> parameters = new ArrayList();
                                                                      // The PUT goes to the message's add_subjects
                                                                      // endpoint with the list in params[subject_ids]. It
                                                                      // is tagged with addToPeopleSuccessAction so
                                                                      // onRequestFinished and onRequestFailed can
                                                                      // recognise it.
                                                                      String postURL = TibbrUtils.buildFullUrl("/messages/" + currentMessage.id + "/add_subjects.json");
                                                                      parameters.add(new BasicNameValuePair("params[subject_ids]", subjectIds));
                                                                      FormSubmitTask postSubmitTask = new FormSubmitTask(context);
                                                                      postSubmitTask.cacheable = false;
                                                                      postSubmitTask.httpMethod = "PUT";
                                                                      postSubmitTask.delegate = UIAddToMessageTabletSubject.this;
                                                                      postSubmitTask.execute(postURL, parameters, AppConstants.addToPeopleSuccessAction);
                                                                  }
                                                              });
                                                      confirmDialog.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),
                                                                                      new DialogInterface.OnClickListener()
                                                          {
                                                                  @Override
                                                                  public final void onClick(DialogInterface dialog, int arg1) {
                                                                      dialog.dismiss();
                                                                  }
                                                              });
                                                      confirmDialog.show();
                                                  } else {
                                                      // Direct path, used when the message is public or
                                                      // sharing is checked. It matches the OK branch of
                                                      // the confirm dialog.
                                                      if (loadingContainer != null) {
                                                          loadingContainer.setVisibility(View.VISIBLE);
                                                          loadingContainer.bringToFront();
                                                      }
                                                      if (shareCheckBox.isChecked()) {
                                                          boolean isFirst = true;
                                                          // Example: ids 12 (type s) and 7 (type g) give
                                                          // "12.p,7" with sharing on and "12,7" with it off.
                                                          for (int i = 0; i < selectedIds.size(); i++) {
                                                              if (isFirst) {
                                                                  if (selectedTypes.get(i).equalsIgnoreCase("g")) {
                                                                      subjectIds = selectedIds.get(i);
                                                                  } else {
                                                                      subjectIds = (selectedIds.get(i) + ".p");
                                                                  }
                                                                  isFirst =
                                                                          !isFirst;
                                                              } else if (selectedTypes.get(i).equalsIgnoreCase("g")) {
                                                                  subjectIds += "," + selectedIds.get(i);
                                                              } else {
                                                                  subjectIds += "," + selectedIds.get(i) + ".p";
                                                              }
                                                          }
                                                      } else {
                                                          boolean isFirst = true;
                                                          for (int i = 0; i < selectedIds.size(); i++) {
                                                              if (isFirst) {
                                                                  subjectIds = selectedIds.get(i);
                                                                  isFirst =
                                                                          !isFirst;
                                                              } else {
                                                                  subjectIds += "," + selectedIds.get(i);
                                                              }
                                                          }

                                                      }


                                                      List<NameValuePair> parameters = new ArrayList();
                                                      String postURL = TibbrUtils.buildFullUrl("/messages/" + currentMessage.id + "/add_subjects.json");
                                                      parameters.add(new BasicNameValuePair("params[subject_ids]", subjectIds));
                                                      FormSubmitTask postSubmitTask = new FormSubmitTask(context);
                                                      // cacheable is off here; the certificate retry path
                                                      // sends the same request with it on.
                                                      postSubmitTask.cacheable = false;
                                                      postSubmitTask.httpMethod = "PUT";
                                                      postSubmitTask.delegate = UIAddToMessageTabletSubject.this;
                                                      postSubmitTask.execute(postURL, parameters, AppConstants.addToPeopleSuccessAction);
                                                  }
                                              } else {
                                                  // Nothing is sent when the selection is empty.
                                                  Toast.makeText(context, context.getResources().getString(R.string.choose_from_list_error_text), Toast.LENGTH_SHORT).show();
                                              }
                                          }
                                      });
    }

    /**
     * Turns a tapped search row into a chip and records it in the four parallel lists.
     */
    private class DrawerItemClickListener
            implements AdapterView.OnItemClickListener {
        private DrawerItemClickListener() {}

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // selectedItem is also written by getView while rows are drawn, so it is read from the
            // adapter here before use.
            selectedItem = ((SearchItem)parent.getAdapter().getItem(position));
            // An id that is already chosen is ignored, so each target appears only once in the
            // lists.
            if (selectedIds.contains(selectedItem.value)) {
                return;
            }
            // Placeholder rows cannot be selected
            if (selectedItem.image.equalsIgnoreCase("ab12")) {
                return;
            }


            // Clearing the text also cancels any pending search through the text watcher.
            searchField.setText("");
            searchPanel.setVisibility(View.GONE);
            // The row values are copied into finals so the chip's remove listener keeps its own id
            // after selectedItem changes.
            final String tempName = selectedItem.caption;
            final String tempValue = selectedItem.value;
            final String tempType = selectedItem.type;
            final String tempsubType = selectedItem.subtype;
            final View bvc = LayoutInflater.from(context).inflate(R.layout.view_selection_button, null);
            bubbleButton = ((Button)bvc.findViewById(R.id.res));
            bubbleButton.setVisibility(View.VISIBLE);
            bubbleButton.setText("  " + tempName + "  ");
            // Icon by type: u is a person, s is a subject with private and protected variants
            // chosen by subtype, and g is a group. Any other type keeps the icon left in
            // bubbleIcon by the previous chip.
            if (tempType.equalsIgnoreCase("u")) {
                bubbleIcon = context.getResources().getDrawable(R.drawable.ic_person_postto);
            } else if (tempType.equalsIgnoreCase("s")) {
                if (tempsubType.equalsIgnoreCase("private")) {
                    bubbleIcon = context.getResources().getDrawable(R.drawable.ic_privatesubject_post_to);
                } else if (tempsubType.equalsIgnoreCase("protected")) {
                    bubbleIcon = context.getResources().getDrawable(R.drawable.ic_protectedsubject_post_to);
                } else {
                    bubbleIcon = context.getResources().getDrawable(R.drawable.ic_subject_postto);
                }
            } else if (tempType.equalsIgnoreCase("g")) {
                bubbleIcon = context.getResources().getDrawable(R.drawable.ic_group_postto);
            }
            // The close icon is drawn at the right end of the chip, which removes the target when
            // tapped.
            Drawable xImage = context.getResources().getDrawable(R.drawable.ic_close2x);



            bubbleButton.setCompoundDrawablesWithIntrinsicBounds(bubbleIcon, null, xImage, null);
            // Removing and re-adding the search bubble places it after the new chip, so the field
            // stays last in the flow.
            bubbleLayout.removeView(searchBubble);
            bubbleLayout.addView(bvc);
            bubbleLayout.addView(searchBubble);
            // Tapping a chip removes its entry from the lists and hides the chip view.
            bubbleButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View arg0) {
                                                    // Each list removes the entry at this chip's index,
                                                    // found by its id, so the lists stay aligned.
                                                    int index = selectedIds.indexOf(tempValue);
                                                    // A negative index means the id is no longer listed,
                                                    // and then nothing is removed.
                                                    if (index >= 0) {
                                                        selectedNames.remove(index);
                                                        selectedIds.remove(index);
                                                        selectedTypes.remove(index);
                                                        selectedSubtypes.remove(index);
                                                    }
                                                    // After removal, the share checkbox is re-enabled if
                                                    // no targets remain, or if a user remains and no
                                                    // subject does. While any subject is still chosen it
                                                    // stays unchecked and disabled.
                                                    if ((currentMessage.privateMessage) &&
                                                        (selectedIds.isEmpty())) {
                                                        UIAddToMessageTabletSubject.this.shareCheckBox.setEnabled(true);
                                                    } else if ((currentMessage != null) && (currentMessage.privateMessage) &&
                                                               (UIAddToMessageTabletSubject.this.selectedTypes.contains("s"))) {
                                                        UIAddToMessageTabletSubject.this.shareCheckBox.setChecked(false);
                                                        UIAddToMessageTabletSubject.this.shareCheckBox.setEnabled(false);
                                                    } else if ((currentMessage != null) && (currentMessage.privateMessage) &&
                                                               (UIAddToMessageTabletSubject.this.selectedTypes.contains("u"))) {
                                                        UIAddToMessageTabletSubject.this.shareCheckBox.setEnabled(true);
                                                    }
                                                    // The chip is hidden rather than removed from the
                                                    // layout.
                                                    arg0.setVisibility(View.GONE);
                                                }
                                            });
            searchField.setFocusableInTouchMode(true);
            searchField.requestFocus();
            // All four lists grow together, so index i matches across them.
            selectedIds.add(selectedItem.value);
            selectedNames.add(selectedItem.caption);
            selectedTypes.add(selectedItem.type);
            selectedSubtypes.add(selectedItem.subtype);
            // The result list is closed and emptied after each pick, so choosing another target
            // needs a new search.
            listLayout.setVisibility(View.GONE);
            bubbleAdapter.clear();
            searchField.requestFocus();
            searchField.setFocusable(true);
            searchField.setFocusableInTouchMode(true);
            bubbleAdapter.notifyDataSetChanged();
            // Adding any subject to a private message turns sharing off and locks the checkbox.
            if ((currentMessage != null) && (currentMessage.privateMessage) &&
                (selectedTypes.contains("s"))) {
                UIAddToMessageTabletSubject.this.shareCheckBox.setChecked(false);
                UIAddToMessageTabletSubject.this.shareCheckBox.setEnabled(false);
            }
        }
    }

    /**
     * LayoutHolder methods: this screen supplies no container and never reports itself empty.
     */
    @Override
    public final RelativeLayout getContainer() {
        return null;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    /**
     * Builds the query for list_message_targets. It asks for postable users and subjects only, the
     * first ten of each, matching the trimmed search text, and excludes targets the message
     * already reaches.
     */
    private String buildSearchUrl(String url) {
        // loadTargets passes a URL that already ends in ?, so nothing is added in that case.
        if (!url.endsWith("?")) {
            url = url + "?";
        }
        List<NameValuePair> UIParameters = new LinkedList();
        UIParameters.add(new BasicNameValuePair("params[users_filters][only_postable]", "true"));
        // Targets already on the message are excluded: custom subjects by subject id, and anything
        // else by user id.
        ArrayList<Subject2> postedToIds = currentMessage.subjects;
        for (int i = 0; i < postedToIds.size(); i++) {
            Subject2 tempSubject = postedToIds.get(i);
            if (tempSubject.stype.equals("custom")) {
                UIParameters.add(new BasicNameValuePair("params[subjects_filters][exclude_id][]", Integer.toString(tempSubject.id)));
            } else {
                UIParameters.add(new BasicNameValuePair("params[users_filters][exclude_id][]", Integer.toString(tempSubject.userId)));
            }
        }
        // The search text is encoded here and again by URLEncodedUtils.format, and the final
        // URLDecoder.decode undoes one layer. Brackets in the keys therefore come out literal
        // while the text stays encoded once. For example, "a b" becomes a+b, then a%2Bb, then a+b
        // again.
        UIParameters.add(new BasicNameValuePair("params[users_filters][search_str]", URLEncoder.encode(searchField.getText().toString().trim())));
        UIParameters.add(new BasicNameValuePair("params[subjects_filters][only_postable]", "true"));
        UIParameters.add(new BasicNameValuePair("params[users_filters][page]", "1"));
        UIParameters.add(new BasicNameValuePair("params[users_filters][per_page]", "10"));
        UIParameters.add(new BasicNameValuePair("params[subjects_filters][page]", "1"));
        UIParameters.add(new BasicNameValuePair("params[subjects_filters][per_page]", "10"));
        UIParameters.add(new BasicNameValuePair("params[subjects_filters][search_str]", URLEncoder.encode(searchField.getText().toString().trim())));
        UIParameters.add(new BasicNameValuePair("params[value_type]", "login"));
        String query = URLEncodedUtils.format(UIParameters, "utf-8");

        return URLDecoder.decode(url + query);
    }

    /**
     * Draws search rows as a name plus an avatar; padding rows get a blank name and no image
     * request.
     */
    public final class BubbleAdapter extends ArrayAdapter<SearchItem> {
        public ArrayList<SearchItem> items;

        public BubbleAdapter(Context context, ArrayList<SearchItem> arrayList) {
            super(context,
                  R.layout.list_row_bubble_post_section, arrayList);
            items = arrayList;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // A view holder is attached only when a row view is first inflated. Recycled views
                // reuse it through their tag.
                LayoutInflater vi = (LayoutInflater)context.getSystemService("layout_inflater");

                v = vi.inflate(R.layout.list_row_bubble_post_section, null);

                UIAddToMessageTabletSubject.BubbleViewHolder holder = new UIAddToMessageTabletSubject.BubbleViewHolder();
                holder.nameView = ((TextView)v.findViewById(R.id.bubbleName));
                holder.imageView = ((ImageView)v.findViewById(R.id.bubbleImage));

                v.setTag(holder);
            }

            // This writes the activity's selectedItem and bubbleHolder fields, so the click
            // listener takes its item from the adapter rather than from these fields.
            selectedItem = items.get(position);
            if (selectedItem != null) {
                bubbleHolder = ((UIAddToMessageTabletSubject.BubbleViewHolder)v.getTag());
                if (bubbleHolder.nameView != null) {
                    bubbleHolder.nameView.setText(selectedItem.caption);
                }
                if (bubbleHolder.subtitleView != null) {
                    bubbleHolder.subtitleView.setText(selectedItem.value);
                }
                // A per-row AQuery is derived from the shared loader for the view being reused.
                AQuery imgLoader = imageLoader.recycle(convertView);

                // The missing-person drawable is decoded on every call. It is passed both as the
                // preset shown while the avatar loads and as the fallback resource, with memory
                // and file caching on.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_missing_people_image_medium);
                // Padding rows carry the marker image value and skip loading, so they show
                // whatever the layout holds.
                if (!selectedItem.image.equalsIgnoreCase("ab12")) {
                    imgLoader.id(bubbleHolder.imageView).image(TibbrUtils.buildFullUrl(selectedItem.image), true, true, 0, R.drawable.ic_missing_people_image_medium, bitmap, 0);
                }
            }








            return v;
        }
    }

    /**
     * Starts the target search for the logged-in user; the response arrives in onRequestFinished
     * under the tag unknownUserList. useCache is false for typed searches and true when retrying
     * after a certificate prompt.
     */
    public final void loadTargets(boolean useCache) {
        targetsUrl = buildSearchUrl(TibbrUtils.buildFullUrl("/users/" + AppSettings.getLoggedInUserId() + "/list_message_targets.json?"));


        // The progress bar stays visible until the handler receives code 0 or 9.
        searchProgress.setVisibility(View.VISIBLE);
        targetsRequest = new SimpleGetRequest(context);
        targetsRequest.useCache = useCache;
        targetsRequest.delegate = this;
        targetsRequest.execute(targetsUrl, "unknownUserList");
    }

    /**
     * Row view holder; getView looks up only nameView and imageView.
     */
    public final class BubbleViewHolder {
        TextView nameView;
        TextView subtitleView;
        ImageView imageView;

        public BubbleViewHolder() {}
    }

    /**
     * Asks in a dialog that back cannot dismiss whether to continue after a certificate error. Yes
     * repeats the failed request chosen by code, and No logs out.
     */
    public final void showCertificateErrorDialog(final int code) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(false);
        alert.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
        alert.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
        alert.setPositiveButton(context.getString(R.string.yes_button),
                                new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    // For 102 the search is repeated, this time allowing a cached response.
                    if (code == 102) {
                        UIAddToMessageTabletSubject.this.searchField.getText().toString().trim();
                        loadTargets(true);
                    } else if (code == 101) {
                        if (loadingContainer != null) {
                            loadingContainer.setVisibility(View.VISIBLE);
                            loadingContainer.bringToFront();
                        }
                        // Uses the same id rules as the post button: .p on non-group ids when
                        // sharing is on.
                        if (shareCheckBox.isChecked()) {
                            boolean isFirst = true;
                            for (int i = 0; i < selectedIds.size(); i++) {
                                if (isFirst) {
                                    if (selectedTypes.get(i).equalsIgnoreCase("g")) {
                                        subjectIds = selectedIds.get(i);
                                    } else {
                                        subjectIds = (selectedIds.get(i) + ".p");
                                    }
                                    isFirst =
                                            !isFirst;
                                } else if (selectedTypes.get(i).equalsIgnoreCase("g")) {
                                    subjectIds += "," + selectedIds.get(i);
                                } else {
                                    subjectIds += "," + selectedIds.get(i) + ".p";
                                }
                            }
                        } else {
                            boolean isFirst = true;
                            for (int i = 0; i < selectedIds.size(); i++) {
                                if (isFirst) {
                                    subjectIds = selectedIds.get(i);
                                    isFirst =
                                            !isFirst;
                                } else {
                                    subjectIds += "," + selectedIds.get(i);
                                }
                            }

                        }

                        List<NameValuePair> parameters = new ArrayList();
                        String postURL = TibbrUtils.buildFullUrl("/messages/" + currentMessage.id + "/add_subjects.json");
                        parameters.add(new BasicNameValuePair("params[subject_ids]", subjectIds));
                        FormSubmitTask postSubmitTask = new FormSubmitTask(context);
                        postSubmitTask.cacheable = true;
                        postSubmitTask.httpMethod = "PUT";
                        postSubmitTask.delegate = UIAddToMessageTabletSubject.this;
                        postSubmitTask.execute(postURL, parameters, AppConstants.addToPeopleSuccessAction);
                    }
                    dialog.dismiss();
                }
            });
        alert.setNegativeButton(context.getString(R.string.no_text_button),
                                new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    // Declining logs the user out through TibbrUtils.
                    tibbrUtils.logout(context);
                    dialog.dismiss();
                }
            });
        alert.show();
    }

    /**
     * Busy state is shown through the loading overlay and the progress bar instead, so this does
     * nothing.
     */
    @Override
    public final void setBusy(boolean isBusy) {}

    /**
     * Handles both request kinds, told apart by tag. View changes are passed to the handler.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
        Message msg = new Message();
        if (request.getRequestTag().equalsIgnoreCase("unknownUserList")) {
            searchResults = new ArrayList();
            // The search response body is expected to be a JSON array of target objects.
            JSONArray jArray = (JSONArray)request.getResponse().getBody();
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject json = (JSONObject)jArray.get(i);
                    String tempCaption = "";
                    String tempValue = "";
                    String tempImage = "";
                    String tempType = "";
                    String tempsubType = "";
                    // Missing or null fields become empty strings; the keys t and s hold the type
                    // and subtype.
                    tempCaption =
                            (json.isNull("caption") ?
                             "" : json.getString("caption"));
                    tempValue =
                            (json.isNull("value") ? "" :
                             json.getString("value"));
                    tempImage =
                            (json.isNull("image") ? "" :
                             json.getString("image"));
                    tempType =
                            (json.isNull("t") ? "" : json.getString("t"));
                    tempsubType =
                            (json.isNull("s") ? "" : json.getString("s"));
                    // Targets that are already chosen are left out of the results.
                    if (!selectedIds.contains(tempValue)) {
                        SearchItem tempSearchItem = new SearchItem(tempCaption, tempValue, tempImage, tempType, tempsubType);
                        searchResults.add(tempSearchItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("for loop error", "json array");
                }
            }


            // Pad the results with placeholder rows
            if (searchResults.size() <= 10) {
                // Adds ten padding rows when there are ten or fewer real results and two
                // otherwise. The handler relies on this to tell an empty search from a non-empty
                // one.
                for (int i = 0; i < 10; i++) {
                    SearchItem tempSearchItem = new SearchItem("", "", "ab12", "", "");
                    searchResults.add(tempSearchItem);
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    SearchItem tempSearchItem = new SearchItem("", "", "ab12", "", "");
                    searchResults.add(tempSearchItem);
                }
            }



            // Code 9 makes the handler show either the list or the no-results toast.
            msg.what = 9;
            handler.sendMessage(msg);
        } else if (request.getRequestTag().equalsIgnoreCase(AppConstants.addToPeopleSuccessAction)) {
            // The body is parsed as a message, and its actions, subjects and privacy are copied
            // into the shared currentMessage so every holder of it sees the new targets.
            JSONObject response = (JSONObject)request.getResponse().getBody();
            Message2 tempMessage = new Message2(response, context);
            currentMessage.actions = tempMessage.actions;
            currentMessage.subjects = tempMessage.subjects;
            currentMessage.privateMessage = tempMessage.privateMessage;
            // The saved mentionText is restored before leaving.
            currentMessage.mentionText = savedMentionText;
            // Broadcasts an intent with the wall fragment's action name, then asks the handler to
            // finish the screen.
            Intent intent = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");




            sendBroadcast(intent);
            msg.what = finishCode;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRequestFailed(Object errorResponse, IURLRequest request) {
        // Code 0 is sent on every failure, hiding the progress bar and the loading overlay.
        handler.sendEmptyMessage(0);
        if ((errorResponse != null) && (request != null) &&
            (request.getRequestTag() != null)) {
            // errorResponse is cast to Exception, so callers must pass one. Only a message
            // containing "No peer certificate" leads to a retry prompt, and the tag picks which
            // request to repeat; other failures only hide the indicators.
            Exception error = (Exception)errorResponse;
            if ((error != null) && (error.getMessage() != null) &&
                (error.getMessage().contains("No peer certificate")) &&
                (request.getRequestTag().equals(AppConstants.addToPeopleSuccessAction))) {
                handler.sendEmptyMessage(certRetryOneCode);
            } else if ((error != null) && (error.getMessage() != null) &&
                       (error.getMessage().contains("No peer certificate")) &&
                       (request.getRequestTag().equals("unknownUserList"))) {
                handler.sendEmptyMessage(102);
            }
        }
    }


    /**
     * Deletes a directory tree depth first: files directly, subdirectories by recursion, then the
     * directory itself. Only the final delete decides the result.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] children = fileOrDirectory.listFiles();
            if (children == null) {
                return true;
            }
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                if (child.isDirectory())
                    deleteRecursive(child);
                else
                    child.delete();
            }
        }
        return fileOrDirectory.delete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps a search from firing after the screen is gone.
        while (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        try {
            // Removes the tibbrTemp folder on external storage; any error is printed and ignored.
            File appdir = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
            if (appdir.exists()) {
                deleteRecursive(appdir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores the shared message's mentionText for the case where the screen closes without a
        // successful add.
        currentMessage.mentionText = savedMentionText;
    }

    @Override
    protected void onPause() {
        // Sets the closing animation that reverses the slide-up used in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
        super.onPause();
    }
}
