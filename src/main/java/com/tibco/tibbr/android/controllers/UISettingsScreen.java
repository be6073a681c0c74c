/*
 * Builds the settings page fragment. It inflates the layout, hides parts of the host activity's
 * chrome, loads the logo, shows the client and server version numbers, and attaches a handler to
 * every control. Each on/off setting (notifications, notification sound, debug logging) is a
 * ViewFlipper with four buttons; their handlers share a pair of boolean flags on the fragment and
 * write the new value through AppSettings, so the screen and the stored value change together. The
 * notification switch also greys out and locks the interval spinner and the sound controls. A
 * hidden tap gesture reveals performance log controls that can clear or send the file kept by
 * PerformanceLogger. onCreateView must run before onActivityCreated, which reads the inflated
 * rootView and the cached activity.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.AQuery;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.ui.AnimationFactory;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Suppresses lint's API-level check for the whole fragment, so calls to APIs newer than the
 * project's minimum are not flagged anywhere in this class.
 */
@SuppressLint("NewApi")
public class UISettingsScreen extends Fragment{
   
    
    /**
     * Filled with the app's own versionName, read from PackageManager in onActivityCreated.
     */
    private TextView clientVersionTextView;

    /**
     * Filled with the API version string kept in AppSettings.
     */
    private TextView serverVersionTextView;

    private ImageView tibbrLogoImageView;

    /**
     * AQuery helper bound to the host activity and used only to load the logo. It is created in
     * onActivityCreated, so it is null before then.
     */
    private AQuery imageLoader;
    /**
     * Hidden by the layout until the tap gesture on debugLogsTextView makes it visible.
     */
    private View performanceLogsContainer;

    /**
     * Target of the hidden tap gesture; its touch listener consumes every touch it receives.
     */
    private TextView debugLogsTextView;

    /**
     * Mirrors the performance status in AppSettings. When the tap gesture calls setChecked(true)
     * and the state changes, its listener fires and stores true again.
     */
    private Switch performanceSwitch;

    private Button performanceClearButton;

    private Button performanceSendButton;

    /**
     * Read from AppSettings once at start and used only to choose the sound flipper's starting
     * child.
     */
    private boolean notificationSoundEnabled;

    /**
     * The handlers treat the flipper's first child as "off" and the next one as "on". They call
     * showNext only while off and showPrevious only while on, so the displayed child stays in step
     * with the flags.
     */
    private ViewFlipper notificationSoundFlipper;

    /**
     * The two enable buttons and the on/off buttons run the same two pieces of logic, so a change
     * to one handler must be copied to its twin.
     */
    private Button offButtonNotificationSound, onButtonNotificationSound, enableButtonNotificationSoundFlipper1, enableButtonNotificationSoundFlipper2;

    /**
     * Row for the sound setting. It is painted light gray and its buttons are made non-clickable
     * while notifications are off.
     */
    private TableLayout notificationSoundContainer;

    /**
     * Row holding the interval spinner. It is painted white or light gray to match the
     * notification switch.
     */
    private TableLayout notificationIntervalContainer;

    /**
     * Inflated layout kept from onCreateView so that onActivityCreated can look up every child
     * view.
     */
    private View rootView;

    /**
     * Flipper for the notification master switch. Its child order is off first, then on, the same
     * as the sound flipper.
     */
    private ViewFlipper notificationSwitchFlipper;

    private Button notificationOffButton;

    private Button notificationOnButton;

    /**
     * notificationEnableButton1 and notificationOnButton share the turn-on logic.
     * notificationEnableButton2 and notificationOffButton share the turn-off logic.
     */
    private Button notificationEnableButton1;

    private Button notificationEnableButton2;

    /**
     * Flipper for the debug logging switch, with the same off-first child order.
     */
    private ViewFlipper debugSwitchFlipper;

    private Button debugOnButton;

    private Button debugOffButton;

