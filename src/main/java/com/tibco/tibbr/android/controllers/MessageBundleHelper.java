package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.utilities.RequestHeaderHelper;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**********************************************************************************************
* A MessageBundleHelper class that implements the IRequestDelegate interface to download/open 
* files
* 
**********************************************************************************************/
@TargetApi(11)
public final class MessageBundleHelper implements IRequestDelegate
{
    public static HashMap sharedMap = new HashMap<>();
    
    final Context context;
    final MessageBundleHelper owner;
    
    private HttpGet request; //HTTP request required to download files
    private HttpEntity responseEntity; //HTTP response entity 
    private InputStream responseStream; //HTTP response stream to download files
    private TextView footnoteView;
    private int count;
    private String fileName; //Store the name of the file
    private boolean isCancelled; //Set when a download fails for lack of a peer certificate
    private String downloadTag; //Server error message from the last temporary download
    private Handler handler;
    private String toastMessage;
    
    /**
     * Message codes sent to handler when a download fails with "No peer certificate": errorWhat
     * from downloadAndOpen, loadState from downloadToTempFile.
     */
    int errorWhat;
    int loadState;

    /**
     * Method for downloading and saving files to the SD Card tibbr directory
     * @param decodedURL the URL to download files from
     * @param outputPath the path location for storing files
     * @return the download path of the downloaded files
     */
    private String downloadAndOpen(boolean isEmbeddedImage, String decodedURL,
            String outputPath, boolean isOnClick) 
    {
        // Stays null unless a 200 response is written to disk. A missing entity, a non-200 status
        // or any exception all return null. isEmbeddedImage picks the HTTPS socket factory;
        // isOnClick decides whether a failure sets the generic toast.
        String downloadedPath = null;
        
        // Reset on every call so a certificate failure from an earlier download is not reported
        // again.
        isCancelled = false;
        
        try 
        {           
            File temp = new File(outputPath, "tibbr");
            
            if(!temp.exists())
            {
                // mkdir creates only the last level, so outputPath must already exist. A failed
                // mkdir surfaces later as an exception from the file write.
                temp.mkdir();
            }
        
            //Create a new HTTP client that holds the shared state of the tibbr request connections
            DefaultHttpClient client = new DefaultHttpClient();
            
            //Create schemes with ports for HTTP and custom port for HTTPS
            SchemeRegistry supportedSchemes = new SchemeRegistry();
            
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            //Choose the socket factory for HTTPS
    
            if(isEmbeddedImage)
            {
                // Embedded images go through TlsSocketFactory; every other download uses the
                // default SSL factory.
                supportedSchemes.register(new Scheme("https",  new TlsSocketFactory(), 443));
            }
            
            else
            {
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                // The browser-compatible verifier lets a wildcard certificate name match hosts
                // with more than one subdomain level.
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                
                supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));
            }
            
            //Create an HTTP protocol parameters for the download operation
            HttpParams parameters = new BasicHttpParams(); 
            
            // One connection in total and per route: each call makes a single request on a client
            // of its own.
            parameters.setParameter("http.conn-manager.max-total", 1);
            parameters.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            // Turns off the "Expect: 100-continue" handshake before the request is sent.
            parameters.setParameter("http.protocol.expect-continue", false);
            
            HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(parameters, "utf8");
            
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), 
                    new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
            
            // Reads the connection limits from parameters and the schemes registered above.
            ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(parameters, supportedSchemes);
            
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute("http.auth.credentials-provider", credsProvider);
            
            client = new DefaultHttpClient(connectionManager,parameters);
            
            //Make a request to get the image.
            request = new HttpGet(decodedURL);
            
            try
            {
                // If the auth headers cannot be built, the request is still sent without them.
                request.setHeaders(RequestHeaderHelper.getAuthHeaders());
            }
            
            catch(Exception e)
            {   
                // Headers are optional
            }
         
            //Get the response
            HttpResponse response = client.execute(request);
                    
            //Try to get the response content
            int statusCode = response.getStatusLine().getStatusCode();
            responseEntity = response.getEntity();
            
            // A response with no entity skips all writing and returns null.
            if (responseEntity != null) 
            {                
                responseStream = null;
                
                File downloadFile;
                
                try
                {
                    responseStream = responseEntity.getContent();
                    
                    if(statusCode == HttpStatus.SC_OK)
                    {
                        // Same folder as temp, so the isInsideFolder check below applies to this
                        // exact path.
                        downloadFile = new File(outputPath + "/tibbr", fileName);
                        
                        // The name may come from the server, so it is checked after the path is
                        // resolved. A name like "../x" would land outside the tibbr folder; it is
                        // rejected with an IOException, the outer catch handles it, and null is
                        // returned.
                        if(!isInsideFolder(temp, downloadFile))
                        {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        
                        // Returns false if the file already exists. The FileOutputStream below
                        // then truncates and overwrites it.
                        downloadFile.createNewFile();
                        
                        String picturePath = downloadFile.getAbsolutePath();
                        downloadedPath = picturePath;

                        FileOutputStream outputFileStream = new FileOutputStream(downloadFile);//Initialize the output stream buffer with the download file
                        
                        int byteCount = 0;
                        // Copied in 1 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[1024];
                        
                        //Write the downloaded file to the SD Card mount for tibbr directory
                        
                        while((byteCount = responseStream.read(buffer)) != -1)
                        { 
                            outputFileStream.write(buffer, 0, byteCount);
                        }
                        
                        outputFileStream.close();
                        
                        toastMessage = context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);
                        
                        // Matches these tokens anywhere in the URL, not only in the extension. For
                        // example, a URL with "video" in a folder name also opens in the inline
                        // player.
                        if(owner.downloadUrl.contains("video") || (owner.downloadUrl.contains("mp4")) ||
                                (owner.downloadUrl.contains("avi")) || (owner.downloadUrl.contains("mpg"))
                                || owner.downloadUrl.contains("mov") || owner.downloadUrl.contains("mp3")
                                || owner.downloadUrl.contains("wav") || owner.downloadUrl.contains("3gp"))
                        {
                            Intent playerIntent = new Intent(context, VideoPlayerInlineActivity.class);
                            playerIntent.putExtra("fileName", "file://" + downloadFile);
                            
                            owner.context.startActivity(playerIntent);
                        }
                                            
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("file://" + downloadFile));
                            
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            
                            try
                            {
                                //Try to view the files
                                owner.context.startActivity(intent);
                            }
                            
                            catch(ActivityNotFoundException e)
                            {
                                //If no application on Phone to view the selected file extension
                                
                                toastMessage = context.getResources().getString(R.string.no_application_available_to_view_text) +
                                        // Append the file's extension
                                        " " + owner.fileName.substring(owner.fileName.lastIndexOf("."), owner.fileName.length()) + " " +
                                        context.getResources().getString(R.string.file_text);
                            }
                        }
                    }
                    
                    else
                    {
                        try
                        {   
                            //Create a flatten buffer reader stream for any errors
                            
                            BufferedReader errorStream = new BufferedReader(new InputStreamReader(responseStream));
        
                            StringBuilder out = new StringBuilder();
        
                            String newLine = null;
                
                            //Read the error body into a JSON string
                            while((newLine = errorStream.readLine()) != null)
                            {
                                out.append(newLine);
                            }
        
                            JSONObject jsonErrorObject = new JSONObject(out.toString());
                            
                            //We may have a specific error message
                            if (!jsonErrorObject.isNull("error"))
                            {
                                // The server's text replaces the toast; downloadedPath is still
                                // null when this returns.
                                toastMessage = jsonErrorObject.getString("error");
                                
                                // Keep the server's message over the generic one
                                isOnClick = false;
                                
                                // Returning here still runs both finally blocks, so the stream is
                                // closed, but the media scan is skipped.
                                return downloadedPath;
                            }
                        }
                        
                        catch(Exception e)
                        {}
                                                
                        // Reached when the error body is not JSON or has no "error" value.
                        toastMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
                        
                        Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + decodedURL);
                        
                        return downloadedPath;
                    }
                }
                
                finally
                {
                    if (responseStream != null)
                    {
                        responseStream.close();
                    }
                    
                    // Releases the connection after the body is read or abandoned. The outer
                    // finally repeats this, and any exception there is caught and printed.
                    responseEntity.consumeContent();
                }
                
                // Let the media scanner index the downloaded file
                Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                // Only reached after a 200 response was written. It runs even when no viewer app
                // was found.
                scanIntent.setData(Uri.fromFile(downloadFile));
                context.sendBroadcast(scanIntent);
            }
        }
        
        catch (Exception exception) 
        {               
            // Aborting releases the connection held by the failed request.
            request.abort();
            
            if(isOnClick)
            {
                toastMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
            }
            
            exception.printStackTrace();
            
            // Some exceptions carry no message, so it is checked before the text match.
            if(exception.getMessage() != null)
            {
                // Check for the following error: SSLException: No peer certificate
                
                if(exception.getMessage().contains("No peer certificate"))
                {
                    // Records the certificate failure and tells the handler with the errorWhat
                    // code.
                    isCancelled = true;
                    handler.sendEmptyMessage(errorWhat);
                }
            }
        }

        finally
        {
            if (responseStream != null)
            {
                try
                {
                    responseStream.close();
                }
                
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            try
            {
                responseEntity.consumeContent();
            }
            
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return downloadedPath;
    }
    
    /**
     * Checks that a file resolves to a location inside the given folder
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        // getCanonicalPath can throw IOException, which propagates to the caller.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        
        // The trailing separator stops sibling folders from matching. Without it,
        // "/sdcard/tibbrOld/a" would pass as inside "/sdcard/tibbr".
        if(!folderPath.endsWith(File.separator))
        {
            folderPath = folderPath + File.separator;
        }
        
        // Canonical paths have ".." and symbolic links resolved, so the prefix test compares real
        // locations. The folder itself ("/sdcard/tibbr") does not start with "/sdcard/tibbr/", so
        // it returns false.
        return filePath.startsWith(folderPath);
    }
    
    /**
     * Download file to a temporary file in the external storage tibbrTemp directory
     */
    private String downloadToTempFile(boolean isEmbeddedImage, String decodedURL) 
    {       
        // Null unless a 200 response is written to a temp file. On a server error with an "error"
        // value, that text goes to downloadTag instead.
        String outputPathToTempFile = null;
        
        // Reset on every call so an earlier certificate failure is not reported again.
        isCancelled = false;
        
        try 
        {           
            // Always writes under the external storage root, whatever path the caller uses
            // elsewhere.
            File temp = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
            
            if(!temp.exists())
            {
                temp.mkdir();
            }
        
            //Create a new HTTP client that holds the shared state of the tibbr request connections
            DefaultHttpClient client = new DefaultHttpClient();
            
            //Create schemes with ports for HTTP and custom port for HTTPS
            
            SchemeRegistry supportedSchemes = new SchemeRegistry();
            
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            //Choose the socket factory for HTTPS
    
            if(isEmbeddedImage)
            {
                supportedSchemes.register(new Scheme("https",  new TlsSocketFactory(), 443));
            }
            
            else
            {
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                
                supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));
            }
            
            //Create an HTTP protocol parameters for the download operation
            
            HttpParams parameters = new BasicHttpParams(); 
            // Same limit as in downloadAndOpen, one connection in total and per route.
            parameters.setParameter("http.conn-manager.max-total", new Integer(1));
            parameters.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            parameters.setParameter("http.protocol.expect-continue", false);
            
            HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(parameters, "utf8");
            
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), 
                    new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
            
            ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(parameters, supportedSchemes);
            
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute("http.auth.credentials-provider", credsProvider);
            
            client = new DefaultHttpClient(connectionManager,parameters);
            
            //Make a request to get the image.
            
            request = new HttpGet(decodedURL);
            
            try
            {
                request.setHeaders(RequestHeaderHelper.getAuthHeaders());
            }
            
            catch(Exception e)
            {   
                // Headers are optional
            }
         
            //Get the response
            
            HttpResponse response = client.execute(request);
                    
            //Try to get the response content
            
            int statusCode = response.getStatusLine().getStatusCode();
            responseEntity = response.getEntity();
            
            // A response with no entity returns null without touching the temp folder.
            if (responseEntity != null) 
            {                
                responseStream = null;                
                responseStream = responseEntity.getContent();
                
                if(statusCode == HttpStatus.SC_OK)
                {
                    // The suffix keeps the extension with its dot, e.g. "report.pdf" gives a file
                    // "TempFile<random>.pdf" in tibbrTemp. A name without a dot makes substring
                    // throw; the outer catch then returns null.
                    File downloadFile = File.createTempFile("TempFile", fileName.substring(fileName.lastIndexOf("."), fileName.length()), temp);
                    
                    String picturePath = downloadFile.getAbsolutePath();
                    outputPathToTempFile = picturePath;

                    FileOutputStream outputFileStream = new FileOutputStream(downloadFile);//Initialize the output stream buffer with the download file
                    
                    int byteCount = 0;
                    byte[] buffer = new byte[1024];
                    
                    //Write the downloaded file to the SD Card mount for tibbrTemp directory
                    
                    while((byteCount = responseStream.read(buffer)) != -1)
                    { 
                        outputFileStream.write(buffer, 0, byteCount);
                    }
                    
                    outputFileStream.close();
                }
                
                else
                {
                    //Create a flatten buffer reader stream for any errors
                    
                    BufferedReader errorStream = new BufferedReader(new InputStreamReader(responseStream));

                    StringBuilder out = new StringBuilder();

                    String newLine = null;
        
                    //Read the error body into a JSON string
                    
                    while((newLine = errorStream.readLine()) != null)
                    {
                        out.append(newLine);
                    }

                    try
                    {
                        JSONObject jsonErrorObject = new JSONObject(out.toString());

                        if (!jsonErrorObject.isNull("error"))
                        {
                            // Holds the server's message for the caller. The path returned here is
                            // still null.
                            downloadTag = jsonErrorObject.getString("error");
                            
                            return outputPathToTempFile;
                        }
                    }
                    
                    catch (Exception jsonException) 
                    {
                        jsonException.printStackTrace();
                    }
                                            
                    // Reached when the body is not JSON or has no "error" value; the method
                    // returns null.
                    Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + decodedURL);
                }
            }
        }
        
        catch (Exception exception) 
        {               
            request.abort();
            
            exception.printStackTrace();
            
            if(exception.getMessage() != null)
            {
                // Check for the following error: SSLException: No peer certificate
                
                if(exception.getMessage().contains("No peer certificate"))
                {
                    isCancelled = true;
                    // Same certificate handling as downloadAndOpen, but the handler gets loadState
                    // instead of errorWhat.
                    handler.sendEmptyMessage(loadState);
                }
            }
        }

        finally
        {
            if (responseStream != null)
            {
                try
                {
                    responseStream.close();
                }
                
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            try
            {
                responseEntity.consumeContent();
            }
            
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return outputPathToTempFile;
    }
}
