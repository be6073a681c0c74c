package com.tibco.tibbr.android.model;

/**
 * One suggestion of a type-ahead search (subjects, people, groups or e-mail contacts to add to
 * a message or to invite), as read from the "caption", "value", "image", "t" and "s" keys of a
 * suggestion. A row whose image is "ab12" is a padding row, not a suggestion.
 */
public final class SearchItem {

	/** The text shown for the suggestion (a name). */
	public String caption;

	/** The value that is sent when the suggestion is chosen (a login, subject name or e-mail). */
	public String value;

	/** The image URL of the suggestion. */
	public String image;

	/** The kind of target, e.g. user, subject or group. */
	public String type;

	/** The further detail of the target, e.g. its privacy scope. */
	public String subtype;

	public SearchItem(String caption, String value, String image, String type, String subtype) {
		this.caption = caption;
		this.value = value;
		this.image = image;
		this.type = type;
		this.subtype = subtype;
	}
}
