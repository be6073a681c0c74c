package com.tibco.tibbr.android.controllers.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class WebViewActivity extends FragmentActivity
{
    private TextView titleView;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Static, so it can be set outside this instance and answered here later; it is cleared after
     * a path is delivered.
     */
    public static ValueCallback<Uri> filePathCallback;

    /**
     * Reads the file path stored in the MediaStore DATA column for a content URI. It returns null
     * when the cursor has no rows. On any exception, including a null cursor from the query, it
     * falls back to the URI's own string. The cursor is closed in every case.
     */
    private String getPathFromUri(Uri contentUri)
    {
        String tmpPath = null;
        Cursor cur = null;
        try
        {
            String[] cols = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
            cur = getContentResolver().query(contentUri, cols, null, null, null);
            int cidx = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cur.moveToFirst())
            {
                tmpPath = cur.getString(cidx);
            }
        }
        catch (Exception e)
        {
            tmpPath = contentUri != null ? contentUri.toString() : null;
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
        return tmpPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 246 are handled. A cancelled or empty result still answers
        // the callback, with null.
        if (requestCode == 246)
        {
            try
            {
                if (filePathCallback != null)
                {
                    final boolean resultOK = (data != null && resultCode == RESULT_OK);
                    Uri result = resultOK ? data.getData() : null;

                    if (result != null)
                    {
                        // The looked-up path, or the URI string when lookup failed, is parsed back
                        // into a Uri before it is delivered.
                        final String filePath = getPathFromUri(result);
                        filePathCallback.onReceiveValue(Uri.parse(filePath));
                        filePathCallback = null;
                    }
                    else
                    {
                        filePathCallback.onReceiveValue(null);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure while delivering the result still sends null to the callback.
                filePathCallback.onReceiveValue(null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);

        // Init layout
        titleView = (TextView) findViewById(R.id.screenTitlePost);
        // A placeholder title until onPageFinished replaces it with the page title.
        titleView.setText(R.string.loading_text);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        ImageView backView = (ImageView) findViewById(R.id.backButton);
        backView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WebViewActivity.this.finish();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // No-cache mode plus a disabled app cache make each load go to the network rather than
        // reuse stored content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        // The three listeners are instance field initializers, so they already exist when they are
        // assigned here, even though they are declared below.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(downloadListener);

        Intent intent = this.getIntent();
        // Reads the extras "url" and "headerMap"; the header map is optional and, when present, is
        // sent with this load.
        String urlToLoad = (String) intent.getExtras().get("url");
        HashMap<String, String> headerMap = (HashMap<String, String>) intent.getExtras().get("headerMap");

        if (headerMap != null)
        {
            webView.loadUrl(urlToLoad, headerMap);
        }
        else
        {
            webView.loadUrl(urlToLoad);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back moves through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * In shouldOverrideUrlLoading, returning true stops the WebView from loading the URL itself.
     */
    private WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            titleView.setText(view.getTitle());

            view.requestFocus();
            view.invalidate();

            // Nothing here shows the bar again, so it stays hidden for later page loads.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView v, int errorCode, String description, String failingUrl)
        {
            Log.d("Test", "Desc" + description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The decision to proceed or cancel is left to the shared dialog, which receives the
            // handler.
            TibbrUtils.showSslErrorDialog(WebViewActivity.this, handler);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale)
        {
            super.onScaleChanged(view, oldScale, newScale);
            view.invalidate();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString)
        {
            boolean shouldReload = false;
            try
            {
                // The URL is decoded first so the checks below also match percent-encoded links;
                // if decoding throws, the original string is kept.
                urlString = URLDecoder.decode(urlString, "utf-8");
            }
            catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            // Branches are tried in order and use contains, so a pattern matches anywhere in the
            // URL and the first matching branch wins.
            if (urlString != null && urlString.contains("inapp://toggleMenu"))
            {
                shouldReload = super.shouldOverrideUrlLoading(view, urlString);
            }
            else if (urlString != null && (urlString.contains("plus.google.com/hangouts") || (urlString.contains("webex.com")) || urlString.startsWith("skype:")))
            {
                // The link opens in whichever app handles it, and the activity finishes whether or
                // not such an app was found.
                Intent internalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                try
                {
                    startActivity(internalIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    Log.d("Test", "No activity found for " + urlString);
                }

                WebViewActivity.this.finish();
                shouldReload = true;
            }
            else if (urlString != null && urlString.contains("inapp://capture?url="))
            {
                String captureUrl = urlString.substring(urlString.indexOf("inapp://capture?url=") + 20, urlString.lastIndexOf("&"));

                // The external scope also blanks the page and clears the cache before opening the
                // target. Any other scope, including scope=webview, returns false and lets the
                // WebView load the URL.
                if (urlString.contains("scope=internal"))
                {
                    Intent internalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(captureUrl));
                    startActivity(internalIntent);
                    shouldReload = true;
                }
                else if (urlString.contains("scope=external"))
                {
                    webView.loadUrl("about:blank");
                    webView.clearCache(true);

                    Intent internalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(captureUrl));
                    startActivity(internalIntent);
                    shouldReload = true;
                }
                else if (urlString.contains("scope=webview"))
                {

                }
            }
            else if (urlString != null && urlString.contains("inapp://copyLink"))
            {
                urlString = urlString.substring(urlString.indexOf("inapp://copyLink?url=") + 21);

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboard.setText(urlString);

                new AlertDialog.Builder(view.getContext()).setTitle(getResources().getString(R.string.you_have_copied_this_link_text)).setMessage(urlString)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        }).show();

                shouldReload = true;
            }
            else
            {
                // All other URLs get the default WebViewClient behaviour.
                shouldReload = super.shouldOverrideUrlLoading(view, urlString);
            }

            return shouldReload;
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient()
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Returning true tells the WebView that the app shows the dialog itself; the OK button
            // then calls confirm so the page's script can continue.
            new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }).show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            // OK confirms and Cancel cancels, so the page's confirm() returns true or false
            // accordingly.
            new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    result.cancel();
                }
            }).show();

            return true;
        }
    };
    
    /**
     * Any download URL is handed to an app that can view it, and the activity closes right after
     * starting that app.
     */
    private DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            WebViewActivity.this.startActivity(intent);
            WebViewActivity.this.finish();
        }
    };
}
