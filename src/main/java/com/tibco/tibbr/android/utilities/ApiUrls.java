/*
 * Builds request paths for a social messaging server from string templates held in private static
 * fields, where markers in angle brackets such as <page> stand for values supplied at call time.
 * Each public static method reads exactly one template and either returns it unchanged or fills
 * its markers by chained replaceFirst, replace or replaceAll calls, converting numbers with
 * Integer.toString, Long.toString or Double.toString. No method assigns a field, and because
 * strings are immutable every call returns a new string while the template stays intact, so calls
 * can be made in any order. Most templates start with "/" and carry no host, while two start with
 * an https scheme and are complete addresses.
 */
package com.tibco.tibbr.android.utilities;

/*
 * A unique place to store all api methods
 */
public final class ApiUrls {

    /**
     * Markers are matched as regular expressions by replaceFirst and replaceAll, but "<" and ">"
     * carry no regex meaning there, so "<page>" matches only that literal text. A marker that no
     * builder fills stays in the returned string as written.
     */
    private static String loginPath = "/users/login.json";

    private static String loginRedirectPath = "/users/login_redirect_url.json";
    private static String featuresPath = "/features.json";
    private static String termsPath = "/features/terms";
    private static String acceptTermsPath = "/users/<loggedInUserID>/accept_terms";
    private static String chatUsersPath = "/chat/users.json";
    /**
     * Marker spellings differ between templates ("<sortID>" against "<sortId>", "<perPage>"
     * against "<per_page>"), and matching is case-sensitive, so a builder must use exactly the
     * spelling found in its own template. A misspelled marker causes no error: the call simply
     * leaves the string as it was.
     */
    private static String wallMessagesPath = "/users/<loggedInUserID>/messages.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<perPage>&params[user_id]=<userId>";
    private static String wallMessagesSincePath = "/users/<loggedInUserID>/messages.json?params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortID>&params[set_actions]=true";
    private static String privateMessagesPath = "/users/<loggedInUserID>/private_messages.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String privateMessagesAfterPath = "/users/<loggedInUserID>/private_messages.json?params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortId>&params[set_actions]=true";
    private static String starredMessagesPath = "/users/<loggedInUserID>/starred_messages.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String starredMessagesAfterPath = "/users/<loggedInUserID>/starred_messages.json?params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortId>&params[set_actions]=true";
    /**
     * search_str is sent with an empty value, and the chat-type exclusion and public scope are
     * fixed. Page size uses the "<per_page>" spelling.
     */
    private static String messageSearchPath = "/users/<loggedInUserID>/message_search.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<per_page>&params[search_str]=&params[exclude_mtype][]=chat&params[scope]=public";
    private static String messageSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<per_page>&params[start_after]=<sortId>&params[search_str]=&params[exclude_mtype][]=chat&params[scope]=public";
    /**
     * "<loggedInUserID>" occurs twice here, in the path and in params[user_id], so a single
     * replaceFirst fills only the path occurrence. The chat name goes into params[subject_id].
     */
    private static String subjectMessagesByChatPath = "/users/<loggedInUserID>/subject_messages.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<per_page>&params[user_id]=<loggedInUserID>&params[subject_id]=<userChatName>";
    private static String subjectMessagesAfterPath = "/users/<loggedInUserID>/subject_messages.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<per_page>&params[start_after]=<sortId>&params[user_id]=<loggedInUserID>&params[subject_id]=<userChatName>";
    private static String mentionedMessagesPath = "/users/<loggedInUserID>/mentioned_messages.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<perPage>&params[user_id]=<loggedInUserID>";
    private static String mentionedMessagesAfterPath = "/users/<loggedInUserID>/mentioned_messages.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<perPage>&params[user_id]=<loggedInUserID>&params[start_after]=<sortId>";
    private static String usersPath = "/users.json";
    private static String userPath = "/users/<loggedInUserID>.json";
    private static String changePasswordPath = "/users/<loggedInUserID>/change_password.json";
    private static String subscribePath = "/users/<loggedInUserID>/subscribe.json?params[subject_id]=<subjectID>";
    private static String unsubscribePath = "/users/<loggedInUserID>/unsubscribe.json?params[subject_id]=<subjectID>";
    private static String followPath = "/users/<loggedInUserID>/follow.json?params[id]=<personID>";
    private static String unfollowPath = "/users/<loggedInUserID>/unfollow.json?params[id]=<personID>";
    private static String blockPath = "/users/<loggedInUserID>/block.json?params[id]=<personID>";
    private static String unblockPath = "/users/<loggedInUserID>/unblock.json?params[id]=<personID>";
    private static String subjectMessagesPath = "/users/<loggedInUserID>/subject_messages.json?params[subject_id]=<subjectID>&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    /**
     * Besides the ids and paging, the caller supplies "<timeLineMonth>" for
     * advanced_search_options messages_less_than, and search_str stays empty.
     */
    private static String subjectSearchMessagesPath = "/users/<loggedInUserID>/message_search.json?params[subject_id]=<subjectID>&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true&params[search_str]=&params[advanced_search_options][messages_less_than]=<timeLineMonth>";
    /**
     * "<groupID>" occurs in both the path and params[group_id], so the follow and unfollow
     * builders call replaceFirst twice with the same id.
     */
    private static String groupFollowPath = "/groups/<groupID>/follow.json?params[group_id]=<groupID>";
    private static String groupUnfollowPath = "/groups/<groupID>/unfollow.json?params[group_id]=<groupID>";
    private static String groupPath = "/groups/<groupID>.json";
    private static String subjectMessagesSortedPath = "/users/<loggedInUserID>/subject_messages.json?params[subject_id]=<subjectID>&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String groupMessagesPath = "/users/<loggedInUserID>/subject_messages.json?params[subject_id]=<groupID>&params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortId>&params[set_actions]=true";
    private static String groupAnnouncementsPath = "/users/<loggedInUserID>/subject_announcements.json?params[subject_id]=<groupID>&params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortId>&params[set_actions]=true";
    private static String globalAnnouncementsPath = "/users/<userId>/global_announcements.json?params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<startAfter>&params[set_actions]=true";
    /**
     * Page 1, five items per page, the timeline flag and the four-month window are fixed in the
     * template, so only the subject id varies.
     */
    private static String subjectProfilePath = "/subjects/<subjectID>.json?params[profile]=complete&params[page]=1&params[per_page]=5&params[include_timeline]=true&params[exclude]=assets&params[all_cached]=true&params[timeline][months]=4";
    private static String subjectDetailsPath = "/subjects/<subjectID>.json?params[profile]=complete&params[page]=1&params[per_page]=5&params[include_timeline]=true&params[exclude]=assets&params[all_cached]=true&params[timeline][months]=4";
    private static String subjectFollowersPath = "/users/<loggedInUserID>/followers.json?params[subject_id]=<subject_id>&params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true";
    private static String groupDetailsPath = "/groups/<groupID>.json?params[id]=<groupID>&params[profile]=complete&params[set_actions]=true";
    private static String groupBySubjectPath = "/groups/find_by_subject_id.json?params[subject_id]=<subjectID>&params[profile]=complete&params[set_actions]=true";
    private static String subjectMessagesAfterIdPath = "/users/<loggedInUserID>/subject_messages.json?params[subject_id]=<subjectID>&params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortId>&params[set_actions]=true";
    private static String followersPath = "/users/<loggedInUserID>/followers.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String idolsPath = "/users/<loggedInUserID>/idols.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String subjectsPath = "/users/<loggedInUserID>/subjects.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String messagesPath = "/messages.json";
    private static String reportProblemPath = "/web/report_problem.json";
    private static String shareMessagePath = "/share_message.json";
    private static String messagesRootPath = "/messages.json";
    private static String personMessagesAfterPath = "/users/<personID>/messages.json?params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<int>&params[set_actions]=true";
    private static String personMessagesPath = "/users/<personID>/messages.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String userSearchPath = "/users/<loggedInUserID>/search_users.json?params[search_str]=<searchString>&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String subjectSearchPath = "/users/<loggedInUserID>/search_subjects.json?params[search_str]=<searchString>&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String groupSearchPath = "/users/<loggedInUserID>/search_groups.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<per_page>&params[search_str]=<searchString>&params[user_id]=<loggedInUserID>";
    private static String rootSubjectsPath = "/subjects/roots.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String childSubjectsPath = "/subjects/<subjectId>/children.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String pausePath = "/users/<loggedInUserID>/pause.json?params[subject_id]=<subjectID>";
    private static String playPath = "/users/<loggedInUserID>/play.json?params[subject_id]=<subjectID>";
    private static String deleteSubjectPath = "/users/<loggedInUserID>/delete.json?params[subject_id]=<subjectID>";
    private static String latestMessagePath = "/messages.json?conditions[]=user_id=?&conditions[]=<loggedInUserID>&order=created_at+DESC&per_page=1&params[set_actions]=true";
    private static String subscriptionsPath = "/users/<loggedInUserID>/subscriptions.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true&params[include_self]=true";
    private static String personProfilePath = "/users/<peopleID>.json?set_actions=true&profile=complete&include_chat_status=true&skip_lists=messages";
    private static String personMessageSearchPath = "/users/<loggedInUserID>/message_search.json?params[user_id]=<personID>&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String personMessageSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[user_id]=<personID>&params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortId>&params[set_actions]=true";
    /**
     * Every marker in this template and the next one is named "<int>", which means the builders
     * can fill them only by position, from left to right.
     */
    private static String intMessageSearchPath = "/users/<int>/message_search.json?params[user_id]=<int>&params[page]=<int>&params[per_page]=<int>&params[set_actions]=true&params[exclude_mtype]=chat";
    private static String intMessageSearchAfterPath = "/users/<int>/message_search.json?params[user_id]=<int>&params[page]=<int>&params[per_page]=<int>&params[start_after]=<int>&params[set_actions]=true&params[exclude_mtype]=chat";
    private static String messageByIdQueryPath = "/messages.json?conditions[]=id=<messageID>&params[set_actions]=true";
    private static String loggedInUserPath = "/users/<loggedInUserID>.json";
    private static String subjectPath = "/subjects/<subjectID>.json";
    private static String allSubjectsPath = "/subjects.json";
    private static String subjectByIdPath = "/subjects/<subject_id>.json";
    private static String recommendSubjectPath = "/users/<user_id>/recommend_a_subject.json";
    private static String subjectDetailPath = "/subjects/<subjectID>.json";
    private static String personPath = "/users/<personID>.json?set_actions=true&profile=complete";
    private static String authTokenLoginPath = "/users/find_by_auth_token.json";
    private static String messageFilterSearchPath = "/users/<loggedInUserID>/message_search.json?params[message_filter_id]=<messageFilterID>&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    /**
     * Unlike the other "after" templates, this one passes the sort id as params[less_than_id]
     * rather than params[start_after].
     */
    private static String messageFilterSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[message_filter_id]=<messageFilterID>&params[page]=<page>&params[per_page]=<perPage>&params[less_than_id]=<sortId>&params[set_actions]=true";
    private static String messageFiltersPath = "/users/<loggedInUserID>/message_filters.json?params[page]=<page>&params[per_page]=<per_page>";
    private static String subscriptionsSelfPath = "/users/<loggedInUserID>/subscriptions.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true&params[include_self]=true";
    private static String likeMessagePath = "/messages/<message_id>/like.json";
    private static String unlikeMessagePath = "/messages/<message_id>/unlike.json";
    private static String deleteMessagePath = "/messages/<message_id>/delete.json";
    private static String voteAnswerPath = "/answers/<answer_id>/vote.json";
    private static String revokeVotePath = "/answers/<answer_id>/vote_revoke.json";
    private static String acceptAnswerPath = "/answers/<answer_id>/accept.json";
    private static String unacceptAnswerPath = "/answers/<answer_id>/unaccept.json";
    private static String convertToAnswerPath = "/messages/<message_id>/convert_to_answer.json?set_actions=true";
    private static String convertToQueryPath = "/messages/<message_id>/convert_to_query.json?params[set_actions]=true";
    private static String messageEditPath = "/messages/<messageID>.json?set_actions=true";
    private static String messageVersionsPath = "/messages/<messageID>/versions.json?per_page=<perPage>&page=<page>";
    private static String rssMessagesPath = "/users/<personID>/messages.json?params[include_wall_message_types]=application:Rss&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String rssMessagesAfterPath = "/users/<personID>/messages.json?params[include_wall_message_types]=application:Rss&params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortId>&params[set_actions]=true";
    private static String starMessagePath = "/messages/<message_id>/star.json";
    private static String unstarMessagePath = "/messages/<message_id>/unstar.json";
    private static String userCommunitiesPath = "/users/<loggedInUserID>/user_communities.json";
    private static String communitySubdomainCheckPath = "/communities/check_community_subdomain_availability.json?app[server_url]=<serverURL>";
    private static String createCommunityPath = "/communities/create_user_community.json";
    private static String communityAccessTokenPath = "/communities/get_access_token.json?server_url=<serverURL>";
    private static String muteMessagePath = "/messages/<message_id>/mute.json";
    private static String unmuteMessagePath = "/messages/<message_id>/unmute.json";
    private static String setAnnouncementPath = "/messages/<message_id>/set_announcement.json?announcement[announcement_type]=global&announcement[days]=<days>";
    private static String setGlobalAnnouncementPath = "/messages/<message_id>/set_announcement.json?announcement[announcement_type]=global";
    private static String questionMessagesPath = "/users/<userID>/question_messages.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String questionMessagesAfterPath = "/users/<userID>/question_messages.json?params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortId>&params[set_actions]=true";
    private static String answerQuestionPath = "/questions/<questionId>/answer.json?params[question_option_id]=<questionOptionId>&params[set_actions]=true";
    private static String unanswerQuestionPath = "/questions/<questionId>/unanswer.json?params[question_option_id]=<questionOptionId>&params[set_actions]=true";
    private static String questionOptionUsersPath = "/questions/<questionId>/get_option_users.json?params[page]=<page>&params[per_page]=<perPage>&params[question_options_id]=<optionId>";
    private static String addQuestionOptionPath = "/questions/<questionId>/add_question_option.json?params[question_option][option_label]=<data>&params[set_actions]=true";
    private static String subjectAnnouncementsPath = "/users/<user_id>/subject_announcements.json?params[set_actions]=true&params[subject_id]=<subject_id>";
    private static String lastReadMessagePath = "/users/<loggedInUserId>/set_last_read_message.json?params[message_id]=<messageId>";
    private static String metaDetailsPath = "/users/<loggedInUserId>/meta_details.json";
    private static String chatPresencePath = "/chat/presence.json";
    private static String createRsvpPath = "/calendars/<calendar_id>/create_rsvp.json?params[id]=<id>&params[status]=<status>";
    private static String subjectSearchGeoPath = "/users/<user_id>/search_subjects.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[lat]=<lat>&params[lng]=<lng>&params[range]=<range>";
    private static String userSearchGeoPath = "/users/<user_id>/search_users.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[lat]=<lat>&params[lng]=<lng>&params[range]=<range>";
    private static String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=<lat>,<lng>&sensor=true&language=<language>";
    private static String unreadNotificationsPath = "/notifications.json?count=0&type=unread";
    private static String notificationsCountPath = "/notifications.json?count=<notificationCount>";
    private static String notificationsBeforePath = "/notifications.json?count=<notificationCount>&start_before=<startBefore>";
    private static String markNotificationsReadPath = "/notifications/mark_as_read";
    /**
     * "<user_id>" occurs three times: in the path, in subject_invitations and in
     * subscription_requests. The notification count and the follower-request page size are fixed
     * at 10.
     */
    private static String combinedApisPath = "/users/<user_id>/combined_apis.json?params[set_actions]=true&params[subject_invitations][set_states]=true&params[subject_invitations][user_id]=<user_id>&params[notifications][count]=10&params[subscription_requests][user_id]=<user_id>&params[follower_requests][per_page]=10";
    private static String communityBadgesPath = "/users/<user_id>/community_badges.json";
    private static String messageSearchTextPath = "/users/<loggedInUserID>/message_search.json?params[search_str]=<searchString>&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true&params[include_replies]=true";
    private static String messageSearchGeoPath = "/users/<loggedInUserID>/message_search.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<perPage>&params[lat]=<lat>&params[lng]=<lng>&params[range]=2";
    private static String profileImagePath = "/users/<loggedInUserID>/profile_image?style=<type>";
    private static String wallSearchPath = "/users/<loggedInUserID>/message_search.json?params[set_actions]=true&params[page]=<page>&params[per_page]=<perPage>&params[exclude_mtype]=chat&params[user_id]=<loggedInUserID>";
    private static String wallSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[set_actions]=true&params[page]=<page>&params[per_page]=<perPage>&params[exclude_mtype]=chat&params[user_id]=<loggedInUserID>&params[start_after]=<sortId>";
    private static String sortedMessagesPath = "/users/<loggedInUserID>/messages.json?params[sort_preference]=created_at&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String sortedMessagesAfterPath = "/users/<loggedInUserID>/messages.json?params[sort_preference]=created_at&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true&params[start_after]=<sortId>";
    private static String vipMessagesPath = "/users/<loggedInUserID>/messages.json?params[wall_message_type]=vip_messages&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String vipMessagesAfterPath = "/users/<loggedInUserID>/messages.json?params[wall_message_type]=vip_messages&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true&params[start_after]=<sortId>";
    /**
     * The replies page size goes into replies_per_page, and answer-type replies are excluded by a
     * fixed flag.
     */
    private static String messageRepliesPath = "/messages/<message_id>.json?replies_per_page=<perPage>&paginate_replies=true&exclude_answer_type=true";
    private static String userMessagesPath = "/users/<loggedInUserID>/messages.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<perPage>&params[user_id]=<userId>";
    private static String userMessagesAfterPath = "/users/<loggedInUserID>/messages.json?params[page]=<page>&params[per_page]=<perPage>&params[start_after]=<sortID>&params[set_actions]=true";
    private static String globalAnnouncementsSimplePath = "/users/<user_id>/global_announcements.json?params[set_actions]=true";
    private static String globalAnnouncementsPagedPath = "/users/<user_id>/global_announcements.json?params[set_actions]=true&params[page]=<page>&params[per_page]=<perPage>";
    private static String messagesSincePath = "/users/<user_id>/messages.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<perPage>&params[user_id]=<user_id>&params[messages_since]=<sort_id>";
    private static String applicationDefinitionsPath = "/application_definitions.json?mobile_ready=true&params[per_page]=100";
    private static String oauthAuthorizePath = "/tibbr/oauth/authorizations/authorize?client_id=<app_id>";
    private static String oauthAuthorizeResourcePath = "/oauth/authorizations/authorize?resource_action_id=<app_id>";
    /**
     * "<page>" occurs twice, once inside params[] and once as a bare page parameter, so the
     * builder fills it twice with the same number.
     */
    private static String subjectOwnersPath = "/subjects/<subject_id>/owners.json?params[set_actions]=true&params[per_page]=<per_page>&params[order_by]=alphabetically&params[page]=<page>&page=<page>";
    private static String subscribersPath = "/users/<user_id>/subscribers.json?params[subject_id]=<sub_id>&params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&include_chat_status=true";
    private static String subjectLinksPath = "/users/<user_id>/subject_links.json?params[subject_id]=<sub_id>&params[page]=<page>&params[per_page]=<per_page>";
    private static String subjectAssetsPath = "/users/<user_id>/subject_assets.json?params[subject_id]=<sub_id>&params[page]=<page>&params[per_page]=<per_page>";
    /**
     * This template spells page size as "<perpage>" in lower case, unlike the other templates. The
     * sort field, sort order, type and recent-actions values are all caller strings.
     */
    private static String resourceSearchPath = "/users/<user_id>/search_resources.json?params[type]=<type>&params[sort_by]=<sort_by_date>&params[sort_order]=<sort_order>&params[subject_filters][og_share_on_id]=<og_share_on_id>&params[page]=<page>&params[per_page]=<perpage>&params[include_recent_actions]=<recent_actions>";
    private static String linkableMessagePath = "/messages/<linkable_id>.json";
    private static String idolsOfUserPath = "/users/<user_id>/idols.json?params[user_id]=<id>&params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true";
    private static String followersOfUserPath = "/users/<user_id>/followers.json?params[user_id]=<id>&params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true";
    /**
     * "<id>" occurs twice, as params[user_id] and as params[subscribers]. Because "<user_id>" has
     * "_" rather than "<" in front of "id>", a replaceFirst on "<id>" never lands inside it.
     */
    private static String subjectSearchSubscribersPath = "/users/<user_id>/search_subjects.json?params[user_id]=<id>&params[subscribers]=<id>&params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true";
    private static String messageByIdPath = "/messages/<message_id>.json?params[set_actions]=true";
    private static String homePageDataPath = "/analytics/home_page_data.json";
    private static String messageCountChartPath = "/analytics/chart_data.json?metrics=message:count,like:count&dimensions=subject:object&last_n_days=<days>";
    private static String replyChartPath = "/analytics/chart_data.json?metrics=reply:count,like:count&dimensions=message:object&last_n_days=<days>";
    private static String notificationsPath = "/notifications.json?count=<notificationCount>";
    private static String notificationsPagedPath = "/notifications.json?count=<notificationCount>&start_before=<startBefore>";
    private static String subjectChartPath = "/analytics/chart_data.json?start_time=<start_time>&end_time=today&dimensions=subject:object&metrics=message:count,like:count";
    private static String userChartPath = "/analytics/chart_data.json?start_time=<start_time>&end_time=today&dimensions=user:object&metrics=message:count,like:count";
    private static String linkDetailsPath = "/links/fetch_details.json?params[type]=public&params[url]=<url>";
    private static String groupMembersPath = "/groups/<group_id>/members.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true";
    private static String groupFollowersPath = "/groups/<group_id>/followers.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true";
    private static String peopleConnectionsPath = "/users/<peopleID>/shared_connections.json?params[page]=<page>&params[per_page]=<per_page>";
    private static String tempAssetFilesPath = "/temp_asset_files.json";
    private static String meetingLaunchPath = "/oauth/authorizations/authorize?client_id=<app_id>&url_type=launch_meeting&meeting_id=<key>&client_key=tibbrHybrid";
    private static String skillSearchPath = "/users/<userId>/search_skills.json?params[skill_name]=<skill_name>";
    private static String protocolUrl = "https://marketplace.example/m/protocol.json?name=<hostname>";
    private static String removeSubjectsPath = "/messages/<message_id>/remove_subjects.json";
    /**
     * "<page>" occurs twice here as well, and the page size is filled by the builder as 10.
     */
    private static String likeUsersPath = "/messages/<message_id>/like_users.json?params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true&page=<page>";
    /**
     * The three calendar-user templates use the spelling "<calender_id>", and their builders match
     * that spelling exactly. The templates differ only in the fixed status value.
     */
    private static String calendarAttendingUsersPath = "/calendars/<calender_id>/users.json?per_page=<per_page>&page=<page>&status=attending";
    private static String calendarMaybeUsersPath = "/calendars/<calender_id>/users.json?per_page=<per_page>&page=<page>&status=may_be_attending";
    private static String calendarNotAttendingUsersPath = "/calendars/<calender_id>/users.json?per_page=<per_page>&page=<page>&status=not_attending";
    private static String subscribeUserPath = "/users/<user_id>/subscribe.json";
    private static String unsubscribeUserPath = "/users/<user_id>/unsubscribe.json";
    private static String rejectUserPath = "/users/<user_id>/reject.json";
    private static String approveUserPath = "/users/<user_id>/approve.json";
    private static String acceptFollowerPath = "/users/<user_id>/accept_follower_request.json";
    private static String rejectFollowerPath = "/users/<user_id>/reject_follower_request.json";
    private static String acceptCommunityInvitationPath = "/users/<user_id>/accept_community_invitation?params[community_url]=<community_url>";
    private static String ignoreCommunityInvitationPath = "/users/<user_id>/ignore_community_invitation?params[community_url]=<community_url>";
    private static String reportProblemPageUrl = "/web/report_problem.json";
    /**
     * "<user_id>" occurs twice, in the path and in subscription_requests. The unread status and
     * the count of 10 are fixed. badgesSincePath adds messages_since.
     */
    private static String badgesPath = "/users/<user_id>/badges.json?params[set_actions]=true&params[subscription_requests][user_id]=<user_id>&params[notifications][status]=unread&params[notifications][count]=10";
    private static String badgesSincePath = "/users/<user_id>/badges.json?params[set_actions]=true&params[subscription_requests][user_id]=<user_id>&params[notifications][status]=unread&params[notifications][count]=10&params[messages_since]=<sort_id>";
    private static String shareMessageUserPath = "/users/<loggedin_user_id>/share_message.json";
    private static String rootSubjectsSearchPath = "/subjects/roots.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[search_str]=";
    private static String subjectSearchIncludeSelfPath = "/users/<user_id>/search_subjects.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[include_self]=true&params[subscribers]=<user_id>";
    private static String userSearchFollowingPath = "/users/<user_id>/search_users.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[following]=<user_id>";
    private static String userSearchFollowersPath = "/users/<user_id>/search_users.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[followers]=<user_id>";
    private static String groupSearchFollowerPath = "/users/<user_id>/search_groups.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[follower]=<user_id>";
    private static String groupSearchMemberPath = "/users/<user_id>/search_groups.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[member]=<user_id>";
    private static String groupSearchStringPath = "/users/<user_id>/search_groups.json?params[page]=<page>&params[per_page]=<per_page>&params[set_actions]=true&params[search_str]=<search_string>";
    private static String hashTagsListPath = "/users/<user_id>/list_hash_tags.json?params[per_page]=<per_page>&params[page]=<page>&params[search_str]=<search_str>";
    private static String hashTagMessageSearchPath = "/users/<user_id>/message_search.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<per_page>&params[hash_tags]=<hash_tags>&params[include_replies]=true";
    private static String messageRepliesCursorPath = "/messages/<message_id>/replies.json?per_page=<per_page>&page=<page>&messages_before=<sort_id>";
    private static String recentSubjectsPath = "/subjects/recent_subjects.json?params[per_page]=10&params[set_actions]=true";
    private static String userCountChartPath = "/analytics/chart_data.json?metrics=user:count&last_n_days=<days>";
    private static String followersChartPath = "/analytics/chart_data.json?start_time=<start_time>&end_time=today&dimensions=followers:subject&metrics=followers:count";
    private static String userFollowersChartPath = "/analytics/chart_data.json?start_time=<start_time>&end_time=today&dimensions=user:followers&metrics=user:count";
    private static String influenceDataPath = "/users/<user_id>/influence_data.json";
    private static String externalAuthRedirectPath = "/users/external_auth_redirect?client_url=tibbrapp://external";
    /**
     * This template carries four optional filters: app_id, search_str, og_share_by_id and the
     * subject filter id. The seven-argument buildResourceSearchUrl fills each of them or blanks
     * it. The file type, sort by share date descending, and the action counts are fixed.
     */
    private static String resourceSearchFullPath = "/users/<user_id>/search_resources?params[page]=<page>&params[set_actions]=true&params[type]=og:file&params[per_page]=<per_page>&params[user_filters][og_share_by_id]=<og_share_by_id>&params[subject_filters][id]=<subject_filter_id>&params[sort_by]=og_share_date&params[sort_order]=desc&params[include_action_count]=og:share,og:comment&params[include_recent_actions]=og:share&params[shared_with_me]=true&params[app_id]=<app_id>&params[search_str]=<search_str>";
    private static String personByIdPath = "/users/<peopleID>.json";
    private static String usageLoginPath = "/usage/track?activity=user_login";
    private static String subjectVisitPath = "/usage/track?activity=subject_visit&resource=<resource>";
    private static String answersPath = "/queries/<answerId>/answers.json?page=<page>&per_page=<perPage>&params[set_actions]=true";
    private static String questionMessagesSortedPath = "/users/<loggedInUserID>/messages.json?params[msg_types]=question&params[page]=<page>&params[per_page]=<perPage>&params[sort_preference]=sort_id&params[set_actions]=true";
    /**
     * "<sortId>" occurs twice, as start_after and sort_id_less_than. The question type and the
     * sort_id ordering are fixed.
     */
    private static String questionMessagesSortedAfterPath = "/users/<loggedInUserID>/messages.json?params[msg_types]=question&params[page]=<page>&params[per_page]=<perPage>&params[sort_preference]=sort_id&params[set_actions]=true&params[start_after]=<sortId>&params[sort_id_less_than]=<sortId>";
    private static String queryMessagesPath = "/users/<loggedInUserID>/messages.json?params[msg_types]=query&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true";
    private static String queryMessagesAfterPath = "/users/<loggedInUserID>/messages.json?params[msg_types]=query&params[page]=<page>&params[per_page]=<perPage>&params[set_actions]=true&params[start_after]=<sortId>";
    private static String latestQueriesSearchPath = "/users/<loggedInUserID>/message_search.json?params[advanced_search_options][msg_type]=query&params[page]=<page>&params[per_page]=<perPage>&params[query_filters][types]=latest";
    private static String latestQueriesSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[advanced_search_options][msg_type]=query&params[page]=<page>&params[per_page]=<perPage>&params[query_filters][types]=latest&params[start_after]=<sortId>";
    private static String popularQueriesSearchPath = "/users/<loggedInUserID>/message_search.json?params[advanced_search_options][msg_type]=query&params[page]=<page>&params[per_page]=<perPage>&params[query_filters][types]=popular";
    private static String popularQueriesSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[advanced_search_options][msg_type]=query&params[page]=<page>&params[per_page]=<perPage>&params[query_filters][types]=popular&params[start_after]=<sortId>";
    private static String unansweredQueriesSearchPath = "/users/<loggedInUserID>/message_search.json?params[advanced_search_options][msg_type]=query&params[page]=<page>&params[per_page]=<perPage>&params[query_filters][types]=unanswered";
    private static String unansweredQueriesSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[advanced_search_options][msg_type]=query&params[page]=<page>&params[per_page]=<perPage>&params[query_filters][types]=unanswered&params[start_after]=<sortId>";
    private static String timelineMetadataPath = "/subjects/<subject_id>/timeline_metadata.json?params[year]=<year>";
    private static String inviteToCommunityPath = "/users/<loggedInUserID>/invite_to_community?";
    private static String listUsersPath = "/users/<loggedInUserID>/list_users?params[only_postable]=true&params[page]=<page>&params[per_page]=<perPage>&params[search_str]=<searchString>&params[value_type]=email";
    private static String calendarSearchPath = "/users/<loggedInUserID>/message_search.json?params[calendar_start_date_time_greater_than]=<startDate>&params[order_by]=calendar_start_date_time&params[sort_order]=asc&params[set_actions]=true";
    private static String calendarSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<perPage>&params[start_after]=<sortId>&params[calendar_start_date_time_greater_than]=2014-07-14&params[order_by]=calendar_start_date_time&&params[order_by]=asc";
    private static String calendarDateSearchPath = "/users/<loggedInUserID>/message_search.json?params[calendar_start_date_time_equals]=<date>&params[order_by]=calendar_start_date_time&params[sort_order]=asc";
    private static String calendarDateSearchAfterPath = "/users/<loggedInUserID>/message_search.json?params[page]=<page>&params[set_actions]=true&params[per_page]=<perPage>&params[start_after]=<sortId>&params[calendar_start_date_time_equals]=2014-07-14&params[order_by]=calendar_start_date_time&&params[order_by]=asc";
    private static String calendarUserSearchPath = "/users/<loggedInUserID>/message_search.json?params[calendar_start_date_time_greater_than]=<startDate>&params[order_by]=calendar_start_date_time&params[sort_order]=asc&params[advanced_search_options][user_ids]=<userID>&params[set_actions]=true";
    private static String calendarGroupSearchPath = "/users/<loggedInUserID>/message_search.json?params[calendar_start_date_time_greater_than]=<startDate>&params[order_by]=calendar_start_date_time&params[sort_order]=asc&params[advanced_search_options][group_ids]=<groupID>&params[set_actions]=true";
    private static String calendarSubjectSearchPath = "/users/<loggedInUserID>/message_search.json?params[calendar_start_date_time_greater_than]=<startDate>&params[order_by]=calendar_start_date_time&params[sort_order]=asc&params[advanced_search_options][subject_ids]=<subjectID>&params[set_actions]=true";
    /**
     * This template and the paged one below pass the user id as params[user] rather than in the
     * path.
     */
    private static String upcomingEventsPath = "/calendars/upcoming_events_for_user.json?params[user]=<loggedInUserID>&params[per_page]=<perPage>";
    private static String upcomingEventsPagedPath = "/calendars/upcoming_events_for_user.json?params[user]=<loggedInUserID>&params[per_page]=<perPage>&params[page]=<page>";

