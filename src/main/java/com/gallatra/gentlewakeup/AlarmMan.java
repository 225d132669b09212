/*
 * Broadcast receiver that hands every received broadcast to AppHelper.acquireWakeLockAndStart with
 * its context and itself.
 */
package com.gallatra.gentlewakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.main.AppHelper;

public class AlarmMan extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.acquireWakeLockAndStart(context, this);
    }
}
