/*
 * Controls the tablet screen that edits an existing message: it holds the editor, the mention bar
 * and three parallel mention lists, and it is the delegate that receives the edit request's
 * callbacks. Mentions come in through parseMentions, which reads encoded tokens from existing
 * HTML, or through addMention after a search result. Both paths append to mentionIds, mentionTypes
 * and mentionNames at the same index and write the visible "@name" text into the editor. Request
 * callbacks only post codes to the handler. The handler hides the progress overlay, finishes the
 * edit, broadcasts the new model or opens the certificate dialog.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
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
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Message edit functionality component/controller class for the tablet edit screen
 */
@SuppressLint("NewApi")
public final class TabletMessageEditPostComponent implements IRequestDelegate {

	/**
	 * Used for resources and, when it is a UITabletMessageEditPost, as the screen that is told the
	 * edit finished and that sends the change broadcasts.
	 */
	final Context context;
	public CustomEditText messageEditText;
	/**
	 * The handler compares this with "header" and "reply" in any letter case. With any other
	 * value, a finished edit only hides the progress overlay.
	 */
	private String mode;
	public boolean posting;
	TibbrUtils utils;
	Button sendButton;
	RelativeLayout progressLayout;
	TextView statusText;
	/**
	 * Id of the message before the edit; both broadcasts send it as oldMessageModelId, next to the
	 * new model's id.
	 */
	int messageModelId;
	ArrayList<String> selectedNames;
	MessageListAdapter currentUser;
	LinearLayout mentionLayout;
	/**
	 * mentionTypes, mentionIds and mentionNames are parallel lists: index i of each describes the
	 * same mention. addMention appends to all three together, and the send listener reads them by
	 * that shared index.
	 */
	ArrayList<String> mentionTypes;
	ArrayList<Integer> mentionIds;
	ArrayList<String> mentionNames;
	/**
	 * Set when '@' or '#' is typed; cleared once the search screen has been opened for that
	 * trigger.
	 */
	boolean mentionActive;
	/**
	 * Editor offset of the last '@' or '#' trigger; addMention replaces the text from here to the
	 * cursor. Until a trigger is typed the value stays 1000, so on text shorter than that the
	 * replace throws and addMention only prints the exception.
	 */
	int mentionStartIndex = 1000;
	/**
	 * Query handed to the search screen; the mention watcher fills it.
	 */
	String searchText = "";
	/**
	 * Codes 101 to 105 differ from the 0, 1, 3 and 4 codes the handler also receives, so each
	 * certificate failure reaches its own branch.
	 */
	private int postRetryCode = 101;
	private int replyRetryCode = 102;
	private int attachRetryCode = 103;
	private int linkRetryCode = 104;
	private int unknownUserRetryCode = 105;

