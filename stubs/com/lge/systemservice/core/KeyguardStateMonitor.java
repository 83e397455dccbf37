/*
 * Stand-in for the vendor system server's keyguard state monitor, which this project cannot
 * have. It keeps the registered callbacks and reports the keyguard as showing when the screen
 * goes off and as hidden when the user is present, from broadcasts received on its context.
 */
package com.lge.systemservice.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.UserHandle;

import com.android.internal.policy.IKeyguardStateCallback;

import java.util.ArrayList;
import java.util.List;

public class KeyguardStateMonitor {
    private final Context mContext;
    private final List<IKeyguardStateCallback> mCallbacks = new ArrayList<>();

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean showing = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
            for (IKeyguardStateCallback callback : new ArrayList<>(mCallbacks)) {
                try {
                    callback.onShowingStateChanged(showing, UserHandle.myUserId());
                } catch (RemoteException e) {
                    mCallbacks.remove(callback);
                }
            }
        }
    };

    public KeyguardStateMonitor(Context context) {
        mContext = context;
    }

    public static boolean isReady() {
        return true;
    }

    public void registerListener(IKeyguardStateCallback callback) {
        if (callback == null || mCallbacks.contains(callback)) {
            return;
        }
        if (mCallbacks.isEmpty()) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            mContext.registerReceiver(mScreenReceiver, filter);
        }
        mCallbacks.add(callback);
    }

    public void unregisterListener(IKeyguardStateCallback callback) {
        if (mCallbacks.remove(callback) && mCallbacks.isEmpty()) {
            mContext.unregisterReceiver(mScreenReceiver);
        }
    }
}
