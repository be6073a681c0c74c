package com.tibco.tibbr.android.utilities;

import android.os.Environment;

/**
 * Complete list of application constants used.
 * 
 * 
 */
public final class AppConstants {

    /**
     * Search event action
     */
    public static String    searchEventAction               = "SEARCH_EVENT";
    
    /**
     * Search event action for users
     */
    public static String    searchEventUserAction           = "SEARCH_EVENT_USER";
    /**
     * Search event action for subjects
     */
    public static String    searchEventSubjectAction        = "SEARCH_EVENT_SUBJECT";
    
    /**
     * Search event action for groups
     */
    public static String    searchEventGroupAction          = "SEARCH_EVENT_GROUP";
    
    /**
     * Integer value for setting the smaller pagenum count
     */
    public static int       smallPageSize                   = 22;
    /**
     * Integer value for setting the larger pagenum count
     */
    public static int       largePageSize                   = 25;

    /**
     * Application's base path to store data in external storage
     */
    public static final String cacheDirectory               = Environment.getExternalStorageDirectory().toString()
                                                                    + "/Android/data/com.tibco.tibbr.android/cache";

    /**
     * Signature permission that a sender of the app's own broadcasts must hold (declared in the manifest)
     */
    public static final String APP_BROADCAST_PERMISSION     = "com.tibco.tibbr.android.permission.APP_BROADCAST";

    /**
     * Boolean to use in debug mode
     */
    public static boolean   isDebugMode                     = false;

    /**
     * Flag telling whether the app is in offline mode
     */
    public static boolean   isOfflineMode                   = false;

    /**
     * If this flag is set, it uses tablet specific interface.
     */
    public static boolean   isTabletMode                    = false;

    /**
     * Default server version
     */
    public static String    defaultVersion                  = "5";
    /**
     * Flag telling whether user is logged in or not
     */
    public static boolean   isLoggedIn                      = false;
    /**
     * View tag for Main View
     */
    public static String    mainViewTag                     = "mainView";
    /**
     * View tag for Aside View
     */
    public static String    asideViewTag                    = "asideView";
    /**
     * View tag for Navigation View
     */
    public static String    navigationViewTag               = "navigationView";
    /**
     * Flag telling whether a refresh is in progress
     */
    public static boolean   isRefreshing                    = false;

    /**
     * Null until assigned. Being static, one value is shared by the whole process.
     */
    public static String    currentSelection;

    /**
     * 0 until assigned.
     */
    public static long lastUpdateTime;
    
    /**
     * Starts false.
     */
    public static boolean isReady=false;
    
    /**
     * Initialize retry count to zero
     */
    public static int retryCount=0;

    /**
     * Initialize retry count limit to 999.
     */
    public static int maxRetryLimit=999;
    
    /**
     * Broadcast action to notify when add to people action is successful
     */
    public static String    addToPeopleSuccessAction        = "com.tibco.tibbr.android.addtopeoplesuccess";
    
    /**
     * Broadcast action to notify when remove subject action is successful
     */
    public static String removeSubjectSuccessAction       = "com.tibco.tibbr.android.removeSubjectToSuccess";
    
    
    /**
     * Must stay distinct from showMessageAction so receivers can tell hiding apart from showing.
     */
    public static String    hideMessageAction               = "com.tibco.tibbr.android.hideMessageAction";
    
    /**
     * A bare key. Unlike the action strings around it, it has no package prefix.
     */
    public static String    hideMessageKey                  = "HIDEMESSAGE";
    
    /**
     * Paired with hideMessageAction and must not equal it.
     */
    public static String    showMessageAction               = "com.tibco.tibbr.android.showMessageAction";
    
    /**
     * Also must differ from the show and hide actions, so each receiver matches only its own
     * broadcast.
     */
    public static String    announceMessageAction           = "com.tibco.tibbr.android.announceMessageAction";
    
