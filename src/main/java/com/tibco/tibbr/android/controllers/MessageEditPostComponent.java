/*
 * Holds the state of the message edit screen and receives the outcome of the edit request. Other
 * classes fill in the editor, the options layout and the parallel mention lists. parseMentions
 * reads existing "@[Type:id|name]" tags and passes each one through addMention, which records the
 * mention and writes "@name" into the editor. The request callbacks only post Message codes to the
 * Handler, and the Handler does the work: it hides the progress overlay, tells the
 * UIMessageEditPost screen the edit finished, broadcasts the old and new message ids, or shows the
 * certificate dialog.
 */
package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.agilsun.editor.customview.CustomEditText;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MessageEditPostComponent implements IRequestDelegate {

	public CustomEditText editText;

	LinearLayout optionsLayout;

	private String postType;

	MessageDataSource accountSession;

	Button sendButton;

	final Context context;

	RelativeLayout progressOverlay;

	TextView progressText;

	/**
	 * MentionTextWatcher sets this when "@" or "#" is typed and clears it once it opens the
	 * search, so each trigger opens the search only once.
	 */
	boolean mentionActive;

	/**
	 * Handler what codes, one for each request tag that can fail with "No peer certificate".
	 */
	final int postCertificateError = 101;

	final int userListCertificateError = 102;

	final int attachCertificateError = 103;

	final int linkCertificateError = 104;

	/**
	 * Parallel lists: the same index across the IDs, the one-letter types and the trimmed names
	 * describes one mention, and MessageEditPostClickListener reads them by index.
	 */
	ArrayList<Integer> ArrayListOfMentionIDs;

	ArrayList<String> ArrayListOfMentionType;

	ArrayList<String> ArrayListOfMentionNames;

	ArrayList<String> postAreaNames;

	/**
	 * Sent in both edit broadcasts next to the new message's id.
	 */
	int oldMessageModelId;

	TibbrUtils appUtils;

	/*
	 * Variables for mentions
	 */
	int mentionStart = 1000;
	/**
	 * The characters typed after the trigger, which MentionTextWatcher passes to the search screen
	 * as its starting text.
	 */
	String mentionQuery = "";

	public MessageEditPostComponent(Context context, String postType) {
		this.context = context;
		this.postType = postType;
	}

	/**
	 * SHOW_FORCED asks the input method to show the keyboard even though the user did not open it.
	 */
	private void showKeyboard(EditText editText) {
		editText.setFocusable(true);
		editText.requestFocus();
		((InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}

	/*
	 * Focuses the editor and shows the keyboard.
	 */
	public final void focusEditor() {
		// Clearing first makes the requestFocus in showKeyboard a real focus change, so the focus
		// listeners run again even if the editor already had focus.
		editText.clearFocus();
		showKeyboard(editText);
	}

	/**
	 * Draws the link in the mention color with no underline; the color is looked up through
	 * component's context.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		MessageEditPostComponent component;

		@Override
		public void onClick(View view) {
			super.onClick(view);
		}

		protected URLSpanNoUnderline() {
			super((String) null);
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			super.updateDrawState(paint);
			paint.setUnderlineText(false);
			paint.setColor(component.context.getResources().getColor(
					R.color.mentionColor));
		}
	}

	/*
	 * Records a mention and inserts it into the editor at the mention position.
	 */
	public final void addMention(int id, String name, String mentiontype) {
		// The mention goes into the lists before the text is changed. Example: with mentionStart 5
		// and the cursor at 8 after "@an", the range 5 to 8 becomes "@Anna". min and max keep the
		// range in order if the cursor is before the start. If replace throws, the exception is
		// only printed and the lists keep the new entry.
		showKeyboard(editText);
		ArrayListOfMentionIDs.add(id);
		ArrayListOfMentionType.add(mentiontype);
		ArrayListOfMentionNames.add(name.trim());
		String str2 = "@" + name;

		int selectionEnd = editText.getSelectionEnd();
		int start = mentionStart;
		try {
			editText.getText().replace(Math.min(start, selectionEnd),
					Math.max(start, selectionEnd), str2, 0, str2.length());
			return;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return;
	}

	/*
	 * Add mentions to text
	 */
	final void parseMentions(String text) {

		try {
			// Example: "@[User:42|Ann]" loses its "@[" and every "]" or "$", giving "User:42|Ann".
			// Splitting on "|" gives the name "Ann", and splitting on ":" gives type "u" and id
			// 42. A digit run too large for an int makes parseInt throw, which ends the scan at
			// that tag.
			Matcher matcher = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]")
					.matcher(text);
			while (matcher.find()) {

				String group = matcher.group(0);
				String[] parts = group.replaceAll("\\@[\\[]|[\\]$]",
						"").split("\\|");
				String name = parts[1];
				String[] typeAndId = parts[0].split(":");
				String type = typeAndId[0].toLowerCase().substring(0, 1);
				int i = Integer.parseInt(typeAndId[1]);
				addMention(i, name, type);

			}
		} catch (Exception e) {
			Log.e("TestTag", "An error occurred " + e.getMessage());
		}
	}

	/**
	 * Follows the editor's keyboard callbacks: the options layout is hidden on close and shown on
	 * show.
	 */
	CustomEditText.EventBack keyboardListener = new CustomEditText.EventBack() {

		@Override
		public void close() {
			optionsLayout.setVisibility(View.GONE);
		}

		@Override
		public void show() {
			optionsLayout.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Shows the options layout when the focused editor is clicked.
	 */
	View.OnClickListener editClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (editText.isFocused()) {
				optionsLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * The dialog can't be cancelled, so the user must choose: yes only dismisses it, and no logs
	 * out through TibbrUtils.
	 */
	public final void showCertificateErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(context
				.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(context
				.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						TibbrUtils.logout(context);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	public final void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (this.editText != null)
			inputMethodManager.hideSoftInputFromWindow(
					editText.getWindowToken(), 0);
	}

	/**
	 * A certificate dialog code is raised only when the exception message contains "No peer
	 * certificate", and the code is chosen by request tag; the "link" branch matches any tag that
	 * contains it. Code 4 is posted after every failure, whether or not a dialog code was sent.
	 */
	@Override
	public final void onRequestFailed(Object resultobject, IURLRequest urlrequest) {
		if (resultobject != null && urlrequest != null
				&& urlrequest.getRequestTag() != null) {
			try {
				Exception ex = (Exception) resultobject;
				if (ex.getMessage() != null
						&& ex.getMessage().contains("No peer certificate")
						&& urlrequest.getRequestTag().equals("post")) {
					handler.sendEmptyMessage(postCertificateError);
				} else if (ex.getMessage() != null
						&& ex.getMessage().contains("No peer certificate")
						&& urlrequest.getRequestTag().equals("unknownUserList")) {
					handler.sendEmptyMessage(userListCertificateError);
				} else if (ex.getMessage() != null
						&& ex.getMessage().contains("No peer certificate")
						&& urlrequest.getRequestTag().equals(
								"ATTACH_FILE_REQUEST")) {
					handler.sendEmptyMessage(attachCertificateError);
				} else if (ex.getMessage() != null
						&& ex.getMessage().contains("No peer certificate")
						&& urlrequest.getRequestTag().contains("link")) {
					handler.sendEmptyMessage(linkCertificateError);
				}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}
		Message message = new Message();
		message.what = 4;
		handler.sendMessage(message);

	}

	/**
	 * Only the "post" and "put" tags, in any letter case, produce code 0. message.obj holds the
	 * parsed model only when the body is non-null and the status is 200 or 201, so otherwise the
	 * handler skips the broadcast. A null request posts code 1.
	 */
	@Override
	public final void onRequestFinished(IURLRequest urlrequest) {
		handler.sendEmptyMessage(3);
		Message message = new Message();
		if (urlrequest != null) {
			if (urlrequest.getRequestTag().equalsIgnoreCase("post")
					|| urlrequest.getRequestTag().equalsIgnoreCase("put")) {
				Message2 messageModel = null;
				IResponse requestResponse = urlrequest.getResponse();
				JSONObject response = (JSONObject) requestResponse.getBody();
				messageModel = new Message2(response, context);

				if ((response != null)
						&& ((requestResponse.getStatusCode() == 200) || (requestResponse.getStatusCode() == 201))) {
					try {
						message.obj = messageModel;
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
				message.what = 0;
				handler.sendMessage(message);
			}
		} else {
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	/**
	 * Built with the no-argument constructor, so it handles messages on the thread that created
	 * this component.
	 */
	private Handler handler = new Handler() {
		// what == 0: an edit request finished
		// 101 to 104: server certificate error

		@Override
		public void handleMessage(Message message) {

			if (message.what == 0) {
				if (progressOverlay != null) {
					progressOverlay.setVisibility(View.GONE);
				}
				if (context instanceof UIMessageEditPost) {
					((UIMessageEditPost) context).onEditFinished();

					// A header edit also broadcasts the whole new model; a reply edit sends only
					// the two ids, under a different action.
					if (postType.equalsIgnoreCase("header") && message.obj != null) {
						((UIMessageEditPost) context).onEditFinished();
						Message2 messageModel = (Message2) message.obj;

						Intent i = new Intent();

						i.putExtra("oldMessageModelId", oldMessageModelId);
						i.putExtra("newMessageModelId", messageModel.id);
						i.putExtra("messageModel", messageModel);
						i.setAction("NOTIFYEDITDATASETCHANGE");
						context.sendBroadcast(i);

					} else if (postType.equalsIgnoreCase("reply") && message.obj != null) {
						((UIMessageEditPost) context).onEditFinished();
						Message2 messageModel = (Message2) message.obj;

						Intent i = new Intent();

						i.putExtra("oldMessageModelId", oldMessageModelId);
						i.putExtra("newMessageModelId", messageModel.id);
						i.setAction("NOTIFYREPLYEDITDATASETCHANGE");
						context.sendBroadcast(i);
					}
				}

				if (AppSettings.isPerformanceStatus()) {
					PerformanceLogger.getInstance(context).stopTiming();
				}
			}

			// All four certificate codes show the same dialog.
			if (message.what == postCertificateError) {
				showCertificateErrorDialog();
			} else if (message.what == userListCertificateError) {
				showCertificateErrorDialog();
			} else if (message.what == attachCertificateError) {
				showCertificateErrorDialog();
			} else if (message.what == linkCertificateError) {
				showCertificateErrorDialog();
			}
		}
	};

}
