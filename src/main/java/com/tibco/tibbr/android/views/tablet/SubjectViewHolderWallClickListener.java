/*
 * Starts SubjectWallActivity on click, passing only the captured summary's subjectId and launching
 * through the holder's stored context. Holder and summary are final and bound once in the
 * constructor, so pointing a row at another subject needs a new listener.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.feed.SubjectSummary;

public final class SubjectViewHolderWallClickListener implements View.OnClickListener {

    public final void onClick(View view)
    {
        Intent intent = new Intent(holder.context, SubjectWallActivity.class);
        intent.putExtra("subjectId", subject.subjectId);
        holder.context.startActivity(intent);
    }

    final SubjectViewHolder holder;

    final SubjectSummary subject;
    public SubjectViewHolderWallClickListener(SubjectViewHolder subjectviewholder, SubjectSummary subjectsummary)
    {
    	
    	holder=subjectviewholder;
    	
    	subject=subjectsummary;

    }
}
