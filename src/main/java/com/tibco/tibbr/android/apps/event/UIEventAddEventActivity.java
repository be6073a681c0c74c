/*
 * Builds the screen for composing a new event: a start and end time, a location, a details field,
 * a two-page switch, and an embedded post bar that holds the message text and its attachments. Two
 * DateTimePicker dialogs feed their choices back into startDate and endDate. The pickers keep end
 * after start by shifting the other bound 30 minutes, then recompute duration and isoStartTime.
 * Attachments from pickers, camera, video, gallery and broadcasts go through the same steps:
 * resolve a path, rotate images by EXIF, check the whole-MB size, then hand name and path to
 * postComponent. Broadcast receivers and the post component are set up in onCreate and torn down
 * in onDestroy.
 */
package com.tibco.tibbr.android.apps.event;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.TabletMessagePostComponent;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.ui.AnimationFactory;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIEventAddEventActivity extends FragmentActivity {

    /** Top view of the screen. */
    private RelativeLayout actionContainer;
    
	/**
	 * Labels and Date values for the event bounds; onCreate defaults them to now and now plus 30
	 * minutes, and both picker listeners keep them in step.
	 */
	TextView startTimeView;
	TextView endTimeView;
	Date startDate;
	Date endDate;
	String startTimeLabel;
	String endTimeLabel;
	public EditText eventDetailEditText;
	public EditText locationEditText;
	
	/**
	 * Event start in the form yyyy-MM-ddTHH:mm+hh:mm, always written through formatIsoTime, which
	 * assigns this field as a side effect.
	 */
	public String isoStartTime;
	/**
	 * Last address received by locationReceiver; also shown in the post component's location text.
	 */
	public String        userLocation;

    private Button         postButton;

    private AQuery messageHelper;
    
    private LinearLayout   closeSearchLayout;
   
    
    public RelativeLayout loadingContainer;
	public TextView loadingText;
  
    

    /** User information. */
    private String         userName;
    /**
     * Filled from AppSettings in onCreate and passed unchanged to postComponent.initForScreen.
     */
    private String         userId;
    private String         visibility;
    private String         postTarget;
    private boolean        isPrivate;
    
    private ImageView      cancelImage;

    /** Message post UI component. */
    private TabletMessagePostComponent postComponent;
    
    
   /** Post action source identifier. */
    private int                        actionId;

    /**
     * Taken from the inflated post bar in onCreate; hideKeyboard uses its window token and does
     * nothing while it is null.
     */
    EditText replyEditText;

    /**
     * List panel inside the post bar; onBackPressed closes it first when it is visible.
     */
    private LinearLayout listLayout;
    
    
    /**
     * Static, so one value is shared by every instance of this screen; it is true only while the
     * flipper shows its second page and false otherwise.
     */
    public static boolean isBusy = false;
    
    /**
     * Compared against the file length in whole megabytes (integer division), so a 10.9 MB file
     * counts as 10 and passes, while an 11 MB file is rejected.
     */
    int maxAttachmentMb = 10;

	/** UI elements. */
	ViewFlipper viewFlipper;
	public boolean isSending = false;
    
	/**
	 * Holds "H:mm" when the span is at least an hour (for example "2:05") or "00:mm" below that;
	 * calculateDuration overwrites it.
	 */
	public String duration = "00:30"; //default

	/**
	 * Exactly one of these is true; the four switch buttons check them so a repeated tap does not
	 * flip the ViewFlipper a second time.
	 */
	boolean isSecondPage = false;
	boolean isFirstPage = true;
    
    /**
     * Created in onCreate; the time views' click handlers call show() on them, which is only
     * possible once onCreate has returned.
     */
    DateTimePicker startDatePicker;
	DateTimePicker endDatePicker;
	
	/** Receives location update intent. */
	private BroadcastReceiver          locationReceiver = new BroadcastReceiver()
	{
	    // Reads the address and coordinates, defaulting each coordinate to 0.0, and switches the
	    // post component into its location-on state. Intents with no extras are ignored.
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        if (intent.getExtras() != null)
	        {
	            userLocation = intent.getStringExtra("userLocation");
	            postComponent.userLocationText.setVisibility(View.VISIBLE);
	            postComponent.userLocationText.setText(userLocation + "");
	            postComponent.selectedLatitude = intent.getDoubleExtra("latitude", 0.0);
	            postComponent.selectedLongitude = intent.getDoubleExtra("longitude", 0.0);
	            postComponent.locationEnabled = true;
	            postComponent.locationOnIcon.setVisibility(View.VISIBLE);
	            postComponent.locationOffIcon.setVisibility(android.view.View.GONE);
	            postComponent.locationLayout.setVisibility(View.VISIBLE);
	        }
	    }
	};

	/** Receives video intent. */
	private BroadcastReceiver          videoReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // Each path is added as a separate non-file attachment; the name passed on keeps its
	        // leading slash, for example "/clip.mp4".
	        ArrayList<String> list = intent //list of selected files
	                            .getStringArrayListExtra("list");

	        for (int i = 0; i < list.size(); i++)
	        {
	            // Checked because the receivers are registered in onCreate before postComponent is
	            // created.
	            if (postComponent != null)
	            {
	                //pick last piece of string uri
	                postComponent.setFileName(list.get(i).substring(
	                        list.get(i).lastIndexOf("/")));
	                postComponent.setFilePath(list.get(i));
	                postComponent.isFileAttachment = false;
	                postComponent.addAttachment(false);
	            }
	        }
	    }
	};

	/** Receives image intent. */
	private BroadcastReceiver          imageReceiver = new BroadcastReceiver()
	{
	    // Like videoReceiver, but each image is first run through rotateImageByExif. The list
	    // entry is replaced with the returned path, so the rotated cache copy is the file
	    // attached.
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        ArrayList<String> list = intent //list of selected files
	                            .getStringArrayListExtra("list");

	        for (int i = 0; i < list.size(); i++)
	        {
	            if (postComponent != null)
	            {
	            	list.set(i, rotateImageByExif(list.get(i)));
	                postComponent.setFileName(list.get(i).substring(
	                        list.get(i).lastIndexOf("/")));
	                postComponent.setFilePath(list.get(i));
	                postComponent.isFileAttachment = false;
	                postComponent.addAttachment(false);

	            }
	        }

	    }
	};
    
    /**
     * Field initializers run in order, so context already points at this activity when fileHelper
     * is built from it.
     */
    private Context                  context                     = this;
	private TibbrUtils                  fileHelper                  = new TibbrUtils(context);
	
    /**
     * Formats cal with pattern "yyyy-MM-dd'T'HH:mm" and then builds a colon offset from the RFC
     * 822 zone. For example, "Z" gives "+0530", which becomes "+05:30", so 14:05 yields
     * "...T14:05+05:30". The result is stored in isoStartTime and also returned.
     */
    public String formatIsoTime(Calendar cal){
    	
    	isoStartTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(cal.getTime());
    	String timezoneStr = new SimpleDateFormat("Z").format(cal.getTime());
        String isoStartTimezone = timezoneStr.substring(0,3) + ":" + timezoneStr.substring(3,5);
        
        isoStartTime = isoStartTime + isoStartTimezone;
    	return isoStartTime;
    }
    
    /**
     * Reads the EXIF orientation and handles only values 3, 6 and 8, which map to 180, 90 and 270
     * degrees. The image is decoded at one eighth of each dimension, rotated, and saved as PNG
     * under the same file name in the cache directory. That copy is also inserted into MediaStore
     * and its absolute path is returned. For any other orientation, or on IOException, the
     * original path is returned unchanged.
     */
    public String rotateImageByExif(String uri){
		File photo;
		try {
			//rotate it if needed
			ExifInterface exif = new ExifInterface(uri);
	        if (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == 3 ||
	        		exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == 8 ||
	        		exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == 6){
	        	// Initial value only; the switch below always sets it, because the enclosing check
	        	// admits only 3, 8 and 6.
	        	int degree = 90;
	        	switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
	            case 3:
	            	degree = 180;
	                break;

	            case 8:
	            	degree = 270;
	            	break;

	            case 6:
	            	degree = 90;
	                break;
	        	}
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	            // A sample size of 8 decodes about 1/64 of the pixels, keeping the rotated copy
	            // small in memory.
	            options.inSampleSize = 8;
	            options.inScaled = true;
	        	
	            Bitmap original = BitmapFactory.decodeFile(uri,options);
	            Matrix matrix = new Matrix();
	            matrix.postRotate(degree);
	            Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
	        	photo=new File(getCacheDir(), new File(uri).getName());
	        	FileOutputStream outStream = new FileOutputStream(photo);
	        	try {
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream); 
				outStream.flush();
	        	} finally {
				outStream.close();
	        	}
				MediaStore.Images.Media.insertImage(getContentResolver(), photo.getAbsolutePath(), photo.getName(), photo.getName());
				return photo.getAbsolutePath();
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return uri;
		
	}
    /**
     * Splits the millisecond span between endDate and startDate into whole hours and remaining
     * minutes. For example, 5,400,000 ms gives 1 hour and 30 minutes, so "1:30", while 300,000 ms
     * gives "00:05". If the span is zero, or too short to reach a whole minute, neither branch
     * runs and the previous duration is returned unchanged.
     */
    public String calculateDuration(){
    	long diff = endDate.getTime() - startDate.getTime();
    	long diffHours = diff / (60 * 60 * 1000);
    	// The minutes are taken modulo 60 so that hours already counted are dropped; 90 minutes
    	// becomes 30.
    	long diffMinutes = diff / (60 * 1000) % 60;
    	if(diffHours>0){
    		duration = diffHours + ":" + (diffMinutes < 10 ? "0" : "") + diffMinutes;
    	}
    	if(diffHours==0 && diffMinutes>0){
    		duration = "00:" + (diffMinutes < 10 ? "0" : "") + diffMinutes;

    	}
    	return duration;
    }
    
    /**
     * Finishes the current activity with the result code OK.
     */
    public void finishWithResult()
    {
        // The keyboard is hidden through the post component before the activity finishes.
        postComponent.hideKeyboardNow();
        setResult(RESULT_OK);
        finish();
    }
    
    /**
     * Closes keyboard.
     */
    public void hideKeyboard()
    {
        final InputMethodManager inputManager = (InputMethodManager)context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (replyEditText != null)
        {
            inputManager.hideSoftInputFromWindow(replyEditText.getWindowToken(),
                                0);
        }

    }

    /**
     * Dispatches on request code. 3 is a picker that returns fileName and filePath extras, 1 is a
     * gallery URI, 2 is a camera capture written to TabletMessagePostComponent.captureUri, 4 is a
     * video URI, 64 is the mention autocomplete, and 5 is speech recognition. Every attachment
     * branch rejects files over maxAttachmentMb with a toast; otherwise it passes the name and
     * path to postComponent and calls addAttachment(false).
     */
    @Override
    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        
        if (resultCode == RESULT_OK && (requestCode == 3))
        { //handling results from picture picker activity
            // Both extras are required; if either is absent the result is dropped without a
            // message.
            if (data.hasExtra("fileName") && data.hasExtra("filePath"))
            {
                //get name
                final String fileName = data.getStringExtra("fileName");
                String pathName = data.getStringExtra("filePath");
                // Non-short-circuit "|" evaluates every test. A name containing any of these
                // fragments anywhere is sent through rotation, which returns the path unchanged
                // when no rotation is needed.
                if(fileName.contains("jpg") | fileName.contains("png") | fileName.contains("jpeg") | fileName.contains("gif")){
                	pathName = rotateImageByExif(pathName);                            		
                }
                //check size
                final int mbSize = Integer.parseInt(String
                                    .valueOf((new File(pathName)).length()
                                                        / (1024 * 1024)));
                //too large?
                if (mbSize > maxAttachmentMb)
                {
                    //show error
                    Toast.makeText(
                                        context,
                                        R.string.exception_raised_attaching_file_error_text,
                                        Toast.LENGTH_SHORT).show();
                }
                else
                {
                    //ok proceed
                    //save extra path data file name
                    postComponent.setFileName(fileName);
                    postComponent.setFilePath(pathName);
                    // Only this picker branch marks the attachment as a file; the gallery, camera,
                    // video and broadcast paths set false.
                    postComponent.isFileAttachment = true;
                    postComponent.addAttachment(false);
                    
                }

            }
        }
        
        if(resultCode == RESULT_OK && requestCode == 1)
        {
            Uri selectedImage = data.getData();
            if(selectedImage!=null)
            {
                String imgPath = "";
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Resolves the content URI to a filesystem path through the MediaStore DATA
                // column.
                Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);

                if(cursor!=null)
                {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    // Moves from before the first row to the first row; a null DATA value there
                    // leaves the result ignored without a message.
                    cursor.moveToNext();
                    if(!cursor.isNull(columnIndex))
                    {
                        // The name is cut from the path before rotation. The rotated cache copy
                        // keeps the same base name, so the name stays valid either way.
                        imgPath = cursor.getString(columnIndex);
                        
                        //pick name
                        String nameIndex = imgPath.substring(
                                imgPath.lastIndexOf("/"), imgPath.length());
                        //rotate it if needed
                        imgPath = rotateImageByExif(imgPath);
                        //check size
						final int mbSize = Integer.parseInt(String
						        .valueOf((new File(imgPath)).length()
						                / (1024 * 1024)));
                        
                        //too large?
    					if (mbSize > maxAttachmentMb)
    					{
    					    //show error
    					    Toast.makeText(
    					                        context,
    					                        R.string.exception_raised_attaching_file_error_text,
    					                        Toast.LENGTH_SHORT).show();
    					}
    					else
    					{
    					    //ok proceed
    					    //save extra path data file name
    					  if (postComponent != null)
    		                {
    		                    postComponent.setFileName(nameIndex);
    		                    postComponent.setFilePath(imgPath);
    		                    postComponent.isFileAttachment = false;
    		                    postComponent.addAttachment(false);
    		                }
    					}
                        
                        
                    }
                }
                else
                {
                    //file opening error
                    Toast.makeText(
                                        this,
                                        context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
                                        Toast.LENGTH_SHORT).show();
                }
            }
        }
        
        if (requestCode == 2)
        {
            if (resultCode == RESULT_OK)
            {
                // Here the size is checked on the captured file before rotation; the gallery and
                // picker branches check after rotating.
                if (TabletMessagePostComponent.captureUri != null)
                {
                    //pick name
                    String localPath = TibbrUtils
                                        .getPathFromUri(
                                        		TabletMessagePostComponent.captureUri,
                                                            this);
                    final String nameIndex = localPath.substring(
                                        localPath.lastIndexOf("/"),
                                        localPath.length());

                    //check size
                    final int mbSize = Integer.parseInt(String
                                        .valueOf((new File(localPath)).length()
                                                            / (1024 * 1024)));
                    //too large?
                    if (mbSize > maxAttachmentMb)
                    {
                        //show error
                        Toast.makeText(
                                            context,
                                            R.string.exception_raised_attaching_file_error_text,
                                            Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //ok proceed
                        //rotate it if needed
                        localPath = rotateImageByExif(localPath);
                        //save extra path data file name
                        postComponent.setFileName(nameIndex);
                        postComponent.setFilePath(localPath);
                        postComponent.isFileAttachment = false;
                        postComponent.addAttachment(false);
                    }

                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                //clean context, remove created file
                if (TabletMessagePostComponent.captureUri != null)
                	getContentResolver().delete(
                			TabletMessagePostComponent.captureUri, null, null);
                Toast.makeText(this,
                                    getString(R.string.picture_not_taken_error_text),
                                    Toast.LENGTH_SHORT).show();
            }
            else
            {
                //clean context, remove created file
                getContentResolver().delete(
                		TabletMessagePostComponent.captureUri, null, null);
                Toast.makeText(this,
                                    getString(R.string.picture_not_taken_error_text),
                                    Toast.LENGTH_SHORT).show();
            }
            // Runs for every result code of request 2, after the attachment or cleanup.
            finishActivity(2);
        }

        if (requestCode == 4)
        {
            if (resultCode == RESULT_OK)
            {
                if (data.getData() != null)
                {
                    //pick video path from uri
                    final String localPath = TibbrUtils
                                        .getRealPathFromUri(
                                                            data.getData(), this);
                    //get file name
                    final String nameIndex = localPath.substring(
                                        localPath.lastIndexOf("/"),
                                        localPath.length());

                    //check used disk size
                    final int mbSize = Integer.parseInt(String
                                        .valueOf((new File(localPath)).length()
                                                            / (1024 * 1024)));
                    //too large?
                    if (mbSize > maxAttachmentMb)
                    {
                        //show error
                        Toast.makeText(
                                            context,
                                            R.string.exception_raised_attaching_file_error_text,
                                            Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //ok proceed
                        //saved path information extra
                        postComponent.setFileName(nameIndex);
                        postComponent.setFilePath(localPath);
                        postComponent.isFileAttachment = false;
                        postComponent.addAttachment(false);
                    }

                }
                else
                {
                    Toast.makeText(
                    		this,
                                        this.getString(R.string.video_path_error_error_text),
                                        Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(this,
                                    getString(R.string.video_not_taken_error_text),
                                    Toast.LENGTH_SHORT).show();
            }
            finishActivity(4);
        }

        // For request 64, OK with data inserts either a hashtag via insertAtMention or a mention
        // with id, name, type and privacy. A cancel only clears isMentionActive. Both outcomes
        // move focus to a new detached EditText through resetFocus.
        if (resultCode == RESULT_OK
                            && requestCode == 64)
        {

            //handle tibbr users/topics autocomplete content (suggestions)
            if (data != null)
            {
                boolean isHashtag = data.getBooleanExtra("isHashTag", false);
                if (isHashtag)
                {
                	postComponent.insertAtMention(data.getStringExtra("username"));
                	postComponent.resetFocus(new EditText(context));
                }
                else
                {
                	postComponent.addMention(data.getIntExtra("id", 0), data
                    				.getStringExtra("username"), data
                                    .getStringExtra("type"), data.getBooleanExtra(
                                                        "isScopePrivate", false));                
                	postComponent.resetFocus(new EditText(context));
                }
            }
        }
        //back button pressed in the autocomplete activity
        else if (resultCode == RESULT_CANCELED
                            && requestCode == 64)
        {
        	postComponent.isMentionActive = false;
        	postComponent.resetFocus(new EditText(context));
        }
        
        if (resultCode == RESULT_OK
                            && requestCode == 5)
        {
            if (data != null)
            {
                // RecognizerIntent orders its results by confidence, so the first match replaces
                // the whole message text.
                ArrayList<String> matches = data
                                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                postComponent.messageInput.setText(matches
                        .get(0));

            }
        }

    }

    /**
     * Back first closes the post bar's list panel if it is open. While the loading overlay is
     * visible, the overlay stays shown and the screen stays. Otherwise the activity finishes with
     * RESULT_OK.
     */
    @Override
    public void onBackPressed() {
    	if(listLayout.getVisibility() == View.VISIBLE){
			listLayout.setVisibility(View.GONE);
			closeSearchLayout.setVisibility(View.GONE);
		}
    	else if(loadingContainer.getVisibility() == View.VISIBLE){
        	loadingContainer.setVisibility(android.view.View.VISIBLE);
        }
    	else{
    		finishWithResult();
    		super.onBackPressed();
    	}
    }
    
    /** Called when the activity is created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addevent_message_layout);
      

		actionContainer = (RelativeLayout)findViewById(R.id.showactionContainer);
		eventDetailEditText = (EditText)findViewById(R.id.eventDetailEditText);
		closeSearchLayout = (LinearLayout)findViewById(R.id.closeSearch);
        
		 //UI configuration
        TextView screenTitle = (TextView)findViewById(R.id.screenTitlePost);
        screenTitle.setText(context.getResources().getString(R.string.message_post_button));
        postButton = (Button)findViewById(R.id.newMessagePostButton);
        cancelImage = (ImageView)findViewById(R.id.cancelMessageButton);
        
		//start date
		startTimeView = (TextView)findViewById(R.id.eventStartTime);
		// The start defaults to the current moment; startDate and the label are both taken from
		// the same Calendar read.
		Calendar cal = Calendar.getInstance();
	    // The display pattern is the weekday plus localized date and time patterns from resources;
	    // the picker listeners rebuild this same pattern.
	    SimpleDateFormat sdf = new SimpleDateFormat("EEE,"+getResources().getString(R.string.date_format_text)+","+getResources().getString(R.string.time_format_text));
	    startTimeLabel = sdf.format(cal.getTime());
	    System.out.println("startTime: "+startTimeLabel);
	    startDate = cal.getTime();
	    System.out.println("startDate: "+startDate);
	    startTimeLabel = startTimeLabel;
	    startTimeView.setText(startTimeLabel);
	    
		startTimeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				startDatePicker.show();
				
			}
		});
		
		ImageView selectStartTime = (ImageView)findViewById(R.id.eventStartTimeSelectArrow);
		selectStartTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				startDatePicker.show();
				
			}
		});
	    
		// Called when the user confirms a start time. It updates the label and isoStartTime, then
		// pushes endDate to start plus 30 minutes if the end now falls before the start, and
		// recomputes duration. endDate is read here, so it must already be set; onCreate assigns
		// it before any picker can be shown.
		startDatePicker = new DateTimePicker(UIEventAddEventActivity.this, new DateTimePicker.DateTimeSetListener(){

			@Override
			public void onDateTimeSet(Calendar cal2, Date date,
					int year, String monthName, int monthOfYear,
					int dayOfMonth, String weekDay, int hourOfDay, int minute,
					String AM_PM) {
				startTimeLabel = weekDay+", " + monthName+" "+dayOfMonth+", "+year+" "+hourOfDay+":"+minute + " " + AM_PM;

				// monthOfYear is zero-based, hence the +1. The trailing AM/PM text is ignored by
				// parse(String), which stops after "yyyy-MM-dd HH:mm". For example, year 2, month
				// index 0, day 3, 9:05 becomes "...-1-3 9:5 AM" and parses as 09:05.
				String wantedPattern1 = year+"-"+(monthOfYear+1)+"-"+dayOfMonth+" "+hourOfDay+":"+minute + " " + AM_PM; //input format
				String wantedPattern2 = null;
				
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				Date d;
				try {
					d = f.parse(wantedPattern1);
					SimpleDateFormat out = new SimpleDateFormat("EEE, "+getResources().getString(R.string.date_format_text)+","+getResources().getString(R.string.time_format_text));
					wantedPattern2 = out.format(d);

					System.out.println(wantedPattern2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// If parsing failed, the raw label built from the picker parts is shown instead;
				// its minutes are not zero-padded.
				if(wantedPattern2!=null){
					startTimeView.setText(wantedPattern2);
				}else{
					startTimeView.setText(startTimeLabel);
				}
				isoStartTime = formatIsoTime(cal2);
				startDate = date;
				
				//update endDate if start>end
				if(endDate.getTime() - startDate.getTime() < 0){
					Calendar cal = Calendar.getInstance();
					cal.setTime(startDate);
					cal.add(Calendar.MINUTE, 30);
				    SimpleDateFormat sdf = new SimpleDateFormat("EEE,"+getResources().getString(R.string.date_format_text)+","+getResources().getString(R.string.time_format_text));
				    endTimeLabel = sdf.format(cal.getTime());
				    System.out.println("endTime: "+endTimeLabel);
				    endDate = cal.getTime();
				    System.out.println("endDate: "+endDate);
				    endTimeView.setText(endTimeLabel);
					}
				
				Date d1 = startDate;
		    	Date d2 = endDate;
		    	calculateDuration();
		        
			}
			
		});
		
		//new EndDate Picker
		endDatePicker = new DateTimePicker(UIEventAddEventActivity.this, new DateTimePicker.DateTimeSetListener(){

			@Override
			public void onDateTimeSet(Calendar cal2, Date date,
					int year, String monthName, int monthOfYear,
					int dayOfMonth, String weekDay, int hourOfDay, int minute,
					String AM_PM) {
				endTimeLabel = weekDay+", " + monthName+" "+dayOfMonth+", "+year+" "+hourOfDay+":"+minute + " " + AM_PM;

				String wantedPattern1 = year+"-"+(monthOfYear+1)+"-"+dayOfMonth+" "+hourOfDay+":"+minute + " " + AM_PM; //input format
				String wantedPattern2 = null;
				
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				Date d;
				try {
					d = f.parse(wantedPattern1);
					SimpleDateFormat out = new SimpleDateFormat("EEE, "+getResources().getString(R.string.date_format_text)+","+getResources().getString(R.string.time_format_text));
					wantedPattern2 = out.format(d);

					System.out.println(wantedPattern2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				if(wantedPattern2!=null){
					endTimeView.setText(wantedPattern2);
				}else{
					endTimeView.setText(endTimeLabel);
				}
				endDate = date;
				
				Date d1 = startDate;
		    	Date d2 = endDate;
		        
				//update startDate if start>end
				if(endDate.getTime() - startDate.getTime() < 0){
					Calendar cal = Calendar.getInstance();
					cal.setTime(endDate);
					cal.add(Calendar.MINUTE, -30);
				    SimpleDateFormat sdf = new SimpleDateFormat("EEE,"+getResources().getString(R.string.date_format_text)+","+getResources().getString(R.string.time_format_text));
				    startTimeLabel = sdf.format(cal.getTime());
				    // The return value is discarded, but formatIsoTime assigns isoStartTime
				    // itself, so the shifted start still reaches that field.
				    formatIsoTime(cal);
				    System.out.println("startTime: "+startTimeLabel);
				    startDate = cal.getTime();
				    System.out.println("startDate: "+startDate);
				    startTimeView.setText(startTimeLabel);
				}
				calculateDuration();
			}
			
		});
	     //set the "from" date as now - assume local
        startDatePicker.is24Hour=true;
        // Both pickers open on the current time in 24-hour mode. isoStartTime is seeded here so it
        // has a value even if the start picker is never used.
        startDatePicker.setDateTime(Calendar.getInstance());
        isoStartTime = formatIsoTime(Calendar.getInstance());
		
        //end date
		endTimeView = (TextView)findViewById(R.id.eventEndTime);
		Calendar cal2 = Calendar.getInstance();
		// The default end is 30 minutes after now, which matches the initial duration of "00:30".
		cal2.add(Calendar.MINUTE, 30);
	    SimpleDateFormat sdf2 = new SimpleDateFormat("EEE,"+getResources().getString(R.string.date_format_text)+","+getResources().getString(R.string.time_format_text));
	    endTimeLabel = sdf2.format(cal2.getTime());
	    System.out.println("endTime: "+endTimeLabel);
	    endDate = cal2.getTime();
	    System.out.println("endDate: "+endDate);
	    endTimeLabel = endTimeLabel;
	    endTimeView.setText(endTimeLabel);
	    
	    //set end time by listener
		endTimeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				endDatePicker.show();
				
			}
		});
	    
		ImageView eventEndTimeSelectArrow = (ImageView)findViewById(R.id.eventEndTimeSelectArrow);
	    eventEndTimeSelectArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				endDatePicker.show();
				
			}
		});
		endDatePicker.is24Hour=true;
		endDatePicker.setDateTime(Calendar.getInstance());
		
		locationEditText = (EditText)findViewById(R.id.eventLocationEditText);
		
		viewFlipper = ((ViewFlipper) findViewById(R.id.onoffSwitchContainer2));
		isBusy = false; // a new event starts with show guests off, as the switch shows
		
		Button onButton = (Button)findViewById(R.id.onButton2);
		Button offButton = (Button)findViewById(R.id.offButton2);
		
		Button enableButton1 = (Button)findViewById(R.id.enableButtonViewFlipperContainer1);
		Button enableButton2 = (Button)findViewById(R.id.enableButtonViewFlipperContainer2);
		
		// The four switch buttons move between the two ViewFlipper pages. The page flags make each
		// move happen only from the opposite page, and isBusy follows the page shown. onButton and
		// offButton also hide the keyboard.
		enableButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isFirstPage){
					viewFlipper.setInAnimation(AnimationFactory
							.inFromRight());
					viewFlipper.setOutAnimation(AnimationFactory
							.outToLeft());  
					viewFlipper.showNext();
					isFirstPage = false;
					isSecondPage = true;
					isBusy = true; // show guests: on
				}
			}
		});
		
		enableButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isSecondPage){
					viewFlipper.setInAnimation(AnimationFactory
							.inFromLeft());
					viewFlipper.setOutAnimation(AnimationFactory
							.outToRight());  
					viewFlipper.showPrevious();
					isFirstPage = true;
					isSecondPage = false;
					isBusy = false; // show guests: off
				}
			}
		});
		
		onButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if(isFirstPage){
					viewFlipper.setInAnimation(AnimationFactory
							.inFromRight());
					viewFlipper.setOutAnimation(AnimationFactory
							.outToLeft());  
					viewFlipper.showNext();
					isFirstPage = false;
					isSecondPage = true;
					isBusy = true; // show guests: on
					
				}
			}
		});
		
		offButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if(isSecondPage){
					viewFlipper.setInAnimation(AnimationFactory
							.inFromLeft());
					viewFlipper.setOutAnimation(AnimationFactory
							.outToRight());  
					viewFlipper.showPrevious();
					isFirstPage = true;
					isSecondPage = false;
					isBusy = false; // show guests: off
				}
			}
		});
		
        
        loadingContainer = (RelativeLayout)findViewById(R.id.loadingContainer);
        loadingText = (TextView)findViewById(R.id.loadingText);
        
        // The loading overlay starts hidden, and the action container is brought in front of
        // sibling views.
        loadingContainer.setVisibility(android.view.View.GONE);
        actionContainer.setVisibility(android.view.View.VISIBLE);
        actionContainer.bringToFront();
        
                
		//to get geolocation updates
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.GETLOCATIONADDRESS");
        // Each receiver is registered with the app broadcast permission, so only senders holding
        // it are delivered; onDestroy unregisters all three.
        this.registerReceiver(locationReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		//to get video/image select updates
		IntentFilter videoFilter = new IntentFilter(
                            "lNc_videoSelectedAction");
		this.registerReceiver(videoReceiver, videoFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter imageFilter = new IntentFilter(
                            "lNc_imageSelectedAction");
		this.registerReceiver(imageReceiver, imageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        
        messageHelper = new AQuery(this);
        
       
        userName = AppSettings.getLoggedInUserLoginName();
        userId = AppSettings.getUserFullName();
        visibility = "public";
        
        postTarget = "u"; // a user wall
		// Defaults to false when the launching intent has no such extra; it is copied into
		// postComponent below.
		isPrivate = this.getIntent().getBooleanExtra("isPrivate", false);
		
        //identifies the action that opened this screen for the post component
        actionId = this.getIntent().getIntExtra(
                            "actionId", -1);
        
        
        // Context is this activity, so the cast succeeds. The post bar is inflated without a
        // parent and later handed to bindReplyView.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		View postBar = inflater.inflate(R.layout.addevent_post_bar_container, null);
        replyEditText = (EditText)postBar.findViewById(R.id.reply_tibMsg);
        listLayout = (LinearLayout)postBar.findViewById(R.id.listlayout);
       

		RelativeLayout itemRow = (RelativeLayout)postBar.findViewById(R.id.listRowMessageList_post_bar);
		itemRow.findViewById(R.id.seperator).setVisibility(View.GONE); 
		itemRow.setVisibility(View.VISIBLE);
		
		
		
        // init post component and add to screen
        LinearLayout topPostComponent = (LinearLayout)findViewById(R.id.postView);

        // postComponent must exist before any result, broadcast or permission callback that uses
        // it without a null check.
        postComponent = new TabletMessagePostComponent(context);   
        postComponent.isPrivate = isPrivate;

        // bindReplyView wires the inflated post bar to the helper, the post button, the action
        // container and the search-close layout. The view it returns is what gets added to the
        // postView container.
        View postView = postComponent.bindReplyView(postBar, messageHelper, 
        		postButton, null, actionContainer, closeSearchLayout, "UIUserWallScreen", postTarget);
        
        postComponent.initForScreen(null, actionId, userId, userName, postTarget, visibility, this);
      
        postView.setClickable(true);
        topPostComponent.addView(postView);
		
        cancelImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithResult();

			}
		});
    }

    @Override
    /**
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy()
    {
        super.onDestroy();
        // Location updates are stopped, and the three receivers registered in onCreate are
        // unregistered; unregistering a receiver that was never registered throws, so the two must
        // stay paired.
        postComponent.removeLocationUpdates();
        unregisterReceiver(locationReceiver);
        unregisterReceiver(imageReceiver);
        unregisterReceiver(videoReceiver);
        
    }

    @Override
    protected void onPause()
    {
        // Sets the exit animation pair used when this activity leaves, before the superclass
        // pause.
        overridePendingTransition(R.anim.hold, 
                            R.anim.up_from_bottom_rev);

        super.onPause();

    }

	@Override
	/**
     * @see android.support.v4.app.FragmentActivity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

		// Routes each granted request to the matching postComponent action: 126 captures an image,
		// 127 opens video capture, 129 opens the file explorer, 130 opens the gallery, and 139
		// switches the post bar to mode 0. Codes not listed are passed to the superclass.
		switch (requestCode) {

	    case 126:
		{          
		    // For these two codes every requested permission must be granted; otherwise the denied
		    // ones are listed to the user.
		    if (PermissionHelper.allGranted(grantResults))
		    {
		       this.postComponent.captureImage();		       
		    }
		    else
		    {
		    	PermissionHelper.showDeniedPermissions(this, permissions);
		    }		    
		    break;
		}
	    
		case 127:
		{          
		    if (PermissionHelper.allGranted(grantResults))
		    {
		       this.postComponent.openVideoCapture();		       
		    }
		    else
		    {
		    	PermissionHelper.showDeniedPermissions(this, permissions);
		    }	    
		    break;
		}
	    	    
		case 129:
		{          
		    // Only the first result is checked. An empty grantResults array, which is what a
		    // cancelled request returns, does nothing at all.
		    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    {
		       this.postComponent.openFileExplorer();
		    }
		    else if(grantResults.length > 0)
		    {
		    	
		    	PermissionHelper.showDeniedIfNotGranted(this,permissions[0], R.string.activity_add_event_write_media_permission_denied, 2);
		    }
		    
			
		    break;
		}
	    	    
		case 130:
		{          
		    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    {
		       this.postComponent.openGallery();
		    }
		    else if(grantResults.length > 0)
		    {
		    	
		    	PermissionHelper.showDeniedIfNotGranted(this,permissions[0], R.string.activity_add_event_write_media_permission_denied, 2);
		    }		    
			
		    break;
		}
			
		case 139:
		{          
		    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    {
		       this.postComponent.showPostBarMode(0);
		    }
		    else if(grantResults.length > 0)
		    {
		    	
		    	// Uses the location denial message, unlike 129 and 130, which share the media
		    	// permission message.
		    	PermissionHelper.showDeniedIfNotGranted(this,permissions[0], R.string.activity_message_post_location_permission_denied, 0);
		    }		    
			
		    break;
		}	
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		
		
		}
	    
	}

}