    /**
     * Fills the single "<message_id>". For example, 15 gives "/messages/15/unstar.json".
     */
    public static String buildUnstarMessageUrl(int messageID) {
        return unstarMessagePath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    /**
     * The page size is fixed at 10. "<page>" cannot match inside "<per_page>" because there the
     * "page>" is preceded by "_" and not "<", so the order of these two calls does not matter.
     * With user 3, subject 8 and page 2 the result is
     * "/users/3/subject_links.json?params[subject_id]=8&params[page]=2&params[per_page]=10".
     */
    public static String buildSubjectLinksUrl(int userID, int subjectID, int page) {
        return subjectLinksPath.replaceFirst("<user_id>", Integer.toString(userID)).replaceFirst("<sub_id>", Integer.toString(subjectID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<per_page>", Integer.toString(10));
    }

    /**
     * Builds the mute path for the message. For example, 15 gives "/messages/15/mute.json".
     */
    public static String buildHideMessageUrl(int messageID) {
        return muteMessagePath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    /**
     * Has the same shape as buildSubjectLinksUrl on the subject_assets endpoint, with the page
     * size fixed at 10.
     */
    public static String subjectAssetsUrl(int userID, int subjectID, int page) {
        return subjectAssetsPath.replaceFirst("<user_id>", Integer.toString(userID)).replaceFirst("<sub_id>", Integer.toString(subjectID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<per_page>", Integer.toString(10));
    }

    /**
     * Builds the unmute path, the counterpart of buildHideMessageUrl. For example, 15 gives
     * "/messages/15/unmute.json".
     */
    public static String buildShowMessageUrl(int messageID) {
        return unmuteMessagePath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    /**
     * userID fills the path and personID fills params[user_id], so the listing is of the people
     * whom personID follows, as seen by userID. The page size is fixed at 10.
     */
    public static String buildUserFollowingUrl(int userID, int personID, int page) {
        return idolsOfUserPath.replaceFirst("<user_id>", Integer.toString(userID)).replaceFirst("<id>", Integer.toString(personID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<per_page>", Integer.toString(10));
    }

    /*
     * To get the one and only default global announcement
     * 
     * @return default global announcement url
     */
    public static String buildPermanentAnnouncementUrl(int messageID) {
        // Unlike buildSetAnnouncementUrl, this template has no announcement[days] parameter. For
        // example, 15 gives
        // "/messages/15/set_announcement.json?announcement[announcement_type]=global".
        return setGlobalAnnouncementPath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    /**
     * Mirrors buildUserFollowingUrl on the followers endpoint: userID fills the path, personID
     * fills params[user_id], and the page size is 10.
     */
    public static String buildUserFollowersUrl(int userID, int personID, int page) {
        return followersOfUserPath.replaceFirst("<user_id>", Integer.toString(userID)).replaceFirst("<id>", Integer.toString(personID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<per_page>", Integer.toString(10));
    }

    /*
     * Check the logged in user meta details
     * 
     * @return user meta details
     */
    public static String buildProfileDetailUrl(int loggedInUserID) {
        // This template spells the marker "<loggedInUserId>" with a lower-case d, and the call
        // matches that spelling. For example, 7 gives "/users/7/meta_details.json".
        return metaDetailsPath.replaceFirst("<loggedInUserId>", Integer.toString(loggedInUserID));
    }

    /**
     * The two replaceFirst calls on "<id>" fill params[user_id] and then params[subscribers] with
     * the same person. User 3, person 9 and page 1 give
     * "/users/3/search_subjects.json?params[user_id]=9&params[subscribers]=9&params[page]=1&params[per_page]=10&params[set_actions]=true".
     */
    public static String buildUserSubscriptionsUrl(int userID, int personID, int page) {
        return subjectSearchSubscribersPath.replaceFirst("<user_id>", Integer.toString(userID)).replaceFirst("<id>", Integer.toString(personID))
                .replaceFirst("<id>", Integer.toString(personID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(10));
    }

    /*
     * After login, on start this api will be called to accept terms for the loggedInUserId
     * 
     * @return terms accepting url
     */
    public static String getAcceptTermsUrl(int loggedInUserID) {
        // The result has no ".json" suffix and no query string. For example, 7 gives
        // "/users/7/accept_terms".
        return acceptTermsPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    /**
     * For example, 50 gives "/notifications.json?count=50".
     */
    public static String getNotificationsCountUrl(int notificationCount) {
        // This template matches the one behind buildNotificationsUrl character for character, so
        // both getters return the same URL.
        return notificationsCountPath.replaceFirst("<notificationCount>", Integer.toString(notificationCount));
    }

    /**
     * The app id goes into client_id under a longer path prefix than getActionLinkUrl uses. For
     * example, 12 ends in "authorize?client_id=12".
     */
    public static String buildMobileAppUrl(int appId) {
        return oauthAuthorizePath.replaceFirst("<app_id>", Integer.toString(appId));
    }

    /**
     * The same number goes into resource_action_id instead of client_id, under the shorter
     * "/oauth" prefix.
     */
    public static String getActionLinkUrl(int appId) {
        return oauthAuthorizeResourcePath.replaceFirst("<app_id>", Integer.toString(appId));
    }

    /**
     * Requests message and like counts grouped by subject over the last given number of days. For
     * example, 7 ends the query with "last_n_days=7".
     */
    public static String buildPopularSubjectsUrl(int days) {
        return messageCountChartPath.replaceFirst("<days>", Integer.toString(days));
    }

    /**
     * Requests reply and like counts grouped by message instead of by subject, over the same
     * last_n_days window as buildPopularSubjectsUrl.
     */
    public static String buildTrendingPostsUrl(int days) {
        return replyChartPath.replaceFirst("<days>", Integer.toString(days));
    }

    /**
     * The count is inserted as given, and the template text is identical to the one behind
     * getNotificationsCountUrl.
     */
    public static String buildNotificationsUrl(int notificationCount) {
        return notificationsPath.replaceFirst("<notificationCount>", Integer.toString(notificationCount));
    }

    /**
     * Fills the message id into the remove_subjects path. For example, 15 gives
     * "/messages/15/remove_subjects.json".
     */
    public static String buildMessageSubjectsUrl(int messageID) {
        return removeSubjectsPath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    /**
     * replaceAll fills all three "<user_id>" markers in one call, so the path, subject_invitations
     * and subscription_requests all receive the same user. For example, 7 gives
     * "/users/7/combined_apis.json?..." with "[user_id]=7" twice in the query.
     */
    public static String buildCombinedApisUrl(int userId) {
        return combinedApisPath.replaceAll("<user_id>", Integer.toString(userId));
    }

    public static String getNotificationsPath(int userId) {
        // Despite the method name, this reads the community badges template. It has a single
        // "<user_id>", which replaceAll fills, so 7 gives "/users/7/community_badges.json".
        return communityBadgesPath.replaceAll("<user_id>", Integer.toString(userId));
    }

    public static String buildAcceptSubjectInvitationUrl(int userId) {
        // Accepting a subject invitation maps to the user's subscribe endpoint with no query, so 7
        // gives "/users/7/subscribe.json". Any subject id has to travel outside this path.
        return subscribeUserPath.replaceFirst("<user_id>", Integer.toString(userId));
    }

    /**
     * Rejecting an invitation maps to the unsubscribe endpoint. For example, 7 gives
     * "/users/7/unsubscribe.json".
     */
    public static String buildRejectSubjectInvitationUrl(int userId) {
        return unsubscribeUserPath.replaceFirst("<user_id>", Integer.toString(userId));
    }

    /**
     * Fills the user into the reject endpoint. For example, 7 gives "/users/7/reject.json".
     */
    public static String buildRejectSubscriptionRequestUrl(int userId) {
        return rejectUserPath.replaceFirst("<user_id>", Integer.toString(userId));
    }

    /**
     * Accepting a subscription request maps to the approve endpoint. For example, 7 gives
     * "/users/7/approve.json".
     */
    public static String buildAcceptSubscriptionRequestUrl(int userId) {
        return approveUserPath.replaceFirst("<user_id>", Integer.toString(userId));
    }

    /**
     * Fills the user into the accept_follower_request path. For example, 7 gives
     * "/users/7/accept_follower_request.json".
     */
    public static String buildAcceptFollowerRequestUrl(int userId) {
        return acceptFollowerPath.replaceFirst("<user_id>", Integer.toString(userId));
    }

    /**
     * Fills the user into the reject_follower_request path. For example, 7 gives
     * "/users/7/reject_follower_request.json".
     */
    public static String buildRejectFollowerRequestUrl(int userId) {
        return rejectFollowerPath.replaceFirst("<user_id>", Integer.toString(userId));
    }

    /**
     * This template's marker is "<loggedin_user_id>". The result is user-scoped, unlike the root
     * "/share_message.json" template.
     */
    public static String buildShareMessageUrl(int userId) {
        return shareMessageUserPath.replaceFirst("<loggedin_user_id>", Integer.toString(userId));
    }

    /**
     * Requests the user count over the last given number of days, with no dimension. For example,
     * 30 gives "last_n_days=30".
     */
    public static String buildNewMembersUrl(int days) {
        return userCountChartPath.replaceFirst("<days>", Integer.toString(days));
    }

    /**
     * For example, 7 gives "/users/7/influence_data.json".
     */
    public static String buildInfluenceDataUrl(int userId) {
        return influenceDataPath.replaceFirst("<user_id>", Integer.toString(userId));
    }

    /**
     * The resource number fills the tracking query, and there is no ".json" suffix. For example,
     * 42 gives "/usage/track?activity=subject_visit&resource=42".
     */
    public static String getSubjectVisitUrl(int resource) {
        return subjectVisitPath.replaceFirst("<resource>", Integer.toString(resource));
    }

    /*
     * To get the url for the report problem page
     * 
     * @return report problem url
     */
    public static String getReportProblemPageUrl() {
        // This template's text is identical to reportProblemPath, so this getter and
        // getReportProblemPath return equal strings.
        return reportProblemPageUrl;
    }

    /**
     * The result is an absolute address, unlike the relative paths elsewhere. String.valueOf
     * renders a double such as 12.5 as "12.5", but values with a magnitude below 0.001 come out in
     * exponent form, for example 0.0001 as "1.0E-4". lang is passed to replaceFirst, so a null
     * lang throws NullPointerException.
     */
    public static String buildGeocodeUrl(double lat, double lng, String lang) {
        return geocodeUrl.replaceFirst("<lat>", String.valueOf(lat)).replaceFirst("<lng>", String.valueOf(lng))
                .replaceFirst("<language>", lang);
    }

    /**
     * The two replaceFirst calls fill the path and then subscription_requests. For example, 7
     * gives
     * "/users/7/badges.json?params[set_actions]=true&params[subscription_requests][user_id]=7&..."
     * followed by the fixed unread-notification options.
     */
    public static String buildBadgesUrl(int userId) {
        return badgesPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<user_id>", Integer.toString(userId));
    }

    /*
     * This api is involved while creating the announcement
     * 
     * @return announcement URL
     */
    public static String buildSetAnnouncementUrl(int messageID, double days) {
        // Double.toString always writes a decimal point, so 3 days becomes
        // "announcement[days]=3.0" and half a day becomes "0.5". The message id is filled first,
        // into the path.
        return setAnnouncementPath.replaceFirst("<message_id>", Integer.toString(messageID)).replaceFirst("<days>", Double.toString(days));
    }

    /**
     * The id fills the "/queries/<answerId>/answers" path, and the page size is fixed at 5. Here
     * page and per_page are plain parameters, not params[] ones. For example, 11 and 2 give
     * "/queries/11/answers.json?page=2&per_page=5&params[set_actions]=true".
     */
    public static String buildAnswersUrl(int answerId, int page) {
        return answersPath.replaceFirst("<answerId>", Integer.toString(answerId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(5));
    }

    /**
     * Fills the calendar id, page and page size. The attending status is fixed in the template.
     */
    public static String buildCalendarAttendingUsersUrl(int calendarId, int page, int perPage) {
        return calendarAttendingUsersPath.replaceFirst("<calender_id>", Integer.toString(calendarId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage));
    }

    /**
     * The search radius is fixed at 2 in the template. The coordinates are written with
     * Double.toString, so very small values appear in exponent form, as in buildGeocodeUrl.
     */
    public static String buildMessageSearchGeoUrl(int loggedInUserID, int page, int perPage, double lat, double lng) {
        return messageSearchGeoPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<lat>", Double.toString(lat))
                .replaceFirst("<lng>", Double.toString(lng));
    }

    /**
     * Lists messages matching a saved filter. The filter id goes into params[message_filter_id],
     * and the page is taken from the caller.
     */
    public static String buildMessageFilterSearchUrl(int loggedInUserID, int messageFilterID, int page, int perPage) {
        return messageFilterSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<messageFilterID>", Integer.toString(messageFilterID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /**
     * The sort id lands in params[less_than_id]. With user 7, filter 3, page 1, 20 per page and
     * sort 5501 the query ends
     * "...&params[per_page]=20&params[less_than_id]=5501&params[set_actions]=true".
     */
    public static String buildMessageFilterSearchAfterUrl(int loggedInUserID, int messageFilterID, int page, int perPage, long sortId) {
        return messageFilterSearchAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<messageFilterID>", Integer.toString(messageFilterID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortId));
    }

    /**
     * timeLineMonth is a replaceFirst replacement, so a "$" or "\" in it is read as a group
     * reference or escape, and a null value throws NullPointerException. It fills
     * advanced_search_options messages_less_than.
     */
    public static String buildSubjectMessageSearchUrl(int loggedInUserID, int subjectID, int page, int perPage, String timeLineMonth) {
        return subjectSearchMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<subjectID>", Integer.toString(subjectID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<timeLineMonth>", timeLineMonth);
    }

    /*
     * Optional filters (app, search string, sharer, subject) are left empty when not given
     */
    public static String buildResourceSearchUrl(int userId, int page, int perPage, int appId, String searchString, int ogShareById,
            int subjectFilterId) {
        // The user, page and page size are filled by replaceFirst. The optional slots then use
        // replace, which is literal and changes every occurrence, so a "$" in the search string is
        // kept. An omitted filter leaves an empty value such as "params[app_id]=".
        String url = resourceSearchFullPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage));
        String withApp;
        // Zero or a negative app id both count as "no app", and in either case params[app_id] is
        // sent empty.
        if (appId > 0) {
            withApp = url.replace("<app_id>", Integer.toString(appId));
        } else {
            withApp = url.replace("<app_id>", "");
        }
        String withSearch;
        // A null string or one made only of whitespace blanks the slot. Other text is inserted
        // untrimmed, so " doc " keeps its spaces.
        if (searchString != null && searchString.trim().length() > 0) {
            withSearch = withApp.replace("<search_str>", searchString);
        } else {
            withSearch = withApp.replace("<search_str>", "");
        }
        String withSharer;
        // A sharer id of zero or below leaves params[user_filters][og_share_by_id] empty.
        if (ogShareById > 0) {
            withSharer = withSearch.replace("<og_share_by_id>", Integer.toString(ogShareById));
        } else {
            withSharer = withSearch.replace("<og_share_by_id>", "");
        }
        // The last optional slot follows the same rule: a subject filter id of zero or below
        // blanks params[subject_filters][id].
        return subjectFilterId > 0 ? withSharer.replace("<subject_filter_id>", Integer.toString(subjectFilterId))
                : withSharer.replace("<subject_filter_id>", "");
    }

    /**
     * The first "<loggedInUserID>" call fills the path, and the second, after page and page size,
     * fills params[user_id]. User 7, page 2, 20 per page and sort 5501 give
     * "/users/7/message_search.json?params[set_actions]=true&params[page]=2&params[per_page]=20&params[exclude_mtype]=chat&params[user_id]=7&params[start_after]=5501".
     */
    public static String buildWallSearchAfterUrl(int loggedInUserID, int page, int perPage, long sortId) {
        return wallSearchAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<sortId>", Long.toString(sortId));
    }

    /*
     * This is used to update a list with a single subject messages in chat tray within main screen
     * 
     * @return list of all subject messages by chat
     */
    public static String buildSubjectMessagesByChatUrl(int loggedInUserID, int page, int perPage, String userChatName) {
        // The second "<loggedInUserID>" call fills params[user_id] after the path. userChatName
        // becomes params[subject_id] through replaceFirst, so a "$" or "\" in it is read as a
        // group reference or escape rather than literal text.
        return subjectMessagesByChatPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<userChatName>", userChatName);
    }

    /*
     * get all subject messages after sort ID
     * 
     * @return url for calling subjects after sort ID
     */
    public static String buildSubjectMessagesAfterUrl(int loggedInUserID, int page, int perPage, String userChatName, long sortId) {
        // This is the same as buildSubjectMessagesByChatUrl with params[start_after] added. The
        // sort id is filled before the second user id, which is harmless because the markers have
        // different names.
        return subjectMessagesAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortId))
                .replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<userChatName>", userChatName);
    }

    /*
     * Get the nearest subjects list information based on user current location
     * 
     * @return near subject url
     */
    public static String buildSubjectSearchGeoUrl(int userId, int page, int perPage, String lat, String lng) {
        // The latitude and longitude strings are inserted exactly as the caller formatted them,
        // and the range is fixed at 2.
        return subjectSearchGeoPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage)).replaceFirst("<lat>", lat).replaceFirst("<lng>", lng)
                .replaceFirst("<range>", Integer.toString(2));
    }

    /**
     * userID fills the path and perPage the page size, while the page is fixed at 1.
     */
    public static String buildQuestionMessagesSortedAfterUrl(int userID, int perPage, long sortID) {
        // Page is fixed at 1. "<sortId>" appears twice, as start_after and sort_id_less_than, so
        // both receive the same sort id; 5501 gives
        // "...params[start_after]=5501&params[sort_id_less_than]=5501".
        return questionMessagesSortedAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(userID)).replaceFirst("<page>", Integer.toString(1))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortID))
                .replaceFirst("<sortId>", Long.toString(sortID));
    }

    public static String buildTimelineMetadataUrl(int loggedInUserID, int subjectID, String year) {
        // The year string fills params[year] as given, after the subject id has filled the path.
        return timelineMetadataPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<subject_id>", Integer.toString(subjectID)).replaceFirst("<year>", year);
    }

    public static String buildBadgesSinceUrl(int userId, long sortId) {
        // Fills the path user first, then subscription_requests, and then sends the sort id as
        // params[messages_since].
        return badgesSincePath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<user_id>", Integer.toString(userId))
                .replaceFirst("<sort_id>", Long.toString(sortId));
    }

    public static String buildListUsersUrl(int loggedInUserID, String searchString) {
        // The page is fixed at 1 and the page size at 5. Only email values of users who may be
        // posted to are requested. The search text is inserted through the literal replace.
        return listUsersPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replace("<searchString>", searchString)
                .replaceFirst("<page>", Integer.toString(1)).replaceFirst("<perPage>", Integer.toString(5));
    }

    /*
     * This is for searching the subject list
     * 
     * @return the subject list for the corresponding loggedInUser
     */
    public static String buildSubjectSearchUrl(int loggedInUserID, String searchString, int page) {
        // The search text goes through replaceFirst, so a "$" or "\" in it is read as a group
        // reference or escape, unlike in buildUserSearchUrl. The page size is fixed at 10.
        return subjectSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<searchString>", searchString)
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<perPage>", Integer.toString(10));
    }

    /**
     * The search text is not URL-encoded here, so a space stays a space. User 7, "ann", page 2 and
     * 20 per page give
     * "/users/7/search_users.json?params[search_str]=ann&params[page]=2&params[per_page]=20&params[set_actions]=true".
     */
    public static String buildUserSearchUrl(int loggedInUserID, String searchString, int page, int perPage) {
        // The search string is filled with replace, which takes its replacement literally, so a
        // "$" or "\" in it arrives as typed. The search string is filled before "<page>" and sits
        // ahead of it in the template.
        // A search text that itself contains "<page>" would therefore receive the page number.
        return userSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replace("<searchString>", searchString)
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /**
     * Unlike the seven-argument overload above, this one always fills every slot. The
     * og_share_on_id number is sent even when it is 0, and the page size is fixed at 10 through
     * the lower-case "<perpage>" marker.
     */
    public static String buildResourceSearchUrl(int userId, String type, String sortBy, String sortOrder, int ogShareOnId, int page,
            String recentActions) {
        return resourceSearchPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<type>", type)
                .replaceFirst("<sort_by_date>", sortBy).replaceFirst("<sort_order>", sortOrder)
                .replaceFirst("<og_share_on_id>", Integer.toString(ogShareOnId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perpage>", Integer.toString(10)).replaceFirst("<recent_actions>", recentActions);
    }

    /**
     * Any object is accepted and its toString fills the path, so 15 and "15" give the same
     * "/messages/15.json?params[set_actions]=true". A null argument throws NullPointerException.
     */
    public static String buildMessageByIdUrl(Object messageId) {
        return messageByIdPath.replaceFirst("<message_id>", messageId.toString());
    }

    /**
     * The result is an absolute https address with the host name in its name parameter, inserted
     * through replaceFirst.
     */
    public static String buildProtocolUrl(String hostname) {
        return protocolUrl.replaceFirst("<hostname>", hostname);
    }

    /**
     * The person id is a string here and is inserted as given. The page size is fixed at 10.
     */
    public static String buildPeopleConnectionsUrl(String peopleID, int page) {
        return peopleConnectionsPath.replaceFirst("<peopleID>", peopleID).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(10));
    }

    /**
     * String.valueOf turns a null id into the text "null", giving
     * "/users/null/profile_image?style=...". The template has no ".json" suffix.
     */
    public static String buildProfileImageUrl(Object userId, String type) {
        // Any user id (a String or an int) fills the placeholder named "<loggedInUserID>". The style type is
        // inserted as given.
        return profileImagePath.replaceFirst("<loggedInUserID>", String.valueOf(userId)).replaceFirst("<type>", type);
    }

    /*
     * Get list of users who are enabled for chat.
     * 
     * @return chat users url
     */
    public static String getChatUsersPath() {
        // Returns the fixed "/chat/users.json" path, which has no markers.
        return chatUsersPath;
    }

    public static String buildMessageEditUrl(int messageID) {
        // Here set_actions is a plain parameter, not a params[] one. For example, 15 gives
        // "/messages/15.json?set_actions=true".
        return messageEditPath.replaceFirst("<messageID>", Integer.toString(messageID));
    }

    /*
     * Block the user
     * 
     * @return block user url
     */
    public static String buildBlockUrl(int loggedInUserID, int personID) {
        // For example, user 7 and person 9 give "/users/7/block.json?params[id]=9".
        return blockPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<personID>", Integer.toString(personID));
    }

    /**
     * Fills the group, page and page size. For example, group 4, page 1 and 20 per page give
     * "/groups/4/members.json?params[page]=1&params[per_page]=20&params[set_actions]=true".
     */
    public static String buildGroupMembersUrl(int groupId, int page, int perPage) {
        return groupMembersPath.replaceFirst("<group_id>", Integer.toString(groupId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage));
    }

    /**
     * Searches the messages of personID as seen by loggedInUserID, whose id fills the path while
     * personID fills params[user_id].
     */
    public static String buildPersonMessageSearchUrl(int loggedInUserID, int personID, int page, int perPage) {
        return personMessageSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<personID>", Integer.toString(personID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /**
     * This is buildPersonMessageSearchUrl with params[start_after] filled from sortId.
     */
    public static String buildPersonMessageSearchAfterUrl(int loggedInUserID, int personID, int page, int perPage, long sortId) {
        return personMessageSearchAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<personID>", Integer.toString(personID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortId));
    }

    /*
     * Get the vip messages after sort ID
     * 
     * @return vip messages after sort ID
     */
    public static String buildVipMessagesAfterUrl(int loggedInUserID, int page, int perPage, long sortId) {
        // The sort id goes into params[start_after]. The vip message type is fixed in the
        // template.
        return vipMessagesAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<sortId>", Long.toString(sortId));
    }

    public static String buildHashTagMessageSearchUrl(int userId, int page, int perPage, String hashTags) {
        // hashTags fills params[hash_tags] through replaceFirst, so a "$" or "\" in it is read as
        // a group reference or escape. Replies are included by a fixed flag.
        return hashTagMessageSearchPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage)).replaceFirst("<hash_tags>", hashTags);
    }

    /*
     * Check the users near by the user with current location
     * 
     * @return user information based on users nearest by user location
     */
    public static String buildUserSearchGeoUrl(int userId, int page, int perPage, String lat, String lng) {
        // Mirrors buildSubjectSearchGeoUrl on the user search endpoint, with the range fixed at 2
        // and the coordinates inserted as given strings.
        return userSearchGeoPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage)).replaceFirst("<lat>", lat).replaceFirst("<lng>", lng)
                .replaceFirst("<range>", Integer.toString(2));
    }

    public static String buildGroupSearchStringUrl(int userId, int page, String searchString) {
        // This template spells the search marker "<search_string>", and the page size is fixed at
        // 10.
        return groupSearchStringPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(10)).replaceFirst("<search_string>", searchString);
    }

    public static String buildLastReadMessageUrl(int loggedInUserID, long messageID) {
        // The "<loggedInUserId>" marker has a lower-case d here. The message id is a long and goes
        // into params[message_id].
        return lastReadMessagePath.replaceFirst("<loggedInUserId>", Integer.toString(loggedInUserID)).replaceFirst("<messageId>", Long.toString(messageID));
    }

    public static String buildCommunitySubdomainCheckUrl(int loggedInUserID, String serverUrl) {
        // serverUrl fills app[server_url] through replaceFirst without encoding, so a "$" or "\"
        // in it is read as a group reference or escape.
        return communitySubdomainCheckPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<serverURL>", serverUrl);
    }

    public static String buildGroupSearchUrl(int loggedInUserID, String searchString, int page) {
        // The first "<loggedInUserID>" call fills the path, and the last one fills
        // params[user_id]. The page size is fixed at 10.
        return groupSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<searchString>", searchString)
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<per_page>", Integer.toString(10))
                .replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    public static String buildCommunityAccessTokenUrl(String serverUrl) {
        // The server address fills the plain server_url parameter as given.
        return communityAccessTokenPath.replaceFirst("<serverURL>", serverUrl);
    }

    public static String getMessagesPath() {
        // Returns "/messages.json", the same text as messagesRootPath.
        return messagesPath;
    }

    public static String buildGroupFollowUrl(int groupID) {
        // The two calls fill the path and then params[group_id]. For example, 4 gives
        // "/groups/4/follow.json?params[group_id]=4".
        return groupFollowPath.replaceFirst("<groupID>", Integer.toString(groupID)).replaceFirst("<groupID>", Integer.toString(groupID));
    }

    public static String buildMessageVersionsUrl(int messageID, int page) {
        // Here the page size and page are plain parameters, and the page size is fixed at 10. For
        // example, 15 and 2 give "/messages/15/versions.json?per_page=10&page=2".
        return messageVersionsPath.replaceFirst("<messageID>", Integer.toString(messageID)).replaceFirst("<perPage>", Integer.toString(10))
                .replaceFirst("<page>", Integer.toString(page));
    }

    public static String buildGroupFollowersUrl(int groupId, int page, int perPage) {
        // Has the same shape as buildGroupMembersUrl on the followers endpoint.
        return groupFollowersPath.replaceFirst("<group_id>", Integer.toString(groupId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage));
    }

    public static String buildIntMessageSearchUrl(int loggedInUserID, int userId, int page, int perPage) {
        // All four placeholders share the name "<int>", so they are filled purely by position:
        // each replaceFirst takes the leftmost one still left. The calls must keep the template
        // order of path user, params[user_id], page and per_page. With ids 7 and 42, page 2 and 20
        // per page the result is
        // "/users/7/message_search.json?params[user_id]=42&params[page]=2&params[per_page]=20&params[set_actions]=true&params[exclude_mtype]=chat".
        // Reordering two calls swaps their values without any error.
        return intMessageSearchPath.replaceFirst("<int>", Integer.toString(loggedInUserID)).replaceFirst("<int>", Integer.toString(userId))
                .replaceFirst("<int>", Integer.toString(page)).replaceFirst("<int>", Integer.toString(perPage));
    }

    public static String buildIntMessageSearchAfterUrl(int loggedInUserID, int userId, int page, int perPage, long sortId) {
        // This follows the same positional "<int>" order as buildIntMessageSearchUrl, and the
        // fifth call puts sortId into params[start_after]. Reordering the calls would silently
        // swap values.
        return intMessageSearchAfterPath.replaceFirst("<int>", Integer.toString(loggedInUserID)).replaceFirst("<int>", Integer.toString(userId))
                .replaceFirst("<int>", Integer.toString(page)).replaceFirst("<int>", Integer.toString(perPage))
                .replaceFirst("<int>", Long.toString(sortId));
    }

    public static String buildQueryMessagesAfterUrl(int userID, int page, int perPage, long sortID) {
        // The query message type is fixed. The sort id goes into params[start_after].
        return queryMessagesAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(userID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(userID))
                .replaceFirst("<sortId>", Long.toString(sortID));
    }

    public static String buildCalendarDateSearchUrl(int loggedInUserID, String date) {
        // The date string fills calendar_start_date_time_equals as given. This template has no
        // page or page size, so the server's defaults apply to the results.
        return calendarDateSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<date>", date);
    }

    public static String buildMessageSearchTextUrl(int loggedInUserID, String searchString, int page) {
        // The page size is fixed at 10 and replies are included. The search text goes through
        // replaceFirst, so a "$" or "\" in it is read as a group reference or escape.
        return messageSearchTextPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<searchString>", searchString)
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<perPage>", Integer.toString(10));
    }

    public static String buildPersonProfileUrl(String peopleID) {
        // The id string is inserted as given. The template asks for the complete profile and chat
        // status and skips the message list, using plain parameters.
        return personProfilePath.replaceFirst("<peopleID>", peopleID);
    }

    public static String getReportProblemPath() {
        // Returns "/web/report_problem.json", equal to what getReportProblemPageUrl returns.
        return reportProblemPath;
    }

    public static String buildGroupUnfollowUrl(int groupID) {
        // Fills "<groupID>" twice, as in buildGroupFollowUrl. For example, 4 gives
        // "/groups/4/unfollow.json?params[group_id]=4".
        return groupUnfollowPath.replaceFirst("<groupID>", Integer.toString(groupID)).replaceFirst("<groupID>", Integer.toString(groupID));
    }

    /*
     * Delete a subject
     * 
     * @return subject to delete url
     */
    public static String buildDeleteSubjectUrl(int loggedInUserID, int subjectID) {
        // For example, user 7 and subject 12 give "/users/7/delete.json?params[subject_id]=12".
        return deleteSubjectPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    public static String buildCalendarMaybeUsersUrl(int calendarId, int page, int perPage) {
        // Has the same shape as buildCalendarAttendingUsersUrl, with a may_be_attending status.
        return calendarMaybeUsersPath.replaceFirst("<calender_id>", Integer.toString(calendarId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage));
    }

    public static String buildSubjectMessagesUrl(int loggedInUserID, int subjectID, int page, int perPage) {
        // Fills the path user, the subject in params[subject_id], the page and the page size.
        return subjectMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<subjectID>", Integer.toString(subjectID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /**
     * The group id goes into params[subject_id], the same parameter that subject feeds use, and
     * sortId goes into params[start_after].
     */
    public static String buildGroupMessagesUrl(int loggedInUserID, int groupID, int page, int perPage, long sortId) {
        return groupMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<groupID>", Integer.toString(groupID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortId));
    }

    public static String buildLatestQueriesSearchAfterUrl(int loggedInUserID, int page, int perPage, long sortID) {
        // Latest-first query messages after sortId. The query type and the latest filter are
        // fixed.
        return latestQueriesSearchAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortID));
    }

    public static String buildCalendarSearchUrl(int loggedInUserID, String startDate) {
        // startDate fills calendar_start_date_time_greater_than as given. Events are sorted
        // ascending by start time, and the template has no paging.
        return calendarSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<startDate>", startDate);
    }

    public static String buildCalendarUserSearchUrl(int loggedInUserID, String startDate, int userID) {
        // Is buildCalendarSearchUrl restricted by advanced_search_options user_ids to one user.
        return calendarUserSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<startDate>", startDate)
                .replaceFirst("<userID>", Integer.toString(userID));
    }

    public static String buildSubjectChartUrl(String startTime) {
        // replace is literal, so startTime is inserted without "$" or "\" handling. The end time
        // is fixed to the word "today", and the results are grouped by subject.
        return subjectChartPath.replace("<start_time>", startTime);
    }

    public static String getAuthTokenLoginPath() {
        // Returns "/users/find_by_auth_token.json", which has no markers.
        return authTokenLoginPath;
    }

    public static String buildGroupUrl(int groupID) {
        // For example, 4 gives "/groups/4.json".
        return groupPath.replaceFirst("<groupID>", Integer.toString(groupID));
    }

    /*
     * Follow the users
     * 
     * @return follow the user url
     */
    public static String buildFollowUrl(int loggedInUserID, int personID) {
        // For example, user 7 and person 9 give "/users/7/follow.json?params[id]=9".
        return followPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<personID>", Integer.toString(personID));
    }

    public static String buildCalendarNotAttendingUsersUrl(int calendarId, int page, int perPage) {
        // Has the same shape as the attending variant, with a not_attending status.
        return calendarNotAttendingUsersPath.replaceFirst("<calender_id>", Integer.toString(calendarId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage));
    }

    public static String buildSubjectMessagesSortedUrl(int loggedInUserID, int subjectID, int page, int perPage) {
        // The template text is identical to subjectMessagesPath, so this returns the same string
        // as buildSubjectMessagesUrl for the same arguments.
        return subjectMessagesSortedPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<subjectID>", Integer.toString(subjectID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<perPage>", Integer.toString(perPage));
    }

    public static String buildGroupAnnouncementsUrl(int loggedInUserID, int groupID, int page, int perPage, long sortId) {
        // Has the same shape as buildGroupMessagesUrl on the subject_announcements endpoint.
        return groupAnnouncementsPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<groupID>", Integer.toString(groupID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortId));
    }

    public static String buildPopularQueriesSearchAfterUrl(int loggedInUserID, int page, int perPage, long sortID) {
        // Popular query messages after sortId. The query type and the popular filter are fixed.
        return popularQueriesSearchAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortID));
    }

    public static String buildAddPollOptionUrl(int questionID, String data) {
        // The option label goes into params[question_option][option_label] through replaceFirst,
        // so a "$" or "\" in it is read as a group reference or escape.
        return addQuestionOptionPath.replaceFirst("<questionId>", Integer.toString(questionID)).replaceFirst("<data>", data);
    }

    public static String buildCalendarGroupSearchUrl(int loggedInUserID, String startDate, int groupID) {
        // Is buildCalendarSearchUrl restricted by advanced_search_options group_ids to one group.
        return calendarGroupSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<startDate>", startDate)
                .replaceFirst("<groupID>", Integer.toString(groupID));
    }

    public static String buildUserChartUrl(String startTime) {
        // Has the same shape as buildSubjectChartUrl, with the results grouped by user instead of
        // by subject.
        return userChartPath.replace("<start_time>", startTime);
    }

    public static String getLoginPath() {
        // Returns "/users/login.json", which has no markers.
        return loginPath;
    }

    public static String buildMessageByIdQueryUrl(int messageId) {
        // The id goes into a conditions[] filter on the root messages path. For example, 15 gives
        // "/messages.json?conditions[]=id=15&params[set_actions]=true".
        return messageByIdQueryPath.replaceFirst("<messageID>", Integer.toString(messageId));
    }

    public static String buildMessageFiltersUrl(int loggedInUserID, int perPage) {
        // The page is fixed at 1, so only the first perPage filters are requested.
        return messageFiltersPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(1))
                .replaceFirst("<per_page>", Integer.toString(perPage));
    }

    public static String buildWallSearchUrl(int loggedInUserID, int page, int perPage) {
        // The first "<loggedInUserID>" call fills the path and the last one fills params[user_id],
        // restricting the search to the user's own wall. Chat messages are excluded.
        return wallSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    public static String buildSubjectMessagesAfterIdUrl(int loggedInUserID, int subjectID, int page, int perPage, long sortID) {
        // Is buildSubjectMessagesUrl with params[start_after] filled from sortID.
        return subjectMessagesAfterIdPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<subjectID>", Integer.toString(subjectID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortID));
    }

    /*
     * After unanswered Swam query, get unanswered Swam query search after sort ID
     * 
     * @return unanswered Swam query search after sort ID url
     */
    public static String buildUnansweredQueriesSearchAfterUrl(int loggedInUserID, int page, int perPage, long sortID) {
        // Unanswered query messages after sortID. The query type and the unanswered filter are
        // fixed.
        return unansweredQueriesSearchAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortID));
    }

    /*
     * The calendar id is also sent as the rsvp id
     */
    public static String buildEventRsvpUrl(int id, String status) {
        // For example, 12 and "attending" give
        // "/calendars/12/create_rsvp.json?params[id]=12&params[status]=attending". "<id>" cannot
        // match inside "<calendar_id>" because there "_" and not "<" stands in front of "id>".
        return createRsvpPath.replaceFirst("<calendar_id>", Integer.toString(id)).replaceFirst("<id>", Integer.toString(id)).replaceFirst("<status>", status);
    }

    public static String buildCalendarSubjectSearchUrl(int loggedInUserID, String startDate, int subjectID) {
        // Is buildCalendarSearchUrl restricted by advanced_search_options subject_ids to one
        // subject.
        return calendarSubjectSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<startDate>", startDate)
                .replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    public static String buildLinkDetailsUrl(String url) {
        // The link is inserted literally and without encoding, so any "&" or "?" inside it stays
        // as it is within the query.
        return linkDetailsPath.replace("<url>", url);
    }

    public static String getLoginRedirectPath() {
        // Returns "/users/login_redirect_url.json", which has no markers.
        return loginRedirectPath;
    }

    public static String buildUserCommunitiesUrl(int loggedInUserID) {
        // For example, 7 gives "/users/7/user_communities.json".
        return userCommunitiesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    public static String buildPauseUrl(int loggedInUserID, int subjectID) {
        // For example, user 7 and subject 12 give "/users/7/pause.json?params[subject_id]=12".
        // buildPlayUrl undoes it.
        return pausePath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    /*
     * Get all VIP messages
     * 
     * @return VIP messages url
     */
    public static String buildVipMessagesUrl(int loggedInUserID, int page, int perPage) {
        // Returns the first page of vip messages, using the page size the caller passes.
        return vipMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    public static String buildSortedMessagesAfterUrl(int loggedInUserID, int page, int perPage, long sortId) {
        // Messages are ordered by created_at, and sortId goes into params[start_after].
        return sortedMessagesAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<sortId>", Long.toString(sortId));
    }

    public static String buildNotificationsBeforeUrl(int notificationCount, String startBefore) {
        // startBefore is a string inserted through replaceFirst into start_before. For example, 20
        // and "88" give "/notifications.json?count=20&start_before=88".
        return notificationsBeforePath.replaceFirst("<notificationCount>", Integer.toString(notificationCount)).replaceFirst("<startBefore>", startBefore);
    }

    public static String buildFollowersChartUrl(String startTime) {
        // The start time is inserted literally and the end time is fixed to "today". The results
        // are follower counts grouped by subject.
        return followersChartPath.replace("<start_time>", startTime);
    }

    public static String getCreateCommunityPath() {
        // Returns the fixed create_user_community path, which has no markers.
        return createCommunityPath;
    }

    public static String buildInviteToCommunityUrl(int loggedInUserID) {
        // The template ends with a bare "?", so 7 gives "/users/7/invite_to_community?" with no
        // parameters after it.
        return inviteToCommunityPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    /*
     * Play the paused subject
     * 
     * @return paused subject to play url
     */
    public static String buildPlayUrl(int loggedInUserID, int subjectID) {
        // For example, user 7 and subject 12 give "/users/7/play.json?params[subject_id]=12".
        return playPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    public static String buildQuestionMessagesSortedUrl(int userID, int page, int perPage) {
        // Question messages ordered by sort_id. The page and page size come from the caller,
        // unlike the "after" variant, which fixes the page at 1.
        return questionMessagesSortedPath.replaceFirst("<loggedInUserID>", Integer.toString(userID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(userID));
    }

    /*
     * get the next page of private messages after a specific sortID
     * 
     * @return private messages after sort ID url
     */
    public static String buildPrivateMessagesAfterUrl(int loggedInUserID, int page, int perPage, long sortId) {
        // Is buildPrivateMessagesUrl with params[start_after] filled from sortId.
        return privateMessagesAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortId));
    }

    public static String buildNotificationsPagedUrl(int notificationCount, String startBefore) {
        // The template text is identical to notificationsBeforePath, so this returns the same
        // string as buildNotificationsBeforeUrl.
        return notificationsPagedPath.replaceFirst("<notificationCount>", Integer.toString(notificationCount)).replaceFirst("<startBefore>", startBefore);
    }

    public static String buildUserFollowersChartUrl(String startTime) {
        // The results are user counts grouped by followers, from startTime up to the fixed
        // "today".
        return userFollowersChartPath.replace("<start_time>", startTime);
    }

    /*
     * Update the subject list from server
     * 
     * @return all subjects url
     */
    public static String getAllSubjectsPath() {
        // Returns "/subjects.json", which has no markers.
        return allSubjectsPath;
    }

    public static String buildPersonUrl(int personID) {
        // For example, 9 gives "/users/9.json?set_actions=true&profile=complete".
        return personPath.replaceFirst("<personID>", Integer.toString(personID));
    }

    public static String buildRootSubjectsUrl(int loggedInUserID, int page) {
        // The page size is fixed at 10 and the page comes from the caller.
        return rootSubjectsPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(10));
    }

    public static String buildQueryMessagesUrl(int userID, int page, int perPage) {
        // Query messages on the user's feed, with the query type fixed.
        return queryMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(userID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(userID));
    }

    public static String buildRssMessagesAfterUrl(int personID, int page, int perPage, long sortID) {
        // personID fills the path, and only messages of the fixed application:Rss wall type are
        // requested after sortID.
        return rssMessagesAfterPath.replaceFirst("<personID>", Integer.toString(personID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortID));
    }

    public static String getMeetingUrl(int appId, String meetingKey) {
        // meetingKey fills meeting_id through replaceFirst, so a "$" or "\" in it is read as a
        // group reference or escape. The launch type and client key are fixed.
        return meetingLaunchPath.replaceFirst("<app_id>", Integer.toString(appId)).replaceFirst("<key>", meetingKey);
    }

    public static String buildPersonByIdUrl(String peopleID) {
        // The string id is inserted as given. For example, "9" gives "/users/9.json".
        return personByIdPath.replaceFirst("<peopleID>", peopleID);
    }

    public static String getFeaturesPath() {
        // Returns "/features.json", which has no markers.
        return featuresPath;
    }

    public static String buildLoggedInUserUrl(int loggedInUserID) {
        // For example, 7 gives "/users/7.json", the same text that userPath would yield.
        return loggedInUserPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    public static String buildChildSubjectsUrl(int subjectId, int page) {
        // The page size is fixed at 10. For example, subject 12 and page 1 give
        // "/subjects/12/children.json?params[page]=1&params[per_page]=10&params[set_actions]=true".
        return childSubjectsPath.replaceFirst("<subjectId>", Integer.toString(subjectId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(10));
    }

    public static String buildLatestQueriesSearchUrl(int loggedInUserID, int page, int perPage) {
        // The first page of latest query messages, using the caller's page size.
        return latestQueriesSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /*
     * Get all the starred messages after a specific sort ID
     * 
     * @return url for starred messages after sort ID
     */
    public static String buildStarredMessagesAfterUrl(int loggedInUserID, int page, int perPage, long sortId) {
        // Is buildStarredMessagesUrl with params[start_after] filled from sortId.
        return starredMessagesAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortId));
    }

    public static String buildSkillSearchUrl(int userId, String skillName) {
        // The skill name fills params[skill_name] through replaceFirst, so a "$" or "\" in it is
        // read as a group reference or escape.
        return skillSearchPath.replaceFirst("<userId>", Integer.toString(userId)).replaceFirst("<skill_name>", skillName);
    }

    /*
     * User need to accept terms & conditions before moving into main screen
     * 
     * @return terms url
     */
    public static String getTermsUrl() {
        // Returns "/features/terms", which has no ".json" suffix.
        return termsPath;
    }

    public static String buildRecommendSubjectUrl(int userID) {
        // For example, 7 gives "/users/7/recommend_a_subject.json".
        return recommendSubjectPath.replaceFirst("<user_id>", Integer.toString(userID));
    }

    public static String buildUpcomingEventsUrl(int loggedInUserID, int perPage) {
        // replace changes every occurrence of a marker. Each marker occurs once here, so the
        // effect is the same as replaceFirst.
        return upcomingEventsPath.replace("<loggedInUserID>", Integer.toString(loggedInUserID)).replace("<perPage>", Integer.toString(perPage));
    }

    public static String buildPopularQueriesSearchUrl(int loggedInUserID, int page, int perPage) {
        // The first page of popular query messages, using the caller's page size.
        return popularQueriesSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /*
     * Get the next page of message related to a particular logged-in user after sort ID
     * 
     * @return next page of message search after sort ID url
     */
    public static String buildMessageSearchAfterUrl(int loggedInUserID, int page, int perPage, long sortId) {
        // The search text stays empty, and the chat-type exclusion and public scope are fixed.
        // sortId goes into params[start_after].
        return messageSearchAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortId));
    }

    public static String buildAcceptCommunityInvitationUrl(int userId, String communityUrl) {
        // communityUrl fills params[community_url] through replaceFirst, so a "$" or "\" in it is
        // read as a group reference or escape.
        return acceptCommunityInvitationPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<community_url>", communityUrl);
    }

    /*
     * Load chat presence service. This will used to load the chat presences like online,busy etc..
     * 
     * @return call the webservice to get the chat status
     */
    public static String getChatPresencePath() {
        // Returns "/chat/presence.json", which has no markers.
        return chatPresencePath;
    }

    public static String buildSubjectByIdUrl(int subjectID) {
        // This template spells the marker "<subject_id>". For example, 12 gives
        // "/subjects/12.json".
        return subjectByIdPath.replaceFirst("<subject_id>", Integer.toString(subjectID));
    }

    /*
     * Subscribe a new subject
     * 
     * @return subscribe subject url
     */
    public static String buildSubscribeUrl(int loggedInUserID, int subjectID) {
        // For example, user 7 and subject 12 give "/users/7/subscribe.json?params[subject_id]=12".
        return subscribePath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    /*
     * Get unanswered Swam query search
     * 
     * @return unanswered Swam query search url
     */
    public static String buildUnansweredQueriesSearchUrl(int loggedInUserID, int page, int perPage) {
        // The first page of unanswered query messages, using the caller's page size.
        return unansweredQueriesSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /*
     * 
     * @return question message after sort ID updating url
     */
    public static String buildQuestionMessagesAfterUrl(int userID, int page, int perPage, long sortID) {
        // This template spells the path marker "<userID>". sortID goes into params[start_after].
        return questionMessagesAfterPath.replaceFirst("<userID>", Integer.toString(userID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortId>", Long.toString(sortID));
    }

    public static String buildIgnoreCommunityInvitationUrl(int userId, String communityUrl) {
        // Has the same shape as buildAcceptCommunityInvitationUrl on the ignore endpoint.
        return ignoreCommunityInvitationPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<community_url>", communityUrl);
    }

    public static String getUnreadNotificationsUrl() {
        // Returns a fixed query asking for unread notifications with count 0.
        return unreadNotificationsPath;
    }

    public static String buildSubjectUrl(int subjectID) {
        // For example, 12 gives "/subjects/12.json".
        return subjectPath.replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    /*
     * Unblock the user
     * 
     * @return unblock user url
     */
    public static String buildUnblockUrl(int loggedInUserID, int personID) {
        // For example, user 7 and person 9 give "/users/7/unblock.json?params[id]=9".
        return unblockPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<personID>", Integer.toString(personID));
    }

    public static String buildMessageRepliesUrl(int loggedInUserID, int messageID, int perPage) {
        // The message id fills the path and perPage fills replies_per_page. Answer-type replies
        // are excluded.
        return messageRepliesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<message_id>", Integer.toString(messageID)).replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /*
     * 
     * @return all global messages url
     */
    public static String buildGlobalAnnouncementsAfterUrl(int userId, int page, int perPage, long startAfter) {
        // This template uses the "<userId>" and "<startAfter>" spellings. The start value goes
        // into params[start_after].
        return globalAnnouncementsPath.replaceFirst("<userId>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<startAfter>", Long.toString(startAfter));
    }

    public static String buildHashTagsListUrl(int userId, String searchString) {
        // The page is fixed at 1 and the page size at 10. The search text fills params[search_str]
        // through replaceFirst, so a "$" or "\" in it is read as a group reference or escape.
        return hashTagsListPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(1))
                .replaceFirst("<per_page>", Integer.toString(10)).replaceFirst("<search_str>", searchString);
    }

    public static String getNotificationsReadUrl() {
        // Returns "/notifications/mark_as_read", which has no markers.
        return markNotificationsReadPath;
    }

    public static String buildSubjectProfileUrl(int subjectID) {
        // Only the subject id varies. For example, 12 gives
        // "/subjects/12.json?params[profile]=complete&params[page]=1&..." with the fixed
        // four-month timeline.
        return subjectProfilePath.replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    /*
     * Unfollow the user
     * 
     * @return unfollow user url
     */
    public static String buildUnfollowUrl(int loggedInUserID, int personID) {
        // For example, user 7 and person 9 give "/users/7/unfollow.json?params[id]=9".
        return unfollowPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<personID>", Integer.toString(personID));
    }

    public static String buildSortedMessagesUrl(int loggedInUserID, int page, int perPage) {
        // Feed messages ordered by created_at, using the caller's page and page size.
        return sortedMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    /*
     * Get all mention messages after sort ID
     * 
     * @return all mention messages after sort ID
     */
    public static String buildMentionedMessagesAfterUrl(int loggedInUserID, int page, int perPage, long sortId) {
        // The second "<loggedInUserID>" call fills params[user_id]. User 7, page 1, 20 per page
        // and sort 5501 give
        // "/users/7/mentioned_messages.json?params[page]=1&params[set_actions]=true&params[per_page]=20&params[user_id]=7&params[start_after]=5501".
        return mentionedMessagesAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID))
                .replaceFirst("<sortId>", Long.toString(sortId));
    }

    public static String getMobileAppsUrl() {
        // Returns a fixed query for mobile-ready application definitions, 100 per page.
        return applicationDefinitionsPath;
    }

    public static String buildGroupDetailsUrl(int groupID) {
        // The two calls fill the path and then params[id]. For example, 4 gives
        // "/groups/4.json?params[id]=4&params[profile]=complete&params[set_actions]=true".
        return groupDetailsPath.replaceFirst("<groupID>", Integer.toString(groupID)).replaceFirst("<groupID>", Integer.toString(groupID));
    }

    /*
     * Unsubscribe a new subject
     * 
     * @return subject unsubscribe url
     */
    public static String buildUnsubscribeUrl(int loggedInUserID, int subjectID) {
        // For example, user 7 and subject 12 give
        // "/users/7/unsubscribe.json?params[subject_id]=12".
        return unsubscribePath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    public static String buildUpcomingEventsPagedUrl(int loggedInUserID, int page, int perPage) {
        // This mixes replace and replaceFirst, but each marker occurs once, so the order of the
        // calls does not matter.
        return upcomingEventsPagedPath.replace("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replace("<perPage>", Integer.toString(perPage));
    }

    /*
     * Get all users messages since a specific sort ID
     * 
     * @return messages since sort ID url
     */
    public static String buildWallMessagesSinceUrl(int loggedInUserID, int page, int perPage, long sortID) {
        // The sort id fills "<sortID>" (capital ID) in params[start_after]. User 7, page 1, 20 per
        // page and sort 5501 give
        // "/users/7/messages.json?params[page]=1&params[per_page]=20&params[start_after]=5501&params[set_actions]=true".
        return wallMessagesSincePath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortID>", Long.toString(sortID))
                .replaceFirst("<userId>", Integer.toString(loggedInUserID));
    }

    public static String getHomePageDataPath() {
        // Returns "/analytics/home_page_data.json", which has no markers.
        return homePageDataPath;
    }

    /*
     * Get the group details related to a particular subjectID
     * 
     * @return group details url
     */
    public static String buildSubjectDetailsUrl(int subjectID) {
        // Looks up the group that belongs to the subject, with the complete profile. For example,
        // 12 gives
        // "/groups/find_by_subject_id.json?params[subject_id]=12&params[profile]=complete&params[set_actions]=true".
        return groupBySubjectPath.replaceFirst("<subjectID>", Integer.toString(subjectID));
    }

    public static String buildAnswerQuestionUrl(int questionID, int questionOptionId) {
        // For example, question 5 and option 2 give
        // "/questions/5/answer.json?params[question_option_id]=2&params[set_actions]=true".
        return answerQuestionPath.replaceFirst("<questionId>", Integer.toString(questionID)).replaceFirst("<questionOptionId>", Integer.toString(questionOptionId));
    }

    /*
     * Get all users private messages
     * 
     * @return private messages url
     */
    public static String buildPrivateMessagesUrl(int loggedInUserID, int page, int perPage) {
        // Fills the user, page and page size into the private_messages path.
        return privateMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    public static String buildUserMessagesAfterUrl(int loggedInUserID, int page, int perPage, long sortID) {
        // The template text is identical to wallMessagesSincePath, so this returns the same string
        // as buildWallMessagesSinceUrl for the same arguments.
        return userMessagesAfterPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<sortID>", Long.toString(sortID))
                .replaceFirst("<userId>", Integer.toString(loggedInUserID));
    }

    public static String getTempAssetFilesPath() {
        // Returns "/temp_asset_files.json", which has no markers.
        return tempAssetFilesPath;
    }

    public static String buildLikeMessageUrl(int messageID) {
        // For example, 15 gives "/messages/15/like.json".
        return likeMessagePath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    public static String buildUnanswerQuestionUrl(int questionID, int questionOptionId) {
        // Has the same shape as buildAnswerQuestionUrl on the unanswer endpoint.
        return unanswerQuestionPath.replaceFirst("<questionId>", Integer.toString(questionID)).replaceFirst("<questionOptionId>", Integer.toString(questionOptionId));
    }

    /*
     * 
     * @return rss message post url
     */
    public static String buildRssMessagesUrl(int personID, int page, int perPage) {
        // personID fills the path. Only messages of the application:Rss wall type are listed.
        return rssMessagesPath.replaceFirst("<personID>", Integer.toString(personID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    public static String buildMessageRepliesCursorUrl(int messageID, int page, int perPage, long sortId) {
        // Here the paging and sort parameters are plain, and the sort id goes into
        // messages_before. For example, 15, page 1, 10 per page and 5501 give
        // "/messages/15/replies.json?per_page=10&page=1&messages_before=5501".
        return messageRepliesCursorPath.replaceFirst("<message_id>", Integer.toString(messageID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage)).replaceFirst("<sort_id>", Long.toString(sortId));
    }

    public static String getRecentSubjectsPath() {
        // Returns a fixed query for up to 10 recent subjects.
        return recentSubjectsPath;
    }

    public static String buildUnlikeMessageUrl(int messageID) {
        // For example, 15 gives "/messages/15/unlike.json".
        return unlikeMessagePath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    /*
     * 
     * @return announcement subject messages url
     */
    public static String buildSubjectAnnouncementsUrl(int userID, int subjectID) {
        // This template has no paging. For example, user 7 and subject 12 give
        // "/users/7/subject_announcements.json?params[set_actions]=true&params[subject_id]=12".
        return subjectAnnouncementsPath.replaceFirst("<user_id>", Integer.toString(userID)).replaceFirst("<subject_id>", Integer.toString(subjectID));
    }

    /*
     * Get all starred messages of a user
     * 
     * @return starred messages url
     */
    public static String buildStarredMessagesUrl(int loggedInUserID, int page, int perPage) {
        // Fills the user, page and page size into the starred_messages path.
        return starredMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    public static String getExternalAuthRedirectPath() {
        // Returns a fixed path whose client_url names the app's own "tibbrapp" scheme. It has no
        // markers.
        return externalAuthRedirectPath;
    }

    public static String voteUrl(int answerId) {
        // For example, answer 11 gives "/answers/11/vote.json".
        return voteAnswerPath.replaceFirst("<answer_id>", Integer.toString(answerId));
    }

    public static String buildSubjectOwnersUrl(int subjectId, int page) {
        // The page size is fixed at 10, and the two "<page>" calls fill params[page] and then the
        // plain page. Subject 4 and page 2 give
        // "/subjects/4/owners.json?params[set_actions]=true&params[per_page]=10&params[order_by]=alphabetically&params[page]=2&page=2".
        return subjectOwnersPath.replaceFirst("<subject_id>", Integer.toString(subjectId)).replaceFirst("<per_page>", Integer.toString(10))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<page>", Integer.toString(page));
    }

    public static String buildMessageSearchUrl(int loggedInUserID, int page, int perPage) {
        // An empty-text public search that excludes chat, with the page size filled into the
        // "<per_page>" marker.
        return messageSearchPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(perPage));
    }

    public static String getUsageLoginPath() {
        // Returns the fixed login-tracking path, which has no markers.
        return usageLoginPath;
    }

    /*
     * 
     * @return revoke vote url
     */
    public static String unvoteUrl(int answerId) {
        // For example, answer 11 gives "/answers/11/vote_revoke.json".
        return revokeVotePath.replaceFirst("<answer_id>", Integer.toString(answerId));
    }

    public static String buildLikeUsersUrl(int messageId, int page) {
        // The two "<page>" calls fill params[page] and then the plain page. For example, 15 and 3
        // give
        // "/messages/15/like_users.json?params[page]=3&params[per_page]=10&params[set_actions]=true&page=3".
        return likeUsersPath.replace("<message_id>", Integer.toString(messageId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(10)).replaceFirst("<page>", Integer.toString(page));
    }

    public static String buildQuestionOptionUsersUrl(int questionID, int page, int optionId) {
        // The page size is fixed at 10, and the option id goes into params[question_options_id].
        return questionOptionUsersPath.replaceFirst("<questionId>", Integer.toString(questionID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(10)).replaceFirst("<optionId>", Integer.toString(optionId));
    }

    public static String acceptAnswerUrl(int answerID) {
        // For example, answer 11 gives "/answers/11/accept.json".
        return acceptAnswerPath.replaceFirst("<answer_id>", Integer.toString(answerID));
    }

    public static String buildSubjectSearchIncludeSelfUrl(int userId, int page) {
        // The first "<user_id>" call fills the path and the last one fills params[subscribers], so
        // the subjects listed are the user's own subscriptions, including self. The page size is
        // fixed at 10.
        return subjectSearchIncludeSelfPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(10)).replaceFirst("<user_id>", Integer.toString(userId));
    }

    /*
     * 
     * @return question messages url
     */
    public static String buildQuestionMessagesUrl(int userID, int page, int perPage) {
        // Lists the user's question messages on the question_messages endpoint, with the user
        // filled into the "<userID>" marker.
        return questionMessagesPath.replaceFirst("<userID>", Integer.toString(userID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    public static String unacceptAnswerUrl(int answerID) {
        // For example, answer 11 gives "/answers/11/unaccept.json".
        return unacceptAnswerPath.replaceFirst("<answer_id>", Integer.toString(answerID));
    }

    public static String buildGroupSearchFollowerUrl(int userId, int page) {
        // The last "<user_id>" call fills params[follower], so the search lists groups that the
        // user follows. The page size is fixed at 10.
        return groupSearchFollowerPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(10)).replaceFirst("<user_id>", Integer.toString(userId));
    }

    public static String buildGlobalAnnouncementsPagedUrl(int userId, int page, int perPage) {
        // The caller chooses the page and page size. The template has no start_after parameter.
        return globalAnnouncementsPagedPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage));
    }

    /*
     * 
     * @return convert status message to answer url
     */
    public static String buildConvertToAnswerUrl(int messageID) {
        // Here set_actions is a plain parameter, while buildConvertToQueryUrl's template wraps it
        // in params[].
        return convertToAnswerPath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    public static String buildGroupSearchMemberUrl(int userId, int page) {
        // Same as buildGroupSearchFollowerUrl except that the last "<user_id>" fills
        // params[member].
        return groupSearchMemberPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<per_page>", Integer.toString(10)).replaceFirst("<user_id>", Integer.toString(userId));
    }

    /*
     * get the logged in user mention messages. This url is used to make call to server to update mention list
     * 
     * @return mention messages url
     */
    public static String buildMentionedMessagesUrl(int loggedInUserID, int page, int perPage) {
        // The second "<loggedInUserID>" call fills params[user_id]. For example, user 7, page 1
        // and 20 per page give
        // "/users/7/mentioned_messages.json?params[page]=1&params[set_actions]=true&params[per_page]=20&params[user_id]=7".
        return mentionedMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID));
    }

    /*
     * 
     * @return converting answers to query
     */
    public static String buildConvertToQueryUrl(int messageID) {
        // For example, 15 gives "/messages/15/convert_to_query.json?params[set_actions]=true".
        return convertToQueryPath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    /*
     * 
     * @return all messages based on user ID
     */
    public static String buildWallMessagesUrl(int loggedInUserID, int page, int perPage) {
        // The logged-in id fills both the path and params[user_id]. With id 7, page 1 and 20 per
        // page:
        // "/users/7/messages.json?params[page]=1&params[set_actions]=true&params[per_page]=20&params[user_id]=7".
        return wallMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<userId>", Integer.toString(loggedInUserID));
    }

    /*
     * 
     * @return message delete url
     */
    public static String buildDeleteMessageUrl(int messageID) {
        // For example, 15 gives "/messages/15/delete.json".
        return deleteMessagePath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    public static String buildUserMessagesUrl(int loggedInUserID, int page, int perPage) {
        // The template text is identical to wallMessagesPath, so this returns the same string as
        // buildWallMessagesUrl for the same arguments.
        return userMessagesPath.replaceFirst("<loggedInUserID>", Integer.toString(loggedInUserID)).replaceFirst("<page>", Integer.toString(page))
                .replaceFirst("<perPage>", Integer.toString(perPage)).replaceFirst("<userId>", Integer.toString(loggedInUserID));
    }

    public static String buildStarMessageUrl(int messageID) {
        // For example, 15 gives "/messages/15/star.json".
        return starMessagePath.replaceFirst("<message_id>", Integer.toString(messageID));
    }

    public static String buildSubscribersUrl(int userId, int subjectID, int page) {
        // Lists the subscribers of a subject with their chat status. The page size is fixed at 10.
        // For example, user 7, subject 12 and page 1 give
        // "/users/7/subscribers.json?params[subject_id]=12&params[page]=1&params[per_page]=10&params[set_actions]=true&include_chat_status=true".
        return subscribersPath.replaceFirst("<user_id>", Integer.toString(userId)).replaceFirst("<sub_id>", Integer.toString(subjectID))
                .replaceFirst("<page>", Integer.toString(page)).replaceFirst("<per_page>", Integer.toString(10));
    }
}
