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
import android.os.RemoteException;

import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.auth.DocomoIdReceiver;
import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustom;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.IdManagerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CommunicateEntityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private IdManagerStandIn idManager;
    /** {what, arg1} of each answer. */
    private final List<int[]> answers = new CopyOnWriteArrayList<>();
    /**
     * Messages are recorded only while the main looper runs, which answer drives through runUntil.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answers.add(new int[] {msg.what, msg.arg1});
        }
    };

    /**
     * sOnetimeToken is static, so it is cleared before and after each test to keep one test's
     * token out of the next.
     */
    @Before
    @After
    public void freshProcess() {
        JobApplication.sOnetimeToken = "";
    }

    @Before
    public void setUp() {
        idManager = AppDriver.setUp();
    }

    /**
     * Waits up to 15000 for an answer and removes the oldest one, so each call consumes one answer
     * in arrival order.
     */
    private int[] answer() {
        assertTrue(AppDriver.runUntil(15000, () -> !answers.isEmpty()));
        return answers.remove(0);
    }

    /** The ID manager's answer to checkService. */
    private interface CheckService {
        int check(int reqId, IDimServiceAppCallbacks callbacks) throws RemoteException;
    }

    /** An ID manager that answers checkService so and rejects the other calls. */
    private void bindIdManager(CheckService check) {
        // Only checkService is driven by the test. The other two calls always return -1.
        IDimServiceAppService.Stub service = new IDimServiceAppService.Stub() {
            @Override
            public int checkService(int reqId, String key, IDimServiceAppCallbacks callbacks) throws RemoteException {
                return check.check(reqId, callbacks);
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
        ComponentName component = new ComponentName(IdManagerStandIn.PACKAGE_NAME, IdManagerStandIn.SERVICE_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, service);
    }

    /**
     * Collects live threads named "CommunicateEntity", the name this test expects the request
     * threads to have.
     */
    private static Set<Thread> handlerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("CommunicateEntity")).collect(Collectors.toSet());
    }

    @Test
    public void unregisteredServiceIsRegisteredThenTokenIssued() {
        ServiceInterface.startIdMngAuthenticate(app, handler, 0);
        // Before registration, authentication answers what 207 with arg1 -2010.
        assertArrayEquals(new int[] {207, -2010}, answer());

        ServiceInterface.startRegistServiceApplication(app, handler, 0);
        // Registration answers 208 with 0, and the ID manager now holds DocomoIdReceiver as the
        // receiver to notify.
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
        bindIdManager((reqId, callbacks) -> {
            calls.incrementAndGet();
            return -1;
        });

        ServiceInterface.startIdMngAuthenticate(app, handler, 0);

        // A -1 from checkService is retried once. Two calls in total, then the request ends with
        // -14.
        assertArrayEquals(new int[] {207, -14}, answer());
        assertEquals(2, calls.get());

        // the next request starts with its own retries
        IdManagerStandIn.install(app);
        ServiceInterface.startIdMngAuthenticate(app, handler, 0);
        assertArrayEquals(new int[] {207, -2010}, answer());
    }

    @Test
    public void registrationRejectedOnceIsSentAgain() {
        AtomicInteger registrations = new AtomicInteger();
        IDimServiceAppServiceCustom.Stub custom = new IDimServiceAppServiceCustom.Stub() {
            @Override
            public int registServiceWithReceiver(int reqId, String key, String receiver, String action,
                    String customReceiver, String customAction, IDimServiceAppCallbacks callbacks) throws RemoteException {
                // The first registration is rejected with -1, and the second one completes with
                // result 0 through the callback.
                if (registrations.incrementAndGet() == 1) {
                    return -1;
                }
                callbacks.onCompleteRegistService(reqId, 0);
                return 0;
            }
        };
        Intent intent = new Intent("DimServiceAppServiceCustom").setClassName(IdManagerStandIn.PACKAGE_NAME, IdManagerStandIn.SERVICE_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), custom);

        ServiceInterface.startRegistServiceApplication(app, handler, 0);

        assertArrayEquals(new int[] {208, 0}, answer());
        // The rejected registration is sent again exactly once before the 208/0 answer.
        assertEquals(2, registrations.get());
    }

    @Test
    public void unknownAnswerFailedCallAndMissingProtocolEachEndTheRequestOnce() {
        // a result code the app does not know
        bindIdManager((reqId, callbacks) -> {
            callbacks.onCompleteCheckService(reqId, 99, "5.0.0", "01.02");
            return 0;
        });
        ServiceInterface.startIdMngAuthenticate(app, handler, 0);
        // An unknown result code from the callback ends the request with -2.
        assertArrayEquals(new int[] {207, -2}, answer());

        // the call itself fails
        AtomicInteger calls = new AtomicInteger();
        bindIdManager((reqId, callbacks) -> {
            calls.incrementAndGet();
            throw new RemoteException("gone");
        });
        ServiceInterface.startIdMngAuthenticate(app, handler, 0);
        // A RemoteException is not retried, unlike a -1 result. The request ends with -14 after
        // one call, and no second answer follows within 1000.
        assertArrayEquals(new int[] {207, -14}, answer());
        AppDriver.run(1000);
        assertTrue(answers.isEmpty());
        assertEquals(1, calls.get());

        // an ID manager without a protocol version, answering from its own thread
        Set<Thread> before = handlerThreads();
        // The callback comes 200 later from a foreign thread, with a null protocol version. The
        // request must still end with -14 on the handler.
        bindIdManager((reqId, callbacks) -> {
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    callbacks.onCompleteCheckService(reqId, 1, "4.0.0", null);
                } catch (InterruptedException | RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            return 0;
        });
        ServiceInterface.startIdMngAuthenticate(app, handler, 0);
        assertArrayEquals(new int[] {207, -14}, answer());
        // The request's "CommunicateEntity" threads must be gone within 2000, leaving only threads
        // that existed before.
        assertTrue(AppDriver.runUntil(2000, () -> before.containsAll(handlerThreads())));
    }
}
