package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.request.LoginTask;
import com.tibco.tibbr.android.request.ServerConfigModel;
import com.tibco.tibbr.android.request.ServerReachabilityTask;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import org.json.JSONObject;

/**
 * The login form: server, user name and password. A login runs the server check
 * (ServerReachabilityTask), the feature check (ServerConfigModel) and then LoginTask; those tasks
 * call back into this screen. On success the main screen opens (or, when started for a result,
 * the caller gets RESULT_OK).
 */
public class UILoginScreen extends Activity implements IRequestDelegate {

	/** Polling interval of the notification alarm stored by LoginTask (15 minutes). */
	private static final int NOTIFICATION_INTERVAL = 900000;

	public Context context;
	public EditText serverUrlField;
	EditText userNameField;
	EditText passwordField;
	Button loginButton;
	ProgressBar loadingIndicator;

	private String urlScheme = "https://";
	private String domainName;
	/** 0 = idle, 1 = server check, 2 = feature check, 3 = login */
	private int step;
	private boolean featuresChecked;
	private boolean triedProtocolDetection;
	private boolean trustCertificates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// the login screen a logout started is up: a later logout may start it again
		TibbrUtils.loginActivityStarted = false;

		Bundle extras = getIntent().getExtras();
		// community switch: the community screen signs in with the current token
		if (extras != null && extras.getString("communityGuid") != null) {
			Intent intent = new Intent(this, UICommunitiesRedirectScreen.class);
			intent.putExtra("guid", extras.getString("communityGuid"));
			intent.putExtra("name", extras.getString("communityName"));
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.screen_login);
		serverUrlField = (EditText) findViewById(R.id.serverUrlField);
		userNameField = (EditText) findViewById(R.id.userNameField);
		passwordField = (EditText) findViewById(R.id.passwordField);
		loginButton = (Button) findViewById(R.id.loginButton);
		loadingIndicator = (ProgressBar) findViewById(R.id.loginProgress);

		String server = AppSettings.getDomainName();
		if (extras != null && extras.getString("domainName") != null) {
			server = extras.getString("domainName");
			domainName = server;
			if (extras.getString("urlSchema") != null) {
				urlScheme = extras.getString("urlSchema");
			}
			// UIProceedSAML: the server offers the standard login, the features are known
			featuresChecked = extras.getBoolean("isDefaultLogin", false);
		}
		if (server != null) {
			serverUrlField.setText(server);
		}
		if (AppSettings.getUserNameLoginSetting() != null) {
			userNameField.setText(AppSettings.getUserNameLoginSetting());
		}

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * Checks that no field is empty, then starts the server check (or the login itself when the
	 * server's features are already known).
	 */
	public final void login() {
		String server = serverUrlField.getText().toString().trim();
		String userName = userNameField.getText().toString().trim();
		String password = passwordField.getText().toString();
		if (server.length() == 0 || userName.length() == 0 || password.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.login_empty_fields_error_text), Toast.LENGTH_SHORT).show();
			return;
		}
		if (server.startsWith("http://")) {
			urlScheme = "http://";
		} else if (server.startsWith("https://")) {
			urlScheme = "https://";
		}
		server = server.replace("http://", "").replace("https://", "");
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		if (!server.equals(domainName)) {
			featuresChecked = false;
		}
		domainName = server;
		trustCertificates = false;
		triedProtocolDetection = false;
		showLoading();
		if (featuresChecked) {
			doLogin();
		} else {
			checkServer(false);
		}
	}

	/**
	 * Checks that the server answers (login redirect URL); on success the task calls
	 * showLoginForm.
	 */
	public final void checkServer(boolean skipCertCheck) {
		step = 1;
		ServerReachabilityTask task = new ServerReachabilityTask(this);
		task.delegate = this;
		task.skipCertCheck = skipCertCheck || trustCertificates;
		task.execute(domainName, urlScheme);
	}

	/**
	 * The server accepts the user name and password login: check its features first, then log in.
	 */
	public final void showLoginForm(String scheme) {
		if (step == 0) {
			return;
		}
		if (scheme != null && scheme.length() > 0) {
			urlScheme = scheme;
		}
		if (featuresChecked) {
			doLogin();
		} else {
			requestFeatures(false);
		}
	}

	private void requestFeatures(boolean detectProtocol) {
		step = 2;
		featuresChecked = true;
		ServerConfigModel config = new ServerConfigModel(this);
		config.delegate = this;
		config.isCheckingVersion = true;
		config.urlScheme = urlScheme;
		config.domainName = domainName;
		config.needsProtocol = detectProtocol;
		config.forceCache = trustCertificates;
		config.execute();
	}

	/**
	 * The feature request failed over https: ask which protocol the server uses, once.
	 */
	public final void requestFeaturesOverHttp(boolean trust) {
		trustCertificates = trustCertificates || trust;
		if (triedProtocolDetection) {
			checkServer(trustCertificates);
		} else {
			triedProtocolDetection = true;
			requestFeatures(true);
		}
	}

	private void doLogin() {
		step = 3;
		LoginTask task = new LoginTask(this);
		task.delegate = this;
		task.trustCertificates = trustCertificates;
		task.execute(urlScheme, domainName, userNameField.getText().toString().trim(),
				passwordField.getText().toString(), Integer.valueOf(NOTIFICATION_INTERVAL), Boolean.TRUE, null);
	}

	public final void showCertificateErrorDialog(boolean fromFeatures) {
		hideLoading();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				proceedWithCertificateError();
			}
		});
		builder.setNegativeButton(getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doNotProceedWithCertificate();
			}
		});
		builder.show();
	}

	/** "Yes" on a certificate error: repeat the step that failed, trusting the certificate. */
	public final void proceedWithCertificateError() {
		trustCertificates = true;
		showLoading();
		if (step == 3) {
			doLogin();
		} else if (step == 2) {
			requestFeatures(false);
		} else {
			checkServer(true);
		}
	}

	public final void doNotProceedWithCertificate() {
		step = 0;
		hideLoading();
	}

	private void showLoading() {
		loadingIndicator.setVisibility(View.VISIBLE);
		loginButton.setEnabled(false);
	}

	public final void hideLoading() {
		// the server or feature check ended: the next login checks them again
		if (step == 1 || step == 2) {
			featuresChecked = false;
		}
		loadingIndicator.setVisibility(View.GONE);
		loginButton.setEnabled(true);
	}

	/** LoginTask: the user and token are stored. */
	@Override
	public void onRequestFinished(IURLRequest request) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openMainScreen();
			}
		});
	}

	@Override
	public void onRequestFailed(final Object err, IURLRequest request) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (step < 3) {
					featuresChecked = false;
				}
				step = 0;
				hideLoading();
				// LoginTask passes the request itself when the server answered {"errors":{"error":..}}
				if (err instanceof IURLRequest) {
					try {
						JSONObject body = (JSONObject) ((IURLRequest) err).getResponse().getBody();
						Toast.makeText(context, body.getJSONObject("errors").getString("error"), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void openMainScreen() {
		step = 0;
		if (getCallingActivity() != null) {
			// started for a result (sharing): the caller goes on
			setResult(RESULT_OK);
			finish();
			return;
		}
		Intent intent;
		if (TibbrUtils.isTablet(this)) {
			intent = new Intent(this, TabletMainActivity.class);
		} else {
			intent = new Intent(this, MainActivity.class);
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null && (extras.getBoolean("isOpenLink", false)
				|| extras.getBoolean("isOpenSubjectLink", false) || extras.getBoolean("isOpenContactLink", false))) {
			intent.putExtras(extras);
		}
		startActivity(intent);
		finish();
	}
}
