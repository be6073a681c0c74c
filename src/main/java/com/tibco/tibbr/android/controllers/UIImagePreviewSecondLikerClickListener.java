/*
 * Click listener for the second liker in the preview, acting only while likeSecondNameView is
 * visible. With three or more likers it moves likeCommentPager to page 1 and leaves the dialog
 * open. With exactly two it opens one liker's wall in UIUserWallScreenPager, passing a new User
 * copy as the "userModel" extra, and dismisses likeCommentDialog. Zero or one liker does nothing.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppSettings;

final class UIImagePreviewSecondLikerClickListener
implements View.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewSecondLikerClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(View view) {
        // Index of the liker to open on the "unlike" path. With likers [A, B], a current user
        // named A keeps 1 and opens B, while one named B sets 0 and opens A.
        int index = 1;
        if (this.preview.likeSecondNameView.getVisibility() == View.VISIBLE) {
            if (this.preview.likeUsers.size() >= 3) {
                this.preview.likeCommentPager.setCurrentItem(1);
            } else if (this.preview.likeSecondNameView.getVisibility() == View.VISIBLE && this.preview.likeUsers.size() == 2) {
                // With "unlike" in likeAction the entry is chosen by a name match; any other
                // likeAction always opens the entry at index 1.
                if (this.preview.messageModel.likeAction.contains("unlike")) {
                    Context context = this.preview.context;
                    // Opens the second liker when the current user is listed first.
                    if (!AppSettings.getUserFullName().equalsIgnoreCase(((User)this.preview.likeUsers.get(0)).fullName)) {
                        index = 0;
                    }
                    int id = ((User)this.preview.likeUsers.get(index)).id;
                    String login = ((User)this.preview.likeUsers.get(index)).login;
                    String firstName = ((User)this.preview.likeUsers.get(index)).firstName;
                    String lastName = ((User)this.preview.likeUsers.get(index)).lastName;
                    User user = new User();
                    user.id = id;
                    user.login = login;
                    user.firstName = firstName;
                    user.lastName = lastName;
                    user.fullName = ((User)this.preview.likeUsers.get(index)).fullName;
                    Intent intent = new Intent(this.preview.context, UIUserWallScreenPager.class);
                    intent.putExtra("userModel", user);
                    this.preview.context.startActivity(intent);
                } else {
                    int secondId = ((User)this.preview.likeUsers.get(1)).id;
                    String secondLogin = ((User)this.preview.likeUsers.get(1)).login;
                    String secondFirstName = ((User)this.preview.likeUsers.get(1)).firstName;
                    String secondLastName = ((User)this.preview.likeUsers.get(1)).lastName;
                    User user2 = new User();
                    user2.id = secondId;
                    user2.login = secondLogin;
                    user2.firstName = secondFirstName;
                    user2.lastName = secondLastName;
                    user2.fullName = ((User)this.preview.likeUsers.get(1)).fullName;
                    Intent intent2 = new Intent(this.preview.context, UIUserWallScreenPager.class);
                    intent2.putExtra("userModel", user2);
                    this.preview.context.startActivity(intent2);
                }
                this.preview.likeCommentDialog.dismiss();
            }
        }
    }
}
