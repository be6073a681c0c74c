package com.tibco.tibbr.android.request;

import android.content.Context;

import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;

/**
 * Uploads the profile picture: a multipart POST of the form fields plus one file part.
 */
public class ProfileImageUploadRequest extends RequestTask3 {

    /** When set, the file given to addFile is sent as a multipart part. */
    public boolean isMultipart;
    private String fileParam;
    private String filePath;
    private String fileName;

    public ProfileImageUploadRequest(Context context) {
        super(context);
    }

    /**
     * @param name form field of the file part, e.g. user[profile_image]
     * @param path local path of the file
     * @param fileName file name, which decides the MIME type
     */
    public final void addFile(String name, String path, String fileName) {
        this.fileParam = name;
        this.filePath = path;
        this.fileName = fileName;
    }

    public final void post(String url, ArrayList params, String tag) {
        execute(url, "POST", tag, params);
    }

    @Override
    protected UrlRequest buildRequest(Object... params) {
        UrlRequest request = super.buildRequest(params);
        // addFile copies the form fields into the multipart body, so it comes after params are set.
        if (isMultipart && filePath != null) {
            request.addFile(fileParam, filePath, fileName);
        }
        return request;
    }
}
