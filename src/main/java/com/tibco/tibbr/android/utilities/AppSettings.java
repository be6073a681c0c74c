package com.tibco.tibbr.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.d.a.j;
import com.d.a.m;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 *This class is used is to setSp,getSp the
         AppSettings values.
 */
public final class AppSettings {

	private static AppSettings instance = null;

	public WebView webView;

	public Bitmap firstBitmap = null;

	public Bitmap secondBitmap = null;

	public Bitmap thirdBitmap = null;

	private static String baseUrl = "";

	public final Bitmap getFirstBitmap() {
		return firstBitmap;
	}

	public final Bitmap getSecondBitmap() {
		return secondBitmap;
	}

	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	/**
	 * 
	 * @return isDebug
	 * 
	 */
	public static boolean isDebugOn() {
		boolean isDebug = j.b("set_debug_on", false);
		return isDebug;
	}

	public static void setDebugOn(boolean set_debug_on) {
		String key = "set_debug_on";
		j.a(key, set_debug_on);
		DebugSettings.setDebugEnabled(set_debug_on);

	}

	/**
	 * 
	 * @return performanceStatus
	 * 
	 */
	public static boolean isPerformanceStatus() {
		boolean performanceStatus = j.b(
				"set_performance_status", false);
		return performanceStatus;
	}

	public static void setPerformanceStatus(boolean performance_status) {
		j
				.a("set_performance_status",
						performance_status);
	}

	public static String getUserAgent() {
		String key = "user_agent";
		String user_agent = j.b(key, null);
		return user_agent;
	}

	public static void setUserAgent(String user_agent) {
		String key = "user_agent";
		j.a(key, user_agent);
	}

	public static String getLogoUrl() {
		String key = "logoUrl";
		String logoUrl = j.b(key, null);
		return logoUrl;
	}

	public static void setLogoUrl(String logoUrl) {
		String key = "logoUrl";
		j.a(key, logoUrl);
	}

	public static String getApiVersion() {
		String key = "apiVersion";
		String apiVersion = j.b(key, "0");
		return apiVersion;
	}

	public static void setApiVersion(String apiVersion) {
		String key = "apiVersion";
		j.a(key, apiVersion);
	}

	public static String getApiVersionFallback() {
		String key = "apiVersion";
		String apiVersion = j.b(key, "0");
		return apiVersion;
	}

	public static void setServerVersion(String serverVersion) {
		j.a("serverVersion", serverVersion);
	}

	public static void markGroupFeature() {
		String key = "IsGroupFeature";

		j.a(key, true);

	}

	public static boolean isGroupFeature() {
		String key = "IsGroupFeature";

		boolean isGroupFeature = j.b(key, false);

		return isGroupFeature;
	}

	public static void markMapsFeature() {
		String key = "IsMapsFeature";
		j.a(key, true);
	}

	public static boolean isMapsFeature() {
		String key = "IsMapsFeature";
		boolean isMapsFeature = j.b(key, false);
		return isMapsFeature;
	}

	public static void markChatFeature() {
		String key = "IsChatFeature";
		j.a(key, true);
	}

	public static boolean isChatFeature() {
		String key = "IsChatFeature";

		boolean isChatFeature = j.b(key, false);
		return isChatFeature;
	}

	public static int getOnlineCount() {
		String key = "onlineCount";

		int onlineCount = j.b(key, 0);
		return onlineCount;
	}

	public static void setOnlineCount(int onlineCount) {
		String key = "onlineCount";
		j.a(key, onlineCount);
	}

	public static boolean isOnline() {
		boolean isOnline = j.b("isonline", true);
		return isOnline;
	}

	public static void setOnline(boolean isOnline) {
		j.a("isonline", isOnline);
	}

	/**
	 * @return the isMentions
	 */
	public static boolean isMentions() {
		String key = "isMentions";
		boolean isMentions = j.b(key, false);
		return isMentions;
	}

