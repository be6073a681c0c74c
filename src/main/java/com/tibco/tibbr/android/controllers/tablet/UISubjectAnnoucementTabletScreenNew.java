/*
 * Shows one subject's messages on the tablet in a staggered grid, and loads them only after a
 * network check succeeds. onCreateView reads subjectId from the fragment arguments and subject
 * data from the host SubjectWallActivity. onActivityCreated creates the adapter for a non-zero
 * subjectId, wires scrolling, registers receivers and starts a NetworkCheckTask. onNetworkChecked
 * then either attaches the adapter and loads the first page, or hides the grid and shows the
 * custom message container. Broadcasts for add, share, refresh, delete and SSL alerts become
 * handler messages, and logout finishes the activity. Most receivers live from onActivityCreated
 * to onDestroy, while the SSL alert receiver lives from onResume to onPause.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.helpers.RequestResultHandler;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UISubjectAnnoucementTabletScreenNew extends Fragment implements

        GestureOverlayView.OnGesturePerformedListener, ViewBinder, IActions, IListDelegate, INetChecker,
        IRequestDelegate, ItemClickHandler, LayoutHolder {
    private RequestResultHandler subjectHelper;
    /**
     * Cleared when a page load starts and by clearRefreshing. It is the value that isEmpty
     * returns, and through it isRefreshing too.
     */
    boolean loadMoreArmed;
    /**
     * True while a next-page load runs. It changes only through setBusy, and onScroll checks it to
     * avoid overlapping loads.
     */
    boolean seeMoreInProgress = false;
    private GestureLibrary gestureLibrary;

    private RelativeLayout seeMoreLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout loadingContainer;
    private RelativeLayout customMessageContainer;

    public TextView loadingText;
    private ImageView notificationIcon;
    private Button notificationCountButton;
    private View horizontalBar;
    private RelativeLayout wallLoadingLayout;

    public StaggeredGridView gridView;
    private NetworkCheckTask netCheckTask;

    /**
     * Read from the "subjectId" argument. Bundle.getInt yields 0 when the key is absent, and with
     * 0 no adapter is created.
     */
    private int subjectId;
    private String subjectTitle;
    private String subjectKey;
    private ViewFlipper flipper;
    private boolean canFlip = true;
    private MessageListAdapter adapter;
    TibbrUtils helper;

    private View flippedView = null;
    private int addMessageWhat = 4;
    public static int pendingCount = 0;
    public Context context;
    /**
     * Holds the last count received by notificationCountReceiver.
     */
    private int notificationCount = 0;

    protected int shareMessageWhat = 2;
    public static HashMap messageCache = new HashMap();

    public Message2 selectedMessage;
    /**
     * What-codes in use by the handler: 2 share, 4 add, 34 refresh, 35 SSL alert, 40 delete. A new
     * code must avoid all of these.
     */
    public final int sslAlertWhat = 35;

    private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener() {

        @Override
        public final void onScrollStateChanged(int scrollState) {
            // Any scroll state change closes an open action panel before the grid moves.
            onDismiss();
        }

        @Override
        public final void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Loads more only past five items, when the last visible position equals the count.
            // For example, 12 + 8 = 20 of 20 triggers the load. The spinner is set busy and
            // loadMoreArmed is cleared before loadMessages(true), so repeat callbacks at the
            // bottom skip.
            if (totalItemCount > 5) {
                if (adapter != null) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if (totalItemCount == lastInScreen) {
                        if (!seeMoreInProgress) {
                            setBusy(true);
                            loadMoreArmed = false;
                            adapter.loadMessages(true);
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            android.os.Message message = new android.os.Message();
            message.what = shareMessageWhat;
            int messageId = arg1.getIntExtra("messageId", 0);
            // Besides inserting it, the shared message is stored as selectedMessage, so a
            // following delete broadcast removes that message.
            selectedMessage = (Message2) MessagePostRequest.sharedData.get(messageId);
            message.obj = selectedMessage;
            handler.sendMessage(message);
        }
    };

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Logout ends the whole host activity, not just this fragment.
            getActivity().finish();

        }
    };

    private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // Only signals the handler, which shows the certificate dialog.
            android.os.Message msg = new android.os.Message();
            msg.what = sslAlertWhat;
            handler.sendMessage(msg);

        }
    };

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            android.os.Message message = new android.os.Message();
            // The delete intent carries nothing. The handler removes selectedMessage.
            message.what = 40;
            handler.sendMessage(message);
        }
    };

    private BroadcastReceiver addReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            android.os.Message message = new android.os.Message();
            message.what = addMessageWhat;
            Bundle data = intent.getExtras();
            // The new Message2 arrives whole in the extras under "messageModel".
            message.obj = (Message2) data.get("messageModel");
            handler.sendMessage(message);

        }

    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            android.os.Message message = new android.os.Message();
            message.what = 34;
            handler.sendMessage(message);
        }

    };

    // 34: refresh the wall, 40: delete the selected message
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            if (msg.what == 34) {
                // Refresh only redraws the current data after the 1.5 s timer; it makes no new
                // request here.
                new SubjectReloadTimer().start();
            } else if (msg.what == addMessageWhat) {
                // Add and share both place the message at index 0 so it shows first.
                adapter.setAt(msg.obj, 0);
                adapter.notifyDataSetChanged();
            } else if (msg.what == shareMessageWhat) {
                adapter.setAt(msg.obj, 0);
                adapter.notifyDataSetChanged();
            } else if (msg.what == sslAlertWhat) {
                // Code 35 opens a CertificateErrorDialog on the fragment's context.
                new CertificateErrorDialog(context).show();

            } else if (msg.what == 40) {
                if (selectedMessage != null && adapter != null) {
                    adapter.remove(selectedMessage);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    };

    /**
     * Waits 1500 ms, with ticks every 1000 ms that do nothing, then redraws. Exceptions are caught
     * and printed; for example, when subjectId was 0 the adapter is null and the resulting
     * NullPointerException is only logged.
     */
    private final class SubjectReloadTimer extends CountDownTimer {
        public SubjectReloadTimer() {
            super(1500, 1000);
        }

        @Override
        public void onFinish() {
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onTick(long secondsUntilFinished) {

        }
    }

    private BroadcastReceiver notificationCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // The count button is made visible only while the icon is visible and the count is
            // above 0. The local notificationCount here shadows the field.
            if (notificationIcon.getVisibility() == View.VISIBLE) {
                int notificationCount = arg1.getIntExtra("nCount", 0);
                if (notificationCount > 0) {
                    notificationCountButton.setVisibility(View.VISIBLE);
                }

            }

            // The field is updated and the button text is set on every broadcast, including a
            // count of 0, whether or not the button is visible.
            notificationCount = arg1.getIntExtra("nCount", 0);
            notificationCountButton.setText(notificationCount + "");
        }
    };

    @Override
    public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {

        View view = arg0.inflate(com.tibco.tibbr.android.R.layout.view_subject_wall_message, arg1, false);
        // The fragment must be created with arguments, since getArguments() is dereferenced
        // directly.
        subjectId = getArguments().getInt("subjectId");
        context = getActivity();
        helper = new TibbrUtils(context);
        // the subject and names bindView posts to, from the subject wall that hosts this fragment
        subjectHelper = new RequestResultHandler(handler);
        // The host must be a SubjectWallActivity, or these casts throw. The subject stored in
        // dataStore supplies the scope that bindView uses.
        subjectHelper.dataStore = ((SubjectWallActivity) context).screenHelper.subject;
        subjectKey = ((SubjectWallActivity) context).subjectDisplayName;
        subjectTitle = ((SubjectWallActivity) context).subjectName;
        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public final void onActivityCreated(Bundle arg0) {

        super.onActivityCreated(arg0);

        getView().findViewById(com.tibco.tibbr.android.R.id.tabletScreenTitle);
        getView().findViewById(com.tibco.tibbr.android.R.id.mainlayout);

        seeMoreLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.tabletSubjectSeeMoreInProgress);
        loadingLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.wallLoading);
        loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
        loadingText = (TextView) loadingContainer.findViewById(com.tibco.tibbr.android.R.id.loadingText);
        // Both overlays start hidden. customMessageContainer is raised to the front so that, when
        // the offline branch shows it, it draws above the grid.
        loadingLayout.setVisibility(View.GONE);

        customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        customMessageContainer.bringToFront();
        notificationIcon = (ImageView) getView().findViewById(com.tibco.tibbr.android.R.id.notificationIcon);
        notificationCountButton = (Button) getView().findViewById(com.tibco.tibbr.android.R.id.notificationCountButton);
        horizontalBar = getView().findViewById(com.tibco.tibbr.android.R.id.horizontalBar);
        gridView = (StaggeredGridView) getView().findViewById(com.tibco.tibbr.android.R.id.subjectStaggeredGridView);
        // Uses the same id as loadingLayout, so getContainer hands out the view that was hidden
        // above.
        wallLoadingLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.wallLoading);
        ArrayList<Message2> m = null;
        // With subjectId 0 the adapter stays null. onNetworkChecked then sets a null adapter on
        // the grid and skips loadMessages.
        if (subjectId != 0) {

            m = new ArrayList<Message2>();
            adapter = new MessageListAdapter(context, m, subjectId, this, null);
            adapter.sourceTag = "SUBJECTWALLSCREEN";
        }

        // Marked connected for now. onNetworkChecked overwrites this once the check completes.
        NetworkState.isConnected = true;
        gridView.setScrollbarFadingEnabled(true);
        gridView.setOnScrollListener(scrollListener);
        int margin = getResources().getDimensionPixelSize(com.tibco.tibbr.android.R.dimen.margin);
        gridView.setItemMargin(margin);

        // refresh, add and share register on context, while logout and delete register on
        // getActivity(), which is the same activity object stored in context. onDestroy
        // unregisters all five through context.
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
        intentFilter3.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        getActivity().registerReceiver(logoutReceiver, intentFilter3, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
        getActivity().registerReceiver(deleteReceiver, intentFilter4, AppConstants.APP_BROADCAST_PERMISSION, null);

        // The check runs asynchronously. The grid gets its adapter only when onNetworkChecked is
        // called with the result.
        netCheckTask = new NetworkCheckTask(this, context);
        netCheckTask.execute(new Object[0]);

    }

    @Override
    public final RelativeLayout getContainer() {

        return wallLoadingLayout;
    }

    /**
     * This screen supplies no see-more button, custom message container, list view or footer
     * switcher through these interface methods; each returns null.
     */
    @Override
    public final Button getSeeMoreButton() {
        return null;
    }

    @Override
    public final RelativeLayout getCustomMessageContainer() {

        return null;
    }

    @Override
    public ListView getListView() {

        return null;
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {

        // Finishes the host activity when any prediction named "swipe" (case-insensitive) scores
        // above 1.0. Other gesture names are ignored.
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

        for (Prediction prediction : predictions) {
            if (prediction.score > 1.0f) {
                String action = prediction.name;
                if (action.toString().equalsIgnoreCase("swipe")) {
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so SSL alerts are handled only
        // while the fragment is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tibco.tibbr.android.SSLALERT");
        getActivity().registerReceiver(sslAlertReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        new CertificateErrorDialog(context).show();
    }

    @Override
    public final void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(sslAlertReceiver);

    }

    @Override
    public final void onStop() {
        super.onStop();
        // The async cache clean runs only when the host activity is the root of its task.
        if (getActivity().isTaskRoot()) {
            com.androidquery.util.AQUtility.cleanCacheAsync(getActivity());
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That exception is caught here and only printed.
        try {

            getActivity().unregisterReceiver(notificationCountReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // These four calls are outside any try block, so an exception from one ends onDestroy
        // before the calls that follow it. Only the logout receiver is guarded.
        context.unregisterReceiver(refreshReceiver);
        context.unregisterReceiver(addReceiver);
        context.unregisterReceiver(shareReceiver);
        context.unregisterReceiver(deleteReceiver);
        try {
            context.unregisterReceiver(logoutReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public final ViewSwitcher getFooterSwitcher() {

        return null;
    }

    @Override
    public final boolean isEmpty() {

        return loadMoreArmed;
    }

    @Override
    public final void onNetworkChecked(Object result) {
        // result must be non-null. NETOK attaches the adapter and loads the first page. Any other
        // state marks the app offline, hides the grid and shows the custom message container.
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {

            NetworkState.isConnected = true;
            gridView.setAdapter(adapter);
            if (adapter != null) {
                adapter.loadMessages(false);
            }

        } else {
            NetworkState.isConnected = false;
            gridView.setVisibility(View.GONE);
            customMessageContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestFailed(Object reason, IURLRequest inModel) {

    }

    @Override
    public void onRequestFinished(IURLRequest inModel) {

    }

    @Override
    public final void setBusy(boolean busy) {
        // The spinner is raised to the front so it draws above the grid, and its state is copied
        // into seeMoreInProgress.
        if (busy) {
            seeMoreLayout.setVisibility(View.VISIBLE);
            seeMoreLayout.bringToFront();
        } else {
            seeMoreLayout.setVisibility(View.GONE);
        }
        seeMoreInProgress = busy;

    }

    @Override
    public final void onDismiss() {
        // Flips the single recorded cell back with a hold-in / right-out animation and allows
        // flipping again. It does nothing when no cell is flipped.
        if (!canFlip && flippedView != null) {
            flipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.hold);
            flipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.right_out);
            flipper.showPrevious();
            canFlip = true;
        }
    }

    @Override
    public final void bindView(int position, View selectedView) {

        // Plays a slide-up animation on the tapped view and makes it clickable and focusable. It
        // then opens the tablet message post screen for this subject, using the key, title and
        // scope captured in onCreateView.
        Animation slideAnimation = AnimationUtils.loadAnimation(context, com.tibco.tibbr.android.R.anim.slide_in_up);
        selectedView.startAnimation(slideAnimation);
        selectedView.setClickable(true);
        selectedView.setFocusable(true);
        TibbrUtils.openTabletMessagePost(context, position, subjectKey, subjectTitle, subjectHelper.dataStore.scope, "s",
                false);

    }

    @Override
    public final void clearRefreshing() {
        // Clears the flag that isEmpty and isRefreshing report.
        loadMoreArmed = false;

    }

    @Override
    public final void onItemAction(final View view, final Message2 message, MessageListAdapter adap,
            TextCallback textCallback) {
        // Closes any open panel first, so at most one cell is flipped at a time.
        onDismiss();
        if (canFlip) {
            flippedView = view;
            // The flipper view is cast to CustomViewFlipper, which this layout must provide under
            // tibViewFlipper. Its back panel is then rebuilt with a new AdjustableViews for this
            // message.
            flipper = (CustomViewFlipper) flippedView.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
            RelativeLayout frontView = (RelativeLayout) flippedView.findViewById(com.tibco.tibbr.android.R.id.backActionView);
            frontView.removeAllViews();
            int selectedPostion = AdjustableViews.selectedPosition;
            view.getHeight();
            AdjustableViews backView = new AdjustableViews(context, message, adap, textCallback, this, null);
            frontView.addView(backView);

            // The mirror of onDismiss: the back slides in from the left while the front holds, and
            // canFlip turns false until onDismiss.
            flipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.left_in);
            flipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.hold);
            flipper.showNext();
            canFlip = false;
        }
    }

    /** The list delegate's refresh flag is the same flag as isEmpty of the layout holder. */
    @Override
    public final boolean isRefreshing() {
        return isEmpty();
    }
}
