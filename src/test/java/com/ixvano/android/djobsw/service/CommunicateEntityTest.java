package com.ixvano.android.djobsw.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.auth.DocomoIdReceiver;
import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.IdManagerStandIn;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CommunicateEntityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private IdManagerStandIn idManager;
    /** {what, arg1} of each answer. */
    private final List<int[]> answers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answers.add(new int[] {msg.what, msg.arg1});
        }
    };

    @Before
    @After
    public void freshProcess() throws Exception {
        Field retry = CommunicateEntity.class.getDeclaredField("mRetry"); // static
        retry.setAccessible(true);
        retry.setInt(null, 0);
        JobApplication.sOnetimeToken = "";
    }

    @Before
    public void setUp() {
        idManager = AppDriver.setUp();
        StandIn.reset();
    }

    private int[] answer() {
        assertTrue(AppDriver.runUntil(15000, () -> !answers.isEmpty()));
        return answers.remove(0);
    }

    @Test
    public void unregisteredServiceIsRegisteredThenTokenIssued() {
        ServiceInterface.startIdMngAuthenticate(app, handler, 0);
        assertArrayEquals(new int[] {207, -2010}, answer());

        ServiceInterface.startRegistServiceApplication(app, handler, 0);
        assertArrayEquals(new int[] {208, 0}, answer());
        assertEquals(DocomoIdReceiver.class.getName(), idManager.getReceiverName());

        ServiceInterface.startIdMngAuthenticate(app, handler, 0);
        assertArrayEquals(new int[] {207, 0}, answer());
        assertEquals(idManager.getLastToken(), JobApplication.sOnetimeToken);
    }

    @Test
    public void callRejectedByIdManagerIsRetriedOnceThenFails() {
        AtomicInteger calls = new AtomicInteger();
        // An ID manager that rejects each request (the stand-in accepts all).
        IDimServiceAppService.Stub rejecting = new IDimServiceAppService.Stub() {
            @Override
            public int checkService(int reqId, String key, IDimServiceAppCallbacks callbacks) {
                calls.incrementAndGet();
                return -1;
            }

            @Override
            public int getIdStatus(int reqId, String id, String key, String status, IDimServiceAppCallbacks callbacks) {
                return -1;
            }

            @Override
            public int getOneTimePassword(int reqId, String id, String key, int option, String checkKey,
                    IDimServiceAppCallbacks callbacks) {
                return -1;
            }
        };
        ComponentName service = new ComponentName(IdManagerStandIn.PACKAGE_NAME, IdManagerStandIn.SERVICE_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, rejecting);

        ServiceInterface.startIdMngAuthenticate(app, handler, 0);

        assertArrayEquals(new int[] {207, -14}, answer());
        assertEquals(2, calls.get());
    }
}
