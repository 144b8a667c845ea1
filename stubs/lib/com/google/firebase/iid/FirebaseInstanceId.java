// Stand-in for Firebase's FirebaseInstanceId (the real library needs Google's servers and Play
// services, which are not available here). Only the members the app calls: the install's push
// token is made once and then kept in the application's private SharedPreferences.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_iid";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    /**
     * Needs no FirebaseApp here; the real getInstance throws IllegalStateException when the
     * default FirebaseApp has not been initialized.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Returns this install's push token, making it on the first call. Sender id and scope do not
     * change the token.
     *
     * @throws IOException if the application is not available.
     */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        // Made locally with no server call, unlike the real method, which fetches the token
        // remotely.
        SharedPreferences prefs =
                currentApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // Two UUIDs without dashes: 64 url-safe characters.
            token = UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /** The app's calls pass no Context, so the running Application is looked up. */
    private static Application currentApplication() throws IOException {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException("application not available", e);
        }
        if (app == null) {
            throw new IOException("application not available");
        }
        return app;
    }
}