    /**
     * debugEnableButton1 repeats debugOnButton's handler, and debugEnableButton2 repeats
     * debugOffButton's.
     */
    private Button debugEnableButton1;

    private Button debugEnableButton2;

    /**
     * Positions 0 to 3 map to intervals of 5, 15, 30 and 60 minutes, both when the stored value is
     * read and when a selection is written.
     */
    private Spinner notificationIntervalSpinner;

    private Button reportProblemButton;

    /**
     * Created in onActivityCreated and used by the logout button.
     */
    private TibbrUtils sessionManager;

    /**
     * Stored interval in milliseconds, read once to set the spinner's starting position.
     */
    private int notificationInterval;

    private boolean notificationsEnabled;

    private boolean debugLoggingEnabled;

    /**
     * Host activity captured in onCreateView. The handlers use it as the Context for intents,
     * image loading, PerformanceLogger and logout.
     */
    private Activity activity;
    
    private RelativeLayout loadingContainer;
    
   /**
    * notificationsOn and notificationsOff are set together in every place that changes them, so
    * one is always the opposite of the other. Each handler checks one flag before flipping, so
    * tapping "on" while already on leaves the flipper and the stored value unchanged.
    */
   boolean notificationsOn = false;
   
   boolean notificationsOff = true;
    
   /**
    * Same opposite pair for debug logging, kept in step by the four debug handlers.
    */
   boolean debugLoggingOn = false;
   
   boolean debugLoggingOff = true;
   
   /**
    * Counts quick taps on debugLogsTextView. It resets to 0 when a tap arrives more than five
    * seconds after the last counted one.
    */
   int tapCount=0;
   
   /**
    * Starts at 1 ms after the epoch, so the first tap is always far more than five seconds later
    * and takes the reset branch.
    */
   Long lastTapTime=1l;

   /**
    * Interval last chosen in the spinner, in milliseconds. For a position outside 0 to 3 it keeps
    * its previous value (0 at first), and that value is what gets stored.
    */
   private int selectedNotificationInterval;

   /**
    * Same opposite pair for notification sound.
    */
   boolean notificationSoundOn = false;

   boolean notificationSoundOff = true;
    