	/**
	 * @param bMentions
	 *            the isMentions to set
	 */
	public static void setMentions(boolean bMentions) {
		String key = "isMentions";
		j.a(key, bMentions);

	}

	/**
	 * @return the isShare
	 */
	public static boolean isShare() {
		String key = "isShare";
		boolean isShare = j.b(key, false);
		return isShare;
	}

	/**
	 * @param bShare
	 *            the isShare to set
	 */
	public static void setShare(boolean bShare) {
		String key = "isShare";
		j.a(key, bShare);

	}

	public static boolean isOpenApp() {
		boolean isOpenApp = j.b("isOpenApp", false);
		return isOpenApp;
	}

	public static void resetOpenApp() {
		String key = "isOpenApp";
		j.a(key, false);
	}

	public static boolean isShowNotification() {
		boolean showNotification = j.b("showNotification", false);
		return showNotification;
	}

	public static boolean isOnPostExecute() {
		boolean isOnPostExeCute = j.b("isOnPostExeCute", true);
		return isOnPostExeCute;
	}

	public static int getLastRunVersionCode() {
		int lastRunVersionCode = j.b("lastRunVersionCode", 0);
		return lastRunVersionCode;
	}

	public static void setLastRunVersionCode(int lastRunVersionCode) {
		j.a("lastRunVersionCode", lastRunVersionCode);
	}

	/**
	 * @return the isTermsEnabled
	 */
	public static boolean isTermsEnabled() {
		boolean isTermsEnabled = j.b("TermsEnabled", false);
		return isTermsEnabled;
	}

	/**
	 * @param bTermsEnabled
	 *            the isTermsEnabled to set
	 */
	public static void setTermsEnabled(boolean bTermsEnabled) {
		j.a("TermsEnabled", bTermsEnabled);
	}

	/**
	 * @return the isTimeoutEnabled
	 */
	public static boolean isTimeoutEnabled() {
		boolean isTimeoutEnabled = j.b("TimeoutEnabled", false);
		return isTimeoutEnabled;
	}

	/**
	 * @param bTimeoutEnabled
	 *            the isTimeoutEnabled to set
	 */
	public static void setTimeoutEnabled(boolean bTimeoutEnabled) {
		j.a("TimeoutEnabled", bTimeoutEnabled);
	}

	/**
	 * @return the isTermsAccepted
	 */
	public static boolean isTermsAccepted() {
		boolean isTermsAccepted = j.b("TermsAccepted", false);
		return isTermsAccepted;
	}

	/**
	 * @param bTermsAccepted
	 *            the isTermsAccepted to set
	 */
	public static void setTermsAccepted(boolean bTermsAccepted) {
		j.a("TermsAccepted", bTermsAccepted);
	}

	public static int getTimeoutValue() {
		int nTimeout = j.b("TimeoutValue", 0);
		return nTimeout;
	}

	public static void setTimeoutValue(int nTimeout) {
		int nTimeoutMilliSec = 60000 * nTimeout;
		j.a("TimeoutValue", nTimeoutMilliSec);
	}

	public static int getLastReadMessageId() {
		int nLastReadMsg = j.b("lastReadMessageID", -1);
		return nLastReadMsg;
	}

	public static void setLastReadMessageId(int nLastReadMsgId) {
		j.a("lastReadMessageID", nLastReadMsgId);
	}

	public static int getMessageId() {
		int nMessageID = j.b("messageId", -1);
		return nMessageID;
	}

	public static void setMessageId(int nMessageId) {
		j.a("messageId", nMessageId);
	}

	public static void setLatestMessageId(int nMessageId) {
		j.a("messageId", nMessageId);
	}

	public static int getLoggedInUserId() {

		int loggedInUserId = j.b("loggedInUserId", 0);

		return loggedInUserId;
	}

	public static void setLoggedInUserId(int loggedInUserId) {
		j.a("loggedInUserId", loggedInUserId);
	}

	public static int getLoggedInUserIdDefault() {
		int loggedInUserId = j.b("loggedInUserId", 0);
		return loggedInUserId;
	}

