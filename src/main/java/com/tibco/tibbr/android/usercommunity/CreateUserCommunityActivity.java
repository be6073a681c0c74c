/*
 * Screen where the user enters a community name and subdomain, has the subdomain checked, and then
 * creates the community. Moving focus out of a non-empty URL field starts a validation request;
 * the create button starts a creation request only after a successful validation. Both requests
 * report back through onRequestFinished or onRequestFailed, which tell them apart by tag and post
 * messages to messageHandler. The handler updates the success and error icons, and after a
 * creation it opens the redirect screen and adds the host to the stored set of user communities. A
 * close broadcast finishes the screen; its receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.tibco.tibbr.android.usercommunity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.HashSet;
import java.util.Set;
import com.tibco.tibbr.android.utilities.AppConstants;

public class CreateUserCommunityActivity extends FragmentActivity implements INetChecker, IRequestDelegate {
    private View rootView;
    private ImageView backButton;
    private TextView titleText;
    private TextView createButton;
    private ImageView successIcon;
    private ImageView errorIcon;
    private TextView errorText;    
    /**
     * Text of the most recent failure from either request; it is shown under the URL field and
     * reused by the create button's toast.
     */
    private String errorMessage;
    private final int MSG_URL_INVALID = 1;
    private final int MSG_URL_VALID = 2;
    private final int MSG_CREATED = 3;
    private final int MSG_EXTRA = 100;
    
    boolean urlValid = false;
    EditText communityNameEdit;
    EditText communityUrlEdit; 

    ProgressDialog progressDialog;
    /**
     * Set to this activity in onCreate and used for toasts, dialogs and system services.
     */
    Context context; 
    
    private TibbrUtils communityHelper;
    
    /**
     * Finishes this screen when the close action registered in onCreate is received.
     */
    private BroadcastReceiver closeReceiver= new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }       
    };

    @SuppressLint("HandlerLeak")
	Handler messageHandler =  new Handler() {
        @Override
        public void handleMessage(Message message) {
            if(message.what == MSG_URL_INVALID){
                // urlValid gates the create button; a validation clears it as it starts, and its result sets it.
                urlValid = false;
                errorText.setText(errorMessage);
                successIcon.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                errorIcon.setVisibility(View.VISIBLE);
            }

            if(message.what == MSG_URL_VALID){
                urlValid = true;
                errorText.setVisibility(View.GONE);
                errorIcon.setVisibility(View.GONE);
                successIcon.setVisibility(View.VISIBLE);
            }
            
            // Opens the redirect screen with the submitted URL and name, then copies the stored
            // community set, adds the host extracted from the URL and writes the whole set back;
            // this screen itself stays open.
            if(message.what == MSG_CREATED){
                Toast.makeText(context, getResources().getString(R.string.CommunityCreated), Toast.LENGTH_LONG).show();
                Intent i = new Intent(context, UICommunitiesRedirectScreen.class);
                i.putExtra("guid", communityUrl);
                i.putExtra("name", communityName);
                context.startActivity(i);
                Set<String> communities = new HashSet<String>(AppSettings.getUserCommunitiesSet());
                communities.add(TibbrUtils.extractHost(communityUrl));
                AppSettings.setUserCommunitiesSet(communities);
            }                
        }
    };
    
    // hides the soft keyboard for the given field
    public final void hideKeyboard(EditText editText)
    {
        // The keyboard is hidden by the given field's window token with no flags.
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
    }
        
    /**
     * Captured when creation starts so the MSG_CREATED handling uses the values that were
     * submitted, even if the fields are edited later.
     */
    String communityUrl;
    String communityName;
    
    @Override
    public final void onNetworkChecked(Object response) {
    }

    /**
     * Places the typed text, untrimmed, between the configured protocol prefix and domain suffix,
     * which are the same two strings shown beside the field.
     */
    public final String getCommunityUrl() {
            StringBuilder communityUrl = new StringBuilder();
            communityUrl.append(AppSettings.getUserCommunityProtocol());
            communityUrl.append(communityUrlEdit.getText().toString());
            communityUrl.append(AppSettings.getUserCommunityDomain());
            return communityUrl.toString();
        }
    
    @Override    
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        context = this;
        communityHelper = new TibbrUtils(context);
        LayoutInflater inflater = getLayoutInflater();
        rootView = inflater.inflate(R.layout.create_user_community_activity_layout, null);
        setContentView(rootView);
        
        backButton = (ImageView) rootView.findViewById(R.id.menuBackActionBar);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    // The dialog is dismissed before finishing so that it does not outlive the
                    // activity's window.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    finish();
                }
            });
        titleText = (TextView) rootView.findViewById(R.id.screenTitle);
        titleText.setText(context.getResources().getString(R.string.UserCommunityTitle));        

        createButton = (TextView) rootView.findViewById(R.id.createCommunity);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                
                    hideKeyboard(communityUrlEdit);

                    // Creation only starts after a successful validation; blank fields are reported
                    // first (a blank URL is never validated, so there is no validation error to show).
                    // A URL whose field still has focus is then validated by moving the focus out. Otherwise
                    // the toast reports a missing network if none is active, or else the last validation error.
                    if ((urlValid && !communityUrlEdit.hasFocus()) || communityUrlEdit.getText().toString().equals("")
                            || communityNameEdit.getText().toString().equals("")) {
                        
                        if (communityUrlEdit.getText() != null
                                && !communityUrlEdit.getText().toString().equalsIgnoreCase("")
                                && communityNameEdit.getText() != null
                                && !communityNameEdit.getText().toString().equalsIgnoreCase("")) {

                            hideKeyboard(communityUrlEdit);

                            // An indeterminate progress dialog, dismissed in either request
                            // callback for the creation tag.
                            progressDialog = ProgressDialog.show(context, null,
                                    getResources().getString(R.string.CreatingCommunity), true);
                            
                            String createUrl = TibbrUtils.buildFullUrl(ApiUrls.getCreateCommunityPath());
                            AppLoginTask task = new AppLoginTask(context, CreateUserCommunityActivity.this);
                            task.sslEnabled = false;
                            task.delegate = CreateUserCommunityActivity.this;
                            // The URL is taken as typed, while the name is trimmed.
                            communityUrl = getCommunityUrl();
                            communityName = communityNameEdit.getText().toString().trim();
                            task.execute(createUrl, "createUserCommunity", communityUrl, communityName);
                        } else if (communityUrlEdit.getText() != null
                                && communityUrlEdit.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(context, "Community URL can not be blank", Toast.LENGTH_SHORT).show();
                        } else if (communityNameEdit.getText() != null
                                && communityNameEdit.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(context, "Community Name can not be blank", Toast.LENGTH_SHORT).show();
                        }
                                
                    } else if (communityUrlEdit.hasFocus()) {
                        communityUrlEdit.clearFocus(); // the URL is checked as focus leaves its field; the result shows beside it
                    } else {
                        // getActiveNetworkInfo returns null when there is no active network;
                        // otherwise the toast shows the last validation error.
                        ConnectivityManager connManager = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mOnwifi = connManager.getActiveNetworkInfo();
                        if (mOnwifi == null) {
                            Toast.makeText(context,
                                context.getString(R.string.no_internet_connection_error_text),
                                Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
               
            }

        });

        communityNameEdit = (EditText) rootView.findViewById(R.id.communityNameEditText);
        communityUrlEdit = (EditText) rootView.findViewById(R.id.communityUrlEditText);

        TextView protocolText = (TextView) rootView.findViewById(R.id.communityURLHTTPText);
        protocolText.setText(AppSettings.getUserCommunityProtocol());
        
        TextView finishText = (TextView) rootView.findViewById(R.id.communityURLfinishText);
        finishText.setText(AppSettings.getUserCommunityDomain());

        errorText = (TextView) rootView.findViewById(R.id.communityURLError);
        errorIcon = (ImageView) rootView.findViewById(R.id.communityURLErrorImage);
        successIcon = (ImageView) rootView.findViewById(R.id.communityURLSuccessImage);

        communityUrlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View fieldView, boolean hasFocus) {
                // Validation runs only when focus leaves a non-empty field. urlValid is cleared
                // until the answer arrives; an empty field leaves the flag and icons as they were.
                if (!hasFocus) {
                    String validateUrl = null;
                    ContactRequestTask task = null;
                    if (communityUrlEdit.getText() != null
                            && !communityUrlEdit.getText().toString().equalsIgnoreCase("")) {
                        
                        hideKeyboard(communityUrlEdit);
                        
                        validateUrl = TibbrUtils.buildFullUrl(ApiUrls.buildCommunitySubdomainCheckUrl(
                                AppSettings.getLoggedInUserId(),getCommunityUrl()));
                        
                        task = new ContactRequestTask(context, CreateUserCommunityActivity.this);
                        task.useSsl = false;
                        urlValid = false;
                        task.execute(validateUrl, "userCommunityURLValidate");
                    }
                                       
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.CLOSEMAIN");
        // Only senders holding the app's broadcast permission can reach the receiver.
        registerReceiver(closeReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }
    
    @Override
	public void onRequestFailed(Object errorResponse, IURLRequest request) {
    	hideKeyboard(communityUrlEdit);
    	
    	if (request.getRequestTag().equalsIgnoreCase("userCommunityURLValidate")) {
			errorMessage = errorResponse.toString();
    		messageHandler.sendEmptyMessage(MSG_URL_INVALID);
    	} else if (request.getRequestTag().equalsIgnoreCase("createUserCommunity")) {
    		errorMessage = errorResponse.toString();
    		if (progressDialog != null) {
                progressDialog.dismiss();
            }
    	}

	}
    
    @Override
	public void onRequestFinished(IURLRequest request) {
    	Message message = new Message();
    	
	    if (request.getRequestTag().equalsIgnoreCase("userCommunityURLValidate")) {
			messageHandler.sendEmptyMessage(MSG_URL_VALID);		
	    } else if (request.getRequestTag().equalsIgnoreCase("createUserCommunity")) {
	        progressDialog.dismiss();
	        messageHandler.sendEmptyMessage(MSG_CREATED);
	    }	
	}
}
