// Stand-in for Firebase's FirebaseMessagingService (the real library needs Google's servers and
// Play services, which are not available here). Only the members the app uses; delivery is FCM's
// part, so the start runner and tests call these methods as FCM would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called when this install gets a new push token. */
    public void onNewToken(String token) {
    }

    /** Called when a message arrives. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
