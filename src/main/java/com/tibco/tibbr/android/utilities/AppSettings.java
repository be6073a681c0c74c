/*
 * Keeps the app's persistent settings and session data as static getters and setters over the Hawk
 * key-value store. Most getter and setter pairs share one literal key, so a getter returns what
 * the matching setter last wrote, or the default it passes to Hawk when the key was never written
 * or was deleted. Every Hawk-backed method assumes Hawk was initialised before the call. A few
 * values live outside Hawk: the current URL in a static field, and a WebView and bitmaps on a
 * lazily created singleton. clearPreferences and clearNavigationPreferences remove entries from
 * both Hawk and the TIBBR_HYBRID_PREFS shared-preferences file.
 */
package com.tibco.tibbr.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.orhanobut.hawk.Hawk;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 *This class is used is to setSp,getSp the
         AppSettings values.
 */
public final class AppSettings {

	/**
	 * Created on the first getInstance call and then kept for the life of the process. It carries
	 * only the instance fields below; every static setting bypasses it.
	 */
	private static AppSettings instance = null;

	/**
	 * Public and assigned from outside. Nothing in this class reads or writes it, so it holds
	 * whatever a caller last put there.
	 */
	public WebView webView;

	/**
	 * The three bitmap slots are held in memory on the singleton, not in Hawk, so they are gone
	 * when the process ends. Only the first two have getters.
	 */
	public Bitmap firstBitmap = null;

	public Bitmap secondBitmap = null;

	public Bitmap thirdBitmap = null;

	/**
	 * Held only in memory. It starts as an empty string, is replaced by setCurrentUrl, and
	 * clearPreferences does not touch it.
	 */
	private static String baseUrl = "";

	public final Bitmap getFirstBitmap() {
		return firstBitmap;
	}

	public final Bitmap getSecondBitmap() {
		return secondBitmap;
	}

