/*
 * Shows starred messages in a staggered grid on the tablet, loading them page by page through a
 * MessageListAdapter and updating the list when app-wide broadcasts arrive. onActivityCreated
 * builds the adapter, starts the first load and registers four receivers, and onDestroy
 * unregisters them. Each receiver only posts a numbered message to the Handler, which edits or
 * redraws the adapter. Scrolling to the last item asks for the next page, and setBusy keeps those
 * requests from overlapping. onItemAction and onDismiss flip one grid cell at a time to an action
 * panel, tracked through canFlip, flippedView and flipper.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIStarredMessagesTabletScreen extends Fragment implements ItemClickHandler, LayoutHolder {
    StaggeredGridView gridView;
    private MessageListAdapter adapter;
    /**
     * True while a next-page load is running. It changes only through setBusy, and onScroll reads
     * it so that repeated scroll callbacks at the bottom do not start overlapping loads.
     */
    boolean seeMoreInProgress = false;
    private TibbrUtils helper;
    private RelativeLayout seeMoreLayout;
    private RelativeLayout loadingLayout;
    private ViewFlipper flipper;
    private boolean isLoading;
    /**
     * The what-code the add receiver sends and the handler tests. It must stay different from 2
     * (share), 34 (refresh) and 40 (delete).
     */
    private int addMessageWhat = 4;
    Context context;
    /**
     * False while one cell shows its back action panel. Together with flippedView and flipper it
     * records that one cell, so onDismiss knows what to flip back.
     */
    private boolean canFlip = true;
    private View flippedView = null;
    public static HashMap messageCache = new HashMap();
    /**
     * The delete broadcast removes this message from the adapter. The handler does nothing while
     * it is null.
     */
    Message2 selectedMessage;

    private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener() {

        @Override
        public final void onScrollStateChanged(int scrollState) {
            // Every scroll state change first closes an open action panel, so a flipped cell does
            // not stay flipped while the grid moves.
            onDismiss();
            switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:

                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                break;
            // This branch casts context to TabletMainActivity, so this fragment must be hosted by
            // that activity.
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                // if open arcMenu, close it
                if (((TabletMainActivity) context).arcMenuContainer.getVisibility() == View.VISIBLE) {
                    ((TabletMainActivity) context).refreshLayout();
                }
                break;
            default:
                break;
            }
        }

        @Override
        public final void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads more only when the list holds more than five items and the last visible
            // position reaches the item count. For example, first 10 + visible 6 = total 16
            // triggers loadMessages(true). With a total of 5, nothing happens even at the very
            // end.
            if (totalItemCount > 5) {
                if (adapter != null) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if (totalItemCount == lastInScreen) {
                        if (!seeMoreInProgress) {
                            // setBusy(true) runs before the load, so the next onScroll call, which
                            // fires again while the bottom stays in view, sees seeMoreInProgress
                            // and skips.
                            setBusy(true);
                            adapter.loadMessages(true);
                        }
                    }
                }
            }
        }
    };

    protected int shareMessageWhat = 2;

    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // The share intent carries only an int id under "messageId", with 0 when it is absent.
            // The Message2 itself is looked up in the static MessagePostRequest.sharedData map.
            android.os.Message message = new android.os.Message();
            message.what = shareMessageWhat;
            int messageId = arg1.getIntExtra("messageId", 0);
            message.obj = (Message2) MessagePostRequest.sharedData.get(messageId);
            handler.sendMessage(message);
        }
    };

    private BroadcastReceiver addReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // The add intent carries the whole Message2 in its extras under "messageModel". It is
            // passed on as the handler message's obj.
            android.os.Message message = new android.os.Message();
            message.what = addMessageWhat;
            Bundle data = arg1.getExtras();
            message.obj = (Message2) data.get("messageModel");
            handler.sendMessage(message);

        }

    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            android.os.Message message = new android.os.Message();
            // Code 34 makes the handler start a ReloadTimer.
            message.what = 34;
            handler.sendMessage(message);
        }

    };

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            android.os.Message message = new android.os.Message();
            // The delete intent carries no message. The handler removes whatever selectedMessage
            // holds at that time.
            message.what = 40;
            handler.sendMessage(message);
        }
    };

    // 34: refresh the wall, 40: delete the selected message
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            if (msg.what == 34) {
                // A refresh does not fetch from the server here. It waits for the 1.5 s timer and
                // then redraws the adapter's current data.
                new ReloadTimer().start();
            } else if (msg.what == addMessageWhat) {
                // Add and share both put the message at position 0 so it shows first, then redraw
                // the grid.
                adapter.setAt(msg.obj, 0);
                adapter.notifyDataSetChanged();
            } else if (msg.what == shareMessageWhat) {
                adapter.setAt(msg.obj, 0);
                adapter.notifyDataSetChanged();
            } else if (msg.what == 40) {
                if (selectedMessage != null && adapter != null) {
                    adapter.remove(selectedMessage);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
        // Only inflates the layout and keeps the activity as context and in a TibbrUtils helper.
        // Views are looked up in onActivityCreated, once getView() returns this inflated view.
        View view = arg0.inflate(com.tibco.tibbr.android.R.layout.tablet_show_messages, arg1, false);
        context = getActivity();
        helper = new TibbrUtils(context);
        return view;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        gridView = (StaggeredGridView) getView().findViewById(com.tibco.tibbr.android.R.id.staggeredGridView);
        loadingLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.wallLoading);
        seeMoreLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
        ((TabletMainActivity) context).titleBarLayout.setVisibility(View.VISIBLE);
        int margin = getResources().getDimensionPixelSize(com.tibco.tibbr.android.R.dimen.margin);
        gridView.setItemMargin(margin);
        ArrayList<Message2> m = new ArrayList<Message2>();
        // The adapter starts with an empty list. This fragment is passed as both trailing
        // arguments, since it implements both ItemClickHandler and LayoutHolder.
        adapter = new MessageListAdapter(context, m, -1, -1, this, this);
        adapter.setNotifyOnChange(true);
        // These fields are set before the loadMessages(false) call below, so the first request
        // already has them.
        adapter.listType = "TIBBR_MESSAGES";
        adapter.filterType = -911;
        adapter.sourceTag = "STARREDMESSAGES";
        gridView.setAdapter(adapter);
        // false asks for the first page. onScroll passes true for later pages.
        adapter.loadMessages(false);
        NetworkState.isConnected = true;
        gridView.setScrollbarFadingEnabled(true);
        gridView.setOnScrollListener(scrollListener);

        String starredTitle = context.getResources().getString(com.tibco.tibbr.android.R.string.starred_post_menu_title);
        // The current URL setting is given the localized title of the starred-posts menu.
        AppSettings.setCurrentUrl(starredTitle);

        // Each receiver is registered on the activity context with
        // AppConstants.APP_BROADCAST_PERMISSION, so only senders holding that permission reach it.
        // The refresh action string names another wall fragment, but the same broadcast also
        // refreshes this screen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        context.registerReceiver(refreshReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.tibco.tibbr.android.addPostMessageModel");
        context.registerReceiver(addReceiver, intentFilter1, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.tibco.tibbr.android.sharePostMessageModel");
        context.registerReceiver(shareReceiver, intentFilter2, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
        context.registerReceiver(deleteReceiver, intentFilter3, AppConstants.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // One try block covers all four unregister calls. An exception from any call skips the
        // calls after it and is only printed.
        try {

            context.unregisterReceiver(refreshReceiver);
            context.unregisterReceiver(addReceiver);
            context.unregisterReceiver(shareReceiver);
            context.unregisterReceiver(deleteReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public final void setBusy(boolean busy) {
        // Shows or hides the see-more spinner and copies the state into seeMoreInProgress, which
        // onScroll checks.
        if (busy) {
            seeMoreLayout.setVisibility(View.VISIBLE);
        } else {
            seeMoreLayout.setVisibility(View.GONE);
        }
        seeMoreInProgress = busy;

    }

    @Override
    public void onDismiss() {
        // Flips the recorded cell back to its front with a hold-in / right-out animation and
        // allows flipping again. It does nothing when no cell is flipped.
        if (!canFlip && flippedView != null) {
            flipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.hold);
            flipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.right_out);
            flipper.showPrevious();
            canFlip = true;
        }
    }

    @Override
    public final void onItemAction(final View view, final Message2 message, MessageListAdapter adap, TextCallback textCallback) {
        // Any previously flipped cell is closed first, so canFlip is true again and at most one
        // cell shows its actions at a time.
        onDismiss();
        if (canFlip) {
            flippedView = view;
            // The back panel is rebuilt on each flip: old children are removed and a new
            // AdjustableViews for this message is added.
            flipper = (ViewFlipper) flippedView.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
            RelativeLayout frontView = (RelativeLayout) flippedView.findViewById(com.tibco.tibbr.android.R.id.backActionView);
            frontView.removeAllViews();
            int selectedPostion = AdjustableViews.selectedPosition;
            view.getHeight();
            AdjustableViews backView = new AdjustableViews(context, message, adap, textCallback, this, null);
            frontView.addView(backView);

            // The mirror of onDismiss: the back panel slides in from the left while the front
            // holds, and showNext reveals it.
            flipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.left_in);
            flipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.hold);
            flipper.showNext();
            canFlip = false;
        }
    }

    @Override
    public final RelativeLayout getContainer() {

        // The adapter can reach the wall loading layout through this LayoutHolder method.
        return loadingLayout;
    }

    @Override
    public final boolean isEmpty() {
        return isLoading;
    }

    /**
     * A 1500 ms countdown with 1000 ms ticks that do nothing. onFinish redraws the grid, so a
     * refresh broadcast takes effect about 1.5 s later. Every refresh starts its own timer.
     */
    private final class ReloadTimer extends CountDownTimer {
        public ReloadTimer() {
            super(1500, 1000);
        }

        @Override
        public void onFinish() {
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onTick(long secondsUntilFinished) {

        }
    }

}
