/*
 * Builds a subject from server JSON: scalar fields, owners, a comma-split action list, an optional
 * geo location, linked public and private subjects, paged member and follower lists with their
 * totals, and the owner and member flags from context_properties. Parsing runs top to bottom in
 * one try block, so a JSONException skips every later section and leaves those fields at their
 * initial values. The JSON "name" is read twice, into name and title.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subject Model
 */
public final class Subject implements Serializable {

	public int id;
	public String name;
	private String subjectType;
	public String scope;
	public boolean allowChildren;
	private int userId;
	private boolean hasChildren;
	public String description;
	private int parentId;
	private String createdAt;
	private int lastMessageId;
	private boolean deleted;
	public String profileImageUrl;
	public String title;
	/**
	 * Raw list split from the comma-separated "actions" value, e.g. "edit,delete" gives ["edit",
	 * "delete"]; it stays null when the JSON has no actions.
	 */
	public ArrayList actions;
	private GeoLocation geoLocation;
	public String publicSubjectId;
	public String publicSubjectName;
	public String privateSubjectId;
	public String privateSubjectName;
	/**
	 * Both totals are copied as strings from "total_entries" and stay null when the matching
	 * section is absent.
	 */
	public String membersTotal;
	public String followersTotal;
	/**
	 * owner and member stay false unless context_properties carries a non-null value for them.
	 */
	private boolean owner = false;
	public boolean member = false;
	public ArrayList<User> owners = new ArrayList<User>();
	public ArrayList<User> members = new ArrayList<User>();
	public ArrayList<User> followers = new ArrayList<User>();




	/**
	 * Leaves every field at its initializer: the three user lists empty, actions and strings null.
	 */
	public Subject() {

	}

	public Subject(JSONObject jSubjectObj) {
		try {
			// Missing flags default to false, missing ids to -1 and most missing strings to "",
			// except profileImageUrl, which stays null.
			this.allowChildren = jSubjectObj.isNull("allow_children") ? false : jSubjectObj.getBoolean("allow_children");
			this.createdAt = jSubjectObj.isNull("created_at") ? "" : jSubjectObj.getString("created_at");	
			this.deleted = jSubjectObj.isNull("deleted") ? false : jSubjectObj.getBoolean("deleted");
			this.description = jSubjectObj.isNull("description") ? "" : jSubjectObj.getString("description");
			this.id = jSubjectObj.isNull("id") ? -1 : jSubjectObj.getInt("id");
			this.lastMessageId = jSubjectObj.isNull("last_message_id") ? -1 : jSubjectObj.getInt("last_message_id");
			this.name = jSubjectObj.isNull("name") ? "" : jSubjectObj.getString("name");	
			this.parentId = jSubjectObj.isNull("parent_id") ? -1 : jSubjectObj.getInt("parent_id");	
			this.scope  = jSubjectObj.isNull("scope") ? "" : jSubjectObj.getString("scope");
			this.subjectType = jSubjectObj.isNull("stype") ? "" : jSubjectObj.getString("stype");
			this.userId = jSubjectObj.isNull("user_id") ? -1 : jSubjectObj.getInt("user_id");
			this.hasChildren = jSubjectObj.isNull("has_children") ? false : jSubjectObj.getBoolean("has_children");
			this.profileImageUrl = jSubjectObj.isNull("profile_image_url") ? null : jSubjectObj.getString("profile_image_url");
			this.title = jSubjectObj.isNull("name") ? "" : jSubjectObj.getString("name");	
			String jActions = jSubjectObj.isNull("actions") ? null : jSubjectObj.getString("actions");

			// Each owner becomes a User in owners, in JSON order.
			if(!jSubjectObj.isNull("owners")){
				JSONArray jUserList = jSubjectObj.getJSONArray("owners");
				for(int i=0; i<jUserList.length(); i++){ 
					User mUserObj = new User(jUserList.getJSONObject(i));
					owners.add(mUserObj); 
				}
			}

			if(jActions != null){
				ArrayList tempList = new ArrayList();
				String[] checkedActions = jActions.split(",");
				for(String action : checkedActions){
					tempList.add(action.toString());
				}
				actions = tempList;
			}

			if(!jSubjectObj.isNull("geo_location")){
				JSONObject jsonGeoLocation = jSubjectObj.getJSONObject("geo_location");
				GeoLocation geoLocation = new GeoLocation(jsonGeoLocation);
				this.geoLocation = geoLocation;
			}

			// A linked subject needs both "id" and "name"; a missing one throws and skips every
			// later section, including members, followers and context_properties.
			if(!jSubjectObj.isNull("public_subject")){
				JSONObject jsonPublicSubject = jSubjectObj.getJSONObject("public_subject");
				this.publicSubjectId = jsonPublicSubject.getString("id");
				this.publicSubjectName = jsonPublicSubject.getString("name");
			}

			if(!jSubjectObj.isNull("private_subject")){
				JSONObject jsonPrivateSubject = jSubjectObj.getJSONObject("private_subject");
				this.subjectType = jSubjectObj.isNull("stype") ? "" : jSubjectObj.getString("stype");
				this.privateSubjectId = jsonPrivateSubject.getString("id");
				this.privateSubjectName = jsonPrivateSubject.getString("name");
			}
			if(!jSubjectObj.isNull("members")){
				JSONArray jsonMembersSubject;
				JSONObject jsonMembers = jSubjectObj.getJSONObject("members");
				// A null "items" leaves the list empty because the loop condition fails at once,
				// but "total_entries" is still required and is read.
				jsonMembersSubject = jsonMembers.isNull("items") ? null : jsonMembers.getJSONArray("items");			
				for(int i=0; jsonMembersSubject != null && i<jsonMembersSubject.length(); i++) {
					User member = new User(jsonMembersSubject.getJSONObject(i));
					members.add(member);
				}
				this.membersTotal = jsonMembers.getString("total_entries");;

			}
			if(!jSubjectObj.isNull("followers")){
				JSONArray jsonFollowersSubject;
				JSONObject jsonFollowers = jSubjectObj.getJSONObject("followers");
				// Followers use the same paging layout as members: an optional "items" array and a
				// required "total_entries".
				jsonFollowersSubject = jsonFollowers.isNull("items") ? null : jsonFollowers.getJSONArray("items");			
				for(int i=0; jsonFollowersSubject != null && i<jsonFollowersSubject.length(); i++) {
					User follower = new User(jsonFollowersSubject.getJSONObject(i));
					followers.add(follower);
				}
				this.followersTotal = jsonFollowers.getString("total_entries");;

			}
			if(!jSubjectObj.isNull("context_properties")){
				JSONObject jsonContext = jSubjectObj.getJSONObject("context_properties");
				// Each flag is overwritten only when its key is present and non-null, so an empty
				// context_properties keeps both false.
				if(!jsonContext.isNull("owner")){
					this.owner = jsonContext.getBoolean("owner");
				}
				if(!jsonContext.isNull("member")){
					this.member = jsonContext.getBoolean("member");
				}
			}

		} catch (JSONException e) {
			// The exception is only printed; the subject keeps whatever was parsed before it.
			e.printStackTrace();
		}

	}

}
