/*
 * Sends one HTTPS request and hands the result to an IResponse and an IRequestModel. A caller sets
 * the public fields (method, headers, params, response, keepAlive), may then call addFile or
 * addFiles to build a multipart body, and finally calls execute. execute opens the connection,
 * writes headers and a body chosen by method and the multipart flag, then reads the status. It
 * picks the error or normal stream, unwraps gzip, and passes headers, status, content type and
 * stream to response before calling parseBody. Results and failures reach the caller only through
 * model callbacks.
 */
package com.tibco.tibbr.http;

import android.content.Context;
import android.content.Intent;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.SslSocketFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * A URL request utility which provides service call functionality for the
 * service APIs. Supports GET, POST, PUT and DELETE request types.
 */
public final class UrlRequest implements IURLRequest {
    private HttpClient httpClient = null;
    /**
     * Set to true by addFile and addFiles and never reset. When true, a POST or PUT in execute
     * writes entity instead of form-encoded params.
     */
    private boolean multipart = false;
    /**
     * Null until addFile or addFiles runs. Each call builds a new entity, so only the parts from
     * the last such call are sent.
     */
    private MultipartEntity entity;
    /**
     * Used to look up the service-unavailable message string and to send the session broadcast in
     * execute.
     */
    private Context context;
    /**
     * Read only by execute, where true installs the socket factory from SslSocketFactory on the
     * connection. It does not set any Connection header.
     */
    public boolean keepAlive;
    public boolean cacheable;

    /**
     * Copied onto the connection as request properties. For POST, PUT and DELETE any Content-Type
     * entry is dropped, because execute sets its own.
     */
    public Header[] headers;
    /**
     * Compared case-sensitively against "GET", "POST", "PUT" and "DELETE". A null value throws
     * inside execute's try block, so it is reported through onRequestFailed.
     */
    public String method;
    /**
     * Returned by getRequestTag as the request's tag. This class never assigns it.
     */
    public String resultText;
    /**
     * Form fields for the request. A POST or PUT without multipart URL-encodes them into the body.
     * addFile and addFiles copy them into parts at call time, so they must be set before those
     * calls.
     */
    public List<NameValuePair> params;
    /**
     * Must be non-null before execute, which fills it with headers, status, content type and
     * stream and then calls parseBody on it.
     */
    public IResponse response;
    private final String url;
    /**
     * Receives setStatus, onRequestFinished and onRequestFailed from execute.
     */
    private final IRequestModel model;

    /**
     * Convenience constructor to initialize the class.
     */
    public UrlRequest(String url, IRequestModel model, Context context) {
        this.url = url;
        this.model = model;
        this.context = context;
    }

    /**
     * Matches the lowercased file extension against a fixed list and falls back to "text/plain".
     * For example, "Report.PDF" becomes "report.pdf" and yields "application/pdf". A null name
     * throws, which the callers catch.
     */
    private static String getMimeType(String fileName) {
        String mimeType;
        fileName = fileName.toLowerCase();
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg"))
            mimeType = "image/jpeg";
        else if (fileName.endsWith(".png"))
            mimeType = "image/x-png";
        else if (fileName.endsWith(".gif"))
            mimeType = "image/gif";
        else if (fileName.endsWith(".bmp"))
            mimeType = "image/x-ms-bmp";
        else if (fileName.endsWith(".pdf"))
            mimeType = "application/pdf";
        else if (fileName.endsWith(".doc"))
            mimeType = "application/msword";
        else if (fileName.endsWith(".docx"))
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        else if (fileName.endsWith(".ppt"))
            mimeType = "application/vnd.ms-powerpoint";
        else if (fileName.endsWith(".pptx"))
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        else if (fileName.endsWith(".xls"))
            mimeType = "application/vnd.ms-excel";
        else if (fileName.endsWith(".xlsx"))
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        else if (fileName.endsWith(".accdb"))
            mimeType = "application/msaccess";
        else if (fileName.endsWith(".mp4"))
            mimeType = "video/mp4";
        else if (fileName.endsWith(".mp3") || fileName.endsWith(".m4a"))
            mimeType = "audio/mp3";
        else
            mimeType = "text/plain";
        return mimeType;
    }

