/*
 * STAND-IN: replacement for com.agilsun.editor.customview.CustomEditText (a rich-text EditText
 * with bold/italic/underline toggle buttons), which no registry serves. Written from the app's
 * calls: the toggles style the selection and the text typed while they are on, getTextHTML()
 * gives the text as HTML, and an EventBack listener hears when the editor is shown or closed
 * (focus gained / BACK pressed).
 */
package com.agilsun.editor.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

public class CustomEditText extends EditText {

	/** Told when the editor closes (BACK key) and when it is shown again (focus gained). */
	public interface EventBack {
		void close();

		void show();
	}

	private static final int BOLD = 0;
	private static final int ITALIC = 1;
	private static final int UNDERLINE = 2;

	private final ToggleButton[] toggles = new ToggleButton[3];
	private EventBack eventBack;

	public CustomEditText(Context context) {
		super(context);
		init();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count > 0 && s instanceof Spannable) {
					for (int i = 0; i < toggles.length; i++) {
						if (toggles[i] != null && toggles[i].isChecked()) {
							((Spannable) s).setSpan(newSpan(i), start, start + count,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private static CharacterStyle newSpan(int style) {
		switch (style) {
		case BOLD:
			return new StyleSpan(Typeface.BOLD);
		case ITALIC:
			return new StyleSpan(Typeface.ITALIC);
		default:
			return new UnderlineSpan();
		}
	}

	private static boolean isSpanOf(Object span, int style) {
		if (style == UNDERLINE) {
			return span instanceof UnderlineSpan;
		}
		return span instanceof StyleSpan
				&& ((StyleSpan) span).getStyle() == (style == BOLD ? Typeface.BOLD : Typeface.ITALIC);
	}

	/** Adds or removes the style on the selected text as the toggle is switched. */
	private void applyToSelection(int style, boolean on) {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start > end) {
			int t = start;
			start = end;
			end = t;
		}
		if (start < 0 || start == end) {
			return;
		}
		Editable text = getText();
		for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
			if (!isSpanOf(span, style)) {
				continue;
			}
			int spanStart = text.getSpanStart(span);
			int spanEnd = text.getSpanEnd(span);
			text.removeSpan(span);
			// Keep the parts of the old span that lie outside the selection.
			if (spanStart < start) {
				text.setSpan(newSpan(style), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (spanEnd > end) {
				text.setSpan(newSpan(style), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (on) {
			text.setSpan(newSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void setToggle(final int style, final ToggleButton button) {
		toggles[style] = button;
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyToSelection(style, button.isChecked());
				}
			});
		}
	}

	public void setBoldToggleButton(ToggleButton button) {
		setToggle(BOLD, button);
	}

	public void setItalicsToggleButton(ToggleButton button) {
		setToggle(ITALIC, button);
	}

	public void setUnderlineToggleButton(ToggleButton button) {
		setToggle(UNDERLINE, button);
	}

	public void setEventBack(EventBack listener) {
		eventBack = listener;
	}

	/** The text with its styles, as HTML. */
	public String getTextHTML() {
		return Html.toHtml(getText());
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && eventBack != null) {
			eventBack.close();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && eventBack != null) {
			eventBack.show();
		}
	}
}