	public static void setHomeLoggedInUserId(int loggedInUserId) {
		j.a("homeLoggedInUserId", loggedInUserId);
	}

	public static String getDomainName() {
		String key = "domainName";
		String domainName = j.b(key, null);

		return domainName;
	}

	public static void setDomainName(String domainName) {
		String key = "domainName";
		j.a(key, domainName);
	}

	public static String getDomainNameFallback() {
		String key = "domainName";
		String domainName = j.b(key, null);
		return domainName;
	}

	public static boolean isHomeServer() {
		boolean isHomeServer = true;
		m.a();
		if (j.a.b.c("isHomeServer")) {
			isHomeServer = j.b("isHomeServer", true);
		} else {
			setHomeServerFlag(true);
			j.a("HomeServer", getDomainName());
		}
		return isHomeServer;
	}

	public static void setHomeServerFlag(boolean isHomeServer) {
		j.a("isHomeServer", isHomeServer);
	}

	public static void setHomeServer(String homeServer) {
		j.a("HomeServer", homeServer);
	}

	public static String getHomeServer() {
		String homeserver = j.b("HomeServer", null);

		return homeserver;
	}

	public static void setUserCommunityDomain(String domainName) {
		String key = "user_community_domain";
		j.a(key, domainName);
	}

	public static String getUserCommunityDomain() {
		String key = "user_community_domain";
		String domainName = j.b(key, ".hub.example/portal");
		return domainName;
	}

	public static String getUserCommunityProtocol() {
		String key = "user_community_protocol";
		String urlProtocol = j.b(key, "https://");
		return urlProtocol;
	}

	public static void setUserCommunityProtocol(String urlProtocol) {
		String key = "user_community_protocol";
		j.a(key, urlProtocol);
	}

	public static String getAuthToken() {
		String authToken = j.b("authToken", null);

		return authToken;
	}

	public static void setAuthToken(String authToken) {
		j.a("authToken", authToken);
	}

	public static void setNotificationInterval(int interval) {
		String key = "notificationInterval";
		j.a(key, interval);
	}

	public static void setNotificationSoundEnabled(boolean status) {
		String key = "notificationSoundEnabled";
		j.a(key, status);

	}

	public static boolean isNotificationSoundEnabled() {

		boolean status = j.b("notificationSoundEnabled", true);

		return status;
	}

	public static boolean isNotificationActiveInactive() {
		boolean status = j.b("notificationActiveInactive", false);

		return status;

	}

	public static void setNotificationActiveInactive(boolean status) {
		String key = "notificationActiveInactive";
		j.a(key, status);
	}

	public static int getNotificationInterval() {
		int notificationInterval = j.b("notificationInterval", 900000);
		return notificationInterval;
	}

	public static String getConnectionServer() {
		String connectionServer = j.b("connectionServer", null);
		return connectionServer;
	}

	public static void setConnectionServer(String connectionServer) {
		j.a("connectionServer", connectionServer);
	}

	public static int getChatPort() {
		int chatport = j.b("chatport", 5222);
		return chatport;
	}

	public static void setChatPort(int chatport) {
		j.a("chatport", chatport);
	}

	public static String getChatUserName() {
		String chatUserName = j.b("chatUserName", null);
		return chatUserName;
	}

	public static void setChatUserName(String chatUserName) {
		j.a("chatUserName", chatUserName);
	}

	public static String getChatDomainName() {
		String chatDomainName = j.b("chatdomainName", "tibbr");
		return chatDomainName;
	}

	public static void setChatDomainName(String chatDomainName) {
		j.a("chatdomainName", chatDomainName);
	}

	public static String getChatSubjectName() {
		String chatSubjectName = j.b("chatSubjectName", null);
		return chatSubjectName;
	}

	public static void setChatSubjectName(String chatSubjectName) {
		j.a("chatSubjectName", chatSubjectName);
	}

	public static String getUrlScheme() {
		String urlScheme = j.b("urlScheme", "https://");
		return urlScheme;
	}

