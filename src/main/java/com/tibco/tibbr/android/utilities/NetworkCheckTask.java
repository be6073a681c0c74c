package com.tibco.tibbr.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.INetChecker;

/**
 * Accepts a listener to which the asynchronously prepared object is sent back
 * 
 *
 */
@SuppressWarnings("rawtypes")
public final class NetworkCheckTask extends AsyncTaskBase<Object, Object, Object> {

    /**
     * doInBackground in this class only ever returns CONN_MISSING or NETOK.
     */
    public static enum ConnectionState {
        NONET, FAULTYURL, NETOK, CONN_MISSING
    }

    Context                    context;
    INetChecker         		listener;
    public Object               result;

    @SuppressWarnings("unchecked")
    public NetworkCheckTask(INetChecker listener, Context context) {
        this.context = context;
        this.listener = listener;
    }

    /*
     * Reports whether an active network is available.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final Object doInBackground(Object... params) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no active network, which is reported as CONN_MISSING, as is a network that
        // is not connected. Only a connected network counts as NETOK.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return ConnectionState.CONN_MISSING;
        }
        return ConnectionState.NETOK;
    }

    /*
     * Stores the result and passes it to the listener.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final void onPostExecute(Object result) {
        // Kept in a field so the outcome can still be read after the listener has been called.
        this.result = result;
        listener.onNetworkChecked(result);
    }

}
