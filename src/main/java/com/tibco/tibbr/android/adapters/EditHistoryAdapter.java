/*
 * Fills a list with the edit history entries of one message. Each loadPage call builds the
 * versions URL for the current page and runs it through a new HistoryLoader, which receives this
 * adapter both as IDataSource and as IRequestDelegate; addItems appends the Comment objects it is
 * handed. getView turns each entry's rich text into HTML with links for hashtags, web addresses
 * and mentions, and shows it under a relative edit time. When a failure message mentions a missing
 * peer certificate, a Handler shows a dialog whose buttons retry the same load through
 * EditHistoryRetryListener or log out through EditHistoryCancelListener, and that listener reads
 * and changes page, loadingMore and needsRefresh.
 */
package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.model.Comment;
import com.tibco.tibbr.android.request.HistoryLoader;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.EditHistoryViewHolder;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter that helps load lists for the selected Message's Edit History list
 *
 */
public final class EditHistoryAdapter extends ArrayAdapter<Comment> implements IDataSource, IRequestDelegate {

	/**
	 * Used for inflating rows, reading resources and building the dialog; getView's failure path
	 * casts it to Activity, and it is package-private so the dialog listeners can reach it.
	 */
	Context context;
	private TibbrUtils helper;
	// ----- collection variables ----- //
	/** layout resource Id */
	private final int layoutId;
	/** bound collection type */
	private ArrayList<Comment> items;
	/**
	 * One-based page number: loadPage increments it for a next-page load or resets it to 1, and
	 * the retry listener steps it back before repeating a load.
	 */
	int page = 1;
	final EditHistoryAdapter self;
	// ----- request variables ----- //
	private com.tibco.tibbr.android.request.HistoryLoader historyRequest;

	private String query = null;
	/**
	 * Remembers the argument of the last loadPage call, so a retry repeats the same kind of load.
	 */
	boolean loadingMore;

	/** reference to the caller's delegate (for data loaded callback) */
	private IListDelegate listDelegate;

	/**
	 * The message id given to the constructor, and the only id used when the versions URL is
	 * built.
	 */
	int subjectId;

	private AQuery imageLoader;
	private Retryable requestListener;

	public int selectedPosition;

	AppSettings settings = AppSettings.getInstance();

	/**
	 * Sole constructor for edit history list adapter.
	 *
	 */
	public EditHistoryAdapter(Context context, ArrayList<Comment> item,
			int messageId, IListDelegate listDelegate,
			Retryable RequestListener) {
		// The same list is stored in items, so ArrayAdapter's add and clear change exactly the
		// list that getView reads by position.
		super(context, R.layout.list_row_edit_history, item);
		this.context = context;
		layoutId = R.layout.list_row_edit_history;
		items = item;
		page = 1;
		self = this;
		subjectId = messageId;
		requestListener = RequestListener;

		this.listDelegate = listDelegate;
		helper=new TibbrUtils(context);
		

	}

	@Override
	public void clearItems() {
		this.clear();

	}

	@Override
	public void setTotalCount(int pos) {
		this.selectedPosition = pos;

	}

	/**
	 * Adds the items from the list to the adapter.
	 */
	@Override
	public void addItems(ArrayList<?> newItems) {
		// The retry flag only needs to last until data arrives, so it is cleared as soon as items
		// are appended.
		needsRefresh = false;
		// Unchecked cast: callers must pass Comment elements, or a ClassCastException is thrown
		// when the loop reaches the first element of another type.
		for (Comment m : (ArrayList<Comment>) newItems) {
			this.add(m);
		}
	}

	/**
	 * Loads list data for the given page using refresh information as required.
	 *
	 * @param loadMore
	 *            flag set when the next page is requested
	 */
	public void loadPage(boolean loadMore) {
		imageLoader = new AQuery(context);
		loadingMore = loadMore;
		// Example: a new adapter starts at page 1, loadPage(true) requests page 2, another
		// loadPage(true) requests page 3, and loadPage(false) goes back to page 1.
		if (loadMore) {
			page++;
		} else {

			if (!loadMore) {
				page = 1;
			}
		}

		historyRequest = new HistoryLoader(context, this, listDelegate, this,
				requestListener);
		// Receives needsRefresh, which only the retry listener sets to true, so ordinary loads
		// pass false.
		historyRequest.cacheEnabled = needsRefresh;

		// The URL depends only on subjectId and the page number computed above.
		String url = TibbrUtils.buildFullUrl(ApiUrls
				.buildMessageVersionsUrl(subjectId, page));
		historyRequest.execute(url);
	}

