/*
 * Opens SubjectWallActivity for the subject captured at construction, passing its id, name and
 * display name as "subjectId", "subjectName" and "subjectDisplayName". The holder supplies only
 * the context used to build and start the intent, and the clicked view is ignored.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.feed.SubjectDetail;

/**
 * Opens the wall of a subject on click
 */
public final class SubjectOpenListener implements View.OnClickListener {
	
	final SubjectItemHolder holder;
	final SubjectDetail subject;
	
	public SubjectOpenListener(SubjectItemHolder holder, SubjectDetail subject) {
		this.holder = holder;
		this.subject = subject;
	}
	
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(holder.context, SubjectWallActivity.class);
		intent.putExtra("subjectId", subject.subjectId);
		intent.putExtra("subjectName", subject.name);
		intent.putExtra("subjectDisplayName", subject.displayName);
		holder.context.startActivity(intent); 
	}
	
}
