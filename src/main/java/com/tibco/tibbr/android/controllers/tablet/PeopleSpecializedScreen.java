/*
 * Tablet activity that shows people in a staggered grid inside a full-screen gesture overlay. A
 * "swipe" gesture, the close button or the logout broadcast finishes it. The "controller" extra
 * decides the starting data: null uses the user list from the extras, anything else starts the
 * adapter from an empty list. Paging is driven by onScroll and guarded by loadingMore, which
 * setBusy sets together with the progress layout's visibility. Long presses flip one tile at a
 * time to its actions, tracked by ready, peopleView and viewFlipper; onReset flips the tile back
 * and runs on every scroll-state change.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.SpecializedPeopleAdapter;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewLongSelectListener;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.PeopleActionsHelper;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.ui.ViewAnimations;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Specialised screen activity used to display people category on a Tablet.
 *
 */
public class PeopleSpecializedScreen extends Activity implements GestureOverlayView.OnGesturePerformedListener, ViewLongSelectListener, LayoutHolder {
  /**
   * Passed both as the adapter's first argument and as the choice between the extras list and an
   * empty starting list.
   */
  private String controller;

  /**
   * True while no tile is flipped; onSelectLong clears it and onReset restores it.
   */
  private boolean ready = true;

  private GestureLibrary gestureLibrary;
  private GestureOverlayView gestureOverlay;

  private StaggeredGridView gridView;
  private RelativeLayout progressLayout;

  private SpecializedPeopleAdapter adapter;

  private View peopleView;
  private CustomViewFlipper viewFlipper;

  private ArrayList<User> people;

  private int subjectId;

  /**
   * True from the moment a next-page request starts until setBusy(false) is called; while true,
   * onScroll starts no further request.
   */
  boolean loadingMore = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set the view and the default theme
    setTheme(R.style.Theme_Transparent);

    // Wrapping the layout in the overlay lets gestures anywhere on the screen reach
    // onGesturePerformed.
    this.gestureOverlay = new GestureOverlayView(this);

    View inflatedView = this.getLayoutInflater().inflate(R.layout.view_peoplespecialized_staggered, null);

    Button closeBtn = (Button) inflatedView.findViewById(R.id.closePeopleSpecialisedBtn);
    closeBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        PeopleSpecializedScreen.this.finish();
      }
    });

    gestureOverlay.addView(inflatedView);
    gestureOverlay.setGestureColor(Color.TRANSPARENT);
    gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
    gestureOverlay.addOnGesturePerformedListener(this);

    // If the raw gesture resource cannot be loaded, finish() is requested.
    this.gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
    if (!this.gestureLibrary.load()) {
      this.finish();
    }

    this.setContentView(gestureOverlay);

    this.progressLayout = (RelativeLayout) this.findViewById(R.id.tabletSeeMoreInProgress);

    gridView = (StaggeredGridView) findViewById(R.id.staggeredGridViewSpecialisedView);
    int margin = getResources().getDimensionPixelSize(R.dimen.margin);
    gridView.setItemMargin(margin); // set the GridView margin

    Bundle extras = getIntent().getExtras();
    controller = getIntent().getExtras().getString("controller");
    if (extras != null) {
      people = (ArrayList<User>) extras.getSerializable("key");
      subjectId = extras.getInt("subjectId");
    }

    // A null controller means the adapter starts from the list passed in the extras.
    if(controller== null){
    	adapter = new SpecializedPeopleAdapter(controller,this, people, this, subjectId, this);
        gridView.setAdapter(adapter);
        gridView.setScrollbarFadingEnabled(true);
      adapter.loadPage(false);
    } else{
    	// Any other controller gives the adapter a fresh empty list, and loadPage(false) is called
    	// on it right away.
    	ArrayList <User> dummyData = new ArrayList <User>();
        adapter = new SpecializedPeopleAdapter(controller,this, dummyData, this, subjectId, this);
        gridView.setAdapter(adapter);
        gridView.setScrollbarFadingEnabled(true);
      adapter.loadPage(false);
    }
    
    gridView.setOnScrollListener(new StaggeredGridView.GridScrollListener() {

      @Override
      public void onScrollStateChanged(int first) {
        PeopleSpecializedScreen.this.onReset();

      }

      @Override
      public void onScroll(int visCount, int first, int total) {
        // A request starts only with at least 10 items, a total unlike the adapter's index, and
        // the last item visible; for example, visCount 5, first 25 and total 30 give 25 + 5 = 30,
        // so a page is requested if none is pending.
        if ((total >= 10) && adapter != null) {
          if (total != PeopleSpecializedScreen.this.adapter.index) {
            if (total == (first + visCount)) {
              if (!loadingMore) {
                // Setting busy before loadPage shows the progress layout and blocks repeat
                // requests from the scroll events that keep arriving.
                PeopleSpecializedScreen.this.setBusy(true);
                PeopleSpecializedScreen.this.adapter.loadPage(true);
              }
            }
          }
        }
      }
    });
    
    //Finish this activity upon logout.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
    // Only senders holding APP_BROADCAST_PERMISSION can deliver the logout action; the receiver is
    // removed in onDestroy.
    this.registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
  }
  
  private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
	@Override
  	public void onReceive(Context context, Intent intent) {
		PeopleSpecializedScreen.this.finish();
	}
  };
  	
  @Override
  protected void onDestroy() {
  	super.onDestroy();
   
  	try{
		// A failed unregister, such as for a receiver never registered, only prints its stack
		// trace.
		this.unregisterReceiver(logoutReceiver);
	  }
	  catch(Exception e){
		  e.printStackTrace();
	  }
  }
  
  @Override
  public void setBusy(boolean isBusy) {
    // Shows the progress layout while busy and hides it otherwise, then records the state that
    // onScroll checks.
    if (isBusy) {
      this.progressLayout.setVisibility(View.VISIBLE);
    } else {
      this.progressLayout.setVisibility(View.GONE);
    }
    loadingMore = isBusy;

  }

  /**
   * The container and emptiness callbacks answer with fixed values: no container and never empty.
   */
  @Override
  public RelativeLayout getContainer() {
    return null;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public void onReset() {
    // Only when a tile is flipped and stored: it animates that tile's flipper again and marks the
    // screen ready.
    if (!ready && peopleView != null) {
      ViewAnimations.animate(viewFlipper,
        ViewAnimations.AnimationType.FLIP);
      ready = true;
    }
  }

  @Override
  public void onSelectLong(View view, User u) {
    // Resetting first turns back any flipped tile, so ready becomes true and the pressed tile is
    // flipped next, which keeps at most one tile flipped.
    this.onReset();

    if (ready) {
      peopleView = view;
      this.viewFlipper = (CustomViewFlipper) this.peopleView.findViewById(R.id.peopleSpecializedViewFlipper);
      PeopleActionsHelper peopleActionsHelper = new PeopleActionsHelper(this, u, view);
      peopleActionsHelper.bindClickListeners();
      ViewAnimations.animate(this.viewFlipper, ViewAnimations.AnimationType.FLIP);
      ready = false;
    }

  }

  @Override
  public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
    ArrayList<Prediction> predictions = this.gestureLibrary.recognize(gesture);

    for (Prediction prediction : predictions) {
      // Only predictions scoring above 1.0 and named "swipe" (case ignored) close the screen.
      if (prediction.score > 1.0) {
        if (prediction.name.toString().equalsIgnoreCase("swipe")) {
          this.finish();
        }
      }
    }
  }
}