	/**
	 * Hides or shows the mention bar when the editor asks for it
	 */
	CustomEditText.EventBack visibilityListener = new CustomEditText.EventBack() {
		@Override
		public final void close() {
			mentionLayout.setVisibility(View.GONE);
		}

		@Override
		public final void show() {
			mentionLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Shows the mention bar when the focused editor is clicked
	 */
	View.OnClickListener editorClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// A click while the editor lacks focus leaves the bar unchanged.
			if (messageEditText.isFocused()) {
				mentionLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * @param context
	 * @param mode
	 */
	public TabletMessageEditPostComponent(Context context,
			String mode) {
		this.context = context;
		this.mode = mode;
	}

	/**
	 * A URL span with no URL. It draws its text in the mention colour with no underline, and
	 * passes clicks to URLSpan unchanged.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		protected URLSpanNoUnderline() {
			super((String) null);
		}

		@Override
		public void onClick(View widget) {
			super.onClick(widget);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(context.getResources().getColor(R.color.mentionColor));
		}
	}

	/**
	 * Show keyboard
	 * 
	 * @param editText
	 */
	private void showKeyboard(EditText editText) {
		// A null editor is ignored. The editor is made focusable and focused before the soft
		// keyboard is requested with SHOW_FORCED.
		if (editText != null) {
			editText.setFocusable(true);
			editText.requestFocus();
			InputMethodManager m = (InputMethodManager) this.context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			m.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Resets the focus and shows the keyboard
	 */
	public final void resetFocus() {
		// Clearing focus first turns the following requestFocus into a fresh focus gain on the
		// same editor.
		if (this.messageEditText != null) {
			this.messageEditText.clearFocus();
			this.showKeyboard(this.messageEditText);
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled, so the user must choose. The positive button only
	 * closes it; the negative button logs out through TibbrUtils and then closes it.
	 */
	public final void showCertificateErrorDialog(final int retryCode) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);
		alertDialog.setCancelable(false);
		alertDialog.setTitle(this.context
				.getString(R.string.server_certificate_error_dialog_title));
		alertDialog.setMessage(this.context
				.getString(R.string.server_certificate_error_dialog_message));
		alertDialog.setPositiveButton(
				this.context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();							
					}
				});

		alertDialog.setNegativeButton(
				this.context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TibbrUtils.logout(context);
						dialog.dismiss();
					}
				});

		alertDialog.show();
	}

	/**
	 * Function adds a mention
	 * 
	 * @param mentionId
	 * @param mentionName
	 * @param mentionType
	 */
	public final void addMention(int mentionId, String mentionName, String mentionType) {
		this.showKeyboard(this.messageEditText);
		// The three lists must already exist before the first mention is added. The three appends
		// that follow keep their indices aligned.
		this.mentionIds.add(mentionId);

		this.mentionTypes.add(mentionType);
		// The stored name is trimmed, while the inserted text keeps the name exactly as given.
		this.mentionNames.add(mentionName.trim());

		String addedText = "@" + mentionName;

		// Replace from the start index to end of cursor
		final int start = this.mentionStartIndex;
		final int end = this.messageEditText.getSelectionEnd();

		try {
			// Example: the text is "hi @jo", the trigger is at offset 3 and the cursor at 6.
			// Adding "Ann Lee" replaces offsets 3 to 6 and leaves "hi @Ann Lee". min and max keep
			// the range in order if the cursor sits before the trigger.
			this.messageEditText.getText().replace(Math.min(start, end),
					Math.max(start, end), addedText, 0, addedText.length());
		} catch (Exception exe) {
			exe.printStackTrace();
		}

	}

	/**
	 * Parse html for mentions, and create the mentions array
	 * 
	 * @param html
	 */
	void parseMentions(String html) {
		// The try wraps the whole loop, so the first malformed token ends parsing and the tokens
		// after it are not added. The error is only logged.
		try {
			// extract the mentions
			String mentions = html;
			Pattern pattern = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
			Matcher matcher = pattern.matcher(mentions);

			while (matcher.find()) {
				// Tokens have the form @[Type:id|name]. For "@[User:42|Ann Lee]", stripping "@["
				// and "]" gives "User:42|Ann Lee". Splitting on '|' gives the name "Ann Lee".
				// Splitting "User:42" on ':' gives id 42, and the type becomes "u", the lowercased
				// first letter.
				String matchedText = matcher.group(0);
				String matchedName = matchedText.replaceAll(
						"\\@[\\[]|[\\]$]", "");
				String[] temp = matchedName.split("\\|");
				String mentionName = temp[1];
				temp = temp[0].split(":");
				String mentionType = temp[0].toLowerCase().substring(0, 1);
				// addMention also rewrites the editor from mentionStartIndex to the cursor, so
				// parsing changes the visible text as well as the lists.
				this.addMention(Integer.parseInt(temp[1]), mentionName,
						mentionType);
			}
		} catch (Exception e) {
			Log.e("TestTag", "An error occurred " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed
	 * (java.lang.Object, com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFailed(Object response, IURLRequest request) {

		// Sent on every failure; handleMessage hides the progress overlay for 4 (it has no branch for 3 and 1).
		Message message = new Message();
		message.what = 4;
		handler.sendMessage(message);
		
		// Only failures that carry both a response and a tagged request are inspected. The
		// response is cast to Exception, so failing requests must pass an Exception as the
		// response.
		if(response != null && request != null && request.getRequestTag() != null) {
			
			Exception e = (Exception) response;
			// A missing peer certificate is mapped to a retry code by request tag. Tags are
			// compared exactly, except "link", which matches any tag containing it. Any other
			// failure only hides the overlay.
			if (e != null && e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(
							"post")) {
				handler.sendEmptyMessage(postRetryCode);
			} else if (e != null && e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(
							"com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN")) {
				handler.sendEmptyMessage(replyRetryCode);
			} else if (e != null && e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(
							"unknownUserList")) {
				handler.sendEmptyMessage(unknownUserRetryCode);
			} else if (e != null && e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().contains(
							"link")) {
				handler.sendEmptyMessage(linkRetryCode);
			} else if (e != null && e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(
							"ATTACH_FILE_REQUEST")) {
				handler.sendEmptyMessage(attachRetryCode);
			}
			
		}
		
	}

	/**
	 * Default handler to handle messages from Edit Message request
	 */
	private Handler handler = new Handler() {
		// This Handler is created without a Looper argument, so it runs on the thread that built
		// this component. Request callbacks post codes here instead of touching views themselves.
		@Override
		public void handleMessage(Message msg) {
			// Code 0 means an edit request finished. Both modes call onEditFinished even when no
			// model came back; only the broadcast depends on having a model.
			if (msg.what == 0) {

				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
				// Any other context type gets no finish call and no broadcast; the overlay is
				// still hidden.
				if ((context instanceof UITabletMessageEditPost)) {
					if (mode.equalsIgnoreCase("header")) {
						((UITabletMessageEditPost) context).onEditFinished();

						Message2 messageModel2 = (Message2) msg.obj;

						// No model is attached when the edit was not accepted
						if (messageModel2 != null) {
							// The header broadcast carries the whole new model as well as both
							// ids, while the reply broadcast below carries only the ids.
							Intent intent = new Intent();
							intent.putExtra("oldMessageModelId", messageModelId);
							intent.putExtra("newMessageModelId", messageModel2.id);
							intent.putExtra("messageModel", messageModel2);
							intent.setAction("NOTIFYEDITDATASETCHANGE");

							context.sendBroadcast(intent);
						}
					} else if (mode.equalsIgnoreCase("reply")) {
						((UITabletMessageEditPost) context).onEditFinished();

						Message2 messageModel2 = (Message2) msg.obj;

						if (messageModel2 != null) {
							Intent intent = new Intent();
							intent.putExtra("oldMessageModelId", messageModelId);
							intent.putExtra("newMessageModelId", messageModel2.id);
							intent.setAction("NOTIFYREPLYEDITDATASETCHANGE");

							context.sendBroadcast(intent);
						}
					}
				}
			} else if (msg.what == postRetryCode) {
				// Every retry code opens the same certificate dialog.
				showCertificateErrorDialog(postRetryCode);
			} else if (msg.what == replyRetryCode) {
				showCertificateErrorDialog(replyRetryCode);
			} else if (msg.what == attachRetryCode) {
				showCertificateErrorDialog(attachRetryCode);
			} else if (msg.what == linkRetryCode) {
				showCertificateErrorDialog(linkRetryCode);
			} else if (msg.what == unknownUserRetryCode) {

				showCertificateErrorDialog(unknownUserRetryCode);
			} else if (msg.what == 4) {
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
			}
			
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished(com
	 * .tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFinished(IURLRequest request) {
		handler.sendEmptyMessage(3);
		Message m = new Message();

		if (request != null) {
			// Only the "PUT" tag is handled, in any letter case. Other tags send nothing after
			// code 3.
			if (request.getRequestTag().equalsIgnoreCase("PUT")) {
				IResponse response = request.getResponse();
				JSONObject jsonDictionary = (JSONObject) response.getBody();
				// The model is built before the body is null-checked. It is attached to the
				// message only when the body is non-null and the status is 200 or 201. Example: a
				// 422 reply sends code 0 with no object, so the screen closes without a broadcast.
				Message2 messageModel = new Message2(jsonDictionary,
						this.context);

				if (jsonDictionary != null) {
					if (response.getStatusCode() == 200
							|| response.getStatusCode() == 201) {
						// Message edit successful
						try {
							// Success
							m.obj = messageModel;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				m.what = 0;
				handler.sendMessage(m);
			}
		} else {
			// in case of error
			m.what = 1;
			handler.sendMessage(m);
		}

		
	}

}