	public static void setUrlScheme(String urlScheme) {
		j.a("urlScheme", urlScheme);
	}

	public static void setExternalScheme(String externalScheme) {
		j.a("ExternalScheme", externalScheme);
	}

	public static String getExternalScheme() {
		String externalScheme = j
				.b("ExternalScheme", null);
		return externalScheme;
	}

	public static void setExternalHost(String externalHost) {
		j.a("ExternalHost", externalHost);
	}

	public static String getExternalHost() {
		String externalHost = j.b("ExternalHost", null);
		return externalHost;
	}

	public static String getDefaultUrlScheme() {
		String defaultScheme = j.b("urlScheme", "https://");
		return defaultScheme;
	}

	public static String getUserEmail() {
		String userEmail = j.b("userEmail", null);
		return userEmail;
	}

	public static void setUserEmail(String userEmail) {
		j.a("userEmail", userEmail);
	}

	public static String getUserFullName() {

		String fullName = j.b("userFullName", null);
		return fullName;
	}

	public static void setUserFullName(String displayName) {
		j.a("userFullName", displayName);
	}

	public static String getUserLocation() {
		String userLocation = j.b("userLocation", null);
		return userLocation;
	}

	public static void setUserLocation(String userLocation) {
		j.a("userLocation", userLocation);
	}

	public static String getUserDescription() {
		String getUserDescription = j.b("getUserDescription",
				null);
		return getUserDescription;
	}

	public static void setUserDescription(String getUserDescription) {
		j.a("getUserDescription", getUserDescription);
	}

	public static String getStatusMessage() {
		String statusMessage = j.b("statusMessage", null);
		return statusMessage;
	}

	public static void setStatusMessage(String statusMessage) {
		j.a("statusMessage", statusMessage);
	}

	public static int getFollowersCount() {
		int followersCount = j.b("followersCount", 0);
		return followersCount;
	}

	public static void setFollowersCount(int followersCount) {
		j.a("followersCount", followersCount);
	}

	public static int getFollowingCount() {
		int followingCount = j.b("followingCount", 0);
		return followingCount;
	}

	public static void setFollowingCount(int followingCount) {
		j.a("followingCount", followingCount);
	}

	public static int getPrivateCountMenu() {
		int privateCountMenu = j.b("getPrivateCountMenu", 0);
		return privateCountMenu;
	}

	public static void setPrivateCountMenu(int privateCountMenu) {
		j.a("getPrivateCountMenu", privateCountMenu);
	}

	public static int getVipCountMenu() {
		int vipCountMenu = j.b("getVipCountMenu", 0);
		return vipCountMenu;
	}

	public static void setVipCountMenu(int vipCountMenu) {
		j.a("getVipCountMenu", vipCountMenu);
	}

	public static int getMyWallUnreadMessage() {
		int myWallUnreadMessage = j.b("getMyWallUnreadMessage", 0);
		return myWallUnreadMessage;
	}

	public static void setMyWallUnreadMessage(int wallUnreadMsg) {
		j.a("getMyWallUnreadMessage", wallUnreadMsg);
	}

	public static boolean isValidateSslCert() {
		boolean shouldValidateSslCert = j.b(
				"shouldValidateSSLCert", false);
		return shouldValidateSslCert;
	}

	public static boolean isShowAlert() {
		boolean showAlert = j.b("isShowAlert", false);
		return showAlert;
	}

	public static boolean isAllowedGeoLocation() {
		boolean allowGeolocation = j.b("isAllowedGeoLocation",
				false);
		return allowGeolocation;
	}

	public static void setAllowedGeoLocation(boolean value) {
		j.a("isAllowedGeoLocation", value);
	}

	public static void setShowAlert(boolean bShowAlert) {
		j.a("isShowAlert", bShowAlert);
	}

	public static void markPeopleSendPost() {
		j.a("isPeopleSendPost", true);
	}

	public static boolean isPeopleSendPost() {
		boolean peopleSendPost = j.b("isPeopleSendPost", false);
		return peopleSendPost;
	}

