/*
 * Shows the nearby-subjects screen as a tab host in which each tab displays its own child
 * fragment, and delegates the tab-to-fragment switching to UISubjectTab.TabManager. The lifecycle
 * fixes the order of calls: onCreate builds the manager on the child fragment manager,
 * onCreateView inflates the layout and binds its tab host through setup, and onActivityCreated
 * adjusts the host activity's buttons and adds the tabs. Normally there are map, list and AR view
 * tabs, but only list and AR view when the os.name property is "qnx". onViewStateRestored runs
 * after onActivityCreated, so initialise sees the finished tab list and shows the saved or current
 * tab's fragment. onDestroy clears the manager.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;

/**
 * Page controller for the nearby subjects tabs
 *
 */
@SuppressLint("NewApi")
public class UISubjectNearByMeTab extends Fragment {
    
    /**
     * Bound by tabManager.setup in onCreateView and used in onActivityCreated to add tabs and
     * restore the selected one.
     */
    private TabHost tabHost;
    /**
     * Created in onCreate, which runs before onCreateView, so the manager exists when setup is
     * called.
     */
    private UISubjectTab.TabManager tabManager;
    private Context context;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The layout must contain a view with the platform tabhost id, because setup looks it up
        // in this view.
        View R = inflater.inflate(com.tibco.tibbr.android.R.layout.view_subject_tab, container, false);
        context = getActivity();
        // setup also registers the manager as the tab change listener, so selecting a tab
        // recolours the titles and switches fragments.
        tabHost = tabManager.setup(R);
        return R;
    }


    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragment manager keeps the tab fragments nested in this fragment, and
        // initialise looks them up by tag there.
        tabManager = new UISubjectTab.TabManager(getActivity(), getChildFragmentManager());
    }


    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {

        // Phone and tablet hosts expose different button sets, so each host type is handled in its
        // own branch and other contexts are left alone.
        super.onActivityCreated(savedInstanceState);

        // Making required buttons invisible and/or visible

        if (context instanceof MainActivity) {

            ((MainActivity) context).actionButton.setVisibility(View.GONE);
            ((MainActivity) context).resetActionBar();
            ((MainActivity) context).secondaryButton.setVisibility(View.GONE);
            ((MainActivity) context).nearByMeButton.setVisibility(View.VISIBLE);
            ((MainActivity) context).optionsButton.setVisibility(View.GONE);
            ((MainActivity) context).subjectMenuButton.setVisibility(View.GONE);

            ((MainActivity) context).nearByMeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((MainActivity) context).onNearByMeButtonClick();
                }
            });

        } else if (context instanceof TabletMainActivity) {

            ((TabletMainActivity) context).actionButton.setVisibility(View.GONE);
            ((TabletMainActivity) context).secondaryButton.setVisibility(View.GONE);
            ((TabletMainActivity) context).nearByMeButton.setVisibility(View.VISIBLE);
            ((TabletMainActivity) context).optionsButton.setVisibility(View.GONE);
            ((TabletMainActivity) context).extraButton.setVisibility(View.GONE);

            ((TabletMainActivity) context).nearByMeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((TabletMainActivity) context).onNearByMeButtonClick();
                }
            });
        }

        // Draws the vertical_line drawable between neighbouring tab indicators.
        tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        tabHost.getTabWidget().setDividerDrawable(
                ContextCompat.getDrawable(context, com.tibco.tibbr.android.R.drawable.vertical_line));

        // On "qnx" the map tab is left out and the list tab uses the left-edge indicator layout,
        // so the two remaining tabs still fill the left and right indicator shapes.
        if (!System.getProperty("os.name").equals("qnx")) {

            // creating tabs by specifying the tag of the tab ,indicator,
            // anchor class
            View leftView = LayoutInflater.from(getActivity()).inflate(
                    com.tibco.tibbr.android.R.layout.view_left_tab, null);
            TextView leftTabTitle = (TextView) leftView
                    .findViewById(com.tibco.tibbr.android.R.id.tabTitle);
            leftTabTitle.setText(context.getResources().getString(
                    com.tibco.tibbr.android.R.string.map_text));

            // The localized title string doubles as the tab tag, and that tag is what saveState
            // stores and setCurrentTabByTag matches on restore.
            tabManager.addTab(tabHost.newTabSpec(
                    context.getResources().getString(com.tibco.tibbr.android.R.string.map_text))
                    .setIndicator(leftView), UISubjectNearByMeMapTab.class);

            View centerView = LayoutInflater.from(getActivity()).inflate(
                    com.tibco.tibbr.android.R.layout.view_center_tab, null);
            TextView centerTabTitle = (TextView) centerView
                    .findViewById(com.tibco.tibbr.android.R.id.tabTitle);
            centerTabTitle.setText(context.getResources().getString(
                    com.tibco.tibbr.android.R.string.list_text));

            tabManager.addTab(tabHost.newTabSpec(
                    context.getResources().getString(com.tibco.tibbr.android.R.string.list_text))
                    .setIndicator(centerView),
                    UISubjectNearByMeListTab.class);

            View rightView = LayoutInflater.from(getActivity()).inflate(
                    com.tibco.tibbr.android.R.layout.view_right_tab, null);
            TextView rightTabTitle = (TextView) rightView
                    .findViewById(com.tibco.tibbr.android.R.id.tabTitle);
            rightTabTitle.setText(context.getResources().getString(
                    com.tibco.tibbr.android.R.string.arview_text));

            tabManager.addTab(tabHost.newTabSpec(
                    context.getResources().getString(com.tibco.tibbr.android.R.string.arview_text))
                    .setIndicator(rightView),
                    UISubjectNearByMeARViewTab.class);

        } else {

            // creating tabs by specifying the tag of the tab ,indicator,
            // anchor class
            View centerView = LayoutInflater.from(getActivity()).inflate(
                    com.tibco.tibbr.android.R.layout.view_left_tab, null);
            TextView centerTabTitle = (TextView) centerView
                    .findViewById(com.tibco.tibbr.android.R.id.tabTitle);
            centerTabTitle.setText(context.getResources().getString(
                    com.tibco.tibbr.android.R.string.list_text));

            tabManager.addTab(tabHost.newTabSpec(
                    context.getResources().getString(com.tibco.tibbr.android.R.string.list_text))
                    .setIndicator(centerView),
                    UISubjectNearByMeListTab.class);

            View rightView = LayoutInflater.from(getActivity()).inflate(
                    com.tibco.tibbr.android.R.layout.view_right_tab, null);
            TextView rightTabTitle = (TextView) rightView
                    .findViewById(com.tibco.tibbr.android.R.id.tabTitle);
            rightTabTitle.setText(context.getResources().getString(
                    com.tibco.tibbr.android.R.string.arview_text));

            tabManager.addTab(tabHost.newTabSpec(
                    context.getResources().getString(com.tibco.tibbr.android.R.string.arview_text))
                    .setIndicator(rightView),
                    UISubjectNearByMeARViewTab.class);
        }

        // Reselects the tab whose tag TabManager.saveState stored under "tab".
        if (savedInstanceState != null) {

            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }


    @Override
    public final void onDestroy() {

        super.onDestroy();
        // clear remembers the current tag and then drops the tab host and tab list, so a later
        // setup on this manager does not throw.
        tabManager.clear();
    }


    @Override
    public final void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        // Stores the current tab tag under "tab", or the tag that clear remembered once the tab
        // host is gone.
        tabManager.saveState(outState);
    }


    @Override
    public final void onViewStateRestored(final Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
        // Runs after the tabs are added, so initialise can rebind each restored fragment to its
        // tab by tag.
        tabManager.initialise(savedInstanceState);
    }

}
