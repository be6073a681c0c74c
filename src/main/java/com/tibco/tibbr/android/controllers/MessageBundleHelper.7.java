package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * TargetApi only quiets lint for calls newer than the minimum SDK; it adds no runtime check, so
 * this class still runs on whatever devices the app installs on.
 */
@TargetApi(11)
public final class MessageBundleHelper implements IRequestDelegate {
    /**
     * Static, so one map is shared by every helper instance and lives as long as the process.
     */
    @SuppressWarnings("rawtypes")
    public static HashMap bundleCache = new HashMap();
    
    /** The context. */
    final Context context;
    
    /** The message shown by this helper. */
    Message2 message = null;
    
    /** The count view. */
    private TextView countView;
    private TextView countLabelView;    
    private LinkEnabledTextView bodyView;
    private LinkEnabledTextView likeSecondUserNameView;
    private LinkEnabledTextView likeSecondNameView;
    
    private TextView andTextView;
    private TextView likeThisTextView;
    private ArrayList<User>likeUsers;
    final private int fetchLimit;    
    private final int columnCount;
    private String currentUserId;
    private int count;
    private String urlPath;
    private String baseText="";
    private String category;  
    
    private String description;
    
    private ArrayList<GeoLocation> attachments2;
    private LinearLayout radioButtonContainer;   
    private ArrayList<User> attachments;    
    
