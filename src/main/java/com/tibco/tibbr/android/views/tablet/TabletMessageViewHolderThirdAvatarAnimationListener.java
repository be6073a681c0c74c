/*
 * Finishes the third avatar's step: fades the label in, shows texts[2] with the part before its
 * colon highlighted when more than two avatar users exist, fades it out, and slides the answer
 * icon from positions[2] back to positions[0]. When that slide ends, its inner listener repeats
 * the first-avatar step with texts[0] and restarts the holder's shared slideAnimation, so the
 * cycle continues from the first avatar. Views, spans and animations are all shared through the
 * holder.
 */
package com.tibco.tibbr.android.views.tablet;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

final class TabletMessageViewHolderThirdAvatarAnimationListener implements Animation.AnimationListener {

    final TabletMessageViewHolder holder;
    
    final String[] texts;
    
    final float[] positions;
    
    TabletMessageViewHolderThirdAvatarAnimationListener(TabletMessageViewHolder context, String texts[], float positions[]) {
        this.holder = context;
        this.texts = texts;
        this.positions = positions;
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        holder.avatarsLabel.startAnimation(holder.fadeIn);
        // With two or fewer avatar users the label keeps its earlier text while still fading.
        if ((holder.avatarUsers != null) && (holder.avatarUsers.size() > 2)) {

            final SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(texts[2]));
            final int index = builder.toString().indexOf(":");
            builder.setSpan(holder.highlightSpan, 0, index,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.avatarsLabel.setText(builder);
        }
        holder.avatarsLabel.startAnimation(holder.fadeOut);

        // A new TranslateAnimation, not the holder's shared one, moves the icon horizontally only,
        // from positions[2] to positions[0] over 2000 ms after a 5000 ms wait; fillAfter keeps it
        // at positions[0].
        final TranslateAnimation slideAnimation = new TranslateAnimation(positions[2],
                positions[0], 0.0f, 0.0f);
        slideAnimation.setDuration(2000);
        slideAnimation.setFillAfter(true);
        slideAnimation.setStartOffset(5000);
        holder.answerIcon.startAnimation(slideAnimation);

        // The animation runs on later frames, so this listener is attached before it can end.
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.avatarsLabel.startAnimation(holder.fadeIn);
                if ((holder.avatarUsers != null) && (holder.avatarUsers.size() > 0)) {

                    final SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(texts[0]));
                    final int index = builder.toString().indexOf(":");
                    builder.setSpan(holder.highlightSpan, 0, index,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.avatarsLabel.setText(builder);
                }
                holder.avatarsLabel.startAnimation(holder.fadeOut);
                // Resets the shared animation's 5000 ms offset before it is started again.
                holder.slideAnimation.setStartOffset(5000);
                holder.answerIcon.startAnimation(holder.slideAnimation);
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
