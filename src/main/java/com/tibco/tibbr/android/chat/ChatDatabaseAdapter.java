package com.tibco.tibbr.android.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;


public class ChatDatabaseAdapter {
	//Database fields
	public static final String TABLE_CONVERSATION_FIELD_ID = "_id";
	public static final String TABLE_CONVERSATION_FIELD_CHAT = "chatWith";
	public static final String TABLE_CONVERSATION_FIELD_FROM = "msgFrom";
	public static final String TABLE_CONVERSATION_FIELD_TO = "msgTo";
	public static final String TABLE_CONVERSATION_FIELD_MSG = "message";
	public static final String TABLE_CONVERSATION_FIELD_DATE = "date";
	public static final String TABLE_CONVERSATION_FIELD_UNREAD = "unread";
	public static final String TABLE_CONVERSATION_FIELD_THREADID = "thread_id";

	public static final String TABLE_ROSTER_FIELD_ID = "_id";
	public static final String TABLE_ROSTER_FIELD_ROSTER_NAME = "roster_name";
	public static final String TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME = "roster_loginname";
	public static final String TABLE_ROSTER_FIELD_ROSTER_PRESENCE_TYPE = "roster_ptype";
	public static final String TABLE_ROSTER_FIELD_ROSTER_PRESENCE_MODE = "roster_pmode";
	public static final String TABLE_ROSTER_FIELD_ROSTER_IMAGE_URL = "roster_avatar_url";
	/**
	 * Values used here: 1 means in the active chat list and 0 means not. 2 marks the row read by
	 * fetchOwnAvatar, which is left out of roster listings and searches.
	 */
	public static final String TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE = "isChatListAvailable";
	public static final String TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER = "unknown_roster";

	private static final String DATABASE_NAME = "tibbrHybridDB.db";


	private static final String TABLE_ROSTER = "roster";
	/**
	 * Not a fixed schema version. open() sets it to the app's versionCode, so each new version
	 * code runs onUpgrade and empties both tables.
	 */
	public static int DATABASE_VERSION;

	private static final String TABLE_CHAT_CONVERSATIONS="chatConversations";

	private static final String CREATE_TABLE_CHATCONVERSATIONS = "create table "+TABLE_CHAT_CONVERSATIONS+"("+TABLE_CONVERSATION_FIELD_ID+" integer primary key autoincrement,"+
			TABLE_CONVERSATION_FIELD_DATE+" text, "+TABLE_CONVERSATION_FIELD_CHAT+" text, "+
			TABLE_CONVERSATION_FIELD_FROM+" text, "+TABLE_CONVERSATION_FIELD_TO+ " text, " +
			TABLE_CONVERSATION_FIELD_MSG+ " text, "+TABLE_CONVERSATION_FIELD_UNREAD+" integer, "+TABLE_CONVERSATION_FIELD_THREADID+ " text);";
	private static final String CREATE_TABLE_ROSTER = "CREATE TABLE "+TABLE_ROSTER+ "( "+TABLE_ROSTER_FIELD_ID+" integer primary key autoincrement, "+
			TABLE_ROSTER_FIELD_ROSTER_NAME+ " text, "+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+" text, "+
			TABLE_ROSTER_FIELD_ROSTER_PRESENCE_TYPE+" text, "+TABLE_ROSTER_FIELD_ROSTER_PRESENCE_MODE+ " text, "+
			TABLE_ROSTER_FIELD_ROSTER_IMAGE_URL+" text, "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" integer, "+
			TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER+ " integer);";

	private DatabaseHelper mDbHelper = null;
	private SQLiteDatabase sqldatabase;
	private final Context context;
	private static final String TAG = "ChatDatabaseAdapter";




	/**
	 * The schema version is whatever DATABASE_VERSION holds when this helper is built.
	 */
	private static final  class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {

			//---------------chatConversations table creation-----------
			db.execSQL(CREATE_TABLE_CHATCONVERSATIONS);

