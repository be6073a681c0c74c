/*
 * Shows a splash logo, then opens the next screen. If the SDK level is below Honeycomb and the
 * os.name property is not "qnx", it shows a blocking dialog that ends the process. Otherwise it
 * clears the bitmap cache, shows a logo loaded from the settings URL or the bundled one, stores a
 * user agent and sets the chat database version. While delayedStart is true, a background timer of
 * about five seconds calls launchNextScreen, which picks the tablet main screen, the phone main
 * screen or the login screen. With delayedStart false, it goes straight to a main screen without
 * checking authentication.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/** 
 * Displays an image for  5 seconds, 
 * then opens the main screen or the login screen
 */
public class UISplashScreen extends Activity {


	/**
	 * Stays null if the package lookup fails. It is read by onActivityResult and for the user
	 * agent.
	 */
	PackageInfo packageInfo = null;

	/*
	 * Opens the main screen when authenticated, otherwise the login screen
	 */
	private void launchNextScreen() {

		// Every branch calls finish(), so the splash is not left on the back stack.
		if ( AppSettings.isAuthenticated() ) {

			if (TibbrUtils.isTablet(this)) {
				Intent i=new Intent(this,TabletMainActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent i=new Intent(this,MainActivity.class);
				startActivity(i);
				finish();	
			}

		} else {
			Intent i=new Intent(this,UILoginScreen.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// requestCode is ignored: any OK result saves the running versionCode and moves on, and
		// any other result closes the splash.
		if ( resultCode == RESULT_OK ) {

			AppSettings.setLastRunVersionCode( this.packageInfo.versionCode );
			launchNextScreen();
		}
		else {
			this.finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_splash);
		this.imageLoader= new AQuery(this);

		boolean isGoogleTV = System.getProperty("os.name").equals("qnx");;

		// get the version we're running at
		try {
			this.packageInfo = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) && !isGoogleTV) { 
			// warn the user about the phone sdk level, and quit
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false); 
			builder.setMessage(getString(R.string.less_sdk_version_alert));

			builder.setPositiveButton(getString(R.string.ok_button), new  DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
					System.exit(0);
				}
			});
			builder.show();
		} else {

			BitmapAjaxCallback.clearCache();
			ImageView logoImg = (ImageView) this.findViewById(R.id.tibbr_img);
			Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tibbr_logo_abt_woshadow);
			if (AppSettings.getLogoUrl()!=null) {
				// The bundled logo serves both as the fallback resource and as the preset bitmap
				// shown until the remote logo loads.
				this.imageLoader.id(logoImg).image(AppSettings.getLogoUrl(), false, true, 0, R.drawable.ic_tibbr_logo_abt_woshadow, placeholder, 0, 0.0F);
			} else {
				logoImg.setImageResource(R.drawable.ic_tibbr_logo_abt_woshadow);
			}

			// store the user agent
			WebView wv = new WebView( this);
			String userAgent = wv.getSettings().getUserAgentString();
			// The WebView's default agent gets " <app name>/<versionName>" appended, for example
			// "... AppName/2.1".
			userAgent += (" "+this.getString(R.string.app_name)+"/"+packageInfo.versionName);
			AppSettings.setUserAgent (userAgent);

			if ( this.packageInfo!=null ) {
				// The chat database version follows the app's versionCode.
				ChatDatabaseAdapter.DATABASE_VERSION = this.packageInfo.versionCode;
			}

			Thread timer = new Thread() {
				@Override
				public void run() {
					try {
						int loadTimer = 0;
						// 50 sleeps of 100 ms give about 5000 ms. The finally block launches the
						// next screen even after an interrupt, unless the user has left the splash.
						while (loadTimer < 5000) {
							sleep(100);
							loadTimer += 100;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// Posted to the UI thread because starting activities and finish() must
						// run there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) launchNextScreen();
							}
						});
					}
				}
			};

			// The flag is true and nothing here changes it, so the timer path is the one taken.
			if ( UISplashScreen.delayedStart ) {
				timer.start();
			} else {
				if (TibbrUtils.isTablet(this)) {
					Intent i=new Intent(this,TabletMainActivity.class);
					startActivity(i);
					finish();
					return;
				} else {
					Intent i=new Intent(this,MainActivity.class);
					startActivity(i);
					finish();	
					return;
				}
			}
		}
	}

	// Instance Data ***********************************************************

	static private boolean delayedStart = true;

	/**
	 * Created in onCreate and used only to load the logo.
	 */
	private AQuery imageLoader;
}
