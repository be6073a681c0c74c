/*
 * Phone version of the owners list. It shows the users passed in the intent extras ("key", with
 * "subjectId") in a ListActivity through a PeopleListAdapter. Tapping a row opens that user's
 * wall. The close button and the logout broadcast both finish the activity. As IListDelegate it
 * reports a loading flag, which clearRefreshing resets; as Retryable it clears its refreshing
 * flag.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.PeopleListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppConstants;

import java.util.ArrayList;

public class OwnersSpecialisedScreenPhone extends ListActivity implements IListDelegate, Retryable {

  /**
   * loading is what isRefreshing reports to the adapter; refreshing is only touched by onRetry.
   */
  private boolean loading = false;
  private boolean refreshing = false;

  private ListView listView;
  private PeopleListAdapter adapter;


  private User selectedPerson;
  private ArrayList<User> people = new ArrayList<User>();
  private Context context = null;

  private Button seeMoreButton;
  private ViewSwitcher footerSwitcher;
  private RelativeLayout progressLayout;

  private int subjectId;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.context = this;

    // Set the view and the default theme
    this.setTheme(R.style.Theme_Transparent);

    View inflatedView = this.getLayoutInflater().inflate(R.layout.view_peoplespecialized_phone, null);

    Button closeBtn = (Button) inflatedView.findViewById(R.id.closePeopleSpecialisedBtn);
    closeBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        OwnersSpecialisedScreenPhone.this.finish();
      }
    });

    this.setContentView(inflatedView);

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // Without extras the list stays the empty one created at the field and subjectId stays 0.
      people = (ArrayList<User>) extras.getSerializable("key");
      subjectId = extras.getInt("subjectId");
    }


    listView = getListView();

    // The adapter gets this activity twice, as its list delegate and as its retry target, and
    // starts loading before it is attached with setListAdapter.
    adapter = new PeopleListAdapter(this, people, "not valid", subjectId, 0, this, this);
    adapter.loadData(false);
    listView.setOnItemClickListener(itemClickListener);
    this.setListAdapter(adapter);

    //Finish this activity upon logout; unregistered in onDestroy.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
    // Only senders holding APP_BROADCAST_PERMISSION can deliver the logout action.
    this.registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
  }
  
  private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        OwnersSpecialisedScreenPhone.this.finish();
      }
    };
    
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    try{
        // Any exception from unregistering, such as the receiver not being registered, is ignored
        // so destruction completes.
        this.unregisterReceiver(logoutReceiver);
      }
      catch(Exception e){}
  }

  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
      // The row's item is cast to User; a null item opens nothing.
      OwnersSpecialisedScreenPhone.this.selectedPerson = (User) parent.getAdapter().getItem(position);

      // launching user wall screen
      if (OwnersSpecialisedScreenPhone.this.selectedPerson != null) {
        // The wall screen gets the user's id and full name, plus a flag saying it was opened from
        // the people menu.
        Intent intent = new Intent(OwnersSpecialisedScreenPhone.this.context, UIUserWallScreenPager.class);
        intent.putExtra("userId", OwnersSpecialisedScreenPhone.this.selectedPerson.id);
        intent.putExtra("userName", OwnersSpecialisedScreenPhone.this.selectedPerson.fullName);
        intent.putExtra("isFromPeopleMenu", true );

        OwnersSpecialisedScreenPhone.this.context.startActivity(intent);
      }
    }
  };

  @Override
  public Button getSeeMoreButton() {
    return seeMoreButton;
  }

  @Override
  public ViewSwitcher getFooterSwitcher() {
    return footerSwitcher;
  }

  @Override
  public boolean isRefreshing() {
    return loading;
  }

  @Override
  public void clearRefreshing() {
    loading = false;

  }

  @Override
  public RelativeLayout getCustomMessageContainer() {
    return progressLayout;
  }

  /**
   * Only clears the refreshing flag; it starts no reload itself.
   */
  @Override
  public void onRetry() {
    refreshing = false;
  }


}