    /**
     * Renders the like summary using the size of likeUsers as the count, unlike refreshLikeViews,
     * which uses message.likesCount. Any exception aborts the rest of the render, and the views
     * keep whatever state they had reached.
     */
    private void refreshBundleViews()
    {
        try {
            
            // The views are reused between refreshes, so everything optional is hidden first and
            // each branch below re-shows only what it needs.
            bodyView.setVisibility(View.GONE);
            likeSecondUserNameView.setVisibility(View.GONE);
            andTextView.setVisibility(View.GONE);
            likeSecondNameView.setVisibility(View.GONE);
            likeThisTextView.setVisibility(View.GONE);
            if (likeUsers.size() > 0) 
            {    
                int totalLikeCount = likeUsers.size();
                countView.setVisibility(View.VISIBLE);
                countLabelView.setVisibility(View.VISIBLE);
                if(likeUsers.size() > 0)
                {
                    countView.setText(String.valueOf(totalLikeCount));
                }else 
                {
                    countView.setText("");
                }  
                bodyView.setVisibility(View.VISIBLE);
                andTextView.setVisibility(View.VISIBLE);
                likeSecondNameView.setVisibility(View.VISIBLE);
                likeThisTextView.setVisibility(View.VISIBLE);
                
                // The current user liked this message when their id is in message.actions; in that
                // case bodyView reads "You" and the list names only the other likers.
                if (message.actions.contains(currentUserId)) 
                {
                    countView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    countLabelView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    bodyView.setText(context.getResources().getString(R.string.you_text)); 
                    bodyView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));                   
                    andTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));                    
                    likeThisTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));                    
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisTextView.setVisibility(View.VISIBLE); 
                    // With three or more likers the text reads "You and N more", where N is size
                    // minus one; for example, four likers give "You and 3 more".
                    if (likeUsers.size() >= 3 ) 
                    {
                        andTextView.setVisibility(View.VISIBLE);
                        likeSecondNameView.setText((likeUsers.size() - 1)+" "+context.getResources().getString(R.string.more_small_text));
                    }
                    else if (likeUsers.size() >= 2) 
                    {
                        andTextView.setVisibility(View.VISIBLE);
                        // The current user can appear in likeUsers, so the name shown is whichever
                        // of the first two entries differs from the signed-in full name, compared
                        // ignoring case.
                        if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))                    
                        {
                            likeSecondNameView.setText(likeUsers.get(0).fullName); 
                        }else 
                        {
                            likeSecondNameView.setText(likeUsers.get(1).fullName); 
                        }
                    }  
                    else if(likeUsers.size() > 0) 
                    {
                        andTextView.setVisibility(View.GONE);
                        likeSecondNameView.setVisibility(View.GONE);
                    }                
                }
                else 
                {
                    countView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    countLabelView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    bodyView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    // Nobody here is the current user, so the first liker is named directly; for
                    // example, four likers give "A and 3 more".
                    if (likeUsers.size() >= 3) 
                    {  
                        bodyView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.VISIBLE);
                        likeSecondNameView.setText((likeUsers.size() - 1)+" "+context.getResources().getString(R.string.more_small_text));                    
                        likeThisTextView.setVisibility(View.VISIBLE);
                    }
                    else 
                    {
                        if(likeUsers.size() >= 2)
                        {                        
                            bodyView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.VISIBLE);
                            likeSecondNameView.setText(likeUsers.get(1).fullName);
                            likeThisTextView.setVisibility(View.VISIBLE);
                        } else if (likeUsers.size() > 0)
                        {
                            bodyView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.GONE);
                            likeSecondNameView.setVisibility(View.GONE);
                            likeThisTextView.setVisibility(View.VISIBLE);
                        }
                    }                
                }
                
                // These listeners are replaced on every refresh and read likeUsers and message at
                // click time, not as they were when the text was set.
                bodyView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (bodyView.getVisibility() == View.VISIBLE) 
                        {
                            // A body reading "You" or "You," refers to the signed-in user, so
                            // clicking it opens no wall.
                            if(!bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)) && 
                                    !bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)+","))
                            {
                                final int id = likeUsers.get(0).id;
                                final String login = likeUsers.get(0).login;
                                final String firstName = likeUsers.get(0).firstName;
                                final String lastName = likeUsers.get(0).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=likeUsers.get(0).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);                      
                            }
                        }                
                    }
                });
                
                // The third liker and beyond open the list dialog; exactly two open the wall of
                // the liker not shown in bodyView.
                likeSecondNameView.setOnClickListener(new OnClickListener() {
                    private ArrayList<User> matchedUsers;
                    @Override
                    public void onClick(View v) {
                        if (likeSecondNameView.getVisibility() == View.VISIBLE && likeUsers.size() >= 3) 
                        {   
                            // Passes a fresh list, so the dialog holds its own list object,
                            // separate from likeUsers, although the User objects are the same.
                            matchedUsers = new ArrayList<User>();
                            for(int i=0;i<likeUsers.size();i++)
                            {
                                matchedUsers.add(likeUsers.get(i));
                            }
                            showPeopleListDialog(matchedUsers);                
                        }   
                        else if(likeSecondNameView.getVisibility() == View.VISIBLE && likeUsers.size() == 2)
                        {
                            // Same rule as the text above: when the first entry's full name
                            // matches the signed-in user, the second entry is opened, otherwise
                            // the first.
                            if (message.actions.contains(currentUserId)) 
                            {
                                // Open the liker who is not the current user
                                final int id = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).id: likeUsers.get(0).id;
                                final String login = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).login: likeUsers.get(0).login;
                                final String firstName = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).firstName: likeUsers.get(0).firstName;
                                final String lastName = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).lastName: likeUsers.get(0).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=(AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).fullName: likeUsers.get(0).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);   
                            }
                            else
                            {
                                final int id = likeUsers.get(1).id;
                                final String login = likeUsers.get(1).login;
                                final String firstName = likeUsers.get(1).firstName;
                                final String lastName = likeUsers.get(1).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=likeUsers.get(1).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);
                            }                
                        }              
                    }
                });            
            }
            else 
            {
                countView.setVisibility(View.GONE);
                countLabelView.setVisibility(View.GONE);
            }                          
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
    }
    
    /**
     * Renders the like summary with the server total message.likesCount as the count, while names
     * come from likeUsers. Every index used below assumes likeUsers holds at least as many entries
     * as the branch names. Exceptions are swallowed here without logging.
     */
    private void refreshLikeViews()
    {
        try
        {
            bodyView.setVisibility(View.GONE);
            likeSecondUserNameView.setVisibility(View.GONE);
            andTextView.setVisibility(View.GONE);
            likeSecondNameView.setVisibility(View.GONE);
            likeThisTextView.setVisibility(View.GONE); 
            if (likeUsers.size() > 0) 
            {
                // The count comes from the message, not from likeUsers, so likeUsers may hold only
                // the first few likers.
                int totalLikeCount = message.likesCount;
                countView.setVisibility(View.VISIBLE);
                countLabelView.setVisibility(View.VISIBLE);
                // A likesCount of zero or below leaves the count text empty. In that case none of
                // the count branches below match, and the five views stay visible with their
                // previous text.
                if(totalLikeCount > 0)
                {
                    countView.setText(String.valueOf(totalLikeCount));
                } else {
                    countView.setText("");
                }
                bodyView.setVisibility(View.VISIBLE);
                likeSecondUserNameView.setVisibility(View.VISIBLE);
                andTextView.setVisibility(View.VISIBLE);
                likeSecondNameView.setVisibility(View.VISIBLE);
                likeThisTextView.setVisibility(View.VISIBLE);
                // Only in the liked-by-me branch does darker_gray come from the app context. The
                // other branch reads it from Resources.getSystem(), which works because android.R
                // colours are framework resources.
                if (message.actions.contains(currentUserId)) 
                {
                    countView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    countLabelView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    bodyView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeThisTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeSecondUserNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisTextView.setVisibility(View.VISIBLE); 
                    // With three or more likes the text reads "You, B and N more", where N is
                    // likesCount minus two; for example, 5 likes give "You, B and 3 more".
                    if (message.likesCount >= 3) 
                    {                        
                        likeSecondUserNameView.setVisibility(View.VISIBLE);
                        andTextView.setVisibility(View.VISIBLE);
                        bodyView.setText(context.getResources().getString(R.string.you_text) + ",");
                        // Skips the signed-in user when picking the one other name. Both entries
                        // must exist whenever the first entry is the current user.
                        if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))                    
                        {
                            likeSecondUserNameView.setText(likeUsers.get(0).fullName); 
                        }else 
                        {
                            likeSecondUserNameView.setText(likeUsers.get(1).fullName); 
                        }
                        // Two names are already on screen (You and one other), so two are
                        // subtracted from the total.
                        likeSecondNameView.setText((message.likesCount - 2) +" "+context.getResources().getString(R.string.more_small_text)); 
                    }
                    else if(message.likesCount == 2)
                    { 
                        andTextView.setVisibility(View.VISIBLE);
                        likeSecondUserNameView.setVisibility(View.GONE);
                        bodyView.setText(context.getResources().getString(R.string.you_text));
                        if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))                    
                        {
                            likeSecondNameView.setText(likeUsers.get(0).fullName); 
                        }else 
                        {
                            likeSecondNameView.setText(likeUsers.get(1).fullName); 
                        }                   
                    }
                    else if(message.likesCount == 1)
                    {
                        bodyView.setText(context.getResources().getString(R.string.you_text));
                        andTextView.setVisibility(View.GONE);
                        likeSecondNameView.setVisibility(View.GONE);
                        likeSecondUserNameView.setVisibility(View.GONE);
                    }
                }
                else 
                {
                    countView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    countLabelView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    bodyView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondUserNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    // Nobody here is the current user: "A, B and N more", where N is likesCount
                    // minus two; for example, 7 likes give "A, B and 5 more".
                    if (message.likesCount >= 3) 
                    {  
                        likeSecondUserNameView.setVisibility(View.VISIBLE);
                        // The trailing comma belongs to the three-or-more layout, which shows a
                        // second name before "and".
                        bodyView.setText(likeUsers.get(0).fullName + ",");
                        andTextView.setVisibility(View.VISIBLE);
                        likeSecondUserNameView.setText(likeUsers.get(1).fullName);
                        likeSecondNameView.setText((message.likesCount - 2)+" "+context.getResources().getString(R.string.more_small_text));                    
                        likeThisTextView.setVisibility(View.VISIBLE);
                    }
                    else 
                    {
                        // Exactly two likes need two entries in likeUsers; one like needs only the
                        // first.
                        if(message.likesCount == 2)
                        {    
                            likeSecondUserNameView.setVisibility(View.GONE);
                            bodyView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.VISIBLE);
                            likeSecondNameView.setText(likeUsers.get(1).fullName);
                            likeThisTextView.setVisibility(View.VISIBLE);
                        } else if (message.likesCount == 1)
                        {
                            bodyView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.GONE);
                            likeSecondNameView.setVisibility(View.GONE);
                            likeSecondUserNameView.setVisibility(View.GONE);
                            likeThisTextView.setVisibility(View.VISIBLE);                            
                        }
                    }                
                }
                
                // Same rule as refreshBundleViews: a body showing "You" or "You," is the signed-in
                // user and opens nothing.
                bodyView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bodyView.getVisibility() == View.VISIBLE) 
                        {
                            if(!bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)) && 
                                    !bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)+","))
                            {
                                final int id = likeUsers.get(0).id;
                                final String login = likeUsers.get(0).login;
                                final String firstName = likeUsers.get(0).firstName;
                                final String lastName = likeUsers.get(0).lastName;
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=likeUsers.get(0).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);                      
                            }
                        }                
                    }
                });
                
                // Opens the second entry unless bodyView reads "You,". In that case, or when this
                // view is hidden, the first entry is opened instead.
                likeSecondUserNameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (likeSecondUserNameView.getVisibility() == View.VISIBLE
                                && !bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)+","))
                        {
                            final int id = likeUsers.get(1).id;
                            final String login = likeUsers.get(1).login;
                            final String firstName = likeUsers.get(1).firstName;
                            final String lastName = likeUsers.get(1).lastName;
                            User user = new User();
                            user.id = id;
                            user.login = login;
                            user.firstName = firstName;
                            user.lastName = lastName;
                            user.fullName=likeUsers.get(1).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", user);
                            context.startActivity(intent);
                        }else 
                        {
                            final int id = likeUsers.get(0).id;
                            final String login = likeUsers.get(0).login;
                            final String firstName = likeUsers.get(0).firstName;
                            final String lastName = likeUsers.get(0).lastName;
                            User user = new User();
                            user.id = id;
                            user.login = login;
                            user.firstName = firstName;
                            user.lastName = lastName;
                            user.fullName=likeUsers.get(0).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", user);
                            context.startActivity(intent);
                        }
                    }
                });
                
                // Three or more likes open the full people list screen; exactly two open the wall
                // of the liker not shown first.
                likeSecondNameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (likeSecondNameView.getVisibility() == View.VISIBLE && message.likesCount >= 3) 
                        {                 
                            // The full list is handed to another screen through the "controller"
                            // and "id" extras instead of using likeUsers, so it is not limited to
                            // the entries held here. The id extra carries the count field.
                            Intent intent = new Intent(context, UIShowPeopleList.class); 
                            intent.putExtra("controller", "LIKE_USERS");
                            intent.putExtra("id", count);
                            context.startActivity(intent);                   
                        }else if(message.likesCount == 2)
                        {  
                            // When the current user liked the message, the wall opened is the
                            // liker whose full name differs from the signed-in name.
                            if (message.actions.contains(currentUserId)) 
                            {      
                                // Open the liker who is not the current user
                                final int id = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).id: likeUsers.get(0).id;
                                final String login = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).login: likeUsers.get(0).login;
                                final String firstName = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).firstName: likeUsers.get(0).firstName;
                                final String lastName = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).lastName: likeUsers.get(0).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=(AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).fullName: likeUsers.get(0).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class); 
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);
                            }
                            else {
                                final int id = likeUsers.get(1).id;
                                final String login = likeUsers.get(1).login;
                                final String firstName = likeUsers.get(1).firstName;
                                final String lastName = likeUsers.get(1).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=likeUsers.get(1).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class); 
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);
                            }                
                        }                
                    }
                });
            }
            else {
                // With no likers loaded, the count and label are hidden as well. The other views
                // were already set to GONE at the top of the method.
                countView.setVisibility(View.GONE);
                countLabelView.setVisibility(View.GONE);
            }
            
        }catch(Exception E)
        {
            
        }
    }
}
