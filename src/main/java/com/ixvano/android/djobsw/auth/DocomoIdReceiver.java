package com.ixvano.android.djobsw.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.util.Util;

/**
 * Registered with the ID manager by CommunicateEntity: the ID manager tells of an ID change here,
 * which ends the app's login.
 */
public class DocomoIdReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.d("ID changed: " + intent.getAction());
        Util.clearCookies(context);
        JobApplication.sOnetimeToken = "";
    }
}
