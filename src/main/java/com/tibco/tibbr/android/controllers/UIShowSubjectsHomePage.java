/*
 * Shows a subject's home page in a WebView. onCreateView reads "subjectHomePageURL" from the
 * arguments and inflates the layout; onActivityCreated then loads that URL with JavaScript
 * enabled. SSL errors are not answered here: the handler is passed to
 * TibbrUtils.showSslErrorDialog.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class UIShowSubjectsHomePage extends Fragment {
	private View loadingView;
	private Context hostContext = null;
	private String homePageUrl = "https://www.google.co.in";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Replaces the default URL; getArguments() must be non-null, and a missing key leaves
		// null, so nothing is loaded.
		homePageUrl = getArguments().getString("subjectHomePageURL");
		loadingView = inflater.inflate(R.layout.view_subject_homepage,
				container, false);
		hostContext = getActivity();
		return loadingView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (homePageUrl != null) {
			WebView webViewControl = (WebView) loadingView
					.findViewById(R.id.webPage);
			WebSettings webSettings = webViewControl.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webViewControl.setWebViewClient(new WebViewClient () {
		    	 @Override
		    	 public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    		 // super is not called, so the handler is left for the dialog to proceed or
		    		 // cancel.
		    		 TibbrUtils.showSslErrorDialog(hostContext, handler);
		    	 }
		    });
			// Without a WebChromeClient the WebView ignores the page's JavaScript dialogs such as
			// alert().
			webViewControl.setWebChromeClient(new WebChromeClient());
			webViewControl.loadUrl(homePageUrl);
		}
	}
}
