/*
 * Click listener that, like UIImagePreviewFirstLikerClickListener, copies the first entry of
 * likeUsers into a new User, sends it as the "userModel" extra to UIUserWallScreenPager and
 * dismisses likeCommentDialog.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.model.User;

final class UIImagePreviewFirstOfManyLikersClickListener
implements View.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewFirstOfManyLikersClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(View view) {
        // Here the text compared is "you," with a comma, not "you" as in UIImagePreviewFirstLikerClickListener. A hidden view or a
        // match leaves the dialog open.
        if (this.preview.likeFirstNameView.getVisibility() == View.VISIBLE && !this.preview.likeFirstNameView.getText().toString().equalsIgnoreCase("you,")) {
            // Reaching this point needs at least one entry in likeUsers, or get(0) throws
            // IndexOutOfBoundsException.
            int id = this.preview.likeUsers.get(0).id;
            String login = this.preview.likeUsers.get(0).login;
            String firstName = this.preview.likeUsers.get(0).firstName;
            String lastName = this.preview.likeUsers.get(0).lastName;
            // Only id, login, first name, last name and full name are carried over; every other
            // User field keeps the value a new User starts with.
            User user = new User();
            user.id = id;
            user.login = login;
            user.firstName = firstName;
            user.lastName = lastName;
            user.fullName = this.preview.likeUsers.get(0).fullName;
            Intent intent = new Intent(this.preview.context, UIUserWallScreenPager.class);
            intent.putExtra("userModel", user);
            this.preview.context.startActivity(intent);
            this.preview.likeCommentDialog.dismiss();
        }
    }
}