	public static boolean shouldClearCache() {
		boolean flag = j.b("shouldClearCache", true);
		return flag;
	}

	public static void setShouldClearCache(boolean flag) {
		j.a("shouldClearCache", flag);
	}

	public static void setShouldValidateSslCert(boolean shouldValidate) {
		j.a("shouldValidateSSLCert", shouldValidate);
	}

	public static String getClientKey() {
		String clientKey = j.b("clientKey", "YOUR_CLIENT_KEY");
		return clientKey;
	}

	public static void setClientKey(String clientKey) {
		j.a("clientKey", clientKey);
	}

	public static String getCompanyName() {
		String name = j.b("company_name", null);
		return name;
	}

	public static void setCompanyName(String name) {
		j.a("company_name", name);
	}

	public static String getLoggedInUserProfileImage() {
		String profileImage = j.b(
				"loggedInUserProfileImage", null);
		return profileImage;
	}

	public static void setLoggedInUserProfileImage(String profileImage) {
		j.a("loggedInUserProfileImage", profileImage);
	}

	public static String getLoggedInUserTitle() {
		String loggedInUserTitle = j
				.b("loggedInUserTitle", null);
		return loggedInUserTitle;
	}

	public static void setLoggedInUserTitle(String loggedInUserTitle) {
		j.a("loggedInUserTitle", loggedInUserTitle);
	}

	public static String getLoggedInUserPhoneNo() {
		String loggedInUserPhoneNo = j.b(
				"loggedInUserPhoneNo", null);
		return loggedInUserPhoneNo;
	}

	public static void setLoggedInUserPhoneNo(String loggedInUserPhoneNo) {
		j
				.a("loggedInUserPhoneNo", loggedInUserPhoneNo);
	}

	public static String getLoggedInUserMobileNo() {

		String loggedInUserMobileNo = j.b(
				"loggedInUserMobileNo", null);
		return loggedInUserMobileNo;
	}

	public static void setLoggedInUserMobileNo(String loggedInUserMobileNo) {
		j.a("loggedInUserMobileNo",
				loggedInUserMobileNo);
	}

	public static void setLoggedInUserOfficeNo(String loggedInUserofficeNo) {
		j.a("loggedInUserofficeNo",
				loggedInUserofficeNo);
	}

	public static String getLoggedInUserDept() {
		String loggedInUserDept = j.b(
				"loggedInUserDept", null);
		return loggedInUserDept;
	}

	public static void setLoggedInUserDept(String loggedInUserDept) {
		j.a("loggedInUserDept", loggedInUserDept);
	}

	public static String getLoggedInUserComp() {
		String loggedInUserComp = j.b(
				"loggedInUserComp", null);
		return loggedInUserComp;
	}

	public static void setLoggedInUserComp(String loggedInUserComp) {
		j.a("loggedInUserComp", loggedInUserComp);
	}

	public static String getUserFirstName() {

		String userFirstName = j.b("userFirstName", null);
		return userFirstName;
	}

	public static void setUserFirstName(String userFirstName) {
		j.a("userFirstName", userFirstName);
	}

	public static String getUserLastName() {

		String userLastName = j.b("userLastName", null);
		return userLastName;
	}

	public static void setUserLastName(String userLastName) {
		j.a("userLastName", userLastName);
	}

	public static String getUserNameLoginSetting() {

		String UserNameLoginSetting = j.b(
				"UserNameLoginSetting", null);
		return UserNameLoginSetting;
	}

	public static void setUserNameLoginSetting(
			String UserNameLoginSetting) {
		j.a("UserNameLoginSetting",
				UserNameLoginSetting);
	}

	public static boolean isAuthenticated() {
		return j.b("isAuthenticated", false);
	}

	public static void markAuthenticated() {
		j.a("isAuthenticated", true);
	}

	public static void markSamlEnabled() {
		j.a("isSAML", true);
	}

	public static String getLoggedInUserLoginName() {
		String logInUserName = j.b(
				"loggedInUserLoginName", null);
		return logInUserName;
	}

