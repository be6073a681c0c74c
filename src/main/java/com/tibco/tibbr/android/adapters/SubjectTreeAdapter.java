/*
 * Shows a list of subjects as clickable text rows in a RecyclerView. Each label is the subject's
 * displayName, or its name when displayName is empty, and every row except the last ends with a "
 * > " separator. A tap on a row passes that row's subject and position to the ItemClickListener
 * given to the constructor.
 */
package com.tibco.tibbr.android.adapters;

import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Subject2;

import java.util.ArrayList;

public final class SubjectTreeAdapter extends Adapter {

	private final ItemClickListener clickListener;
	public ArrayList<Subject2> subjects;

	public class SubjectViewHolder extends ViewHolder {

		protected TextView titleView;

		public SubjectViewHolder(View itemView) {
			super(itemView);

			titleView = (TextView) itemView
					.findViewById(R.id.subjectTextView);
		}

		/**
		 * Each bind sets a new click listener in place of the old one, so a recycled row reports
		 * its current subject and position.
		 */
		public void bind(final Subject2 subject, final int position,
				final ItemClickListener listener) {

			titleView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onSubjectClick(subject, position);
				}
			});

		}
	}

	public SubjectTreeAdapter(ArrayList<Subject2> subjects,
			ItemClickListener listener) {
		this.subjects = subjects;
		this.clickListener = listener;
	}

	@Override
	public int getItemCount() {
		return subjects.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.rcv_subject_tree_item, parent, false);

		return new SubjectViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		SubjectViewHolder vh = (SubjectViewHolder) holder;
		Subject2 subject = subjects.get(position);
		String title = subject.displayName;
		if (title.isEmpty()) {
			title = subject.name;
		}

		// With 3 subjects, rows 0 and 1 get the separator and row 2 does not.
		if (position != subjects.size() - 1) {
			title += "    > ";
		}
		vh.titleView.setText(title);

		vh.bind(subject, position, clickListener);
	}

	public interface ItemClickListener {
		public void onSubjectClick(Subject2 subject, int position);
	}

}
