/*
 * Shows a list of users, passed in through the intent, in a staggered grid on a tablet. The grid
 * sits inside a full-screen gesture overlay. A recognised "swipe" gesture, the close button or the
 * logout broadcast finishes the activity. The adapter loads the first page in onCreate, and the
 * scroll listener asks for the next page once the last item is on screen. A long press flips one
 * tile to show its actions. The ready flag together with peopleView and viewFlipper tracks that
 * one flipped tile, so onReset (also run on every scroll-state change) can flip it back before
 * another tile is flipped.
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
public class OwnersSpecialisedScreen extends Activity implements GestureOverlayView.OnGesturePerformedListener, ViewLongSelectListener, LayoutHolder {

  
  /**
   * True while no tile is flipped to its actions side; onSelectLong sets it false and onReset sets
   * it back to true.
   */
  private boolean ready = true;
  private boolean dismissed = false;

  private GestureLibrary gestureLibrary;
  private GestureOverlayView gestureOverlay;

  private StaggeredGridView gridView;
  private RelativeLayout progressLayout;

  private SpecializedPeopleAdapter adapter;


  /**
   * The tile flipped by the last long press and its flipper, kept so that onReset can animate the
   * same flipper back.
   */
  private View peopleView;
  private CustomViewFlipper viewFlipper;

  private ArrayList<User> people;

  private int subjectId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set the view and the default theme
    this.setTheme(R.style.Theme_Transparent);

    // Wrapping the inflated layout in the overlay lets gestures anywhere on the screen reach
    // onGesturePerformed; the transparent colours keep the drawn strokes invisible.
    this.gestureOverlay = new GestureOverlayView(this);

    View inflatedView = this.getLayoutInflater().inflate(R.layout.view_peoplespecialized_staggered, null);

    Button closeBtn = (Button) inflatedView.findViewById(R.id.closePeopleSpecialisedBtn);
    closeBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        OwnersSpecialisedScreen.this.finish();
      }
    });

    gestureOverlay.addView(inflatedView);
    gestureOverlay.setGestureColor(Color.TRANSPARENT);
    gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
    gestureOverlay.addOnGesturePerformedListener(this);

    // The gesture set comes from a raw resource; if it cannot be loaded, finish() is requested so
    // no swipe can ever be matched.
    this.gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
    if (!this.gestureLibrary.load()) {
      this.finish();
    }

    this.setContentView(gestureOverlay);

    // These lookups work only after setContentView, because the views belong to the overlay's
    // child layout.
    this.progressLayout = (RelativeLayout) this.findViewById(R.id.tabletSeeMoreInProgress);

    this.gridView = (StaggeredGridView) findViewById(R.id.staggeredGridViewSpecialisedView);
    int margin = getResources().getDimensionPixelSize(R.dimen.margin);
    gridView.setItemMargin(margin); // set the GridView margin

    Bundle extras = getIntent().getExtras();

    // Without extras, people stays null and subjectId stays 0, and both are passed to the adapter
    // as they are.
    if (extras != null) {
      people = (ArrayList<User>) extras.getSerializable("key");
      subjectId = extras.getInt("subjectId");
    }

    adapter = new SpecializedPeopleAdapter("OWNERS_SPECIALISED_SCREEN", this, people, this, subjectId, this);
    gridView.setAdapter(adapter);
    gridView.setScrollbarFadingEnabled(true);
    adapter.loadPage(false);
    gridView.setOnScrollListener(new StaggeredGridView.GridScrollListener() {

      @Override
      public void onScrollStateChanged(int visibleItemCount) {
        OwnersSpecialisedScreen.this.onReset();
      }

      @Override
      public void onScroll(int visibleItemCount, int currentPage, int totalItemCount) {
        // Paging needs at least 10 items, a total different from the adapter's index, and the last
        // item visible; for example, total 20 with currentPage 14 and 6 visible gives 14 + 6 = 20,
        // so page loading starts.
        if ((totalItemCount >= 10) && adapter != null) {
          if (totalItemCount != OwnersSpecialisedScreen.this.adapter.index) {
            if (totalItemCount == (currentPage + visibleItemCount)) {
              OwnersSpecialisedScreen.canLoadMore();
              OwnersSpecialisedScreen.this.adapter.loadPage(true);
            }
          }
        }
      }
    });
    
    //Finish this activity upon logout.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
    // With the permission argument, only senders holding APP_BROADCAST_PERMISSION can deliver the
    // logout action; the receiver is removed again in onDestroy.
    this.registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
  }
  
  private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        OwnersSpecialisedScreen.this.finish();
      }
    };
    
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // unregisterReceiver throws if the receiver is not registered; any such exception is swallowed
    // so that destruction completes.
    try{
        this.unregisterReceiver(logoutReceiver);
      }
      catch(Exception e){}
  }
  
  /**
   * LayoutHolder callbacks are answered with fixed values here: no busy indicator is shown, there
   * is no container, and the screen never reports itself empty.
   */
  @Override
  public void setBusy(boolean isBusy) {
  }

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
    // Acts only when a tile is flipped and one has been stored; it animates the stored flipper
    // again and marks the screen ready.
    if (!ready && peopleView != null) {
      ViewAnimations.animate(viewFlipper,
        ViewAnimations.AnimationType.FLIP);
      ready = true;
    }
  }

  public static boolean canLoadMore() {
    // Always reports that no more data is available
    return false;
  }

  @Override
  public void onSelectLong(View view, User u) {
    // Resetting first means at most one tile shows its actions: any flipped tile is turned back,
    // which makes ready true, so the newly pressed tile is flipped below.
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
      // Only predictions scoring above 1.0 and named "swipe" (case ignored) close the screen;
      // weaker or other matches are ignored.
      if (prediction.score > 1.0) {
        if (prediction.name.toString().equalsIgnoreCase("swipe")) {
          this.finish();
        }
      }
    }
  }
}