	/**
	 * Lazily creates the instance behind a null check, so the first caller builds it and every
	 * later call gets the same object.
	 */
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
		// The false default keeps debug off until setDebugOn(true) has run.
		boolean isDebug = Hawk.get("set_debug_on", false);
		return isDebug;
	}

	public static void setDebugOn(boolean set_debug_on) {
		String key = "set_debug_on";
		Hawk.put(key, set_debug_on);
		// Besides persisting the flag, this passes it to AppLogger at once. Reading the flag with
		// isDebugOn alone does not change AppLogger.
		AppLogger.setEnabled(set_debug_on);

	}

	/**
	 * 
	 * @return performanceStatus
	 * 
	 */
	public static boolean isPerformanceStatus() {
		boolean performanceStatus = Hawk.get(
				"set_performance_status", false);
		return performanceStatus;
	}

	public static void setPerformanceStatus(boolean performance_status) {
		Hawk
				.put("set_performance_status",
						performance_status);
	}

	public static String getUserAgent() {
		String key = "user_agent";
		String user_agent = Hawk.get(key, null);
		return user_agent;
	}

	public static void setUserAgent(String user_agent) {
		String key = "user_agent";
		Hawk.put(key, user_agent);
	}

	public static String getLogoUrl() {
		String key = "logoUrl";
		String logoUrl = Hawk.get(key, null);
		return logoUrl;
	}

	public static void setLogoUrl(String logoUrl) {
		String key = "logoUrl";
		Hawk.put(key, logoUrl);
	}

	public static String getApiVersion() {
		String key = "apiVersion";
		// Returns the string "0" rather than null when no version was ever stored.
		String apiVersion = Hawk.get(key, "0");
		return apiVersion;
	}

	public static void setApiVersion(String apiVersion) {
		String key = "apiVersion";
		Hawk.put(key, apiVersion);
	}

	public static String getApiVersionFallback() {
		String key = "apiVersion";
		// Uses the same key and the same "0" default as getApiVersion, so the two always return
		// the same value.
		String apiVersion = Hawk.get(key, "0");
		return apiVersion;
	}

	public static void setServerVersion(String serverVersion) {
		Hawk.put("serverVersion", serverVersion);
	}

	public static void markGroupFeature() {
		String key = "IsGroupFeature";

		// Can only set the flag to true. The only reset shown is clearPreferences, which deletes
		// every Hawk key.
		Hawk.put(key, true);

	}

	public static boolean isGroupFeature() {
		String key = "IsGroupFeature";

		boolean isGroupFeature = Hawk.get(key, false);

		return isGroupFeature;
	}

	public static void markMapsFeature() {
		String key = "IsMapsFeature";
		// Follows the same one-way rule as markGroupFeature.
		Hawk.put(key, true);
	}

	public static boolean isMapsFeature() {
		String key = "IsMapsFeature";
		boolean isMapsFeature = Hawk.get(key, false);
		return isMapsFeature;
	}

	public static void markChatFeature() {
		String key = "IsChatFeature";
		// Follows the same one-way rule as markGroupFeature.
		Hawk.put(key, true);
	}

	public static boolean isChatFeature() {
		String key = "IsChatFeature";

		boolean isChatFeature = Hawk.get(key, false);
		return isChatFeature;
	}

	public static int getOnlineCount() {
		String key = "onlineCount";

		// Returns 0 when no count has been stored.
		int onlineCount = Hawk.get(key, 0);
		return onlineCount;
	}

	public static void setOnlineCount(int onlineCount) {
		String key = "onlineCount";
		Hawk.put(key, onlineCount);
	}

	public static boolean isOnline() {
		// Unlike most flags here, this defaults to true, so the app counts as online until
		// setOnline(false) is called.
		boolean isOnline = Hawk.get("isonline", true);
		return isOnline;
	}

	public static void setOnline(boolean isOnline) {
		Hawk.put("isonline", isOnline);
	}

	/**
	 * @return the isMentions
	 */
	public static boolean isMentions() {
		String key = "isMentions";
		boolean isMentions = Hawk.get(key, false);
		return isMentions;
	}

	/**
	 * @param bMentions
	 *            the isMentions to set
	 */
	public static void setMentions(boolean bMentions) {
		String key = "isMentions";
		Hawk.put(key, bMentions);

	}

	/**
	 * @return the isShare
	 */
	public static boolean isShare() {
		String key = "isShare";
		boolean isShare = Hawk.get(key, false);
		return isShare;
	}

	/**
	 * @param bShare
	 *            the isShare to set
	 */
	public static void setShare(boolean bShare) {
		String key = "isShare";
		Hawk.put(key, bShare);

	}

	public static boolean isOpenApp() {
		boolean isOpenApp = Hawk.get("isOpenApp", false);
		return isOpenApp;
	}

	public static void resetOpenApp() {
		String key = "isOpenApp";
		// No method in this class writes true under isOpenApp, so within this class isOpenApp can
		// only report false.
		Hawk.put(key, false);
	}

	public static boolean isShowNotification() {
		boolean showNotification = Hawk.get("showNotification", false);
		return showNotification;
	}

	public static boolean isOnPostExecute() {
		// Defaults to true when unset. The key's odd spelling must match the one used by
		// setOnPostExecute exactly.
		boolean isOnPostExeCute = Hawk.get("isOnPostExeCute", true);
		return isOnPostExeCute;
	}

	public static int getLastRunVersionCode() {
		int lastRunVersionCode = Hawk.get("lastRunVersionCode", 0);
		return lastRunVersionCode;
	}

	public static void setLastRunVersionCode(int lastRunVersionCode) {
		Hawk.put("lastRunVersionCode", lastRunVersionCode);
	}

	/**
	 * @return the isTermsEnabled
	 */
	public static boolean isTermsEnabled() {
		boolean isTermsEnabled = Hawk.get("TermsEnabled", false);
		return isTermsEnabled;
	}

	/**
	 * @param bTermsEnabled
	 *            the isTermsEnabled to set
	 */
	public static void setTermsEnabled(boolean bTermsEnabled) {
		Hawk.put("TermsEnabled", bTermsEnabled);
	}

	/**
	 * @return the isTimeoutEnabled
	 */
	public static boolean isTimeoutEnabled() {
		boolean isTimeoutEnabled = Hawk.get("TimeoutEnabled", false);
		return isTimeoutEnabled;
	}

	/**
	 * @param bTimeoutEnabled
	 *            the isTimeoutEnabled to set
	 */
	public static void setTimeoutEnabled(boolean bTimeoutEnabled) {
		Hawk.put("TimeoutEnabled", bTimeoutEnabled);
	}

	/**
	 * @return the isTermsAccepted
	 */
	public static boolean isTermsAccepted() {
		boolean isTermsAccepted = Hawk.get("TermsAccepted", false);
		return isTermsAccepted;
	}

	/**
	 * @param bTermsAccepted
	 *            the isTermsAccepted to set
	 */
	public static void setTermsAccepted(boolean bTermsAccepted) {
		Hawk.put("TermsAccepted", bTermsAccepted);
	}

	public static int getTimeoutValue() {
		// The stored number is in milliseconds, because setTimeoutValue multiplies its argument by
		// 60000. Returns 0 when unset.
		int nTimeout = Hawk.get("TimeoutValue", 0);
		return nTimeout;
	}

	public static void setTimeoutValue(int nTimeout) {
		// Converts minutes to milliseconds before storing, so 5 becomes 300000. The product is int
		// arithmetic, so inputs above 35791 wrap around. Passing getTimeoutValue's result back in
		// here would multiply a second time.
		int nTimeoutMilliSec = 60000 * nTimeout;
		Hawk.put("TimeoutValue", nTimeoutMilliSec);
	}

	public static int getLastReadMessageId() {
		// Returns -1 when no id has been stored yet.
		int nLastReadMsg = Hawk.get("lastReadMessageID", -1);
		return nLastReadMsg;
	}

	public static void setLastReadMessageId(int nLastReadMsgId) {
		Hawk.put("lastReadMessageID", nLastReadMsgId);
	}

	public static int getMessageId() {
		int nMessageID = Hawk.get("messageId", -1);
		return nMessageID;
	}

	public static void setMessageId(int nMessageId) {
		Hawk.put("messageId", nMessageId);
	}

	public static void setLatestMessageId(int nMessageId) {
		// Writes the same messageId key as setMessageId, so getMessageId returns whichever of the
		// two setters ran last.
		Hawk.put("messageId", nMessageId);
	}

	public static int getLoggedInUserId() {

		int loggedInUserId = Hawk.get("loggedInUserId", 0);

		return loggedInUserId;
	}

	public static void setLoggedInUserId(int loggedInUserId) {
		Hawk.put("loggedInUserId", loggedInUserId);
	}

	public static int getLoggedInUserIdDefault() {
		// Identical to getLoggedInUserId: same key and the same default of 0.
		int loggedInUserId = Hawk.get("loggedInUserId", 0);
		return loggedInUserId;
	}

	public static void setHomeLoggedInUserId(int loggedInUserId) {
		// Writes a separate homeLoggedInUserId key, which getLoggedInUserId does not read.
		Hawk.put("homeLoggedInUserId", loggedInUserId);
	}

	public static String getDomainName() {
		String key = "domainName";
		String domainName = Hawk.get(key, null);

		return domainName;
	}

	public static void setDomainName(String domainName) {
		String key = "domainName";
		Hawk.put(key, domainName);
	}

	public static String getDomainNameFallback() {
		String key = "domainName";
		// Uses the same key and null default as getDomainName, so both return the same value.
		String domainName = Hawk.get(key, null);
		return domainName;
	}

	public static boolean isHomeServer() {
		boolean isHomeServer = true;
		// When the flag key is absent, this getter also writes. It stores the flag as true and
		// copies the current domain name, possibly null, into HomeServer, then returns true. Only
		// the first such call seeds both keys; later calls just read.
		if (Hawk.contains("isHomeServer")) {
			isHomeServer = Hawk.get("isHomeServer", true);
		} else {
			setHomeServerFlag(true);
			Hawk.put("HomeServer", getDomainName());
		}
		return isHomeServer;
	}

	public static void setHomeServerFlag(boolean isHomeServer) {
		Hawk.put("isHomeServer", isHomeServer);
	}

	public static void setHomeServer(String homeServer) {
		Hawk.put("HomeServer", homeServer);
	}

	public static String getHomeServer() {
		// Null until setHomeServer runs, or until isHomeServer seeds it from the domain name on
		// its first call.
		String homeserver = Hawk.get("HomeServer", null);

		return homeserver;
	}

	public static void setUserCommunityDomain(String domainName) {
		String key = "user_community_domain";
		Hawk.put(key, domainName);
	}

	public static String getUserCommunityDomain() {
		String key = "user_community_domain";
		String domainName = Hawk.get(key, ".hub.example/portal");
		return domainName;
	}

	public static String getUserCommunityProtocol() {
		String key = "user_community_protocol";
		String urlProtocol = Hawk.get(key, "https://");
		return urlProtocol;
	}

	public static void setUserCommunityProtocol(String urlProtocol) {
		String key = "user_community_protocol";
		Hawk.put(key, urlProtocol);
	}

	public static String getAuthToken() {
		// Null until setAuthToken runs. getActiveAccessToken returns this value while the
		// home-server flag is true.
		String authToken = Hawk.get("authToken", null);

		return authToken;
	}

	public static void setAuthToken(String authToken) {
		Hawk.put("authToken", authToken);
	}

	public static void setNotificationInterval(int interval) {
		String key = "notificationInterval";
		Hawk.put(key, interval);
	}

	public static void setNotificationSoundEnabled(boolean status) {
		String key = "notificationSoundEnabled";
		Hawk.put(key, status);

	}

	public static boolean isNotificationSoundEnabled() {

		// Sound defaults to on, whereas notificationActiveInactive below defaults to off.
		boolean status = Hawk.get("notificationSoundEnabled", true);

		return status;
	}

	public static boolean isNotificationActiveInactive() {
		boolean status = Hawk.get("notificationActiveInactive", false);

		return status;

	}

	public static void setNotificationActiveInactive(boolean status) {
		String key = "notificationActiveInactive";
		Hawk.put(key, status);
	}

	public static int getNotificationInterval() {
		// Returns 900000 when setNotificationInterval has never stored a value.
		int notificationInterval = Hawk.get("notificationInterval", 900000);
		return notificationInterval;
	}

	public static String getConnectionServer() {
		String connectionServer = Hawk.get("connectionServer", null);
		return connectionServer;
	}

	public static void setConnectionServer(String connectionServer) {
		Hawk.put("connectionServer", connectionServer);
	}

	public static int getChatPort() {
		// Returns 5222 when no port has been stored.
		int chatport = Hawk.get("chatport", 5222);
		return chatport;
	}

	public static void setChatPort(int chatport) {
		Hawk.put("chatport", chatport);
	}

	public static String getChatUserName() {
		String chatUserName = Hawk.get("chatUserName", null);
		return chatUserName;
	}

	public static void setChatUserName(String chatUserName) {
		Hawk.put("chatUserName", chatUserName);
	}

	public static String getChatDomainName() {
		// Uses the key chatdomainName, which is distinct from domainName, and defaults to "tibbr"
		// rather than null.
		String chatDomainName = Hawk.get("chatdomainName", "tibbr");
		return chatDomainName;
	}

	public static void setChatDomainName(String chatDomainName) {
		Hawk.put("chatdomainName", chatDomainName);
	}

	public static String getChatSubjectName() {
		String chatSubjectName = Hawk.get("chatSubjectName", null);
		return chatSubjectName;
	}

	public static void setChatSubjectName(String chatSubjectName) {
		Hawk.put("chatSubjectName", chatSubjectName);
	}

	public static String getUrlScheme() {
		// The default scheme includes the "://" separator, which lets getServerUrl append the
		// domain name directly.
		String urlScheme = Hawk.get("urlScheme", "https://");
		return urlScheme;
	}

	public static void setUrlScheme(String urlScheme) {
		Hawk.put("urlScheme", urlScheme);
	}

	public static void setExternalScheme(String externalScheme) {
		Hawk.put("ExternalScheme", externalScheme);
	}

	public static String getExternalScheme() {
		String externalScheme = Hawk
				.get("ExternalScheme", null);
		return externalScheme;
	}

	public static void setExternalHost(String externalHost) {
		Hawk.put("ExternalHost", externalHost);
	}

	public static String getExternalHost() {
		String externalHost = Hawk.get("ExternalHost", null);
		return externalHost;
	}

	public static String getDefaultUrlScheme() {
		// Reads the same urlScheme key as getUrlScheme. Once setUrlScheme has run, this no longer
		// returns the built-in default.
		String defaultScheme = Hawk.get("urlScheme", "https://");
		return defaultScheme;
	}

	public static String getUserEmail() {
		String userEmail = Hawk.get("userEmail", null);
		return userEmail;
	}

	public static void setUserEmail(String userEmail) {
		Hawk.put("userEmail", userEmail);
	}

	public static String getUserFullName() {

		String fullName = Hawk.get("userFullName", null);
		return fullName;
	}

	public static void setUserFullName(String displayName) {
		Hawk.put("userFullName", displayName);
	}

	public static String getUserLocation() {
		String userLocation = Hawk.get("userLocation", null);
		return userLocation;
	}

	public static void setUserLocation(String userLocation) {
		Hawk.put("userLocation", userLocation);
	}

	public static String getUserDescription() {
		// The stored key is literally getUserDescription. Renaming it would leave values already
		// saved under the old key unread.
		String getUserDescription = Hawk.get("getUserDescription",
				null);
		return getUserDescription;
	}

	public static void setUserDescription(String getUserDescription) {
		Hawk.put("getUserDescription", getUserDescription);
	}

	public static String getStatusMessage() {
		String statusMessage = Hawk.get("statusMessage", null);
		return statusMessage;
	}

	public static void setStatusMessage(String statusMessage) {
		Hawk.put("statusMessage", statusMessage);
	}

	public static int getFollowersCount() {
		int followersCount = Hawk.get("followersCount", 0);
		return followersCount;
	}

	public static void setFollowersCount(int followersCount) {
		Hawk.put("followersCount", followersCount);
	}

	public static int getFollowingCount() {
		int followingCount = Hawk.get("followingCount", 0);
		return followingCount;
	}

	public static void setFollowingCount(int followingCount) {
		Hawk.put("followingCount", followingCount);
	}

	public static int getPrivateCountMenu() {
		// These three counters use keys prefixed with "get", and their setters write the same
		// keys. Each returns 0 when unset.
		int privateCountMenu = Hawk.get("getPrivateCountMenu", 0);
		return privateCountMenu;
	}

	public static void setPrivateCountMenu(int privateCountMenu) {
		Hawk.put("getPrivateCountMenu", privateCountMenu);
	}

	public static int getVipCountMenu() {
		int vipCountMenu = Hawk.get("getVipCountMenu", 0);
		return vipCountMenu;
	}

	public static void setVipCountMenu(int vipCountMenu) {
		Hawk.put("getVipCountMenu", vipCountMenu);
	}

	public static int getMyWallUnreadMessage() {
		int myWallUnreadMessage = Hawk.get("getMyWallUnreadMessage", 0);
		return myWallUnreadMessage;
	}

	public static void setMyWallUnreadMessage(int wallUnreadMsg) {
		Hawk.put("getMyWallUnreadMessage", wallUnreadMsg);
	}

	public static boolean isValidateSslCert() {
		// Defaults to false. setShouldValidateSslCert writes this same shouldValidateSSLCert key.
		boolean shouldValidateSslCert = Hawk.get(
				"shouldValidateSSLCert", false);
		return shouldValidateSslCert;
	}

	public static boolean isShowAlert() {
		boolean showAlert = Hawk.get("isShowAlert", false);
		return showAlert;
	}

	public static boolean isAllowedGeoLocation() {
		boolean allowGeolocation = Hawk.get("isAllowedGeoLocation",
				false);
		return allowGeolocation;
	}

	public static void setAllowedGeoLocation(boolean value) {
		Hawk.put("isAllowedGeoLocation", value);
	}

	public static void setShowAlert(boolean bShowAlert) {
		Hawk.put("isShowAlert", bShowAlert);
	}

	public static void markPeopleSendPost() {
		Hawk.put("isPeopleSendPost", true);
	}

	public static boolean isPeopleSendPost() {
		boolean peopleSendPost = Hawk.get("isPeopleSendPost", false);
		return peopleSendPost;
	}

	public static boolean shouldClearCache() {
		// Defaults to true, so a fresh store, or one wiped by clearPreferences, reports that the
		// cache should be cleared.
		boolean flag = Hawk.get("shouldClearCache", true);
		return flag;
	}

	public static void setShouldClearCache(boolean flag) {
		Hawk.put("shouldClearCache", flag);
	}

	public static void setShouldValidateSslCert(boolean shouldValidate) {
		Hawk.put("shouldValidateSSLCert", shouldValidate);
	}

	public static String getClientKey() {
		// Returns the literal default string when no client key has been stored.
		String clientKey = Hawk.get("clientKey", "YOUR_CLIENT_KEY");
		return clientKey;
	}

	public static void setClientKey(String clientKey) {
		Hawk.put("clientKey", clientKey);
	}

	public static String getCompanyName() {
		String name = Hawk.get("company_name", null);
		return name;
	}

	public static void setCompanyName(String name) {
		Hawk.put("company_name", name);
	}

	public static String getLoggedInUserProfileImage() {
		String profileImage = Hawk.get(
				"loggedInUserProfileImage", null);
		return profileImage;
	}

	public static void setLoggedInUserProfileImage(String profileImage) {
		Hawk.put("loggedInUserProfileImage", profileImage);
	}

	public static String getLoggedInUserTitle() {
		String loggedInUserTitle = Hawk
				.get("loggedInUserTitle", null);
		return loggedInUserTitle;
	}

	public static void setLoggedInUserTitle(String loggedInUserTitle) {
		Hawk.put("loggedInUserTitle", loggedInUserTitle);
	}

	public static String getLoggedInUserPhoneNo() {
		String loggedInUserPhoneNo = Hawk.get(
				"loggedInUserPhoneNo", null);
		return loggedInUserPhoneNo;
	}

	public static void setLoggedInUserPhoneNo(String loggedInUserPhoneNo) {
		Hawk
				.put("loggedInUserPhoneNo", loggedInUserPhoneNo);
	}

	public static String getLoggedInUserMobileNo() {

		String loggedInUserMobileNo = Hawk.get(
				"loggedInUserMobileNo", null);
		return loggedInUserMobileNo;
	}

	public static void setLoggedInUserMobileNo(String loggedInUserMobileNo) {
		Hawk.put("loggedInUserMobileNo",
				loggedInUserMobileNo);
	}

	public static void setLoggedInUserOfficeNo(String loggedInUserofficeNo) {
		// The key spells officeNo with a lowercase o; any reader must use exactly the same
		// spelling.
		Hawk.put("loggedInUserofficeNo",
				loggedInUserofficeNo);
	}

	public static String getLoggedInUserDept() {
		String loggedInUserDept = Hawk.get(
				"loggedInUserDept", null);
		return loggedInUserDept;
	}

	public static void setLoggedInUserDept(String loggedInUserDept) {
		Hawk.put("loggedInUserDept", loggedInUserDept);
	}

	public static String getLoggedInUserComp() {
		String loggedInUserComp = Hawk.get(
				"loggedInUserComp", null);
		return loggedInUserComp;
	}

	public static void setLoggedInUserComp(String loggedInUserComp) {
		Hawk.put("loggedInUserComp", loggedInUserComp);
	}

	public static String getUserFirstName() {

		String userFirstName = Hawk.get("userFirstName", null);
		return userFirstName;
	}

	public static void setUserFirstName(String userFirstName) {
		Hawk.put("userFirstName", userFirstName);
	}

	public static String getUserLastName() {

		String userLastName = Hawk.get("userLastName", null);
		return userLastName;
	}

	public static void setUserLastName(String userLastName) {
		Hawk.put("userLastName", userLastName);
	}

	public static String getUserNameLoginSetting() {

		String UserNameLoginSetting = Hawk.get(
				"UserNameLoginSetting", null);
		return UserNameLoginSetting;
	}

	public static void setUserNameLoginSetting(
			String UserNameLoginSetting) {
		Hawk.put("UserNameLoginSetting",
				UserNameLoginSetting);
	}

	public static boolean isAuthenticated() {
		// Starts false. markAuthenticated only ever sets it true, and clearPreferences is the only
		// reset shown.
		return Hawk.get("isAuthenticated", false);
	}

	public static void markAuthenticated() {
		Hawk.put("isAuthenticated", true);
	}

	public static void markSamlEnabled() {
		// Sets isSAML to true; nothing in this class reads that key.
		Hawk.put("isSAML", true);
	}

	public static String getLoggedInUserLoginName() {
		String logInUserName = Hawk.get(
				"loggedInUserLoginName", null);
		return logInUserName;
	}

	public static void setLoggedInUserLoginName(String loginUserName) {
		Hawk.put("loggedInUserLoginName", loginUserName);
	}

	public static String getUserName() {
		String userName = Hawk.get("userName", null);
		return userName;
	}

	public static void setUserName(String userName) {
		Hawk.put("userName", userName);
	}

	public static String getActiveConversation() {
		String strActiveConver = Hawk.get(
				"activeConversation", null);
		return strActiveConver;
	}

	public static void setActiveConversation(String strActiveConver) {
		Hawk.put("activeConversation", strActiveConver);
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

		// isHomeServer may write the flag and HomeServer keys on its first call, so calling this
		// getter can change stored state before it picks a token.
		if (isHomeServer()) {
			strActiveToken = getAuthToken();

		} else {
			// The non-home path reads the key written by setAccessToken, not the authToken key.
			strActiveToken = Hawk.get("accessToken", null);

		}
		return strActiveToken;
	}

	public static void setAccessToken(String accessToken) {
		Hawk.put("accessToken", accessToken);
	}

	public static void setMywallId(long mywallId) {
		Hawk.put("mywallId", mywallId);
	}

	public static void setReplyMywallId(long mywallId) {
		Hawk.put("mywallIdReply", mywallId);
	}

	public static void setReplySortId(long sortId) {
		Hawk.put("replySortId", sortId);
	}

	public static long getMywallId() {
		long mywallId = -1;
		try {
			// The -1 default is an int, so this is a typed read. Any exception from it sends
			// control to the catch block, which copes with a stored value whose type differs from
			// that read.
			mywallId = Hawk.get("mywallId", -1);
		} catch (Exception e) {
			// Re-reads the value, converts it to its string form and parses that as a long. A
			// stored 42 yields 42 and a missing key yields -1. Text that is not a number makes
			// Long.parseLong throw out of this method.
			mywallId = Long.parseLong(String.valueOf(Hawk.get(
					"mywallId", -1)));
		}
		return mywallId;
	}

	public static long getMywallIdReply() {
		long mywallIdReply = -1;
		try {
			// Uses the same two-step read as getMywallId, for the key written by both
			// setReplyMywallId and setMywallIdReply.
			mywallIdReply = Hawk.get("mywallIdReply", -1);
		} catch (Exception e) {
			mywallIdReply = Long.parseLong(String.valueOf(Hawk.get(
					"mywallIdReply", -1)));
		}
		return mywallIdReply;
	}

	public static long getReplySortId() {
		long sortId = -1;
		try {
			// Uses the same two-step read as getMywallId and returns -1 when unset.
			sortId = Hawk.get("replySortId", -1);
		} catch (Exception e) {
			sortId = Long.parseLong(String.valueOf(Hawk.get(
					"replySortId", -1)));
		}
		return sortId;
	}

	public static long getReplySortIdFallback() {
		long sortId = -1;
		try {
			// Duplicates getReplySortId exactly: same key, same default and same fallback parse.
			sortId = Hawk.get("replySortId", -1);
		} catch (Exception e) {
			sortId = Long.parseLong(String.valueOf(Hawk.get(
					"replySortId", -1)));
		}
		return sortId;
	}

	public static void setReplyOrder(long replySortOrder) {
		// Writes replySortId, the same key setReplySortId writes, so the later of the two calls
		// wins.
		Hawk.put("replySortId", replySortOrder);

	}

	public static void clearPreferences(Context ctx) {
		SharedPreferences tibbrSharedPreferences = ctx.getSharedPreferences(
				"TIBBR_HYBRID_PREFS",
				Context.MODE_PRIVATE);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		// After Hawk.deleteAll, every Hawk-backed getter returns its default (isOnline true,
		// getMywallId -1, interval 900000). baseUrl and the singleton's fields keep their values.
		SharedPreferences.Editor editor = tibbrSharedPreferences.edit();
		editor.clear();
		editor.apply();
		// Clear the preference store as well.
		Hawk.deleteAll();
	}

	public static void clearNavigationPreferences(Context ctx) {
		SharedPreferences tibbrSharedPreferences = ctx.getSharedPreferences(
				"TIBBR_HYBRID_PREFS",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = tibbrSharedPreferences.edit();
		// Removes the six position keys, first from the shared-preferences file and then from
		// Hawk. Afterwards each position getter falls back to its default, 0 through 5.
		editor.remove("mainWallPosition");
		editor.remove("networkPosition");
		editor.remove("appsPosition");
		editor.remove("filterPosition");
		editor.remove("communitiesPosition");
		editor.remove("settingPosition");
		editor.apply();
		Hawk.delete("mainWallPosition");
		Hawk.delete("networkPosition");
		Hawk.delete("appsPosition");
		Hawk.delete("filterPosition");
		Hawk.delete("communitiesPosition");
		Hawk.delete("settingPosition");
	}

	public static void setCurrentUrl(String currentUrl) {
		// Stored only in the static field, not in Hawk, so it reverts to an empty string when the
		// process restarts.
		baseUrl = currentUrl;
	}

	public static String getCurrentUrl() {
		return baseUrl;
	}

	public static void setSelectedScreenName(String screenName) {
		Hawk.put("selectedScreenName", screenName);
	}

	public static String getSelectedScreenName() {
		String selectedScreenName = Hawk.get(
				"selectedScreenName", "");
		return selectedScreenName;
	}

	public static String getRestPrefix() {
		// Returns "/a" unless a value has been stored under restPrefix.
		String restPrefix = Hawk.get("restPrefix", "/a");
		return restPrefix;
	}

	public static void putIntPreference(String strKey, int nValue) {
		// Writes an int under any key the caller supplies, so it can overwrite keys the typed
		// methods use, such as the position keys.
		Hawk.put(strKey, nValue);
	}

	public static Set<String> getGoogleAccountSet() {
		// Defaults to a new empty HashSet, so callers get a non-null set even when nothing was
		// stored.
		Set<String> googelAccountSet = Hawk.get("googleAccountSet",
				new HashSet<String>());
		return googelAccountSet;
	}

	public static void setGoogleAccountSet(Set<String> googelAccountSet) {
		Hawk.put("googleAccountSet", googelAccountSet);

	}

	public static Set<String> getUserCommunitiesSet() {
		// The key is spelled userCommunitesSet; the getter and setter must keep that exact
		// spelling to see each other's data.
		Set<String> userCommunitesSet = Hawk.get(
				"userCommunitesSet", new HashSet<String>());
		return userCommunitesSet;
	}

	public static void setUserCommunitiesSet(
			Set<String> userCommunitiesSet) {
		Hawk.put("userCommunitesSet", userCommunitiesSet);

	}

	public static String getCommunityName() {
		String communityName = Hawk.get("communityName", "");
		return communityName;
	}

	public static void setCommunityName(String communityName) {
		Hawk.put("communityName", communityName);
	}

	public static boolean hasFilters() {
		boolean hasFilters = Hawk.get("hasFilters", false);
		return hasFilters;
	}

	public static void setHasFilters(boolean hasFilters) {
		Hawk.put("hasFilters", hasFilters);
	}

	public static boolean hasCommunities() {
		boolean hasCommunies = Hawk
				.get("hasCommunities", false);
		return hasCommunies;
	}

	public static void setHasCommunities(boolean hasCommunities) {
		Hawk.put(
				"hasCommunities",
				hasCommunities);
	}

	public static int getMainWallPosition() {
		// The defaults for main wall, network, apps, filter, communities and setting run 0 through
		// 5, so an unset store yields that order.
		int mainWallPosition = Hawk
				.get("mainWallPosition", 0);
		return mainWallPosition;
	}

	public static void setMainWallPosition(int mainWallPosition) {
		Hawk.put(
				"mainWallPosition",
				mainWallPosition);
	}

	public static int getNetworkPosition() {
		int networkPosition = Hawk
				.get("networkPosition", 1);
		return networkPosition;
	}

	public static void setNetworkPosition(int networkPosition) {
		Hawk.put(
				"networkPosition",
				networkPosition);
	}

	public static int getAppsPosition() {
		int appsPosition = Hawk
				.get("appsPosition", 2);
		return appsPosition;
	}

	public static void setAppsPosition(int appsPosition) {
		Hawk.put(
				"appsPosition",
				appsPosition);
	}

	public static int getFilterPosition() {
		int filtersPosition = Hawk.get(
				"filterPosition", 3);
		return filtersPosition;
	}

	public static void setFilterPosition(int filtersPosition) {
		Hawk.put("filterPosition",
				filtersPosition);
	}

	public static int getCommunitiesPosition() {
		int communitiesPosition = Hawk.get(
				"communitiesPosition", 4);
		return communitiesPosition;
	}

	public static void setCommunitiesPosition(int communitiesPosition) {
		Hawk.put(
				"communitiesPosition",
				communitiesPosition);
	}

	public static int getSettingPosition() {
		int settingPosition = Hawk.get(
				"settingPosition", 5);
		return settingPosition;
	}

	public static void setSettingPosition(int settingPosition) {
		Hawk.put(
				"settingPosition",
				settingPosition);
	}

	public static String getMapKey() {
		String mapKey = Hawk.get("MapKey", null);
		return mapKey;
	}

	public static void setMapKey(String mapKey) {
		Hawk.put("MapKey", mapKey);
	}

	public static void setArcMenuOpened(boolean isArcMenuOpened) {
		Hawk.put("isArcMenuOpened", isArcMenuOpened);
	}

	public static void setShowNotification(boolean showNotify) {
		Hawk.put("showNotification", showNotify);
	}

	public static void setOnPostExecute(boolean isOnPostExeCute) {
		Hawk.put("isOnPostExeCute", isOnPostExeCute);
	}

	public static void setMywallIdReply(long mywallIdReply) {
		Hawk.put("mywallIdReply", mywallIdReply);

	}

	/**
	 * The server's address: the URL scheme followed by the domain name, e.g. "https://host".
	 */
	public static String getServerUrl() {
		return getUrlScheme() + getDomainName();
	}

	public static String getOsVersion() {
		// Reads the platform release string directly; nothing is stored in Hawk.
		return android.os.Build.VERSION.RELEASE;
	}

	public static boolean isExceptionRaised() {
		return Hawk.get("isExceptionRaised", false);
	}

	public static void setExceptionRaised(boolean exceptionRaised) {
		Hawk.put("isExceptionRaised", exceptionRaised);
	}

	public static void setLastMessageId(int messageId) {
		// lastMessageId is its own key, separate from both lastReadMessageID and messageId.
		Hawk.put("lastMessageId", messageId);
	}

	public static void setCommunityGuid(String guid) {
		Hawk.put("communityGuid", guid);
	}

	public static void setCommunityCount(String communityName, int count) {
		// Builds one key per community, so the name Sales gives communityCount_Sales and different
		// names never share a count. A null name becomes communityCount_null.
		Hawk.put("communityCount_" + communityName, count);
	}

	public static void setMainScreenActive(boolean active) {
		Hawk.put("isMainScreenActive", active);
	}

}
