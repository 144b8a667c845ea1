// Stand-in for the ID manager app's service (com.ixvano.android.idmanager.DimServiceAppService),
// which is another app on the device and is not available here. It serves both of the app's AIDL
// interfaces, accepts each request (returns 0) and answers through the callbacks from its own
// thread, as a remote service does. install() makes Robolectric bind it as Android would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustom;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IdManagerStandIn {

    public static final String PACKAGE_NAME = "com.ixvano.android.idmanager";
    public static final String SERVICE_NAME = "com.ixvano.android.idmanager.DimServiceAppService";
    private static final String CUSTOM_ACTION = "DimServiceAppServiceCustom";

    private static final String VERSION = "5.0.0";
    private static final String PROTOCOL_VERSION = "01.02";
    private static final String USER_ID = "standin-user";

    private static final int ACCEPTED = 0;
    private static final int COMPLETE = 0;
    private static final int SERVICE_AVAILABLE = 1;
    private static final int NOT_REGISTERED_SERVICE = -10;

    private final Set<String> registeredKeys = ConcurrentHashMap.newKeySet();
    private volatile String receiverName;
    private volatile String lastToken;

    /** The service's own thread, from which all callbacks are made. */
    private final ExecutorService answerThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IdManagerStandIn");
        t.setDaemon(true);
        return t;
    });

    private final IDimServiceAppService.Stub service = new IDimServiceAppService.Stub() {
        @Override
        public int checkService(int appReqId, String serviceKey, IDimServiceAppCallbacks callbacks) {
            boolean registered = serviceKey != null && registeredKeys.contains(serviceKey);
            answer(callbacks, c -> c.onCompleteCheckService(appReqId,
                    registered ? SERVICE_AVAILABLE : NOT_REGISTERED_SERVICE, VERSION, PROTOCOL_VERSION));
            return ACCEPTED;
        }

        @Override
        public int getIdStatus(int appReqId, String id, String serviceKey, String tokenStatusCode,
                IDimServiceAppCallbacks callbacks) {
            answer(callbacks, c -> c.onCompleteGetIdStatus(appReqId, COMPLETE, USER_ID, false, true, true));
            return ACCEPTED;
        }

        @Override
        public int getOneTimePassword(int appReqId, String id, String serviceKey, int option,
                String appCheckKey, IDimServiceAppCallbacks callbacks) {
            String token = UUID.randomUUID().toString();
            String newAppCheckKey = UUID.randomUUID().toString();
            lastToken = token;
            answer(callbacks, c -> c.onCompleteGetOneTimePassword(appReqId, COMPLETE, USER_ID, token,
                    newAppCheckKey));
            return ACCEPTED;
        }
    };

    private final IDimServiceAppServiceCustom.Stub custom = new IDimServiceAppServiceCustom.Stub() {
        @Override
        public int registServiceWithReceiver(int appReqId, String serviceKey, String receiverName,
                String receiverAction, String customReceiverName, String customReceiverAction,
                IDimServiceAppCallbacks callbacks) {
            if (serviceKey != null) {
                registeredKeys.add(serviceKey);
            }
            IdManagerStandIn.this.receiverName = receiverName;
            answer(callbacks, c -> c.onCompleteRegistService(appReqId, COMPLETE));
            return ACCEPTED;
        }
    };

    /** A stand-in with the given service keys already registered. */
    public IdManagerStandIn(String... registeredKeys) {
        this.registeredKeys.addAll(Arrays.asList(registeredKeys));
    }

    /**
     * Does what Android would with the ID manager app installed: installs its package and binds
     * the stand-in to DimServiceAppService, the plain Intent to the main interface and the Intent
     * with action "DimServiceAppServiceCustom" to the custom one.
     *
     * @param registeredKeys service keys that are already registered (none: the app must register).
     * @return the stand-in, whose state tests can read.
     */
    public static IdManagerStandIn install(Application app, String... registeredKeys) {
        IdManagerStandIn standIn = new IdManagerStandIn(registeredKeys);

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE_NAME;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);

        // Built as CommunicateEntity builds them; Robolectric matches them with Intent.filterEquals.
        ComponentName component = new ComponentName(PACKAGE_NAME, SERVICE_NAME);
        Intent plain = new Intent().setClassName(PACKAGE_NAME, SERVICE_NAME);
        Intent custom = new Intent().setClassName(PACKAGE_NAME, SERVICE_NAME).setAction(CUSTOM_ACTION);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plain, component, standIn.service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(custom, component, standIn.custom);
        return standIn;
    }

    public Set<String> getRegisteredKeys() {
        return Collections.unmodifiableSet(registeredKeys);
    }

    /** The receiver class name given to the last registServiceWithReceiver, or null. */
    public String getReceiverName() {
        return receiverName;
    }

    /** The one-time token issued last, or null. */
    public String getLastToken() {
        return lastToken;
    }

    private interface Answer {
        void to(IDimServiceAppCallbacks callbacks) throws RemoteException;
    }

    private void answer(IDimServiceAppCallbacks callbacks, Answer answer) {
        if (callbacks == null) {
            return;
        }
        answerThread.execute(() -> {
            try {
                answer.to(callbacks);
            } catch (RemoteException e) {
                // The caller has gone away; a remote service drops the answer.
            }
        });
    }
}
