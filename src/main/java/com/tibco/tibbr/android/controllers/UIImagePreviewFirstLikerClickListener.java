/*
 * Click listener that opens the wall screen of the first entry in likeUsers. It copies that user's
 * id, login, names and full name into a new User, sends it as the "userModel" extra to
 * UIUserWallScreenPager and dismisses likeCommentDialog.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.model.User;

final class UIImagePreviewFirstLikerClickListener
implements View.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewFirstLikerClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(View view) {
        // A hidden first-name view, or text equal to "you" in any case, leaves the dialog open and
        // opens nothing. Otherwise likeUsers must hold at least one user, or get(0) throws.
        if (this.preview.likeFirstNameView.getVisibility() == View.VISIBLE && !this.preview.likeFirstNameView.getText().toString().equalsIgnoreCase("you")) {
            int id = this.preview.likeUsers.get(0).id;
            String login = this.preview.likeUsers.get(0).login;
            String firstName = this.preview.likeUsers.get(0).firstName;
            String lastName = this.preview.likeUsers.get(0).lastName;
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