	/**
	 * Returns the current dataset count.
	 */
	@Override
	public int getItemCount() {
		return this.getCount();
	}

	@Override
	public int getPageSize() {
		// Reports a fixed page size of 10 through IDataSource.
		return 10;
	}

	// ----- adapter view support ----- //

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		EditHistoryViewHolder holder = null;

		// check if convertView exists - otherwise init controls
		if (v == null) {

			LayoutInflater vi = LayoutInflater.from(context);
			v = vi.inflate(layoutId, parent, false);

			// setup holder structure
			holder = new EditHistoryViewHolder(context);
			holder.textView = (TextView) v.findViewById(R.id.editTimeTextView);
			holder.secondaryTextView = (TextView) v
					.findViewById(R.id.editContentTextView);
			v.setTag(holder);

		} else {

			// A recycled row is cleared first so that, if a later step throws, it does not keep
			// showing the text of the entry it showed before.
			holder = (EditHistoryViewHolder) v.getTag();
			// reset fields
			holder.textView.setText("");
			holder.secondaryTextView.setText("");

		}

		Comment m = items.get(position);
		Context cntx=context;
		try {
			holder.context = cntx;
			if (m != null) {
				// The first line of the row shows the entry's creation date, formatted as a
				// relative time by the holder's helper.
				holder.textView.setText(holder.urlHelper.formatRelativeDateTime(m.createdDate));
				String body = m.richContent;
				// separate user mentions by a space and turn line breaks into HTML breaks
				String content = TibbrUtils.stripHtmlParagraphs(body.toString().contains("@[User:")
						? body.replace("@[User:", " @[User:") : body).replace("\n", "<br/>");
				// link hashtags
				Matcher tagMatcher = Pattern.compile("^#\\w+|\\s#\\w+").matcher(content);
				StringBuffer tagBuffer = new StringBuffer();
				while (tagMatcher.find()) {
					tagMatcher.appendReplacement(tagBuffer,
							"<a href='com.tibco.tibbr.android://tibbr/messages/" + tagMatcher.group() + "'>"
							+ tagMatcher.group() + "</a>");
				}
				// appendTail copies the text after the last match; without it everything after the
				// final hashtag would be lost.
				tagMatcher.appendTail(tagBuffer);
				// link web addresses
				Matcher urlMatcher = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])")
						.matcher(tagBuffer.toString());
				StringBuffer urlBuffer = new StringBuffer();
				while (urlMatcher.find()) {
					urlMatcher.appendReplacement(urlBuffer,
							"<a href='com.tibco.tibbr.android://tibbr/url/" + urlMatcher.group() + "'>" + urlMatcher.group()
							+ "</a>");
				}
				urlMatcher.appendTail(urlBuffer);
				// link mentions of users, subjects, messages and groups; show other mentions in bold
				StringBuffer mentionBuffer = new StringBuffer();
				// Mentions look like @[Type:id|name]; the lazy groups keep two mentions on one
				// line from merging into one match.
				Matcher mentionMatcher = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]").matcher(urlBuffer.toString());
				while (mentionMatcher.find()) {
					// Only the types User, Subject, Message and Group, in any letter case, become
					// links; any other type is shown as its name in bold.
					if (!mentionMatcher.group(1).equalsIgnoreCase("User") && !mentionMatcher.group(1).equalsIgnoreCase("Subject")
							&& !mentionMatcher.group(1).equalsIgnoreCase("Message")
							&& !mentionMatcher.group(1).equalsIgnoreCase("Group")) {
						// quoteReplacement makes a $ or backslash in the name appear literally
						// instead of being read as a group reference.
						mentionMatcher.appendReplacement(mentionBuffer, Matcher.quoteReplacement("<b>" + mentionMatcher.group(3) + "</b>"));
						continue;
					}
					mentionMatcher.appendReplacement(mentionBuffer, Matcher.quoteReplacement(
							"<a href='com.tibco.tibbr.android://tibbr/" + mentionMatcher.group(1) + "/" + mentionMatcher.group(2)
							+ "/" + mentionMatcher.group(3) + "'> " + mentionMatcher.group(3) + " </a>"));
				}
				mentionMatcher.appendTail(mentionBuffer);
				try {
					// The 1500 limit counts the characters of the generated HTML, including
					// markup, not just the visible text.
					if (mentionBuffer.toString().length() > 1500) {
						// cut long content at the last whole word and link to the full message
						String cut = mentionBuffer.toString().substring(0, 1500);
						// If the first 1500 characters contain no space, lastIndexOf returns -1
						// and substring throws, so the catch below shows the unformatted content
						// instead.
						String trimmed = cut.substring(0, cut.lastIndexOf(" "));
						holder.secondaryTextView.setText(Html.fromHtml(trimmed, null, new ListItemTagHandler()));
						// After the cut text, a "continue" link to the message's detail view is
						// appended, built from the entry's id and the continue_text string.
						holder.secondaryTextView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" + m.id
								+ "/true'> (" + cntx.getResources().getString(R.string.continue_text) + ")</a>"));
						// Without LinkMovementMethod the links in the text would not respond to
						// taps.
						holder.secondaryTextView.setMovementMethod(LinkMovementMethod.getInstance());
						holder.replaceUrlSpans(holder.secondaryTextView);
					} else {
						holder.secondaryTextView.setText(Html.fromHtml(mentionBuffer.toString(), null,
								new ListItemTagHandler()));
						holder.secondaryTextView.setMovementMethod(LinkMovementMethod.getInstance());
						holder.replaceUrlSpans(holder.secondaryTextView);
					}
				} catch (Exception e) {
					// Any formatting failure falls back to the raw rich content as plain text.
					holder.secondaryTextView.setText(m.richContent);
				}
			}
		} catch (Exception e) {
			// Other failures are logged through the holder, and then the hosting Activity is
			// closed, which requires context to be an Activity.
			holder.urlHelper.logExceptionReport(holder.tag, e);
			Log.e(holder.tag, e.toString());
			((Activity) cntx).finish();
		}

		return v;
	}
		
	
	/**
	 * Message code the handler checks and the retry listener compares against; the handler passes
	 * this same value to the listener.
	 */
	int certificateErrorCode = 101;
	@Override
	public void onRequestFailed(Object messageParts, IURLRequest request) {
		// show the certificate error dialog when the server sent no certificate
		if (messageParts != null && (Exception) messageParts != null
				&& ((Exception) messageParts).getMessage() != null
				&& ((Exception) messageParts).getMessage().contains(
						"No peer certificate")) {
			// Only failures whose exception message contains "No peer certificate" lead to the
			// dialog; every other failure is ignored here.
			certificateErrorHandler.sendEmptyMessage(certificateErrorCode);
		}

	}
	
	@Override
	public void onRequestFinished(IURLRequest request) {
	}
	
	/**
	 * A Handler created without a Looper binds to the thread that constructs the adapter, so the
	 * dialog is built on that thread whichever thread reports the failure.
	 */
	Handler certificateErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == certificateErrorCode) {
				EditHistoryAdapter adapter = EditHistoryAdapter.this;
				int code = certificateErrorCode;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
					// The dialog cannot be cancelled, so it only closes when the user chooses
					// retry or log out.
					builder.setCancelable(false);
					builder.setTitle(adapter.context.getResources().getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(adapter.context.getResources().getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(adapter.context.getResources().getString(R.string.yes_button),
							new EditHistoryRetryListener(adapter, code));
					builder.setNegativeButton(adapter.context.getResources().getString(R.string.no_text_button),
							new EditHistoryCancelListener(adapter));
					builder.show();
				} catch (Exception e) {
					// Building or showing the dialog can fail, for example when the context can no
					// longer host a window; the error is printed and no dialog appears.
					e.printStackTrace();
				}
			}

		}
	};
	
	/**
	 * Set to true by the retry listener, passed to the loader by loadPage, and cleared by
	 * addItems.
	 */
	boolean needsRefresh = false;
	

}
