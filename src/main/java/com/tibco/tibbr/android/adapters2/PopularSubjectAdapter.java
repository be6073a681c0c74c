/*
 * Shows a list of subjects as list rows and starts the network request that fills that list. The
 * adapter wraps the list given to its constructor, so addItems and clearItems change the same list
 * that getView reads rows from. loadSubjects picks a URL from the fragment name and passes it,
 * along with this adapter, to a SubjectsRequestModel. If a request fails with a "No peer
 * certificate" message, errorHandler shows a dialog. Choosing yes repeats the last load with the
 * cache flag set, and choosing no logs the user out. Each constructor call overwrites the static
 * lastInstance and may set the static popularMode.
 */
package com.tibco.tibbr.android.adapters2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.feed.SubjectDetail;
import com.tibco.tibbr.android.request2.SubjectsRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.SubscribeClickListener;
import com.tibco.tibbr.android.views.tablet.SubjectItemHolder;
import com.tibco.tibbr.android.views.tablet.SubjectOpenListener;
import com.androidquery.AQuery;

import java.util.ArrayList;

public final class PopularSubjectAdapter extends
		ArrayAdapter<SubjectDetail> implements IDataSource,
		IMessageDataSource, IRequestDelegate {

	/** List view dynamic loading integers */
	public int position;

	/**
	 * This is the same list passed to the ArrayAdapter superclass, which keeps it rather than
	 * copying it, so getView's index lookup matches getCount.
	 */
	private ArrayList<SubjectDetail> subjects;

	private TibbrUtils helper;
	private int layoutId;

	private String fragmentName;

	AQuery imageLoader;

	Context context;

	/**
	 * This is static, so every instance shares it. The constructor sets it to 7 for the
	 * popular-subjects fragment, and loadSubjects reads it to build that URL. Other fragments
	 * leave whatever an earlier instance stored, or the default of 0.
	 */
	public static int popularMode;

	public IListDelegate listDelegate;

	private final IMessageDataSource messageSource;

	/**
	 * Each constructor call overwrites this, so it always holds the adapter built most recently.
	 */
	public static PopularSubjectAdapter lastInstance;
	/**
	 * loaded is true only after the certificate dialog's yes button and is reset by addItems; it
	 * feeds task.useCache. refresh keeps the last argument given to loadSubjects so that a retry
	 * repeats the same kind of load.
	 */
	boolean loaded, refresh;

	/**
	 * Constructor initializing various objects
	 * 
	 * @param context
	 * @param subjects
	 * @param delegate
	 * @param fragmentName
	 */
	public PopularSubjectAdapter(Context context,
			ArrayList<SubjectDetail> subjects, IListDelegate delegate,
			String fragmentName) {
		super(context, R.layout.tablet_slidingdrawer_popular_subject_list_item,
				subjects);
		this.context=context;
		layoutId = R.layout.tablet_slidingdrawer_popular_subject_list_item;
		this.subjects = subjects;
		this.listDelegate = delegate;
		this.messageSource = this;
		lastInstance = this;
		this.fragmentName = fragmentName;

		helper = new TibbrUtils(context);
		imageLoader = new AQuery(context);
		// fragmentName must not be null here, or this call throws a NullPointerException, even
		// though loadSubjects checks it for null.
		if (fragmentName.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
			popularMode = 7;
		}
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public void clearItems() {
		clear();
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getPageSize() {
		return 0;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getMessageCount() {
		return 0;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getFilterType() {
		// This returns the value stored by setTotalCount, because both methods share the position
		// field.
		return position;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public void setTotalCount(int position) {
		this.position = position;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getItemCount() {
		return getCount();
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getPageNumber() {
		return 0;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public String getListType() {
		return null;
	}

	/**
	 * @category IMessageDataSource
	 */
	@Override
	public void addItems(ArrayList<?> aItems) {
		// Clearing loaded means the next loadSubjects call sets useCache to false, unless the
		// certificate dialog sets loaded again first.
		loaded = false;
		// Every element must be a SubjectDetail, or the loop below throws a ClassCastException
		// partway through, leaving the earlier items already added.
		@SuppressWarnings("unchecked")
		ArrayList<SubjectDetail> items = (ArrayList<SubjectDetail>) aItems;
		for (SubjectDetail item : items)
			add(item);
	}

	/**
	 * @category IMessageDataSource
	 */
	@Override
	public void insertItem(Object aItem, int i) {
		insert((SubjectDetail) aItem, i);
	}

	/**
	 * @category IMessageDataSource
	 */
	@Override
	public void setExtraMessages(ArrayList<?> items) {

	}

	/**
	 * <p>
	 * Starts the request for the subjects of this fragment. On a refresh the
	 * request is started without a URL.
	 * </p>
	 */
	public void loadSubjects(boolean refresh_) {

		// url stays null on a refresh, or when the fragment name matches neither known fragment,
		// so the task is executed with null.
		String url = null;
		SubjectsRequestModel task = new SubjectsRequestModel(context,
				this, this, this.listDelegate, this, this.fragmentName);
		// useCache is read before refresh is stored, so it reflects the state left by addItems or
		// by the dialog retry.
		task.useCache=loaded;
		this.refresh = refresh_;
		if (!refresh) {

			if (fragmentName != null
					&& fragmentName
							.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
				
				url = TibbrUtils.buildFullUrl(ApiUrls
						.buildPopularSubjectsUrl(PopularSubjectAdapter.popularMode));
			}  else if (fragmentName != null
					&& fragmentName
							.equalsIgnoreCase("RECENTLY_CREATED_SUBJECT_FRAGMENT")) {
				url = TibbrUtils.buildFullUrl(ApiUrls
						.getRecentSubjectsPath());

			}
		}
		task.primaryDelegate = this;
		task.execute(url);

	}

	/**
	 * 
	 * <p>
	 * GetView method which will return the view based on cached data for each
	 * list item or will reuse convert view.
	 * </p>
	 * 
	 * @param int, View, ViewGroup
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SubjectDetail subject = subjects.get(position);

		SubjectItemHolder holder = null;
		// A row is inflated and its views looked up only when no recycled view is offered; later
		// binds reuse the holder stored in the tag.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutId, parent, false);

			// Create new holder to hold ui elements
			holder = new SubjectItemHolder(context);
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.imagePopularSubject);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.namePopularSubject);

			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.postCountPopularSubject);
			holder.countView = (TextView) convertView
					.findViewById(R.id.likesCountPopularSubject);

			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.textPopularSubject);

			holder.followIcon = (ImageView) convertView
					.findViewById(R.id.followersPopularSubject);

			// store this view holder in the row
			convertView.setTag(holder);

		}
		// data binding
		holder = (SubjectItemHolder) convertView.getTag();
		try {
			imageLoader.id(holder.avatarView).image(subject.imageUrl);
			// The description is hidden first because a recycled row may still show the previous
			// subject's description. It is shown again below only when the text is not blank.
			holder.descriptionView.setVisibility(View.GONE);
			holder.titleView.setText(subject.name);
			holder.titleView.setOnClickListener(new SubjectOpenListener(holder, subject));
			// pageLimit is shown as the post count. Both 0 and 1 take the singular label, so 0
			// gives "0 <post_text>," and 3 gives "3 <posts_text>,".
			if (subject.pageLimit != 1 && subject.pageLimit != 0) {
				holder.subtitleView.setText(subject.pageLimit + " "
						+ holder.context.getResources().getString(R.string.posts_text) + ",");
			} else {
				holder.subtitleView.setText(subject.pageLimit + " "
						+ holder.context.getResources().getString(R.string.post_text) + ",");
			}
			// pageOffset is shown as the like count, with the same singular rule: 1 gives " 1
			// <like_action_text>" and 5 gives " 5 <likes_text>".
			if (subject.pageOffset != 1 && subject.pageOffset != 0) {
				holder.countView.setText(" " + subject.pageOffset + " "
						+ holder.context.getResources().getString(R.string.likes_text));
			} else {
				holder.countView.setText(" " + subject.pageOffset + " "
						+ holder.context.getResources().getString(R.string.like_action_text));
			}
			if (subject.description != null && subject.description.trim().length() > 0) {
				holder.descriptionView.setVisibility(View.VISIBLE);
				holder.descriptionView.setText(subject.description);
			}
			holder.followAction = subject.actionList;
			holder.subjectId = subject.subjectId;
			// The follow icon is changed only when an action list exists and subjectId is
			// positive; otherwise it keeps the state the recycled row last had.
			if (holder.followAction != null && holder.subjectId > 0) {
				// If subscribe is offered without unsubscribe, the icon is inactive and enabled.
				// If unsubscribe is present, the followed icon is shown disabled. Any other case
				// hides the icon.
				if (holder.followAction != null && holder.followAction.contains("subscribe")
						&& !holder.followAction.contains("unsubscribe")) {
					holder.followIcon.setImageResource(R.drawable.follow_inactive);
					holder.followIcon.setEnabled(true);
				} else if (holder.followAction.contains("unsubscribe")) {
					holder.followIcon.setImageResource(R.drawable.ic_follow_subject);
					holder.followIcon.setEnabled(false);
				} else {
					holder.followIcon.setVisibility(View.GONE);
				}
				holder.followIcon.setOnClickListener(new SubscribeClickListener(holder, position));
				// no follow icon on the current user's own subjects
				if (subject.user != null) {
					if (subject.user.id == AppSettings.getLoggedInUserId()) {
						holder.followIcon.setVisibility(View.GONE);
					} else {
						holder.followIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception e) {
			// Any failure while binding is logged and then ends the hosting screen. This requires
			// holder.context to be an Activity.
			holder.helper.logExceptionReport(holder.logTag, e);
			Log.e(holder.logTag, e.toString());
			((Activity) holder.context).finish();
		}

		return convertView;
	}

	/**
	 * @category IRequestDelegate
	 */
	int certificateErrorCode=101;
	/**
	 * A successful request needs no action here.
	 */
	@Override
	public void onRequestFinished(IURLRequest aRequest) {

	}

	/**
	 * @category IRequestDelegate
	 */
	@Override
	public void onRequestFailed(Object aData, IURLRequest aRequest) {

		if (aData != null) {
			// A non-null aData must be an Exception, or this cast throws. Only a message
			// containing "No peer certificate" leads to the dialog.
			Exception e = (Exception) aData;
			if (e != null && e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")) {
				
				// errorHandler is created along with the adapter, so it uses the Looper of the
				// constructing thread. The dialog is therefore shown on that thread, whichever
				// thread reports the failure.
				errorHandler.sendEmptyMessage(certificateErrorCode);
			}

		}

	}
	

	/**
	 * Handler for showing the server certificate error dialog.
	 */
	private Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (msg.what == certificateErrorCode) {
				// Ask the user how to go on when a server certificate error is detected
				final int errorCode = certificateErrorCode;
				try {
					 
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// The dialog cannot be cancelled, so the user must either retry or log out.
					builder.setCancelable(false);	
					builder.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 
								if(errorCode == certificateErrorCode){
									
									// Setting loaded makes the retried request run with useCache
									// set to true; the same refresh value as the failed load is
									// reused.
									loaded = true;
									PopularSubjectAdapter.this.loadSubjects(
											refresh);
									
								}
							

							dialog.dismiss();
						}	
					});
					
					builder.setNegativeButton(context.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {									
							// Declining to go on despite the certificate error ends the session.
							TibbrUtils.logout(context);
							dialog.dismiss();
							
						}
					});

					builder.show();
				
				} catch (Exception e) {
					// If building or showing the dialog fails, the stack trace is printed and
					// nothing else happens.
					e.printStackTrace();
				}
			}

		}

	};
	
}
