/*
 * Fetches the subjects located near the device's current position and hands them to the AR view.
 * After the view is built, onActivityCreated shows the host activity's loading overlay and calls
 * requestSubjects, which sends a tagged request with this fragment as its delegate. The request
 * callbacks only post a message to messageHandler, so parsing and all screen changes happen in
 * handleMessage. A success becomes a list of maps opened in the AR view, a certificate failure
 * asks the user to retry or log out, and any other failure opens UIARView with an empty list.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.ActivityMessageRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UISubjectNearByMeARViewTab extends Fragment implements IRequestDelegate {

	/**
	 * Message codes shared by the request callbacks and messageHandler; the certificate case uses
	 * the literal 101 instead.
	 */
	private int MSG_SUBJECTS_LOADED = 1;
	private int MSG_REQUEST_FAILED = 2;

	TibbrUtils utils;
	Context context;
	private RelativeLayout loadingOverlay;
	private RelativeLayout loadingContainer;

	private RelativeLayout titleLayout;
	private LocationHelper locationHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_no_header, container, false);
		context = getActivity();
		utils = new TibbrUtils(context);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		locationHelper = LocationHelper.getInstance(context);
		loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer.setVisibility(View.GONE);
		titleLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.listviewTitlelayout);
		titleLayout.setVisibility(View.GONE);

		final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		// Setting the colors for swipe animation
		swipeContainer.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);
		// Pull-to-refresh does not reload anything in this tab; it only stops the spinner 6000 ms
		// later.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Stop the animation after a delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeContainer.setRefreshing(false);
					}
				}, 6000);
			}
		});

		// Only these two host activities supply an overlay; under any other host loadingOverlay
		// stays null, and requestSubjects and messageHandler skip it.
		if (context instanceof MainActivity) {
			loadingOverlay = ((MainActivity)context).showLoading();
		} else if (context instanceof TabletMainActivity) {
			loadingOverlay = ((TabletMainActivity)context).showLoading();
		}
		// The first load bypasses the cache; only the retry chosen in the certificate dialog
		// passes true.
		requestSubjects(false);
	}

	private void requestSubjects(boolean useCache) {
		if (loadingOverlay != null) {
			loadingOverlay.setVisibility(View.VISIBLE);
			loadingOverlay.bringToFront();
		}

		// Do webservice call here
		ActivityMessageRequest request = new ActivityMessageRequest(context);
		request.useCache = useCache;
		request.delegate = this;
		// onRequestFinished and onRequestFailed use this tag to recognise the response as
		// belonging to this request.
		request.requestTag = "SUBJECTNEARBYREQUEST";
		// The current position is read from LocationHelper at call time, so a retry uses whatever
		// position it holds then; the map tab builds the same URL with 15 where this passes 999.
		String url = ApiUrls.buildSubjectSearchGeoUrl(AppSettings.getLoggedInUserId(), 1, 999, String.valueOf(locationHelper.latitude), String.valueOf(locationHelper.longitude));
		request.execute(TibbrUtils.buildFullUrl(url));
	}

	/**
	 * Created without a Looper argument, the Handler binds to the thread that constructs the
	 * fragment, so the dialog and activity launches below run there, whichever thread delivers the
	 * request callbacks.
	 */
	@SuppressLint("HandlerLeak") private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Disabling the loading screen if it is visible
			if (loadingOverlay != null) {
				loadingOverlay.setVisibility(View.GONE);
			}

			// A fresh list is built for each message and dropped at the end, so nearSubjects is
			// non-null only while a message is being handled.
			if (message.what == MSG_SUBJECTS_LOADED) {
				nearSubjects = new ArrayList<HashMap<String, Object>>();
				JSONObject obj = (JSONObject) message.obj;

				try {
					JSONArray jsonArray = obj.getJSONArray("items");
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {

						HashMap<String, Object> nearByMeSubject = new HashMap<String, Object>();

						Subject2 item = new Subject2(jsonArray.getJSONObject(i));
						// Subjects without a geoLocation cannot be placed and are skipped, so the
						// list can be shorter than items: five items with two lacking a location
						// give three entries.
						if (item.geoLocation != null) {

							nearByMeSubject.put("lat", item.geoLocation.latitude);
							nearByMeSubject.put("long", item.geoLocation.longitude);
							nearByMeSubject.put("id", item.id);
							nearByMeSubject.put("subname", item.getDisplayOrName());
							nearByMeSubject.put("imageURL", TibbrUtils.extractUrlField(item.subjectImageUrl, 3));
							nearSubjects.add(nearByMeSubject);
						}
					}
				} catch (Exception e) {
					// A parse failure keeps the entries collected so far and still falls through
					// to opening the AR view.
					e.printStackTrace();
				}
				//call ar here
				TibbrUtils.openArView(context, locationHelper.latitude, locationHelper.longitude, new ArrayList<HashMap<String, Object>>(nearSubjects));
				// After the AR view opens, the host activity is told to show its nearby screen;
				// other hosts skip this step.
				if (context instanceof MainActivity) {
					((MainActivity)context).callSubjectNearByMeScreen();
				} else if (context instanceof TabletMainActivity) {
					((TabletMainActivity)context).showSubjectNearByMe();
				}
				// The AR view was given a separate copy of the list, so clearing and nulling
				// nearSubjects here leaves that copy's entries in place.
				nearSubjects.clear();
				nearSubjects = null;
			} else if (message.what == MSG_REQUEST_FAILED) {

				// On failure the AR view still opens, positioned on the current location but with
				// an empty subject list.
				nearSubjects = new ArrayList<HashMap<String, Object>>();
				//call ar here

				Intent intent = new Intent(context, UIARView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("currentLat", locationHelper.latitude);
				intent.putExtra("currentLong", locationHelper.longitude);
				intent.putExtra("subjectNearList", nearSubjects);
				startActivity(intent);
				nearSubjects.clear();
				nearSubjects = null;
			} else if (message.what == 101) {
				// Server certificate error: ask whether to retry the request
				try {
					// Non-cancelable, so the user must choose: Yes repeats the request with the
					// cache enabled, No logs out.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle(context.getResources().getString(com.tibco.tibbr.android.R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getResources().getString(com.tibco.tibbr.android.R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(context.getResources().getString(com.tibco.tibbr.android.R.string.yes_button),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestSubjects(true);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(context.getResources().getString(com.tibco.tibbr.android.R.string.no_text_button),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private ArrayList<HashMap<String, Object>> nearSubjects;

	@Override
	public void onRequestFinished(IURLRequest request) {
		// Responses with any other tag are ignored; the body is passed on as a JSONObject whose
		// items array handleMessage reads.
		if (request.getRequestTag().equalsIgnoreCase("SUBJECTNEARBYREQUEST")) {
			IResponse response = request.getResponse();
			Message message = new Message();
			JSONObject object = ((JSONObject) response.getBody());
			message.what = MSG_SUBJECTS_LOADED;
			message.obj = object;
			messageHandler.sendMessage(message);
		}
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		// The certificate branch needs a non-null error whose message contains No peer certificate
		// and an exact tag match; every other failure whose tag contains the request tag,
		// including one with a null error, is reported as MSG_REQUEST_FAILED.
		if (error != null && request != null && request.getRequestTag() != null && ((Exception)error) != null && ((Exception)error).getMessage() != null && ((Exception)error).getMessage().contains("No peer certificate") && request.getRequestTag().equals("SUBJECTNEARBYREQUEST")) {
			//Send message to handle bad certificate issue.
			messageHandler.sendEmptyMessage(101);
		} else if (request != null && request.getRequestTag() != null && request.getRequestTag().contains("SUBJECTNEARBYREQUEST")) {
			messageHandler.sendEmptyMessage(MSG_REQUEST_FAILED);
		}
	}
}
