/*
 * Confirms which domain the user belongs to before login and sends them to one of two login
 * screens. It reads the domain, scheme and auth type from the launching intent and fills three
 * text views with a domain name. Continuing opens the SAML login screen; the other button opens
 * the standard login screen and forwards all launch extras when an open-link flag is set. Without
 * extras the activity closes at once.
 */
package com.tibco.tibbr.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UISAMLLoginScreen;
import com.tibco.tibbr.android.utilities.AppSettings;

public class UIProceedSAML extends Activity {
	
	private String domainName;
	private String urlSchema;
	private String authType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_proceed_login);
		
		com.androidquery.AQuery viewFinder = new com.androidquery.AQuery(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			domainName = extras.getString("domainName");
			urlSchema = extras.getString("urlSchema");
			authType = extras.getString("auth_type");
			
			// The stored company name is shown in preference to the domain passed in, which is
			// used only when no company name is stored.
			String domain = AppSettings.getCompanyName();
			if (domain == null) {
				domain = domainName;
			}
			
			viewFinder.id(R.id.proceedDomainInfo)
			.text((CharSequence) getString(R.string.part_of_text, domain));
			
			viewFinder.id(R.id.proceedDomainDetail)
			.text((CharSequence) getString(R.string.domain_proceed_detail_message, domain));
			
			viewFinder.id(R.id.notAPartText)
			.text((CharSequence) getString(R.string.not_part_of_text, domain));
			
			viewFinder.id(R.id.continueProceedWithLogin).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(UIProceedSAML.this, UISAMLLoginScreen.class);
					intent.putExtra("urlScheme", "https://");
					intent.putExtra("domainName", domainName);
					intent.putExtra("auth_type", authType);
					startActivity(intent);
					finish();					
				}
			});
			
			viewFinder.id(R.id.logInUsingTibbrButton)
					.text((CharSequence) getString(R.string.log_in_using_text_button, "tibbr"))
					.clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					boolean isOpenLink = false;
					// The extras are read again from the intent at click time.
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						// The three flags are OR-ed, so any one set to true forwards the full set
						// of extras.
						boolean isSubjectOpenLink = extras.getBoolean("isOpenLink", false);
						boolean isUserContactOpenLink = extras.getBoolean("isOpenSubjectLink", false);
						boolean isOpenSubjectLink = extras.getBoolean("isOpenContactLink", false);
						
						isOpenLink = isSubjectOpenLink || isUserContactOpenLink || isOpenSubjectLink;
					}
					
					Intent intent = new Intent(UIProceedSAML.this, UILoginScreen.class);
					intent.putExtra("isDefaultLogin", true);
					intent.putExtra("domainName", domainName);
					intent.putExtra("urlSchema", urlSchema);
					intent.putExtra("auth_type", authType);
					if (isOpenLink) {
						// Copies every original extra onto the intent, so the link data reaches
						// the login screen.
						intent.putExtras(extras);
					}
					startActivity(intent);
					// finish removes this screen from the back stack, so Back from the login
					// screen does not return here.
					finish();
				}
			});
		} else {
			finish();
		}
	}
}
