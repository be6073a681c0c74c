/*
 * Click listener for the second name label in the like/comment dialog. With three or more likers
 * it copies all of them into the preview's userList and moves the pager to page 1, leaving the
 * dialog open. With exactly two it opens one liker's profile and dismisses the dialog; fewer
 * likers or a hidden label do nothing.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.view.View;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.util.ArrayList;

final class UITabletImagePreviewSecondLikerClickListener
	implements android.view.View.OnClickListener
{

	final UITabletImagePreview preview;

	UITabletImagePreviewSecondLikerClickListener(UITabletImagePreview preview)
	{
		this.preview = preview;
	}

	public final void onClick(View v)
	{
		if(preview.likeNameText2.getVisibility() == View.VISIBLE && preview.likers.size() >=3){
			// A fresh list replaces userList on each click, so repeated clicks do not duplicate
			// entries.
			preview.userList = new ArrayList();
			int i=0;
			for (;preview.likers.size() > i; i++)
				preview.userList.add(preview.likers.get(i));
			preview.likeCommentPager.setCurrentItem(1);
		}
		else if(preview.likeNameText2.getVisibility() == View.VISIBLE && preview.likers.size() == 2){
			// When the body contains the unlike action text, the liker is chosen by login: likers
			// [me, other] with me logged in gives position 1, and [other, me] gives 0.
			if(preview.message.bodyText.contains(preview.context.getResources().getString(R.string.unlike_action_text))){
				int position=0;
				Context context = preview.context;
				// Skip the current user when picking the other liker
				if(AppSettings.getLoggedInUserLoginName().equalsIgnoreCase(preview.likers.get(0).login)){
					position=1;
				}
				
				int userId = preview.likers.get(position).id;
				preview.likers.get(position);
				
				preview.likers.get(position);
				
				preview.likers.get(position);
				
				preview.showUserProfile(userId);
			}
			else{
				// Without the unlike text the second entry is always opened.
				int userId = preview.likers.get(1).id;
				preview.likers.get(1);
				
				preview.likers.get(1);

				preview.likers.get(1);
				preview.showUserProfile(userId);
			}
			preview.likeCommentDialog.dismiss();
		}
	}

}