    /**
     * Only inflates the layout and caches it. attachToRoot is false because the fragment manager
     * adds the returned view to the container itself.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      
        //inflate the setting xml
        rootView = inflater.inflate(R.layout.ui_settings_page,
                container, false);
        // Cached here so that all later code and every listener share one Activity reference.
        activity= getActivity();
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs the app-specific external files directory at warning level.
        AppLogger.logWarning("UISettingScreen Path:"+ getActivity().getExternalFilesDir(null).getPath());
        imageLoader = new AQuery(activity);
        
        // Records the settings title string as the current location in AppSettings.
        AppSettings.setCurrentUrl(activity.getResources().getString(
                R.string.setting_tibbr_menu_title));
        
        // Hides the host screen's menus, compose button and title text, and shows its title bar
        // area. Phone and tablet hosts expose different fields, so each type is handled
        // separately; any other host is left unchanged.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).arcMenuLayout.setVisibility(View.GONE);
            ((MainActivity) activity).newMessageButton.setVisibility(View.GONE);
            ((MainActivity) activity).showNotificationBadge();
            ((MainActivity) activity).menuBackButton.setVisibility(View.GONE);
            ((MainActivity) activity).menuButton.setVisibility(View.GONE);
            ((MainActivity) activity).menuBarContainer.setVisibility(View.VISIBLE);
            ((MainActivity) activity).menuButton.setVisibility(View.GONE);
            ((MainActivity) activity).showNotificationBadge();
            ((MainActivity) activity).screenTitle.setVisibility(View.GONE);
            ((MainActivity) activity).titleLayout.setVisibility(View.VISIBLE);
            
        } else if (activity instanceof TabletMainActivity) {

            ((TabletMainActivity) activity).arcMenuContainer.setVisibility(View.GONE);
            ((TabletMainActivity) activity).newMessageButton.setVisibility(View.GONE);
            ( (TabletMainActivity) activity).screenTitleText.setVisibility(View.GONE);
            ((TabletMainActivity) activity).titleBarLayout.setVisibility(View.VISIBLE);

        }

        tibbrLogoImageView= (ImageView) rootView.findViewById(R.id.tibbrLogoImageView);
        	// The bundled logo bitmap from AQuery's cache is used as the preset image shown while
        	// a custom logo loads.
        	Bitmap bitmap=imageLoader.getCachedImage(R.drawable.ic_tibbr);
		  if(AppSettings.getLogoUrl()!=null){
		
			  // Loads the custom logo with memory caching off and file caching on, no target
			  // width, the bundled logo as fallback on failure, the cached bitmap as preset, no
			  // animation and a ratio of 0.
			  imageLoader.id(tibbrLogoImageView).image(AppSettings.getLogoUrl(),false,true,0,R.drawable.ic_tibbr,bitmap,0,0.0f);}else
			  {
				  // When no logo URL is configured, the bundled logo is set directly.
				  tibbrLogoImageView.setImageResource(R.drawable.ic_tibbr);
				    
			  }
        notificationSwitchFlipper=(ViewFlipper) rootView.findViewById(R.id.onoffSwitchContainer2);
        notificationOnButton=(Button) rootView.findViewById(R.id.onButton2);
        notificationOffButton=(Button) rootView.findViewById(R.id.offButton2);
        notificationEnableButton1=(Button) rootView.findViewById(R.id.enableButtonViewFlipperContainer1);
        notificationEnableButton2=(Button) rootView.findViewById(R.id.enableButtonViewFlipperContainer2);
        notificationIntervalContainer=(TableLayout) rootView.findViewById(R.id.notificationIntervalContainer);
        notificationSoundFlipper=(ViewFlipper)rootView.findViewById(R.id.notificationSoundFlipper);
        onButtonNotificationSound=(Button) rootView.findViewById(R.id.onButtonNotificationSound);
        offButtonNotificationSound=(Button) rootView.findViewById(R.id.offButtonNotificationSound);
        enableButtonNotificationSoundFlipper1=(Button) rootView.findViewById(R.id.enableButtonNotificationSoundFlipper1);
        enableButtonNotificationSoundFlipper2=(Button) rootView.findViewById(R.id.enableButtonNotificationSoundFlipper2);
        notificationSoundContainer=(TableLayout)rootView.findViewById(R.id.notificationSoundContainer);
        sessionManager = new TibbrUtils(activity);
        debugSwitchFlipper=(ViewFlipper) rootView.findViewById(R.id.onoffSwitchContainer1);
        debugOnButton=(Button) rootView.findViewById(R.id.onButton1);
        debugOffButton=(Button) rootView.findViewById(R.id.offButton1);
        debugEnableButton1=(Button) rootView.findViewById(R.id.enableButtonViewFlipperContainer1ForDebug);
        debugEnableButton2=(Button) rootView.findViewById(R.id.enableButtonViewFlipperContainer2ForDebug);
        performanceLogsContainer = rootView.findViewById(R.id.settingPerformanceLogsContainer);
        debugLogsTextView = (TextView) rootView.findViewById(R.id.settingDebugLogsTextView);
        performanceSwitch = (Switch) rootView.findViewById(R.id.performanceSwitch);
        performanceClearButton = (Button) rootView.findViewById(R.id.performanceClearButton);
        performanceSendButton = (Button) rootView.findViewById(R.id.performanceSendButton);
        reportProblemButton = (Button) rootView.findViewById(R.id.settingReportAProblemButton);
        loadingContainer = (RelativeLayout) rootView.findViewById(R.id.loadingContainer);
        notificationIntervalSpinner = (Spinner) rootView.findViewById(R.id.notificationIntervalSpinner);
        
        clientVersionTextView=(TextView) rootView.findViewById(R.id.clientVersionNumberTextView);
        serverVersionTextView=(TextView) rootView.findViewById(R.id.serverVersionNumberTextView);
        
        // If the package lookup throws, pInfo stays null.
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        serverVersionTextView.setText(AppSettings.getApiVersion());
        
        // The catch covers any exception thrown while reading versionName, including when pInfo is
        // null. In that case the text view keeps its layout text.
        try {
            // Concatenating "" turns a null versionName into the text "null" instead of passing
            // null to setText.
            clientVersionTextView.setText(pInfo.versionName+"");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
        // Turns sound on from the first enable button. It acts only while off: it animates forward
        // to the "on" child, flips both flags and stores true.
        enableButtonNotificationSoundFlipper1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (notificationSoundOff) {
                    notificationSoundFlipper.setInAnimation(AnimationFactory.nextInAnimation()); 
                    notificationSoundFlipper.setOutAnimation(AnimationFactory.nextOutAnimation());
                    notificationSoundFlipper.showNext();          
                    notificationSoundOff=false;
                    
                    notificationSoundOn=true;
                    AppSettings.setNotificationSoundEnabled(true);
                    
                }

            }
        });

        // Turn-off counterpart. It acts only while on: it animates back to the "off" child, flips
        // both flags and stores false.
        enableButtonNotificationSoundFlipper2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (notificationSoundOn) {
                    notificationSoundFlipper.setInAnimation(AnimationFactory.previousInAnimation()); 
                    notificationSoundFlipper.setOutAnimation(AnimationFactory.previousOutAnimation());
                    notificationSoundFlipper.showPrevious();          
                    notificationSoundOff=true;
                    notificationSoundOn=false;
                    AppSettings.setNotificationSoundEnabled(false);
                    
                }

            }
        });
        
        // Same turn-on logic as enableButtonNotificationSoundFlipper1. Storing before setting
        // notificationSoundOn makes no difference, because nothing reads the flag in between.
        onButtonNotificationSound.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (notificationSoundOff) {
                    notificationSoundFlipper.setInAnimation(AnimationFactory.nextInAnimation()); 
                    notificationSoundFlipper.setOutAnimation(AnimationFactory.nextOutAnimation());
                    notificationSoundFlipper.showNext();          
                    notificationSoundOff=false;
                    AppSettings.setNotificationSoundEnabled(true);
                    notificationSoundOn=true;

                }

            }
        });

        // Same turn-off logic as enableButtonNotificationSoundFlipper2.
        offButtonNotificationSound.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (notificationSoundOn) {
                    notificationSoundFlipper.setInAnimation(AnimationFactory.previousInAnimation()); 
                    notificationSoundFlipper.setOutAnimation(AnimationFactory.previousOutAnimation());
                    notificationSoundFlipper.showPrevious();          
                    notificationSoundOff=true;
                    notificationSoundOn=false;
                    AppSettings.setNotificationSoundEnabled(false);
                    

                }
            }
        });
      
        // The flippers below are restored with a direct showNext, before any animation is set and
        // without going through the click handlers, so restoring their state writes nothing back
        // to AppSettings.
        notificationInterval=AppSettings.getNotificationInterval();
        
       
        notificationsEnabled =AppSettings.isNotificationActiveInactive();
        debugLoggingEnabled = AppSettings.isDebugOn();
        notificationSoundEnabled = AppSettings.isNotificationSoundEnabled();
        // Starts on the "on" child when sound is enabled. The flags are set to match, so the first
        // tap on the off side takes effect.
        if (notificationSoundEnabled) {
            notificationSoundFlipper.showNext();
            notificationSoundOff = false;
            notificationSoundOn = true;
            
        }
        
        // Maps the stored milliseconds back to spinner positions. 300000 is 5*60*1000, position 0,
        // and a stored 0 also selects position 0. Any value other than these five leaves the
        // spinner at its default selection.
        if (notificationInterval==300000 || notificationInterval==0) {
            notificationIntervalSpinner.setSelection(0);
        } else if (notificationInterval==900000) {
            notificationIntervalSpinner.setSelection(1);

        } else if (notificationInterval==1800000) {
            notificationIntervalSpinner.setSelection(2);

        } else if (notificationInterval==3600000) {
            notificationIntervalSpinner.setSelection(3);

        }

        // Notifications on: shows the "on" child and paints the dependent rows white. The spinner
        // and the sound flipper keep their default enabled state.
        if(notificationsEnabled){
                notificationSwitchFlipper.showNext();                
                notificationsOff=false;
                notificationsOn=true;
                notificationIntervalContainer.setBackgroundColor(getResources().getColor(R.color.white));
                enableButtonNotificationSoundFlipper1.setClickable(true);
                enableButtonNotificationSoundFlipper2.setClickable(true);
                onButtonNotificationSound.setClickable(true);
                offButtonNotificationSound.setClickable(true);
                notificationSoundContainer.setBackgroundColor(getResources().getColor(R.color.white));
                
        }
        else{
                // Notifications off: disables the spinner and grays the rows. Disabling a
                // ViewGroup does not stop clicks on its children, so each sound button is made
                // non-clickable separately. The sound flipper's enabled flag is what the switch
                // handlers later test to know whether to unlock these controls.
                notificationIntervalSpinner.setEnabled(false);
                notificationIntervalContainer.setBackgroundColor(getResources().getColor(R.color.lightGray));
                notificationSoundFlipper.setEnabled(false);
                enableButtonNotificationSoundFlipper1.setClickable(false);
                enableButtonNotificationSoundFlipper2.setClickable(false);
                onButtonNotificationSound.setClickable(false);
                offButtonNotificationSound.setClickable(false);
                notificationSoundContainer.setBackgroundColor(getResources().getColor(R.color.lightGray));
        }
        
        // Restores only the debug flipper and flags; nothing is written.
        if(debugLoggingEnabled){
                debugSwitchFlipper.showNext();
                debugLoggingOff=false;
                debugLoggingOn=true;
        }
        
        
        // Repeated quick taps reveal the performance log settings
        debugLogsTextView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN counts as a tap, so a press-and-release is counted once.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: quick taps give tapCount 0 (the first tap resets), then 1, 2,
                        // 3, 4. A sixth tap within five seconds of the fifth reveals the
                        // container, turns performance status on and checks the switch.
                        // lastTapTime is not updated on that branch, so later taps compare against
                        // the fifth tap. A pause longer than five seconds between taps starts the
                        // count again at 0.
                        if (System.currentTimeMillis()-lastTapTime<=5*1000) {
                            if(tapCount >= 4){
                                performanceLogsContainer.setVisibility(View.VISIBLE);
                                AppSettings.setPerformanceStatus(true);
                                performanceSwitch.setChecked(true);
                            } else {
                                tapCount++;
                                lastTapTime=System.currentTimeMillis();
                            }
                        } else {
                            tapCount=0;
                            lastTapTime=System.currentTimeMillis();
                        }
                        break;
                }
                // Returning true consumes every touch, so the text view gets no click or other
                // default touch handling.
                return true;
            }
        });
        
        // Fires on user toggles and on setChecked from the tap gesture. It copies the checked
        // state into AppSettings.
        performanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
                if (isChecked) {
                    AppSettings.setPerformanceStatus(true);
                } else {
                    AppSettings.setPerformanceStatus(false);
                }
            }
        });
        
        performanceClearButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                
                // The logger from getInstance supplies the log directory and file name. The clear
                // and send buttons build the same File from them, so both act on the file the
                // logger writes.
                PerformanceLogger performaceLogger = PerformanceLogger.getInstance(activity);
                
                try {
                    File file = new File(performaceLogger.logDirectory, performaceLogger.logFileName);
                    // Deletes the log when it exists; when the file is missing the user sees a
                    // toast instead.
                    if (file.exists()) {
                        file.delete();
                    }else{
                            // The toast uses the logger's static appContext rather than the
                            // fragment's activity.
                            Toast.makeText(PerformanceLogger.appContext, "No logs available to clear!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        performanceSendButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                PerformanceLogger performaceLogger = PerformanceLogger.getInstance(activity);
                
                // Any exception while opening, reading or sending the log is caught and only
                // printed.
                try {
                    File file = new File(performaceLogger.logDirectory, performaceLogger.logFileName);
                    if (file.exists()) {
                          
                        // Reads the whole file into memory in 1024-byte chunks. read returns -1 at
                        // end of file, and each write copies only the n bytes just read, so a
                        // final partial chunk is not padded.
                        InputStream inputStream = new BufferedInputStream(
                                       new FileInputStream(file));
                               ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                               byte[] buf = new byte[1024];
                               int n;
                               try {
                                   while (-1 != (n = inputStream.read(buf))) {
                                       byteArrayOutputStream.write(buf, 0, n);
                                   }
                               } finally {
                                   // The finally block closes the input stream even if a read
                                   // throws.
                                   inputStream.close();
                               }
                               String finalString;
                               // Decodes the collected bytes as UTF-8. An empty file yields "" and
                               // is not sent.
                               finalString = byteArrayOutputStream.toString("UTF-8");
                               
                       if (finalString != null && !finalString.equalsIgnoreCase("")) {
                           TibbrUtils tibbrUtils = new TibbrUtils(PerformanceLogger.appContext);
                           // Sends the full log text as a debug report through a TibbrUtils built
                           // on the logger's appContext.
                           tibbrUtils.sendDebugReport(finalString);

                    }}else{
                        Toast.makeText(PerformanceLogger.appContext, "No logs available to send!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
        });
        
        // Opens the privacy policy by passing its address as the "url" extra to UIOpenWebLink.
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition animation.
        rootView.findViewById(R.id.settingPrivacyPolicyTextButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, UIOpenWebLink.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url", "http://www.vendor.example/company/privacy");
                startActivity(intent);

            }
        });
        
        // The certification logo opens its validation page the same way.
        rootView.findViewById(R.id.trusteLogoImageView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, UIOpenWebLink.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url", "http://privacy-policy.truste.com/certified-policy/mobile/app/en/app.example/validation.html");
                startActivity(intent);

            }
        });
        
        // The third-party notices link follows the same pattern.
        rootView.findViewById(R.id.settingThirdPartyTextButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, UIOpenWebLink.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url", "http://desktop.example/mobile/lic/5.0.0/android.html");
                startActivity(intent);
            }
        });
        
        rootView.findViewById(R.id.logOutTitleButton).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Logout is delegated to sessionManager, which is given the host activity.
                sessionManager.logout(activity);
                
            } 
        });

        reportProblemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the problem report screen with no extras.
                Intent intent = new Intent(activity, UiReportAProblemScreen.class);
                startActivity(intent);

            }
        });
        
        // Runs on each selection and writes the chosen interval to AppSettings, even when it
        // equals the stored value.
        notificationIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                
                // Worked values: 5*60*1000 = 300000, 15*60*1000 = 900000, 30*60*1000 = 1800000 and
                // 60*60*1000 = 3600000 ms. These are the same values onActivityCreated maps back
                // to positions 0 to 3.
                if (position == 0) {
                    selectedNotificationInterval=5*60*1000;
                } else if (position == 1) {
                    selectedNotificationInterval=15*60*1000;

                } else if (position == 2) {
                    selectedNotificationInterval=30*60*1000;


                 } else if (position == 3) {
                     selectedNotificationInterval=60*60*1000;

                }
                
                // Recolors the text of the view shown in the closed spinner. Any exception, such
                // as a null child or one that is not a TextView, is ignored, so the interval below
                // is still stored.
                try {
                    ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.setting_page_text_color));
                } catch (Exception e) {
                }
                AppSettings.setNotificationInterval(selectedNotificationInterval);
                
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        // Turns debug logging on. It acts only while off: it animates forward, flips both flags
        // and stores true.
        debugEnableButton1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (debugLoggingOff) {
                     debugSwitchFlipper.setInAnimation(AnimationFactory.nextInAnimation()); 
                     debugSwitchFlipper.setOutAnimation(AnimationFactory.nextOutAnimation());
                     debugSwitchFlipper.showNext();          
                     debugLoggingOff=false;
                     debugLoggingOn=true;
                     AppSettings.setDebugOn(true);
                     
                 }

            }
        });

        // Turns debug logging off. It acts only while on: it animates back, flips both flags and
        // stores false.
        debugEnableButton2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (debugLoggingOn) {
                    debugSwitchFlipper.setInAnimation(AnimationFactory.previousInAnimation()); 
                    debugSwitchFlipper.setOutAnimation(AnimationFactory.previousOutAnimation());
                    debugSwitchFlipper.showPrevious();          
                    debugLoggingOff=true;
                    debugLoggingOn=false;
                    AppSettings.setDebugOn(false);
                     

                 }

            }
        });
        
        // Same logic as debugEnableButton1's handler.
        debugOnButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if (debugLoggingOff) {
                    debugSwitchFlipper.setInAnimation(AnimationFactory.nextInAnimation()); 
                    debugSwitchFlipper.setOutAnimation(AnimationFactory.nextOutAnimation());
                    debugSwitchFlipper.showNext();          
                    debugLoggingOff=false;
                    debugLoggingOn=true;
                    AppSettings.setDebugOn(true);
                     

                 }
                
            }
        });

        // Same logic as debugEnableButton2's handler.
        debugOffButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (debugLoggingOn) {
                    debugSwitchFlipper.setInAnimation(AnimationFactory.previousInAnimation()); 
                    debugSwitchFlipper.setOutAnimation(AnimationFactory.previousOutAnimation());
                    debugSwitchFlipper.showPrevious();          
                    debugLoggingOff=true;
                    debugLoggingOn=false;
                    AppSettings.setDebugOn(false);
                     

                 }              
            }
        });
        
        
        // Turns notifications on. The switch flips and true is stored only while off. The two
        // unlock blocks below run even when the switch was already on; each checks the widget's
        // enabled state, so they do nothing when the controls are already unlocked.
        notificationEnableButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (notificationsOff) {
                    notificationSwitchFlipper.setInAnimation(AnimationFactory.nextInAnimation());
                    notificationSwitchFlipper
                            .setOutAnimation(AnimationFactory.nextOutAnimation());
                    notificationSwitchFlipper.showNext();
                    notificationsOff = false;
                    notificationsOn = true;
                    Boolean temp = true;
                    AppSettings.setNotificationActiveInactive(temp);
                }
                // Re-enables the interval spinner and repaints its row white.
                if (!notificationIntervalSpinner.isEnabled()) {
                    notificationIntervalSpinner.setEnabled(true);
                    notificationIntervalContainer.setBackgroundColor(getResources().getColor(R.color.white));
                    
                }
                
                // The sound flipper's enabled flag marks whether the sound controls are unlocked.
                // Re-enabling it and making the four sound buttons clickable again lets sound be
                // toggled; the sound on/off value itself is left unchanged.
                if (!notificationSoundFlipper.isEnabled()) {
                    notificationSoundFlipper.setEnabled(true);
                    enableButtonNotificationSoundFlipper1.setClickable(true);
                    enableButtonNotificationSoundFlipper2.setClickable(true);
                    onButtonNotificationSound.setClickable(true);
                    offButtonNotificationSound.setClickable(true);
                    notificationSoundContainer.setBackgroundColor(getResources().getColor(R.color.white));
                    
                }

            }
        });

        // Turns notifications off, the reverse of the above. The stored sound setting is kept;
        // only its controls are locked and grayed.
        notificationEnableButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (notificationsOn) {
                    notificationSwitchFlipper.setInAnimation(AnimationFactory
                            .previousInAnimation());
                    notificationSwitchFlipper.setOutAnimation(AnimationFactory
                            .previousOutAnimation());
                    notificationSwitchFlipper.showPrevious();
                    notificationsOff = true;
                    notificationsOn = false;
                    Boolean temp = false;

                    AppSettings.setNotificationActiveInactive(temp);

                }
                // Locks the interval spinner; the stored interval is not touched.
                if (notificationIntervalSpinner.isEnabled()) {
                    notificationIntervalSpinner.setEnabled(false);
                    notificationIntervalContainer.setBackgroundColor(getResources().getColor(R.color.lightGray));
                }
                
                if (notificationSoundFlipper.isEnabled()) {
                    notificationSoundFlipper.setEnabled(false);
                    enableButtonNotificationSoundFlipper1.setClickable(false);
                    enableButtonNotificationSoundFlipper2.setClickable(false);
                    onButtonNotificationSound.setClickable(false);
                    offButtonNotificationSound.setClickable(false);
                    notificationSoundContainer.setBackgroundColor(getResources().getColor(R.color.lightGray));
                }
            }
        });
        
        // Same logic as notificationEnableButton1's handler.
        notificationOnButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if (notificationsOff) {
                    notificationSwitchFlipper.setInAnimation(AnimationFactory.nextInAnimation());
                    notificationSwitchFlipper
                            .setOutAnimation(AnimationFactory.nextOutAnimation());
                    notificationSwitchFlipper.showNext();
                    notificationsOff = false;
                    notificationsOn = true;
                    Boolean temp = true;

                    AppSettings.setNotificationActiveInactive(temp);

                }
                if (!notificationIntervalSpinner.isEnabled()) {
                    notificationIntervalSpinner.setEnabled(true);
                    notificationIntervalContainer.setBackgroundColor(getResources().getColor(R.color.white));
                }
                
                if (!notificationSoundFlipper.isEnabled()) {
                    notificationSoundFlipper.setEnabled(true);
                    enableButtonNotificationSoundFlipper1.setClickable(true);
                    enableButtonNotificationSoundFlipper2.setClickable(true);
                    onButtonNotificationSound.setClickable(true);
                    offButtonNotificationSound.setClickable(true);
                    notificationSoundContainer.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
        });

        // Same logic as notificationEnableButton2's handler.
        notificationOffButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (notificationsOn) {
                    notificationSwitchFlipper.setInAnimation(AnimationFactory
                            .previousInAnimation());
                    notificationSwitchFlipper.setOutAnimation(AnimationFactory
                            .previousOutAnimation());
                    notificationSwitchFlipper.showPrevious();
                    notificationsOff = true;
                    notificationsOn = false;
                    Boolean temp = false;

                    AppSettings.setNotificationActiveInactive(temp);

                }
                if (notificationIntervalSpinner.isEnabled()) {
                    notificationIntervalSpinner.setEnabled(false);
                    notificationIntervalContainer.setBackgroundColor(getResources().getColor(R.color.lightGray));
                }
                
                if (notificationSoundFlipper.isEnabled()) {
                    notificationSoundFlipper.setEnabled(false);
                    enableButtonNotificationSoundFlipper1.setClickable(false);
                    enableButtonNotificationSoundFlipper2.setClickable(false);
                    onButtonNotificationSound.setClickable(false);
                    offButtonNotificationSound.setClickable(false);
                    notificationSoundContainer.setBackgroundColor(getResources().getColor(R.color.lightGray));
                }
            }
        });      
       
    }

    
}