			//-----------rosterConatcts table creation-------
			db.execSQL(CREATE_TABLE_ROSTER);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS "+TABLE_CHAT_CONVERSATIONS);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_ROSTER);
			onCreate(db);
		}

	}    
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public ChatDatabaseAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Open the database, creating it if needed. The database version is taken
	 * from the app's version code. Failures while opening are ignored.
	 * 
	 * @param mWritable true opens the database readable, false writable
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 */
	public ChatDatabaseAdapter open(Boolean mWritable) {
		// The version must be read before DatabaseHelper is built, because its constructor
		// captures it. If the lookup fails, the previous value stays.
		PackageInfo packageInfo;
		try {
			packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			if(packageInfo != null){
				DATABASE_VERSION = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mDbHelper = new DatabaseHelper(context);
		// An open failure is swallowed. sqldatabase then keeps its previous value, null on a fresh
		// adapter, and the return value does not show the failure.
		try{
			if(mWritable)
				sqldatabase = mDbHelper.getReadableDatabase();
			else
				sqldatabase = mDbHelper.getWritableDatabase();
		}catch(Exception e)
		{
		}

		return this;
	}

	/**
	 * Returns whether the database is open
	 */
	public boolean isOpen() {
		// Needs a successful open() first.
		return sqldatabase.isOpen();
	}

	/**
	 * Close the database
	 */
	public void close() {
		// Closing the helper also closes the database it handed out.
		mDbHelper.close();
	}


	//Chat Conversations Table Methods 

	/**
	 * insert chat message to database
	 * 
	 * @param date
	 * @param chatWith
	 * @param msgFrom
	 * @param msgTo
	 * @param message
	 * @param unread
	 * @param threadId
	 * @return 
	 */
	public long insertChatMessagesToDB(String date, String chatWith, String msgFrom, String msgTo, String message,int unread,String threadId) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(TABLE_CONVERSATION_FIELD_DATE, date);
		initialValues.put(TABLE_CONVERSATION_FIELD_CHAT, chatWith);
		initialValues.put(TABLE_CONVERSATION_FIELD_FROM, msgFrom);
		initialValues.put(TABLE_CONVERSATION_FIELD_TO, msgTo);
		initialValues.put(TABLE_CONVERSATION_FIELD_MSG, message);
		initialValues.put(TABLE_CONVERSATION_FIELD_UNREAD, unread);
		initialValues.put(TABLE_CONVERSATION_FIELD_THREADID, threadId);

		// Returns the new row id, or -1 when the insert fails.
		return sqldatabase.insert(TABLE_CHAT_CONVERSATIONS, null, initialValues);
	}

	// Returns a cursor for chat messages 
	public Cursor fetchAllChatMessages(String chatWith) {
		

		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_CHAT_CONVERSATIONS+" WHERE "+TABLE_CONVERSATION_FIELD_CHAT+"= ?", new String[]{String.valueOf(chatWith)});

	}

	public Cursor getActiveChatCount(){
		// One row holding the number of roster rows with a non-null login name. count(column)
		// skips nulls. The caller closes the cursor.
		return sqldatabase.rawQuery("SELECT count("+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+") FROM "+TABLE_ROSTER, null);

	}

	

	public int getOnlineChatCount(){
		
		// Matches only the exact presence type 'available'.
		Cursor mCursor = sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_PRESENCE_TYPE+" = 'available'", null);

		return mCursor.getCount()>0?mCursor.getCount():0; 
	}
	

	/**
	 * Returns a cursor with login names, avatar URLs and unknown flags of the rosters
	 */
	public Cursor fetchAvatarURLS() {
		
		return sqldatabase.rawQuery("SELECT "+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+","+TABLE_ROSTER_FIELD_ROSTER_IMAGE_URL+","+TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER+" FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" != 2",null);

	}

	/**
	 * Returns a unread message 
	 */
	public String getLatestMessage(String chatwith) {



		String unreadMessage=null;
		// GROUP BY on a single bound contact collapses to one row. SQLite does not say which
		// unread message that row holds.
		Cursor mCursor = sqldatabase.rawQuery("SELECT "+TABLE_CONVERSATION_FIELD_MSG+" FROM "+TABLE_CHAT_CONVERSATIONS+" WHERE "+TABLE_CONVERSATION_FIELD_UNREAD+" = 1 and "+TABLE_CONVERSATION_FIELD_CHAT+" = ? group by "+TABLE_CONVERSATION_FIELD_CHAT,new String[]{String.valueOf(chatwith)});

		try{
			if(mCursor != null){
				// With no unread rows moveToFirst fails and getString throws. The catch turns that
				// into a null result.
				mCursor.moveToFirst();
				unreadMessage = mCursor.getString(mCursor.getColumnIndex(TABLE_CONVERSATION_FIELD_MSG));
			}

		}catch(Exception ex)
		{
		}finally{
			mCursor.close();

		}
		return unreadMessage;
	}


	public Cursor fetchRosterAvatarURL(String chatWith) {


		// Joins on login name. The GROUP BY yields at most one row however many messages exist.
		return sqldatabase.rawQuery("SELECT "+TABLE_ROSTER_FIELD_ROSTER_IMAGE_URL+" FROM "+TABLE_ROSTER+","+TABLE_CHAT_CONVERSATIONS+" WHERE "+TABLE_CHAT_CONVERSATIONS+"."+TABLE_CONVERSATION_FIELD_CHAT+" = "+TABLE_ROSTER+"."+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME +" AND "+TABLE_CONVERSATION_FIELD_CHAT + " = ? GROUP BY "+TABLE_CONVERSATION_FIELD_CHAT,new String[]{String.valueOf(chatWith)});
	}


	
	
	public Cursor fetchOwnAvatar(){

		return sqldatabase.rawQuery("select "+"roster_avatar"+" from "+ TABLE_ROSTER+" where " +
				TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" ='2'and "+"roster_avatar"+" NOTNULL",null);

	}
	/**
	 * Delete all chat messages from database
	 */
	public void deleteChatMessageTable() {
		// Order: all messages go first. Then every active-chat flag 1 is reset to 0. Then unknown
		// users are removed whatever their flag.
		sqldatabase.execSQL("DELETE FROM "+ TABLE_CHAT_CONVERSATIONS);
		sqldatabase.execSQL("UPDATE "+ TABLE_ROSTER+" SET "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" = 0 where "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" = 1");
		sqldatabase.execSQL("DELETE FROM "+ TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER+" = 1");
	}

	/**
	 * Delete particular chat message conversation
	 * @param chatwith
	 */
	public void deleteChatContents(String chatwith) {
		sqldatabase.execSQL("DELETE FROM "+ TABLE_CHAT_CONVERSATIONS +" WHERE "+TABLE_CONVERSATION_FIELD_CHAT+"= ?", new Object[]{String.valueOf(chatwith)});
		// This also drops every unknown roster row, not only the one for chatwith.
		sqldatabase.execSQL("DELETE FROM "+ TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER+" = 1");
	}

	

	/* Update unread messages  */
	public void updateUnreadMessages(String chatwith)
	{
		// Marks every message from this contact read. unread is 1 for unread and 0 for read.
		sqldatabase.execSQL("UPDATE "+TABLE_CHAT_CONVERSATIONS+" SET "+ TABLE_CONVERSATION_FIELD_UNREAD+" = 0 WHERE "+TABLE_CONVERSATION_FIELD_CHAT+" = ?", new Object[]{String.valueOf(chatwith)});

	}

	/**
	 * Get unread message count 
	 * 
	 * @return
	 */
	public int getUnreadMessageCount(){

		
		Cursor mCursor = sqldatabase.rawQuery("SELECT * FROM "+TABLE_CHAT_CONVERSATIONS+" WHERE "+TABLE_CONVERSATION_FIELD_UNREAD+" = 1 ", null);

		int count = mCursor.getCount();
		mCursor.close();
		return count; 
	}
	
	
	/**
	 * Get unread message count 
	 * 
	 * @param chatwith
	 * @return
	 */
	public boolean getUnreadMessageCount(String chatwith){
		// Returns only whether the contact has any unread message. getUnreadMessageCountInt
		// returns the number.
		boolean hasUnread = false;
		
		Cursor mCursor = sqldatabase.rawQuery("SELECT * FROM "+TABLE_CHAT_CONVERSATIONS+" WHERE "+TABLE_CONVERSATION_FIELD_UNREAD+" = 1 and "+TABLE_CONVERSATION_FIELD_CHAT+" = ?", new String[]{String.valueOf(chatwith)});

		if(mCursor != null){
			if(mCursor.getCount()>0){
				hasUnread = true;
				mCursor.close();
			}else{
				mCursor.close();
			}
		}
		return hasUnread;
	}
	
	
	public int getUnreadMessageCountInt(String chatwith){
		int hasUnread = 0;
		
		Cursor mCursor = sqldatabase.rawQuery("SELECT * FROM "+TABLE_CHAT_CONVERSATIONS+" WHERE "+TABLE_CONVERSATION_FIELD_UNREAD+" = 1 and "+TABLE_CONVERSATION_FIELD_CHAT+" = ?", new String[]{String.valueOf(chatwith)});

		if(mCursor != null){
			if(mCursor.getCount()>0){
				hasUnread = mCursor.getCount();
				mCursor.close();
			}else{
				mCursor.close();
			}
		}
		return hasUnread;
	}

	
	/**
	 * Returns the thread id of the latest message with the given contact
	 * 
	 * @param chatwith
	 * @return
	 */
	public String fetchThreadID(String chatwith){
		
		String threadID = null;
		Cursor mCursor;
		String query = "SELECT "+TABLE_CONVERSATION_FIELD_THREADID+" FROM "+
				TABLE_CHAT_CONVERSATIONS+" WHERE "+TABLE_CONVERSATION_FIELD_CHAT+" = ?";
		mCursor = sqldatabase.rawQuery(query, new String[]{String.valueOf(chatwith)});
		
		// There is no ORDER BY, so "last" means the last row in the order SQLite returns them.
		if(mCursor.moveToLast()){
			
			threadID = mCursor.getString(mCursor.getColumnIndex(TABLE_CONVERSATION_FIELD_THREADID));
		}

		mCursor.close();

		return threadID;
	}

	//roster table methods


	/**
	 * insert a roster entry
	 * @param rosterName
	 * @param rosterLoginName
	 * @param rosterPType
	 * @param rosterPMode
	 * @param isChatListAvailable
	 * @param isUnkonwnRoster
	 * @return
	 */
	public long insertRosterEntries(String rosterName,String rosterLoginName,String rosterPType,String rosterPMode,int isChatListAvailable,int isUnkonwnRoster,String avatarURL) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(TABLE_ROSTER_FIELD_ROSTER_NAME, rosterName);
		initialValues.put(TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME, rosterLoginName);
		initialValues.put(TABLE_ROSTER_FIELD_ROSTER_PRESENCE_TYPE, rosterPType);
		initialValues.put(TABLE_ROSTER_FIELD_ROSTER_PRESENCE_MODE, rosterPMode);
		initialValues.put(TABLE_ROSTER_FIELD_ROSTER_IMAGE_URL, avatarURL);
		initialValues.put(TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE,isChatListAvailable);
		initialValues.put(TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER, isUnkonwnRoster);

		return sqldatabase.insert(TABLE_ROSTER, null, initialValues);
	}

	public int updateRosterEntries(String rosterName,String rosterLoginName) {

		ContentValues args = new ContentValues();
		args.put(TABLE_ROSTER_FIELD_ROSTER_NAME, rosterName);
		args.put(TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME, rosterLoginName);

		// The WHERE matches the same login name that is written, so only the display name can
		// change.
		return sqldatabase.update(TABLE_ROSTER, args, TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME + " = ?",new String[]{String.valueOf(rosterLoginName)});
	}



	/**
	 *  Update presence information of a roster
	 * 
	 * @param rosterLoginName
	 * @param rosterPType
	 * @param rosterPMode
	 * @return
	 */
	public boolean updatePresence(String rosterLoginName,String rosterPType,String rosterPMode) {
		

		ContentValues args = new ContentValues();
		args.put(TABLE_ROSTER_FIELD_ROSTER_PRESENCE_TYPE, rosterPType);
		args.put(TABLE_ROSTER_FIELD_ROSTER_PRESENCE_MODE,rosterPMode);

		// The trailing % makes this a prefix match, so "bob" also updates "bobby". SQLite LIKE
		// ignores ASCII case, and % or _ inside the login name act as wildcards.
		return sqldatabase.update(TABLE_ROSTER, args, TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME + " like ?",new String[]{rosterLoginName+"%"}) > 0;
	}


	/**
	 * fetch a particular roster presence
	 * 
	 * @param rosterLoginName
	 * @return
	 */
	public Cursor fetchRosterPresence(String rosterLoginName){
		
		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+" = ?", new String[]{String.valueOf(rosterLoginName)});

	}

	public boolean updateActiveConversation(String chatWith,int rosterisUnknown)
	{
		
		ContentValues args = new ContentValues();

		
		// The argument goes into isChatListAvailable. ChatManager passes 1 to put the contact into
		// the active chat list.
		args.put(TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE,rosterisUnknown);

		return sqldatabase.update(TABLE_ROSTER, args, TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME + " = ?",new String[]{String.valueOf(chatWith)}) > 0;
	}


	public int activeChatCount(){
		Cursor mCursor = sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" = 1", null);

		int count= mCursor.getCount();
		mCursor.close();
		return count;
	}
	
	/**
	 * 
	 * @param loginName
	 * @return
	 * 
	 * returns all active roster details (except logged user)
	 */
	public Cursor fetchAllActiveChatList(String loginName) {
		
		// The caller's own entry is left out by login name, not by flag, and rows are sorted by
		// display name.
		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" = 1 AND " +
				TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+" != ?" +
						" ORDER BY "+ TABLE_ROSTER_FIELD_ROSTER_NAME + " ASC", new String[]{String.valueOf(loginName)});

	}
	
	/**
	 * returns all roster entries except the own entry (isChatListAvailable 2)
	 * @return
	 */
	public Cursor fetchAllRosterEntries() {

		// Active chats (1) come before others (0), then presence type ascending, presence mode
		// descending, name ascending.
		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+ " WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" != 2 order by  "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE +" desc, "+
				TABLE_ROSTER_FIELD_ROSTER_PRESENCE_TYPE+" asc, "+TABLE_ROSTER_FIELD_ROSTER_PRESENCE_MODE+" desc, "+TABLE_ROSTER_FIELD_ROSTER_NAME +" asc", null);
	}

	/**
	 * returns all roster entries irrespective of availability
	 * @return
	 */
	public Cursor fetchAllRosterEntriesForTib4() {
		
		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" order by  " +
				TABLE_ROSTER_FIELD_ROSTER_PRESENCE_TYPE+" asc, "+
				TABLE_ROSTER_FIELD_ROSTER_PRESENCE_MODE+" desc, "+
				TABLE_ROSTER_FIELD_ROSTER_NAME +" asc", null);
	}

	

	/**
	 * returns the roster entry with the given login name
	 * @param loginName
	 * @return
	 */
	public Cursor fetchARosterEntry(String loginName) {


		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+" = ?", new String[]{String.valueOf(loginName)});
	}

	public Cursor fetchARosterEntry(long rosterid) {

		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ID+" = "+rosterid, null);

	}

	public Cursor fetchAllUnknowRosters() {
		
		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER+" = 1 ", null);

	}

	public Cursor fetchAUnknowRosters(String loginName) {
		
		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER+" = 1" +
				" and "+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+" = ?", new String[]{String.valueOf(loginName)});

	}
	/**
	 * displays boolean value corresponding with the entries existing in chat list if available
	 * @return
	 */
	public boolean isChatContentAvailable()
	{
		boolean isChatUserAvailable = false;
		// True when at least one roster row has flag 1.
		Cursor mCursor = sqldatabase.query(TABLE_ROSTER, new String[]{TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE}, "("+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" = 1)", null, null, null, null);


		if(mCursor!= null)
		{
			if(mCursor.getCount() > 0){
				isChatUserAvailable= true;
				mCursor.close();
			}
			else{
				mCursor.close();
			}

		}

		return isChatUserAvailable;
	}
	/**
	 * check,  whether roster contact list has entries or not
	 * @return
	 */
	public boolean isRosterLoaded() {
		boolean isRosterContactAvailable = false;
		Cursor mCursor;
		mCursor = sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER,null);


		if(mCursor!= null)
		{
			if(mCursor.getCount() > 0){
				isRosterContactAvailable= true;
				mCursor.close();
			}
			else{

				mCursor.close();
			}

		}

		return isRosterContactAvailable;		
	}


	/**
	 * Delete all entries of the Roster Table
	 */
	public void deleteRosterTable() {
		sqldatabase.execSQL("DELETE FROM "+ TABLE_ROSTER);
	}
	/**
	 * Delete Unknown Roster Contact entries that are not in the chat list from Roster Table
	 */
	public void deleteUnkownRosters() {
		// Unknown users still in the active chat list (flag 1) are kept.
		sqldatabase.execSQL("DELETE FROM "+ TABLE_ROSTER +" WHERE ("+TABLE_ROSTER_FIELD_ROSTER_ISUNKNOWNUSER+
				" = 1 and "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" != 1)");
	}


	public boolean isRosterLoginNameAvailable(String loginName) {

		boolean flag = false;

		// Only the row count is used.
		Cursor mCursor = sqldatabase.rawQuery("SELECT +"+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+" FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+" = ?",new String[]{String.valueOf(loginName)});
		if(mCursor.getCount()>0)
		{
			mCursor.close();
			flag = true;
		}
		else{
			mCursor.close();
		}

		return flag;
	}



	public Cursor searchRosters(String query){

		// The input is wrapped in %, so "an" matches "Dan" and "Anna" by login or display name. %
		// and _ in the input act as wildcards.
		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+"!=2 AND (" +
				"" +TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME+" like " +
				"? OR "+TABLE_ROSTER_FIELD_ROSTER_NAME+" like ?)",new String[]{"%"+query+"%", "%"+query+"%"});
	}

	public Cursor searchRosterEntry(String query){

		// Prefix match on display name only. The own entry (2) is left out.
		return sqldatabase.rawQuery("SELECT * FROM "+TABLE_ROSTER+" WHERE " +
				TABLE_ROSTER_FIELD_ROSTER_NAME+" " +
				"like ? and "+TABLE_ROSTER_FIELD_ROSTER_ISCHATLISTAVAILABLE+" != 2",new String[]{query+"%"});
		
	}

	
}
