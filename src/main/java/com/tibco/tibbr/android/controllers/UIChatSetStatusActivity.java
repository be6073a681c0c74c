/*
 * Lets the user pick a chat status from a resource list or type a custom one, saves it to the
 * logged-in user's profile with a PUT request, and shows the outcome. Each choice sets
 * currentStatus and calls postStatus. The request callbacks send statusHandler message 1 on
 * success or 0 on failure. On success the status is stored in AppSettings, displayed, checked in
 * the list and passed to the bound connection service's login; on failure currentStatus reverts to
 * the stored value. The binding made in onCreate is released in onDestroy.
 */
package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.chat.ConnectionService;
import com.tibco.tibbr.android.chat.IConnectionService;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.PutRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class UIChatSetStatusActivity extends ListActivity implements IRequestDelegate {
  Context context;
  TextView currentStatusText;
  LinearLayout statusContainer;
  ListView statusList;
  String[] statusOptions;
  /**
   * Pending status: set before each post and reset from AppSettings on failure, so it can differ
   * from the saved status while a request runs.
   */
  String currentStatus = "";
  ArrayAdapter<String> statusAdapter;
  TextView clearStatusText;
  ImageView backButton;
  String errorMessage;
  TibbrUtils chatService;
  /** The running chat service, bound in onCreate: a saved status also goes out as the XMPP presence. */
  IConnectionService connectionService;
  /**
   * Result of bindService with flags 0, which binds without starting the service; onDestroy
   * unbinds only when this is true.
   */
  boolean chatBound;
  /**
   * connectionService stays null until the service connects and after it disconnects; the success
   * path checks for null before use.
   */
  ServiceConnection chatConnection = new ServiceConnection () {
    @Override
    public void onServiceConnected (ComponentName name, IBinder service) {
      connectionService = IConnectionService.Stub.asInterface (service);
    }

    @Override
    public void onServiceDisconnected (ComponentName name) {
      connectionService = null;
    }
  };

  Handler statusHandler = new Handler () {
    @Override
    public void handleMessage (Message msg) {
      if (msg.what == 1) { //our post went through, adjust the status and list accordingly
        AppSettings.setStatusMessage (UIChatSetStatusActivity.this.currentStatus);
        UIChatSetStatusActivity.this.currentStatusText.setText (
            AppSettings.getStatusMessage ());
        selectCurrentStatus ();
        try {
          if (connectionService != null) {
            // Passes the new status, with "available" for the other two arguments.
            connectionService.login (currentStatus, "available", "available");
          }
        } catch (Exception e) {
          e.printStackTrace ();
        }
      }
      else if (msg.what == 0) {
        UIChatSetStatusActivity.this.currentStatus =
            AppSettings.getStatusMessage ();
        selectCurrentStatus ();
        // A toast appears only when onRequestFailed left a non-blank errorMessage.
        if (UIChatSetStatusActivity.this.errorMessage != null
            && UIChatSetStatusActivity.this.errorMessage.trim ().length () > 0) {
          Toast.makeText (UIChatSetStatusActivity.this.context,
              UIChatSetStatusActivity.this.errorMessage, Toast.LENGTH_SHORT).show ();
        }
      }
    }
  };

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    setContentView (R.layout.activity_uichat_set_status);
    LinearLayout screenTitleLayout = (LinearLayout)this.findViewById (R.id.screenTitleBar);
    screenTitleLayout.bringToFront ();
    TextView screenTitleText =
        (TextView)screenTitleLayout.findViewById (R.id.screen_title_textView);
    screenTitleText.setText (R.string.status_text);
    backButton = (ImageView)screenTitleLayout.findViewById (R.id.menuBackActionBar);
    backButton.setVisibility (View.VISIBLE);
    backButton.setOnClickListener (new View.OnClickListener () {
      @Override
      public void onClick (View v) {
        finish ();
      }
    });
    // The application context goes to TibbrUtils and the request model; the dialog and list
    // adapter use the activity itself.
    this.context = getApplicationContext ();
    chatService = new TibbrUtils (context);
    chatBound = bindService (new Intent (this, ConnectionService.class), chatConnection, 0);
    currentStatusText = (TextView)findViewById (R.id.currentStatusText);
    currentStatusText.setText (AppSettings.getStatusMessage ());
    statusList = getListView ();
    statusList.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
    statusOptions = getResources ().getStringArray (R.array.status_list);
    currentStatus = AppSettings.getStatusMessage ();
    statusAdapter =
        new ArrayAdapter<String> (this, android.R.layout.simple_list_item_checked, statusOptions);
    setListAdapter (statusAdapter);
    selectCurrentStatus ();
    statusContainer = (LinearLayout)findViewById (R.id.changeStatusContainer);
    statusContainer.setOnClickListener (new View.OnClickListener () {
      @Override
      public void onClick (View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder (UIChatSetStatusActivity.this);
        alert.setTitle (getResources ().getString (R.string.status_text));
        final EditText input = new EditText (UIChatSetStatusActivity.this);
        // The dialog starts from the saved status, not from a pending one.
        input.setText (AppSettings.getStatusMessage ());
        alert.setView (input);
        alert.setPositiveButton (
            getResources ().getString (R.string.save_button),
            new DialogInterface.OnClickListener () {
              public void onClick (DialogInterface dialog, int whichButton) {
                updateStatus (input.getText ().toString ());
              }
            });
        alert.setNegativeButton (
            getResources ().getString (R.string.cancel_text_button),
            new DialogInterface.OnClickListener () {
              public void onClick (DialogInterface dialog, int whichButton) {
                // Canceled.
              }
            });
        alert.create ().show ();
      }
    });
    clearStatusText = (TextView)findViewById (R.id.clearStatusText);
    clearStatusText.setOnClickListener (new View.OnClickListener () {
      @Override
      public void onClick (View v) {
        // Posts an empty status; after a successful save selectCurrentStatus unchecks every row,
        // since a blank status matches none.
        updateStatus ("");
      }
    });
  }

  /**
   * Select our current status.
   */
  private void selectCurrentStatus () {
    // Checks the one row whose text equals currentStatus ignoring case and unchecks the rest. A
    // null or blank status, or a custom status not in status_list, leaves no row checked.
    for (int i = 0; i < statusAdapter.getCount (); i++) {
      if (this.currentStatus != null && this.currentStatus.trim ().length () > 0
          && this.currentStatus.equalsIgnoreCase (statusAdapter.getItem (i))) {
        statusList.setItemChecked (i, true);
      }
      else {
        statusList.setItemChecked (i, false);
      }
    }
  }

  /**
   * Set the status and post it.
   *
   * @param status
   *          the status
   */
  private void updateStatus (String status) {
    this.currentStatus = status;
    postStatus ();
  }

  /**
   * Post the status.
   */
  void postStatus () {
    // Sends the field "[user[status_message]]" to the logged-in user's URL with caching off; the
    // answer comes back through onRequestFinished or onRequestFailed.
    PutRequestModel userModel = new PutRequestModel (this.context);
    userModel.useCache = false;
    userModel.delegate = this;
    List params = new ArrayList ();
    String userURL =
        TibbrUtils.buildFullUrl (ApiUrls.buildLoggedInUserUrl (AppSettings
            .getLoggedInUserId ()));
    params.add (new BasicNameValuePair ("[user[status_message]]", this.currentStatus));
    userModel.execute (userURL, params);
  }

  @Override
  public void onListItemClick (ListView l, View v, int position, long id) {
    // Keeps the row's current checked state; the final checks are set by selectCurrentStatus once
    // the request answers.
    l.setItemChecked (position, l.isItemChecked (position));
    this.currentStatus = statusOptions[position];
    postStatus ();
  }

  @Override
  protected void onDestroy () {
    if (chatBound) {
      unbindService (chatConnection);
    }
    super.onDestroy ();
  }

  @Override
  public void onRequestFinished (IURLRequest request) {
    this.statusHandler.sendEmptyMessage (1);
  }

  @Override
  public void onRequestFailed (Object result, IURLRequest request) {
    // Expects an Exception or null; a null result leaves any earlier errorMessage in place.
    Exception errorReturned = (Exception)result;
    if (errorReturned != null) {
      this.errorMessage = errorReturned.getLocalizedMessage ();
    }
    this.statusHandler.sendEmptyMessage (0);
  }
}