	public static void setLoggedInUserLoginName(String loginUserName) {
		j.a("loggedInUserLoginName", loginUserName);
	}

	public static String getUserName() {
		String userName = j.b("userName", null);
		return userName;
	}

	public static void setUserName(String userName) {
		j.a("userName", userName);
	}

	public static String getActiveConversation() {
		String strActiveConver = j.b(
				"activeConversation", null);
		return strActiveConver;
	}

	public static void setActiveConversation(String strActiveConver) {
		j.a("activeConversation", strActiveConver);
	}

	/**
	 * The active access token is dependent on whether the user is authenticating against
	 * a home server or a community server. If they're authenticating against the homeserver, we
	 * use the default or "home" access token associated with the pref store; otherwise, we use one that
	 * is specific to the community being authenticated against. 
	 * @return an {@link java.lang.String} representing the current active
	 * access token.
	 */
	public static String getActiveAccessToken() {

		String strActiveToken;

		if (isHomeServer()) {
			strActiveToken = getAuthToken();

		} else {
			strActiveToken = j.b("accessToken", null);

		}
		return strActiveToken;
	}

	public static void setAccessToken(String accessToken) {
		j.a("accessToken", accessToken);
	}

	public static void setMywallId(long mywallId) {
		j.a("mywallId", mywallId);
	}

	public static void setReplyMywallId(long mywallId) {
		j.a("mywallIdReply", mywallId);
	}

	public static void setReplySortId(long sortId) {
		j.a("replySortId", sortId);
	}

	public static long getMywallId() {
		long mywallId = -1;
		try {
			mywallId = j.b("mywallId", -1);
		} catch (Exception e) {
			mywallId = Long.parseLong(String.valueOf(j.b(
					"mywallId", -1)));
		}
		return mywallId;
	}

	public static long getMywallIdReply() {
		long mywallIdReply = -1;
		try {
			mywallIdReply = j.b("mywallIdReply", -1);
		} catch (Exception e) {
			mywallIdReply = Long.parseLong(String.valueOf(j.b(
					"mywallIdReply", -1)));
		}
		return mywallIdReply;
	}

	public static long getReplySortId() {
		long sortId = -1;
		try {
			sortId = j.b("replySortId", -1);
		} catch (Exception e) {
			sortId = Long.parseLong(String.valueOf(j.b(
					"replySortId", -1)));
		}
		return sortId;
	}

	public static long getReplySortIdFallback() {
		long sortId = -1;
		try {
			sortId = j.b("replySortId", -1);
		} catch (Exception e) {
			sortId = Long.parseLong(String.valueOf(j.b(
					"replySortId", -1)));
		}
		return sortId;
	}

	public static void setReplyOrder(long replySortOrder) {
		j.a("replySortId", replySortOrder);

	}

