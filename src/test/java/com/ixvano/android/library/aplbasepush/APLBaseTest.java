package com.ixvano.android.library.aplbasepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class APLBaseTest {

    /**
     * Eleven characters long: the 10- and 12-character variants below are rejected.
     */
    private static final String SERVICE_ID = "DJOBSW00001";
    /**
     * The Base64 of the credential string, sent as HTTP Basic authorization.
     */
    private static final String AUTH = auth("djobsw:djobsw-push");

    private Application app;
    private SharedPreferences prefs;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Each callback becomes one space-joined line, so a test compares code, message and flag in a
     * single assertion.
     */
    private final APLBaseListener listener = new APLBaseListener() {
        public void onRegisterPermissionFlag(String code, String message, boolean permission) {
            calls.add("register " + code + " " + message + " " + permission);
        }

        public void onOpenNotification(String code, String message) {
            calls.add("open " + code + " " + message);
        }

        public void onInquiryPermissionFlag(String code, String message, boolean permission) {
            calls.add("inquiry " + code + " " + message + " " + permission);
        }
    };

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String auth(String credentials) {
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a request and returns the listener's call for it. */
    private String answer(Runnable request) {
        // Clearing first makes calls.get(0) the callback for this request only.
        calls.clear();
        request.run();
        assertTrue(AppDriver.runUntil(10000, () -> !calls.isEmpty()));
        return calls.get(0);
    }

    @Test
    public void createInstanceChecksItsArguments() {
        // Rejected: a 10- or 12-character or null service id, an empty or 257-character
        // registration id, an empty auth, a null context or a null listener.
        assertNull(APLBase.createInstance(app, "DJOBSW0001", "r", AUTH, listener));
        assertNull(APLBase.createInstance(app, "DJOBSW000012", "r", AUTH, listener));
        assertNull(APLBase.createInstance(app, null, "r", AUTH, listener));
        assertNull(APLBase.createInstance(app, SERVICE_ID, "", AUTH, listener));
        assertNull(APLBase.createInstance(app, SERVICE_ID, "r".repeat(257), AUTH, listener));
        assertNull(APLBase.createInstance(app, SERVICE_ID, "r", "", listener));
        assertNull(APLBase.createInstance(null, SERVICE_ID, "r", AUTH, listener));
        assertNull(APLBase.createInstance(app, SERVICE_ID, "r", AUTH, null));
        assertNotNull(APLBase.createInstance(app, SERVICE_ID, "r", AUTH, listener));
        // 256 characters is the longest registration id accepted.
        assertNotNull(APLBase.createInstance(app, SERVICE_ID, "r".repeat(256), AUTH, listener));
        // With a null context, or before any registration, the flag reads 2.
        assertEquals(2, APLBase.getPermissionFlag(null));
        assertEquals(2, APLBase.getPermissionFlag(app));
    }

    @Test
    public void bothRegisterFormsReachTheServerAndStoreFlagAndDataId() {
        APLBase base = APLBase.createInstance(app, SERVICE_ID, "reg-1", AUTH, listener);

        // The cookie form goes to service.example with the given Cookie and Basic header. Success
        // stores flag 1 on the server and locally, plus the server's data id.
        assertEquals("register SUCCESS000000000 null true", answer(() -> base.registerPermissionFlag(true, "djobsw_login=1")));
        StandIn.Request sent = StandIn.received("service.example").get(0);
        assertEquals("djobsw_login=1", sent.header("Cookie"));
        assertEquals("Basic " + AUTH, sent.header("Authorization"));
        assertEquals("1", StandIn.permissionFlag("reg-1"));
        assertEquals(1, APLBase.getPermissionFlag(app));
        String dataId = prefs.getString("KEY_APLBASE_DATA_ID", null);
        assertEquals(StandIn.dataId("reg-1"), dataId);

        // The token form goes to staging.example with the X-AppToken header and reuses the stored
        // data id. Success sets the flag to 0 on both sides.
        assertEquals("register SUCCESS000000001 null false", answer(() -> base.registerPermissionFlagToken(false, "app-token")));
        sent = StandIn.received("staging.example").get(0);
        assertEquals("app-token", sent.header("X-AppToken"));
        assertTrue(sent.body.contains("\"data_id\":\"" + dataId + "\""));
        assertEquals("0", StandIn.permissionFlag("reg-1"));
        assertEquals(0, APLBase.getPermissionFlag(app));
    }

    @Test
    public void inquiryAnswersTheServersFlagAndAnUnknownDataIdIsDropped() {
        APLBase base = APLBase.createInstance(app, SERVICE_ID, "reg-2", AUTH, listener);

        // An inquiry before any registration gets the server error SRV_ERR100000000 with
        // permission false.
        assertEquals("inquiry SRV_ERR100000000 許諾状態が未設定です false", answer(base::inquiryPermissionFlag));
        answer(() -> base.registerPermissionFlag(true, null));
        assertEquals("inquiry SUCCESS000000000 null true", answer(base::inquiryPermissionFlag));

        prefs.edit().putString("KEY_APLBASE_DATA_ID", "D-unknown").commit();
        // A data id the server does not know gives SRV_ERR999999999, and the stored id is removed.
        assertTrue(answer(base::inquiryPermissionFlag).startsWith("inquiry SRV_ERR999999999 データがありません "));
        assertNull(prefs.getString("KEY_APLBASE_DATA_ID", null));
    }

    @Test
    public void openNotificationAndItsErrors() {
        APLBase base = APLBase.createInstance(app, SERVICE_ID, "reg-3", AUTH, listener);

        calls.clear();
        base.openNotification("012345678", 1, 2);
        // A nine-digit message id fails locally with LIB_ERR000000001 and is reported during the
        // call, with no wait.
        assertEquals("open LIB_ERR000000001 必要な情報が不足しています。", calls.get(0));

        // A ten-digit id is sent. The report carries it and an opened_time of exactly 14 digits.
        assertEquals("open SUCCESS000000000 null", answer(() -> base.openNotification("0123456789", 1700000000000L, 1700000060000L)));
        assertEquals("0123456789", StandIn.openingReports().get(0).get("xAPL_msg_id"));
        assertTrue(StandIn.openingReports().get(0).get("opened_time").matches("\\d{14}"));

        // the server refuses other credentials (401): a bad response
        APLBase refused = APLBase.createInstance(app, SERVICE_ID, "reg-3", auth("nocolon"), listener);
        // The refused request's exception text is appended to the LIB_ERR800000004 message.
        assertTrue(answer(refused::inquiryPermissionFlag).startsWith("inquiry LIB_ERR800000004 サーバレスポンスが不正です。java.io.FileNotFoundException"));

        // With mobile data disconnected, openNotification reports LIB_ERR800000001 during the call
        // without sending anything.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_DISCONNECTED);
        calls.clear();
        base.openNotification("0123456789", 1, 2);
        assertEquals("open LIB_ERR800000001 通信できません。", calls.get(0));
    }
}
