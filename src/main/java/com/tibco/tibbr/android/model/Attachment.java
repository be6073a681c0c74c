/*
 * Builds an attachment record from JSON, using "" for missing strings and -1 for missing numbers.
 * The content type is then chosen from the file name's ending, replacing the value read from
 * data_content_type.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a tibbr attachment wrapper POJO.
 */
public final class Attachment implements Serializable {

	private String createdAt;
	public String contentType;
	public String fileName;
	public int fileSize;
	private int id;
	public String downloadUrl;
	private String previewUrl;
	String previewLocation;
	public int attachableId;
	public String originalLocation;
	public int height;
	public int width;

	/**
	 * Instantiates a new attachment from a JSONObject representing an
	 * attachment.
	 * 
	 * @param jsonData
	 *            json data
	 */
	public Attachment(JSONObject jsonData) {
		super();
		// Each field is read in turn. A JSONException is only printed, so fields after the failing
		// key keep Java defaults and no content type is derived.
		try {
			createdAt = jsonData.isNull("created_at") ? "" : jsonData
					.getString("created_at");
			contentType = jsonData.isNull("data_content_type") ? "" : jsonData
					.getString("data_content_type");
			fileName = jsonData.isNull("data_file_name") ? ""
					: jsonData.getString("data_file_name");
			// -1 marks a missing size, so callers must not treat it as a byte count.
			fileSize = jsonData.isNull("data_file_size") ? -1 : jsonData
					.getInt("data_file_size");
			id = jsonData.isNull("id") ? -1 : jsonData.getInt("id");
			downloadUrl = jsonData.isNull("download_url") ? "" : jsonData
					.getString("download_url");
			previewUrl = jsonData.isNull("preview_url") ? "" : jsonData
					.getString("preview_url");
			previewLocation = jsonData.isNull("preview_location") ? ""
					: jsonData.getString("preview_location");
			attachableId = jsonData.isNull("attachable_id") ? -1 : jsonData
					.getInt("attachable_id");
			originalLocation = jsonData.isNull("original_location") ? ""
					: jsonData.getString("original_location");

			// Height and width fall back to -1 independently; an image may have only one of them.
			height = jsonData.isNull("height") ? -1 : jsonData.getInt("height");
			width = jsonData.isNull("width") ? -1 : jsonData.getInt("width");

			// Derive the content type from the file name extension.
			String name = fileName.toLowerCase(); 

			// The name is lower-cased before matching, so "Photo.JPG" gives "image/jpeg". The
			// first ending that matches decides the type, and ".doc" does not match "x.docx", so
			// both endings get their own type.
			if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
				contentType = "image/jpeg";
			} else if (name.endsWith(".png")) {
				contentType = "image/x-png";
			} else if (name.endsWith(".gif")) {
				contentType = "image/gif";
			} else if (name.endsWith(".bmp")) {
				contentType = "image/x-ms-bmp";
			} else if (name.endsWith(".dtb")) {
				contentType = "application/dtb";
			} else if (name.endsWith(".dxp")) {
				contentType = "application/dxp";
			} else if (name.endsWith(".ics")) {
				contentType = "application/ics";
			} else if (name.endsWith(".mpp")) {
				contentType = "application/mpp";
			} else if (name.endsWith(".msg")) {
				contentType = "application/msg";
			} else if (name.endsWith(".vsd")) {
				contentType = "application/vsd";
			} else if (name.endsWith(".zip")) {
				contentType = "application/zip";
			} else if (name.endsWith(".vnt")) {
				contentType = "application/vnt";
				
				
				//common files
			} else if (name.endsWith(".pdf")) {
				contentType = "application/pdf";
			} else if (name.endsWith(".doc")) {
				contentType = "application/msword";
			} else if (name.endsWith(".docx")) {
				contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			} else if (name.endsWith(".ppt")) {
				contentType = "application/vnd.ms-powerpoint";
			} else if (name.endsWith(".pptx")) {
				contentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			} else if (name.endsWith(".xls")) {
				contentType = "application/vnd.ms-excel";
			} else if (name.endsWith(".xlsx")) {
				contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			} else if (name.endsWith(".accdb")) {
				contentType = "application/msaccess";
			} else if (name.endsWith(".mp4")) {
				contentType = "video/mp4";
			} else if (name.endsWith(".mp3")) {
				contentType = "audio/mp3";
			} else if (name.startsWith("http://") ||
					name.startsWith("https://")) {
				contentType = "link";
				
				
			} else if (name.endsWith(".txt")) {
				// Only ".txt" gives "text"; every unmatched name, such as "data.csv" or "", gives
				// "text/plain".
				contentType = "text";
			} else {
				contentType = "text/plain";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the content type of the attachment.
	 * 
	 * @return the content type
	 */
	public String getContentType() {
		// Returns the type derived from the file name, not the server's data_content_type.
		return contentType;
	}

	/**
	 * Gets the height value.
	 * 
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Gets the width value.
	 * 
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
}