	public static void clearPreferences(Context ctx) {
		SharedPreferences tibbrSharedPreferences = ctx.getSharedPreferences(
				"TIBBR_HYBRID_PREFS",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = tibbrSharedPreferences.edit();
		editor.clear();
		editor.apply();
		// Clear the preference store as well.
		m.a();
		j.a.b.a();
	}

	public static void clearNavigationPreferences(Context ctx) {
		SharedPreferences tibbrSharedPreferences = ctx.getSharedPreferences(
				"TIBBR_HYBRID_PREFS",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = tibbrSharedPreferences.edit();
		editor.remove("mainWallPosition");
		editor.remove("networkPosition");
		editor.remove("appsPosition");
		editor.remove("filterPosition");
		editor.remove("communitiesPosition");
		editor.remove("settingPosition");
		editor.apply();
	}

	public static void setCurrentUrl(String currentUrl) {
		baseUrl = currentUrl;
	}

	public static String getCurrentUrl() {
		return baseUrl;
	}

	public static void setSelectedScreenName(String screenName) {
		j.a("selectedScreenName", screenName);
	}

	public static String getSelectedScreenName() {
		String selectedScreenName = j.b(
				"selectedScreenName", "");
		return selectedScreenName;
	}

	public static String getRestPrefix() {
		String restPrefix = j.b("restPrefix", "/a");
		return restPrefix;
	}

	public static void putIntPreference(String strKey, int nValue) {
		j.a(strKey, nValue);
	}

	public static Set<String> getGoogleAccountSet() {
		Set<String> googelAccountSet = j.b("googleAccountSet",
				new HashSet<String>());
		return googelAccountSet;
	}

	public static void setGoogleAccountSet(Set<String> googelAccountSet) {
		j.a("googleAccountSet", googelAccountSet);

	}

	public static Set<String> getUserCommunitiesSet() {
		Set<String> userCommunitesSet = j.b(
				"userCommunitesSet", new HashSet<String>());
		return userCommunitesSet;
	}

	public static void setUserCommunitiesSet(
			Set<String> userCommunitiesSet) {
		j.a("userCommunitesSet", userCommunitiesSet);

	}

	public static String getCommunityName() {
		String communityName = j.b("communityName", "");
		return communityName;
	}

	public static void setCommunityName(String communityName) {
		j.a("communityName", communityName);
	}

	public static boolean hasFilters() {
		boolean hasFilters = j.b("hasFilters", false);
		return hasFilters;
	}

	public static void setHasFilters(boolean hasFilters) {
		j.a("hasFilters", hasFilters);
	}

	public static boolean hasCommunities() {
		boolean hasCommunies = j
				.b("hasCommunities", false);
		return hasCommunies;
	}

	public static void setHasCommunities(boolean hasCommunities) {
		j.a(
				"hasCommunities",
				hasCommunities);
	}

	public static int getMainWallPosition() {
		int mainWallPosition = j
				.b("mainWallPosition", 0);
		return mainWallPosition;
	}

	public static void setMainWallPosition(int mainWallPosition) {
		j.a(
				"mainWallPosition",
				mainWallPosition);
	}

	public static int getNetworkPosition() {
		int networkPosition = j
				.b("networkPosition", 1);
		return networkPosition;
	}

	public static void setNetworkPosition(int networkPosition) {
		j.a(
				"networkPosition",
				networkPosition);
	}

	public static int getAppsPosition() {
		int appsPosition = j
				.b("appsPosition", 2);
		return appsPosition;
	}

	public static void setAppsPosition(int appsPosition) {
		j.a(
				"appsPosition",
				appsPosition);
	}

	public static int getFilterPosition() {
		int filtersPosition = j.b(
				"filterPosition", 3);
		return filtersPosition;
	}

	public static void setFilterPosition(int filtersPosition) {
		j.a("filterPosition",
				filtersPosition);
	}

	public static int getCommunitiesPosition() {
		int communitiesPosition = j.b(
				"communitiesPosition", 4);
		return communitiesPosition;
	}

	public static void setCommunitiesPosition(int communitiesPosition) {
		j.a(
				"communitiesPosition",
				communitiesPosition);
	}

	public static int getSettingPosition() {
		int settingPosition = j.b(
				"settingPosition", 5);
		return settingPosition;
	}

	public static void setSettingPosition(int settingPosition) {
		j.a(
				"settingPosition",
				settingPosition);
	}

	public static String getMapKey() {
		String mapKey = j.b("MapKey", null);
		return mapKey;
	}

	public static void setMapKey(String mapKey) {
		j.a("MapKey", mapKey);
	}

	public static void setArcMenuOpened(boolean isArcMenuOpened) {
		j.a("isArcMenuOpened", isArcMenuOpened);
	}

	public static void setShowNotification(boolean showNotify) {
		j.a("showNotification", showNotify);
	}

	public static void setOnPostExecute(boolean isOnPostExeCute) {
		j.a("isOnPostExeCute", isOnPostExeCute);
	}

	public static void setMywallIdReply(long mywallIdReply) {
		j.a("mywallIdReply", mywallIdReply);

	}

}
