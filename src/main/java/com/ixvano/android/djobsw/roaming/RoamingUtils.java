/*
 * Registers a roaming callback by calling its success method at once when it is non-null; the
 * context is not read.
 */
package com.ixvano.android.djobsw.roaming;

import android.content.Context;

public class RoamingUtils {
    public static boolean isShowWarningAlert = true;

    public static void roamingListenerRegister(Context context, IFRoamingListenerCallback callback) {
        if (callback != null) {
            callback.onRoamingSuccess();
        }
    }
}
