package com.tibco.tibbr.android.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class ReplyViewHolder implements IRequestDelegate
{

    final class DownloadTask extends AsyncTask
    {
        private DownloadTask()
        {
        }

        /**
         * This is the method to download the file
         */
        @Override
        protected final Object doInBackground(Object... args)
        {
            Boolean validateCert = (Boolean) args[0];
            downloadFile(validateCert, TibbrUtils.buildFullUrl(owner.assetId), Environment.getExternalStorageDirectory().getPath(), true);
            return null;
        }

        /**
         * Shows a toast that the download has started
         */
        @Override
        protected final void onPreExecute()
        {
            Toast.makeText(context, context.getResources().getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();
        }

        /**
         * This is the method when the file download is complete
         */
        @Override
        protected final void onPostExecute(Object results)
        {
            if (!cancelled)
            {
                Toast.makeText(context, downloadToastText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This is the method to download the file
     */
    final String downloadFile(boolean validateCert, String url, String storageDirectory, boolean showErrorMessage)
    {
        cancelled = false;
        String path = null;
        try
        {
            File directory = new File(storageDirectory, "tibbr");
            if (!directory.exists())
            {
                directory.mkdir();
            }
            HttpClient client = new DefaultHttpClient();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            if (validateCert)
            {
                schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
            }
            else
            {
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                sslFactory.setHostnameVerifier((X509HostnameVerifier) SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                schemeRegistry.register(new Scheme("https", sslFactory, 443));
            }

            HttpParams client_params = new BasicHttpParams();
            client_params.setParameter("http.conn-manager.max-total", 1);
            client_params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            client_params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(client_params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(client_params, "utf8");
            
            //TO-DO://Implement your own username and password for basic auth below 
            final CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
            
            ClientConnectionManager cm = new ThreadSafeClientConnManager(client_params, schemeRegistry);

            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

            client = new DefaultHttpClient(cm, client_params);

            request = new HttpGet(url);
            try
            {
                Header[] headers = TibbrUtils.getAuthHeaders();
                request.setHeaders(headers);
            }
            catch (Exception e)
            {

            }

            HttpResponse httpResponse = client.execute(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            responseEntity = httpResponse.getEntity();
            if (responseEntity != null)
            {
                inputStream = null;
                File downloadedFil;
                try
                {
                    // getting contents from the stream
                    inputStream = responseEntity.getContent();

                    if (statusCode == HttpStatus.SC_OK)
                    {
                        File downloadDirectory = new File(storageDirectory + "/tibbr");
                        downloadedFil = new File(downloadDirectory, fileName);
                        if (!downloadedFil.getCanonicalPath().startsWith(downloadDirectory.getCanonicalPath() + File.separator))
                        {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        downloadedFil.createNewFile();
                        path = downloadedFil.getAbsolutePath();
                        FileOutputStream fileOuputStream = new FileOutputStream(downloadedFil);
                        byte[] bufferArray = new byte[1024];

                        for (;;)
                        {
                            int bufferLength = inputStream.read(bufferArray);
                            if (bufferLength == -1)
                                break;

                            fileOuputStream.write(bufferArray, 0, bufferLength);
                        }
                        fileOuputStream.close();

                        downloadMessage = context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);
                        if (owner.mimeType.contains("video") || owner.mimeType.contains("mp4") || owner.mimeType.contains("avi") || owner.mimeType.contains("mpg") || owner.mimeType.contains("mov")
                                || owner.mimeType.contains("mp3") || owner.mimeType.contains("wav") || owner.mimeType.contains("3gp"))
                        {
                            Intent myIntent = new Intent(context, VideoPlayerInlineActivity.class);
                            myIntent.putExtra("fileName", "file://" + downloadedFil);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            owner.context.startActivity(myIntent);
                        }
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("file://" + downloadedFil));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try
                            {
                                owner.context.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                downloadMessage = context.getResources().getString(R.string.no_application_available_to_view_text) + " "
                                        + owner.fileName.substring(owner.fileName.lastIndexOf("."), owner.fileName.length()) + " "
                                        + context.getResources().getString(R.string.file_text);
                            }
                        }
                    }
                    else
                    {
                        String errorMsg = null;

                        try
                        {
                            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder total = new StringBuilder();
                            String line;
                            while ((line = r.readLine()) != null)
                            {
                                total.append(line);
                            }

                            JSONObject jArray = new JSONObject(total.toString());

                            if (!jArray.isNull("error"))
                            {
                                errorMsg = jArray.getString("error");
                                downloadMessage = errorMsg;
                                // keep the server's error text even if closing the stream fails
                                showErrorMessage = false;
                                return path;
                            }
                            else
                            {
                                downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
                            }
                        }
                        catch (Exception e)
                        {
                            downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
                        }

                        Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + url);
                        return path;
                    }
                }
                finally
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                    responseEntity.consumeContent();
                }
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(downloadedFil));
                context.sendBroadcast(intent);
            }
        }
        catch (Exception e)
        {
            request.abort();
            if (showErrorMessage)
            {
                downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
            }
            e.printStackTrace();
            if (e.getMessage() != null)
            {
                // the server certificate was not accepted: let the handler ask the user
                if (e.getMessage().contains("No peer certificate"))
                {
                    cancelled = true;
                    handler.sendEmptyMessage(downloadCode);
                }
            }
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                responseEntity.consumeContent();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Starts the file task in the background
     */
    public final void startDownload()
    {
        if (AppSettings.isValidateSslCert())
        {
            new FileViewTask().execute(false);
        }
        else
        {
            new FileViewTask().execute(true);
        }
    }
    /**
     * Shows the server certificate error dialog; yes retries the request that matches the given code, no calls TibbrUtils.logout
     */
    public final void showCertificateDialog(final int requestCode)
    {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(false);
        dialog.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
        dialog.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
        dialog.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick(DialogInterface arg0, int arg1)
            {

                if (requestCode == bytesRead)
                {
                    sendLikeRequest(true);
                }
                else if (requestCode == msgSendEmail)
                {
                    sendLikeRequest(true);
                }
                else if (requestCode == deleteFailedWhat)
                {
                    toggleLike(ReplyViewHolder.this, true);
                }
                else if (requestCode == downloadCode)
                {

                    new FileViewTask().execute(true);
                }
                // request code of DownloadTask
                else if (requestCode == 89977)
                {
                    new DownloadTask().execute(true);
                }
                arg0.dismiss();
            }
        });

        dialog.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick(DialogInterface arg0, int arg1)
            {
                TibbrUtils.logout(context);
                arg0.dismiss();
            }
        });

        dialog.show();

    }

    String fileName;
    public Context context;
    public ImageView avatar;

    private int bytesRead;
    private int msgSendEmail;
    private int deleteFailedWhat;
    private int downloadCode;
    ReplyViewHolder owner;

    public RequestTask3 requestTask;
    private String downloadMessage;
    private HttpGet request;
    private InputStream inputStream;
    private HttpEntity responseEntity;

    public Handler handler;

    private TibbrUtils helper;
    private boolean cancelled;
}