    /**
     * Joins the pairs as name=value with '&' between pairs, URL-encoding each side as UTF-8. For
     * example, (q, "a b") and (n, "1") give "q=a+b&n=1". An empty list gives "".
     */
    private static String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // iterate through all the param pairs
        for (NameValuePair pair : params) {
            // The first flag makes sure '&' appears only between pairs, never before the first
            // pair.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            // URL encode the value
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Returns the same object the caller placed in the response field. After execute it holds the
     * parsed status, headers and body.
     */
    @Override
    public final IResponse getResponse() {
        return response;
    }

    /**
     * Builds a multipart body from the request parameters and attaches a file
     * to it
     *
     * @param name
     *            form field name of the file part
     * @param filePath
     *            path of the file
     * @param fileName
     *            actual file name, used to determine the mime type
     */
    public final void addFile(String name, String filePath, String fileName) {
        // Any exception while building leaves entity null, but multipart stays true.
        try {
            multipart = true;
            Charset chars = Charset.forName("UTF-8");
            // BROWSER_COMPATIBLE writes part headers the way a web form post does.
            entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (params != null) {
                if (params.size() > 0) {
                    ListIterator<NameValuePair> li = params.listIterator();
                    while (li.hasNext()) {
                        // Every param must be a BasicNameValuePair. Any other type throws, is
                        // logged, and leaves no entity, so execute reports the failure.
                        BasicNameValuePair param = (BasicNameValuePair) li.next();
                        String key = param.getName();
                        String value = param.getValue();
                        StringBody stringBody = new StringBody(value, chars);
                        entity.addPart(key, stringBody);
                    }
                }
            }
            File file = new File(filePath);
            // The MIME type comes from fileName rather than filePath, so a path without an
            // extension can still get a specific type.
            FileBody fileBody = new FileBody(file, getMimeType(fileName));
            entity.addPart(name, fileBody);

        } catch (Exception ex) {
            Logger.getLogger(UrlRequest.class.getName()).log(Level.SEVERE, null, ex);
            entity = null;
        }
    }

    /**
     * Like addFile, but adds one file part per entry of fileHashMap. Each inner map is read for
     * its "filePath" and "fileName" keys.
     */
    public final void addFiles(String name, HashMap<Integer, HashMap<String, String>> fileHashMap) {
        try {
            multipart = true;
            Charset chars = Charset.forName("UTF-8");

            // The UTF-8 charset passed here is used for part headers, such as non-ASCII field
            // names. The null boundary lets the entity generate its own.
            entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, chars);
            if (params != null && params.size() > 0) {
                ListIterator<NameValuePair> li = params.listIterator();
                while (li.hasNext()) {
                    BasicNameValuePair param = (BasicNameValuePair) li.next();
                    String key = param.getName();
                    String value = param.getValue();
                    StringBody stringBody = new StringBody(value, chars);
                    entity.addPart(key, stringBody);
                }
            }

            // index follows HashMap value iteration order, not the Integer keys. With name
            // "files[<int>]" and two entries, the parts are named "files[0]" and "files[1]". A
            // missing "filePath" throws, and entity ends up null.
            if (fileHashMap != null && fileHashMap.size() > 0) {
                int index = 0;
                // "<int>" in the part name is replaced by the file's index
                for (HashMap<String, String> mapVal : fileHashMap.values()) {
                    File file = new File(mapVal.get("filePath"));
                    FileBody fileBody = new FileBody(file, getMimeType(mapVal.get("fileName")));
                    entity.addPart(name.replaceFirst("<int>", String.valueOf(index)), fileBody);
                    index++;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(UrlRequest.class.getName()).log(Level.SEVERE, null, ex);
            entity = null;
        }
    }

    @Override
    public final String getRequestTag() {
        return resultText;
    }

    @Override
    public final String getUrl() {
        return url;
    }

    /**
     * Runs the request synchronously on the calling thread and reports through model:
     * setStatus and then onRequestFinished on success, onRequestFailed otherwise. method and
     * response must be set first. url must be https because the connection is cast to
     * HttpsURLConnection; otherwise the failure goes to onRequestFailed.
     */
    public final void execute() {
        // Stays 0 until a status has been read, so the catch block can tell whether the server had
        // answered with 500 or 503.
        int responseCode = 0;
        InputStream inStream;
        // Sends the device's language code, for example "en", as the Accept-Language header.
        String defaultLanguage = Locale.getDefault().getLanguage();
        try {
            HttpsURLConnection urlConnection;
            URL ur = new URL(url);

            // The cast throws ClassCastException for a plain http URL, and the catch block reports
            // it.
            urlConnection = (HttpsURLConnection) ur.openConnection();
            if (keepAlive) { // the caller trusts this server's certificate
                urlConnection.setSSLSocketFactory(SslSocketFactory.getInstance().getSocketFactory());
            }

            urlConnection.setDoInput(true);
            // Both the connect and read timeouts are 30 seconds, and each throws a timeout
            // exception into the catch block.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestProperty("Accept-Language", defaultLanguage);

            if (method.equals("GET")) {
                urlConnection.setRequestMethod(method);
                if (headers != null) {
                    for (Header header : headers) {
                        urlConnection.setRequestProperty(header.getName(), header.getValue());
                    }
                }
                urlConnection.connect();
            } else if (method.equals("POST")) {
                HttpPost request = new HttpPost(new URI(url));
                urlConnection.setRequestMethod(method);
                urlConnection.setDoOutput(true);

                if (headers != null) {
                    for (Header header : headers) {
                        // Content-Type is skipped because it is set below from the body type. The
                        // multipart branch uses the entity's type and the form branch uses form
                        // encoding.
                        if (!header.getName().equalsIgnoreCase("Content-Type")) {
                            urlConnection.setRequestProperty(header.getName(), header.getValue());
                        }
                    }
                }

                if (multipart) {
                    // Chunk length 0 selects the default chunk size, so the multipart body can
                    // stream without a known total length.
                    urlConnection.setChunkedStreamingMode(0);
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");

                    // The entity's content type carries the multipart boundary. It must come from
                    // the same entity that writes the body, or the server cannot split the parts.
                    urlConnection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

                    OutputStream os = urlConnection.getOutputStream();
                    entity.writeTo(urlConnection.getOutputStream());
                    os.close();

                } else {
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // With null params no body is written, but the form Content-Type is still
                    // sent.
                    if (params != null) {
                        String paramStr = encodeParams(params);
                        // URLEncoder output is ASCII, so the byte count equals the character
                        // count. For example, "q=a+b&n=1" gives 9. Fixed-length mode then requires
                        // exactly that many bytes to be written.
                        int contentLength = paramStr.getBytes(Charset.forName("UTF-8")).length;
                        urlConnection.setRequestProperty("Content-Length", Integer.toString(contentLength));
                        urlConnection.setFixedLengthStreamingMode(contentLength);
                        OutputStream outputStream = urlConnection.getOutputStream();
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        out.write(paramStr);
                        out.flush();
                        out.close();
                        outputStream.close();
                    }
                }
                urlConnection.connect();
            } else if (method.equals("PUT")) {
                // PUT follows the same header and body steps as POST.
                urlConnection.setRequestMethod(method);
                urlConnection.setDoOutput(true);
                if (headers != null) {
                    for (Header header : headers) {
                        if (!header.getName().equalsIgnoreCase("Content-Type")) {
                            urlConnection.setRequestProperty(header.getName(), header.getValue());
                        }
                    }
                }

                if (multipart) {
                    urlConnection.setChunkedStreamingMode(0);
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");

                    urlConnection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

                    OutputStream os = urlConnection.getOutputStream();
                    entity.writeTo(urlConnection.getOutputStream());
                    os.close();
                } else {
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    if(params != null) {
                        String paramStr = encodeParams(params);
                        int contentLength = paramStr.getBytes(Charset.forName("UTF-8")).length;
                        urlConnection.setRequestProperty("Content-Length", Integer.toString(contentLength));
                        urlConnection.setFixedLengthStreamingMode(contentLength);
                        OutputStream stream = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                        writer.write(paramStr);
                        writer.flush();
                        writer.close();
                        stream.close();
                    }
                }
                urlConnection.connect();
            } else if (method.equals("DELETE")) {
                urlConnection.setRequestMethod(method);
                if (headers != null) {
                    for (Header header : headers) {
                        if (!header.getName().equalsIgnoreCase("Content-Type")) {
                            urlConnection.setRequestProperty(header.getName(), header.getValue());
                        }
                    }
                }
                // DELETE sends no body, only the form Content-Type header.
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.connect();
            }


            // getResponseCode sends the request if it has not been sent yet and reads the status
            // line.
            responseCode = urlConnection.getResponseCode();

            if (responseCode == 500 || responseCode == 503) {
                String msg = context.getResources().getString(R.string.tibbr_server_service_unavailable_error_message);
                model.onRequestFailed(new Exception(msg), this);
            }

            // these error responses carry their body in the error stream
            if (responseCode == 422 || responseCode == 400 || responseCode == 404 || responseCode == 401) {
                inStream = urlConnection.getErrorStream();
            } else {
                // For other statuses of 400 and above, such as 403, getInputStream throws, and the
                // catch block reports the failure.
                inStream = urlConnection.getInputStream();
            }

            String encoding = urlConnection.getHeaderField("Content-Encoding");
            // Wrapping the stream lets parseBody read plain text when the server declares gzip
            // encoding.
            if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
                inStream = new GZIPInputStream(inStream);
            }

            Map<String, List<String>> headers = urlConnection.getHeaderFields();

            response.setHeaders(headers);
            response.setStatusCode(responseCode);
            String contentType = urlConnection.getHeaderField("Content-type");
            response.setContentType(contentType);
            // response reads this stream only when parseBody runs, so the stream must be set
            // before parseBody is called.
            response.setStream(inStream);

            // setStatus is called before parsing, so the model sees the status even if parseBody
            // throws.
            model.setStatus(urlConnection.getResponseCode());

            // For 500 and 503 the body is not parsed, though the stream has already been handed to
            // response.
            if(urlConnection.getResponseCode() != 500 && urlConnection.getResponseCode() != 503) {
                response.parseBody();
            }

            if (urlConnection.getResponseCode() == 500 || urlConnection.getResponseCode() == 503) {
                String msg = context.getResources().getString(R.string.tibbr_server_service_unavailable_error_message);
                throw new Exception(msg);
            }

            // Sent after each request that gets this far, when the timeout setting is on and the
            // URL does not contain "badge".
            if (AppSettings.isTimeoutEnabled() && !url.contains("badge")) {
                Intent intent = new Intent("com.tibco.tibbr.android.sessionExpired");
                context.sendBroadcast(intent);
            }
            // Reached only when nothing above threw.
            model.onRequestFinished(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getLocalizedMessage() != null) {
                // A message equal to "java.lang.object" (in any case) is replaced. It becomes the
                // service-unavailable message if the status was 500 or 503, otherwise a generic
                // retry message. Any other message, or a null one, is passed to onRequestFailed as
                // it is.
                if (ex.getLocalizedMessage().toLowerCase().equals("java.lang.object")) {
                    if (responseCode == 500 || responseCode == 503) {
                        String msg = context.getResources().getString(R.string.tibbr_server_service_unavailable_error_message);
                        model.onRequestFailed(new Exception(msg), this);
                    } else {
                        model.onRequestFailed(new Exception("Oops! Something went wrong. Please try again."), this);
                    }
                } else {
                    model.onRequestFailed(ex, this);
                }
            } else {
                model.onRequestFailed(ex, this);
            }
        }
    }
}
