/*
 * Click listener that opens one liker's wall screen and then dismisses likeCommentDialog on every
 * click. It opens the first entry of likeUsers when likeSecondUserView is not visible or the
 * first-name view reads "you," in any case, and the second entry otherwise. Either way, the chosen
 * user's id, login, first, last and full name are copied into a new User sent as the "userModel"
 * extra to UIUserWallScreenPager.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.model.User;

final class UIImagePreviewSecondOfManyLikersClickListener
implements View.OnClickListener {
    final UIImagePreview preview;

    UIImagePreviewSecondOfManyLikersClickListener(UIImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onClick(View view) {
        // This test reads likeSecondUserView, not the likeSecondNameView the other liker listeners
        // use. With that view visible, first-name text "you," opens entry 0 and any other text
        // opens entry 1, which needs at least two likers.
        if (this.preview.likeSecondUserView.getVisibility() != View.VISIBLE || this.preview.likeFirstNameView.getText().toString().equalsIgnoreCase("you,")) {
            int id = ((User)this.preview.likeUsers.get(0)).id;
            String login = ((User)this.preview.likeUsers.get(0)).login;
            String firstName = ((User)this.preview.likeUsers.get(0)).firstName;
            String lastName = ((User)this.preview.likeUsers.get(0)).lastName;
            User user = new User();
            user.id = id;
            user.login = login;
            user.firstName = firstName;
            user.lastName = lastName;
            user.fullName = ((User)this.preview.likeUsers.get(0)).fullName;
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