    /**
     * Broadcast action and key for creating a subject
     */
    public static String 	createSubjectAction				= "com.tibco.tibbr.android.createSubject";
    /**
     * Differs from createSubjectAction only by letter case. String matching is case-sensitive, so
     * the two never match each other.
     */
    public static String 	createSubjectKeyAction			= "com.tibco.tibbr.android.CREATESUBJECT";

    /**
     * Broadcast action for editing a subject
     */
    public static String 	editSubjectAction				= "com.tibco.tibbr.android.EDITSUBJECT";
    
    /**
     * Broadcast action for creating a child subject
     */
    public static String 	createChildSubjectAction				= "com.tibco.tibbr.android.CREATECHILDSUBJECT";

    /**
     * Identifier for notification count polling
     */
    public static String    notificationCountPolling               = "NOTIFICATION_COUNT_POLLING";
    
    /**
     * Identifier for community notification count polling
     */
    public static String    communityNotificationCountPolling      = "COMMUNITY_NOTIFICATION_COUNT_POLLING";
    
    /**
     *  Person info component
     */
    public static String personInfoComponent = "PERSON_INFO_COMPONENT";
    
    /**
     *  Subject info component
     */
    public static String subjectInfoComponent = "SUBJECT_INFO_COMPONENT";
    
    /**Subject info geo location component
     */
    public static String subjectInfoComponentGeoLocation = "SUBJECT_INFO_COMPONENT_FOR_GEO_LOCATION";
    
    /**
     * Subject tablet info header component
     */
    public static String subjectTabletInfoHeaderComponent = "SUBJECT_TABLET_INFO_HEADER_COMPONENT";
    
    /**
     * Subject tablet info geo location component
     */
    public static String subjectTabletInfoComponentGeoLocation = "SUBJECT_TABLET_INFO_COMPONENT_FOR_GEO_LOCATION";
    
    /**
     * The greater and lower variants must stay distinct strings, or the two cases could not be
     * told apart.
     */
    public static String subjectInfoComponentAssetsGreaterVersion = "SUBJECT_INFO_COMPONENT_ASSETS_GREATER_VERSION";
    
    public static String subjectInfoComponentAssetsLowerVersion = "SUBJECT_INFO_COMPONENT_ASSETS_LOWER_VERSION";
    
    /**
     * Like the other identifiers, these are compared as plain strings, so any edit must be made
     * everywhere the value is matched.
     */
    public static String subjectInfoComponentLink = "SUBJECT_INFO_COMPONENT_LINK";
    
    public static String subjectInfoComponentPeople = "SUBJECT_INFO_COMPONENT_PEOPLE";
    
    /**
     * Unlike and like use separate identifiers, so each handler sees only its own action.
     */
    public static String backActionMessageViewUnlikeAction = "BACKACTIONMESSAGEVIEW_UNLIKE_ACTION";
    
    public static String backActionMessageViewLikeAction = "BACKACTIONMESSAGEVIEW_LIKE_ACTION";
    
    /**
     * A plain identifier with no package prefix.
     */
    public static String replyActionsViewsDeleteMessage = "REPLYACTIONSVIEWS_DELETE_MESSAGE";
    
    /**
     * The tablet identifiers share the "TABLET_" prefix and must stay distinct from one another.
     */
    public static String tabletActionHelper = "TABLET_ACTION_HELPER";
    
    /**
     * Distinct from tabletActionHelper.
     */
    public static String tabletAlarmReceiver = "TABLET_ALARM_RECEIVER";
    
    /**
     * Distinct from the phone-side component identifiers above.
     */
    public static String tabletGroupInfoComponent = "TABLET_GROUP_INFO_COMPONENT";
    
    /**
     * Maximum timeout value.
     */
    public static int maxTimeout    = 4000;

    /**
     * Poll interval time.
     */
    public static int pollInterval = 1000;

    /**
     * Scale factors of the click animation on image previews (TibbrUtils.animateClick).
     */
    public static final float ZOOM_FROM = 1.0f;
    public static final float ZOOM_TO = 0.9f;
}
