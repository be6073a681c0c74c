/*
 * Finishes the first avatar's step: fades the label in, shows texts[0] with the part before its
 * colon highlighted when at least one avatar user exists, then fades the label out and restarts
 * the holder's shared slideAnimation on the answer icon after a 5000 ms delay. All views, spans
 * and animations live in the holder.
 */
package com.tibco.tibbr.android.views.tablet;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.animation.Animation;

final class TabletMessageViewHolderFirstAvatarAnimationListener implements Animation.AnimationListener {

    final TabletMessageViewHolder holder;
    
    final String[] texts;
    
    TabletMessageViewHolderFirstAvatarAnimationListener(TabletMessageViewHolder context, String texts[]) {
        this.holder = context;
        this.texts = texts;
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        holder.avatarsLabel.startAnimation(holder.fadeIn);
        // Without avatar users the text is left as it was, but the fades still run.
        if ((holder.avatarUsers != null) && (holder.avatarUsers.size() > 0)) {

            final SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(texts[0]));
            final int index = builder.toString().indexOf(":");
            // The span runs from 0 to the first colon, so for "Ann: hi" it covers indices 0 to 3,
            // the name.
            builder.setSpan(holder.highlightSpan, 0, index,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.avatarsLabel.setText(builder);
        }
        holder.avatarsLabel.startAnimation(holder.fadeOut);
        holder.slideAnimation.setStartOffset(5000);
        holder.answerIcon.startAnimation(holder.slideAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
