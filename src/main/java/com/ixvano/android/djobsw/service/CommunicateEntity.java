/*
 * Runs one authentication or service-registration request against the Id Manager app through its
 * bound AIDL services, and reports a single result code to a caller's Handler. A start method
 * records the caller's context, handler and request id, then queues a command message to a private
 * HandlerThread. On each pass, ExecuteHandler binds the service if needed, waits up to five
 * seconds for the connection and either issues one remote call or decides the outcome. Each remote
 * call finishes in mIdManagerCallback, which stores a mapped result in a per-step field and queues
 * the same command again, so the next pass moves on. Authentication runs checkService, then
 * getIdStatus, then getOneTimePassword, and each step starts only after the earlier ones mapped to
 * 0.
 */
package com.ixvano.android.djobsw.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.auth.DocomoIdReceiver;
import com.ixvano.android.djobsw.util.PreferencesUtil;
import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustom;

/**
 * This class implements communication with Id Manager.
 */
public class CommunicateEntity extends Thread {
    /** Context. */
    private Context mContext;

    /** Request Type. */
    private int mRequestType = -1;

    /** Request ID. */
    private int mRequestId;

    /**
     * Handles connect message.
     */
    private Handler mExecuteHandler = null;

    /**
     * Handles back message.
     */
    private Handler mMessageHandler;

    /** Looper Object. */
    private Looper mLooper = null;

    /** Cancel Status. */
    private boolean mCancelStatus = false;

    /** Message Type. */
    private int mMessageWhat;

    // /// Id Manger ///
    /**
     * Id Manger app name.
     */
    private static final String ID_MANAGER_PACKAGE_NAME = "com.ixvano.android.idmanager";

    /**
     * Id Manger Service name.
     */
    private static final String ID_MANAGER_SERVICE_NAME = "com.ixvano.android.idmanager.DimServiceAppService";

    /**
     * IdManager custom action name.
     */
    private static final String ID_MANAGER_CUSTOM_ACTION_NAME = "DimServiceAppServiceCustom";

    /** Id Manger Authenticate command. */
    private static final int CMD_ID_MNG_AUTHENTICATE = 7;

    /**
     * Cloud regist service application command.
     */
    private static final int CMD_CLOUD_REGIST_SERVICE_APPLICATION = 0x08;

    /** Id Manager service. */
    private IDimServiceAppService mIdManagerConnect = null;

    /** IdManager custom service. */
    private IDimServiceAppServiceCustom mRegisterServiceConnect = null;

    /** Whether the service is connected. */
    private boolean mServiceConnectedId = false;

    /** IdManager wait time. */
    final private static int ID_MANAGER_WAIT_TIME = 5000;

    /** IdManager wait object. */
    final private Object mIdManagerWait = new Object();

    /** Protocol Version. */
    private static final String PROTOCOL_VERSION = "01.02";

    /** Retry types. */
    interface EntityTypeRetry {
        /** Retry Type Default. */
        String RETRY_TYPE_DEFAULT = "RETRY_TYPE_DEFAULT";
        /** Retry requestReject CheckService. */
        String RETRY_REQUEST_REJECT_CHECKSERVICE = "RETRY_REQUEST_REJECT_CHECKSERVICE";
        /** Retry requestReject GetIdStatus. */
        String RETRY_REQUEST_REJECT_GET_IDSTATUS = "RETRY_REQUEST_REJECT_GET_IDSTATUS";
        /** Retry requestReject GetOneTimePassword. */
        String RETRY_REQUEST_REJECT_GET_ONETIME_PASSWORD = "RETRY_REQUEST_REJECT_GET_ONETIME_PASSWORD";
        /** Retry requestReject RegisterService. */
        String RETRY_REQUEST_REJECT_REGISTER_SERVICE = "RETRY_REQUEST_REJECT_REGISTER_SERVICE";
        /** Retry result CheckService. */
        String RETRY_RESULT_CHECKSERVICE = "RETRY_RESULT_CHECKSERVICE";
        /** Retry result GetIdStatus. */
        String RETRY_RESULT_GET_IDSTATUS = "RETRY_RESULT_GET_STATUS";
        /** Retry result GetOneTimePassword. */
        String RETRY_RESULT_GET_ONETIME_PASSWORD = "RETRY_RESULT_GET_ONETIME_PASSWORD";
        /** Retry result RegisterService. */
        String RETRY_RESULT_REGISTER_SERVICE = "RETRY_RESULT_REGISTER_SERVICE";
        /** Retry check protocol. */
        String RETRY_CHECK_PROTOCOL = "RETRY_CHECK_PROTOCOL";
        /** Retry check auth status. */
        String RETRY_ID_AUTHSTATUS = "RETRY_ID_AUTHSTATUS";
    }
    /** Retry times. */
    private static int mRetry = 0;
    /** Retry type. */
    private static String mTypeRetry = EntityTypeRetry.RETRY_TYPE_DEFAULT;

    /** service_chack Result. */
    private int mServiceCheckResult = -1;
    /** regist_service Result. */
    private int mRegistServiceResult = -1;
    /** getIdStatus Result. */
    private int mGetIdStatusResult = -1;
    /** getOneTimePassword Result. */
    private int mGetOneTimePasswordResult = -1;

    /** App check key. */
    private static String sAppCheckKey;
    /** Is Lock Check Service. */
    private boolean mIsLockCheckService;
    /** Is Lock Get IdStatus. */
    private boolean mIsLockIdStatus;
    /** Is Lock Get Token. */
    private boolean mIsLockGetToken;

    /**
     * Callback function when executing IdManagerService.
     * 
     */
    private final IDimServiceAppCallbacks mIdManagerCallback = new IDimServiceAppCallbacks.Stub() {
        // Runs on a binder thread when checkService finishes. It only stores state and queues
        // command 7, leaving the next step to the handler thread.
        @Override
        public void onCompleteCheckService(final int appReqId, final int result, final String verString,
                final String protocolVersion) throws RemoteException {
            DebugLog.d("onCompleteCheckService appReqId: " + appReqId
                    + " result: " + result
                    + " version: " + verString
                    + " protocolVersion: " + protocolVersion);
            // The Id Manager version is saved even when the lock flag below makes the rest of the
            // callback do nothing.
            PreferencesUtil.putString(mContext, "ID_MANAGE_APP_VERSION", verString);
            // mIsLockCheckService is set when the last checkService call was not accepted and a
            // retry was queued. While it is set, completions are ignored, so they cannot refill
            // the step results the retry cleared.
            if (!mIsLockCheckService) {
                mServiceCheckResult = idManagerDecisionResponse(result);
                if (protocolVersion != null) {
                    // Versions are compared as decimal numbers. PROTOCOL_VERSION "01.02" parses to
                    // 1.02, so a reported "01.01" (1.01) gives -102 and later a
                    // RETRY_CHECK_PROTOCOL retry, while "01.10" parses to 1.1 and passes.
                    if (Double.parseDouble(protocolVersion) < Double.parseDouble(PROTOCOL_VERSION)) {
                        DebugLog.d("idProtocol < PROTOCOL_VERSION");
                        mServiceCheckResult = -102;
                    }
                    // Command 7 makes the next pass read mServiceCheckResult and either call
                    // getIdStatus or act on the error code.
                    mRequestType = CMD_ID_MNG_AUTHENTICATE;
                    sendExecuteMessage(mRequestType, null);
                } else {
                    // With no protocol version, the request ends here on the binder thread. The
                    // service is unbound, -14 (or -5 while mCancelStatus is set) is reported, and
                    // the looper is stopped directly, because ExecuteHandler's finally block does
                    // not run for this path.
                    DebugLog.d("protocolVersion == null");
                    mContext.getApplicationContext().unbindService(mServiceIdManagerConnect);
                    mIdManagerConnect = null;
                    DebugLog.d("IdManager bind end");
                    sendResultMessage(mCancelStatus ? -5 : -14, null);
                    mLooper.quit();
                }
            }
        }

        // Ends registServiceWithReceiver. Unlike the other callbacks it has no lock flag, and it
        // sets the request type to 8, so the queued pass runs executeRegistServiceApplication,
        // which reports or retries based on mRegistServiceResult.
        @Override
        public void onCompleteRegistService(final int appReqId, final int result) throws RemoteException {
            DebugLog.d("onCompleteRegistService appReqId: " + appReqId
                    + " result: " + result);

            mRegistServiceResult = idManagerDecisionResponse(result);
            mRequestType = CMD_CLOUD_REGIST_SERVICE_APPLICATION;
            sendExecuteMessage(mRequestType, null);
        }

        @Override
        public void onCompleteGetIdStatus(final int appReqId, final int result, final String uId,
                final boolean msnNew, final boolean msnExist,
                final boolean authStatus) throws RemoteException {
            DebugLog.d("onCompleteGetIdStatus appReqId: " + appReqId
                    + " result: " + result
                    + " isDefault: " + msnNew
                    + " hasMsn: " + msnExist
                    + " authStatus: " + authStatus);
            // Ignored while mIsLockIdStatus is set, that is, after a getIdStatus call was not
            // accepted and a retry was queued.
            if (!mIsLockIdStatus) {
                mGetIdStatusResult = idManagerDecisionResponse(result);
                // A successful status with authStatus false becomes -103, which the next pass
                // retries as RETRY_ID_AUTHSTATUS. An error result keeps its mapped code whatever
                // authStatus says.
                if (mGetIdStatusResult == 0 && !authStatus) {
                    DebugLog.d("authStatus == false");
                    mGetIdStatusResult = -103;
                }
                DebugLog.d("Type retry =  " + mRetry);
                // The request type is set back to 7, and the next pass either calls
                // getOneTimePassword or acts on the stored code.
                mRequestType = CMD_ID_MNG_AUTHENTICATE;
                sendExecuteMessage(mRequestType, null);
            }
        }

        @Override
        public void onCompleteGetOneTimePassword(final int appReqId, final int result, final String uId,
                final String sOnetimeToken, final String sAppCheckKey) throws RemoteException {
            DebugLog.d("onCompleteGetOneTimePassword appReqId: " + appReqId
                    + " result: " + result
                    + " id: " + uId
                    + " oneTimePassword: ***"
                    + " appCheckKey: ***");
            // Ignored while mIsLockGetToken is set, after a rejected getOneTimePassword call.
            if (!mIsLockGetToken) {
                mGetOneTimePasswordResult = idManagerDecisionResponse(result);

                // The one-time token is published through the static field on JobApplication. The
                // returned app check key goes into the static sAppCheckKey, which the next
                // getOneTimePassword call sends back, even from a later instance.
                JobApplication.sOnetimeToken = sOnetimeToken;
                // The class-qualified name is needed because the parameter of the same name hides
                // the static field.
                CommunicateEntity.sAppCheckKey = sAppCheckKey;
                mRequestType = CMD_ID_MNG_AUTHENTICATE;
                sendExecuteMessage(mRequestType, null);
            }

        }

        @Override
        public void onCompleteGetAuthToken(final int appReqId, final int result,
                final String uId, final String serviceToken, final String sAppCheckKey)
                throws RemoteException {
        }
    };

    /**
     * Handler for communication with Id Manager Service.
     */
    private final ServiceConnection mServiceIdManagerConnect = new ServiceConnection() {
        // Called on the app's main thread once the bind completes. It sets the flag and notifies
        // under mIdManagerWait, which wakes the handler thread waiting in
        // executeIdMngAuthenticate.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            DebugLog.d("ServiceIdManagerConnect success");
            mIdManagerConnect = IDimServiceAppService.Stub.asInterface(service);

            synchronized (mIdManagerWait) {
                mServiceConnectedId = true;
                mIdManagerWait.notify();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            DebugLog.e("ServiceIdManagerConnect disconnected ");
            // With the connection cleared, the next pass of executeIdMngAuthenticate binds again
            // instead of calling a dead binder.
            mIdManagerConnect = null;
        }
    };

    /**
     * Handler for communication with RegisterService custom API service.
     */
    private final ServiceConnection mRegistServiceConnect = new ServiceConnection() {
        // Same handshake as mServiceIdManagerConnect, but for the custom binder. Both connections
        // share mServiceConnectedId and mIdManagerWait; this works because both waits run on the
        // one handler thread, one at a time.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            DebugLog.d("callback RegistServiceConnect success");
            mRegisterServiceConnect = IDimServiceAppServiceCustom.Stub.asInterface(service);
            synchronized (mIdManagerWait) {
                mServiceConnectedId = true;
                mIdManagerWait.notify();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            DebugLog.e("onServiceDisconnected disconnected");
            mRegisterServiceConnect = null;
        }
    };

    /**
     * Starts the handler thread that executes the requests.
     */
    CommunicateEntity() {
        // Running requests on this thread keeps the blocking bind wait off the main thread, where
        // the ServiceConnection callbacks that end the wait are delivered.
        final HandlerThread handlerThread = new HandlerThread("CommunicateEntity");
        handlerThread.start();
        mLooper = handlerThread.getLooper();
        // ExecuteHandler handles one message at a time on this looper, so passes of a request
        // never overlap one another.
        mExecuteHandler = new ExecuteHandler(mLooper);
    }

    // ///////////////////////////////
    // /////// Request From Activity ////////
    // ///////////////////////////////
    /**
     * Request Id manager service to authenticate.
     *
     * @param context App Context.
     * @param handler Handler .
     * @param requestId Request Id.
     *
     * @return true or false.
     */
    boolean startIdMngAuthenticate(final Context context, final Handler handler, final int requestId) {
        // Returns false, queuing nothing, only when handler is null. The context is not checked
        // here, but a null context makes the first pass report -1.
        DebugLog.d("startIdMngAuthenticate ");
        DebugLog.d("reqId:" + requestId);

        if (handler == null) {
            DebugLog.e("Handler is null");
            return false;
        }
        this.mContext = context;
        this.mMessageHandler = handler;
        this.mRequestId = requestId;
        this.mRequestType = CMD_ID_MNG_AUTHENTICATE;
        // mRetry is static and shared by all instances, so each request resets it. Without the
        // reset, a count of 2 left by an earlier request would make sendExecuteMessage drop this
        // first command.
        mRetry = 0;
        // 207 becomes the what of the reply, marking it as an authentication result; registration
        // uses 208.
        this.mMessageWhat = 207;
        // execute from LooperThread
        sendExecuteMessage(CMD_ID_MNG_AUTHENTICATE, null);
        // The outcome arrives later as a Message on handler. true does not report whether the
        // command was actually queued.
        return true;
    }

    /**
     * Request Id manager service to register this service application.
     *
     * @param context App Context.
     * @param handler Handler
     * @param requestId Request Id.
     *
     * @return true or false.
     */
    boolean startRegistServiceApplication(final Context context, final Handler handler, final int requestId) {
        // Same setup as startIdMngAuthenticate, but command 8 runs
        // executeRegistServiceApplication, and results arrive with what 208.
        DebugLog.d("requestId:" + requestId);

        if (handler == null) {
            DebugLog.e("Handler is null");
            return false;
        }
        this.mContext = context;
        this.mMessageHandler = handler;
        this.mRequestId = requestId;
        this.mRequestType = CMD_CLOUD_REGIST_SERVICE_APPLICATION;
        mRetry = 0;
        this.mMessageWhat = 208;

        // Put Message to excute Message Queue
        sendExecuteMessage(CMD_CLOUD_REGIST_SERVICE_APPLICATION, null);
        return true;
    }

    /**
     * Sent request to Looper thread.
     *
     * @param what message what.
     * @param object message object.
     */
    private void sendExecuteMessage(final int what, final Object object) {
        final Message message = new Message();
        // what doubles as the command: 7 runs authentication and 8 runs registration;
        // ExecuteHandler turns any other value into a -2 result.
        message.what = what;
        message.obj = object;
        DebugLog.d("requestType:" + mRequestType + " object is null?:" + (object == null));

        // Once the retry count reaches 2, no execute message is queued until a retry of a
        // different type or a new request resets the count.
        if (mRetry >= 2) {
            return;
        }

        // execute from LooperThread
        if (mExecuteHandler != null) {
            // The alive check skips handlers whose looper thread has ended; in that case the
            // command is dropped without notice.
            if (mExecuteHandler.getLooper().getThread().isAlive()) {
                mExecuteHandler.sendMessage(message);
                DebugLog.d("execute sendMessage = " + what);
            }
        }

    }

    /**
     * Send result to handler which called by activity.
     *
     * @param resultCode result code.
     * @param object result object.
     */
    private void sendResultMessage(final int resultCode, final Object object) {
        // send Message to Activity
        sendMessage(resultCode, object);
        // request exit
        mRequestType = -1;
        // Setting the request type to -1 is what ExecuteHandler's finally block checks before
        // quitting the looper. A caller off the handler thread, such as the null protocol path in
        // onCompleteCheckService, has to quit the looper itself.
        DebugLog.d("Result Code = " + resultCode);
    }

    /**
     * Send result to handler which called by activity.
     * <p>
     * message will be pushed to MessageQueue in UI Thread.
     * </p>
     *
     * @param resultCode result code.
     * @param object result object.
     */
    private void sendMessage(final int resultCode, final Object object) {
        // The reply carries the message type (207 or 208) in what, the result code in arg1 and the
        // caller's request id in arg2, so one handler can tell several requests apart.
        final Message message = new Message();

        // set Message Type
        message.what = mMessageWhat;
        // set Result Code
        message.arg1 = resultCode;
        // set Request ID
        message.arg2 = mRequestId;
        // set Response Object
        message.obj = object;

        DebugLog.d("requestID:" + mRequestId + " MessageType:" + mMessageWhat + " resultCode:" + resultCode);

        // With no handler set, or its looper thread ended, the result is dropped without notice.
        if (mMessageHandler != null) {
            if (mMessageHandler.getLooper().getThread().isAlive()) {
                mMessageHandler.sendMessage(message);
            }
        }
    }

    // ///////////////////////////////
    // /////// inner class ///////
    // ///////////////////////////////
    /**
     * Handles the request messages on the looper thread.
     */
    private class ExecuteHandler extends Handler {

        /**
         * Initializes the handler with the speicified {@link Looper}.
         *
         * @param looper the looper.
         */
        public ExecuteHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            try {
                // A null context means no start method has run, or it was given null. -1 is
                // reported, which reaches no one if no handler is set, but the request-type reset
                // still stops the looper.
                if (mContext == null || msg == null) {
                    DebugLog.e("Context or Message is null");
                    sendResultMessage(-1, null);
                    return;
                }
                switch (msg.what) {

                case CMD_ID_MNG_AUTHENTICATE:
                    executeIdMngAuthenticate();
                    break;

                case CMD_CLOUD_REGIST_SERVICE_APPLICATION:
                    executeRegistServiceApplication();
                    break;

                // Only commands 7 and 8 are handled; any other what ends the request with -2.
                default:
                    DebugLog.e("Execute Type Unknown");
                    sendResultMessage(-2, null);
                    break;
                }
            } catch (Throwable tr) {
                // Anything not caught inside a step, such as a runtime error from a remote call,
                // ends the request with -2 (or -5 while mCancelStatus is set).
                DebugLog.e("Error", tr);
                sendResultMessage(mCancelStatus ? -5 : -2, null);
            } finally {
                // sendResultMessage sets mRequestType to -1, so any final result quits the looper
                // and ends the handler thread. After that, sendExecuteMessage finds the thread
                // dead and drops late callbacks. A retry keeps the request type, which keeps the
                // looper running.
                if (mRequestType == -1) {
                    DebugLog.d("Looper quit");
                    mLooper.quit();
                }
            }

        }

    }

    // ///////////////////////////////
    // //// Process Command Method ///////
    // ///////////////////////////////
    /**
     * Converts an Id Manager result code to the result code of this class.
     *
     * @param result Id Manager result code.
     * @return converted result code.
     */
    private int idManagerDecisionResponse(final int result) {
        // Example: checkService completing with 2 maps to -101, so the next pass retries with
        // RETRY_RESULT_CHECKSERVICE. Completing with -12 maps to 13, and the next pass ends the
        // request with 13 without a retry.
        DebugLog.d("auth result code:" + result);
        int resultCode;
        // Mapping: 0, 1 and 3 become 0 (success); -12 becomes 13; -10 becomes -2010 (needs
        // registration); the other listed codes become -101, which triggers a retry; unknown codes
        // become -2, which ends the request with -2.
        switch (result) {

        case -1:
            DebugLog.d("idManagerDecisionResponse: RESULT_INTERNAL_ERROR");
            resultCode = -101;
            break;

        // -9 logs its own line, then continues into the -3 case and also returns -101.
        case -9:
            DebugLog.d("idManagerDecisionResponse: RESULT_MATCH_BLACKLIST");
            // falls through
        case -3:
            DebugLog.d("idManagerDecisionResponse: RESULT_SERVER_ERROR");
            resultCode = -101;
            break;

        case -2:
            DebugLog.d("idManagerDecisionResponse: RESULT_NETWORK_ERROR");
            resultCode = -101;
            break;

        case 1:
            DebugLog.d("idManagerDecisionResponse: RESULT_SERVICE_AVAILABLE");
            resultCode = 0;
            break;

        case 2:
            DebugLog.d("idManagerDecisionResponse: RESULT_RESULT_REGISTERED");
            resultCode = -101;
            break;

        case 0:
            DebugLog.d("idManagerDecisionResponse: RESULT_COMPLETE");
            resultCode = 0;
            break;

        case -4:
            DebugLog.d("idManagerDecisionResponse: RESULT_USER_CANCEL");
            resultCode = -101;
            break;

        case -11:
            DebugLog.d("idManagerDecisionResponse: RESULT_INVALID_ID");
            resultCode = -101;
            break;

        case 3:
            DebugLog.d("idManagerDecisionResponse: RESULT_VALID_ID");
            resultCode = 0;
            break;

        case -6:
            DebugLog.d("idManagerDecisionResponse: RESULT_INCOMPATIBLE_ENVIRONMENT");
            resultCode = -101;
            break;

        case -7:
            DebugLog.d("idManagerDecisionResponse: RESULT_NOT_AVAILABLE");
            resultCode = -101;
            break;

        case -12:
            DebugLog.d("idManagerDecisionResponse: RESULT_NO_AVAILABLE_ID");
            resultCode = 13;
            break;

        case -5:
            DebugLog.d("idManagerDecisionResponse: RESULT_USER_TIMEOUT");
            resultCode = -101;
            break;

        case -8:
            DebugLog.d("idManagerDecisionResponse: RESULT_NOT_MATCH_WHITELIST");
            resultCode = -101;
            break;

        case -14:
            DebugLog.d("idManagerDecisionResponse: RESULT_USER_INVALID_STATE");
            resultCode = -101;
            break;

        case -10:
            DebugLog.d("idManagerDecisionResponse: RESULT_NOT_REGISTERED_SERVICE");
            resultCode = -2010;
            break;

        // In the authentication flow, -2 ends the request with -2 on the next pass; registration
        // passes it to the caller unchanged.
        default:
            DebugLog.e("Response Error");
            resultCode = -2;
            break;
        }
        DebugLog.d("result:" + resultCode);
        return resultCode;
    }

    /**
     * This calls from {@link ExecuteHandler}.
     *
     * @see #idManagerDecisionResponse
     */
    private void executeIdMngAuthenticate() {
        // Each call performs one pass of the authentication state machine. It binds when no
        // connection is held, then reads the three step results, each -1 until its callback
        // arrives, to pick either the next remote call or the final outcome. A remote call only
        // starts a step; its answer comes through mIdManagerCallback, which queues command 7
        // again.
        final Context appContext = mContext.getApplicationContext();
        // A live connection is reused across passes. It is null at the start and after any retry,
        // so those passes bind again.
        if (mIdManagerConnect == null) {
            DebugLog.d("initial connect IdManager");
            final Intent intent = new Intent();
            intent.setClassName(ID_MANAGER_PACKAGE_NAME, ID_MANAGER_SERVICE_NAME);
            // The flag is cleared before binding, so the wait below cannot see a true left over
            // from an earlier bind.
            mServiceConnectedId = false;
            // bindService returns false when the service could not be found or bound. The request
            // then ends with -14 at once, with no retry.
            if (!appContext.bindService(intent, mServiceIdManagerConnect, Context.BIND_AUTO_CREATE)) {
                DebugLog.e("Service Connect Error");
                sendResultMessage(mCancelStatus ? -5 : -14, null);
                return;
            }
            try {
                synchronized (mIdManagerWait) {
                    // The flag is tested under the same lock onServiceConnected sets it under. A
                    // connection that completed before this point therefore skips the wait,
                    // instead of waiting the full 5000 ms for a notify that already happened.
                    if (!mServiceConnectedId) {
                        DebugLog.d("IdManager bind wait start");
                        // Waits at most ID_MANAGER_WAIT_TIME, 5000 ms. If the service has not
                        // connected by then, mIdManagerConnect is still null and the check below
                        // ends the request.
                        mIdManagerWait.wait(ID_MANAGER_WAIT_TIME);
                    }
                }
            } catch (InterruptedException e) {
                DebugLog.e("InterruptedException", e);
                appContext.unbindService(mServiceIdManagerConnect);
                mIdManagerConnect = null;
                sendResultMessage(mCancelStatus ? -5 : -14, null);
                return;
            }
        }
        // A null connection after the wait ends the request with -14; bind failures are not
        // retried.
        if (mIdManagerConnect == null) {
            DebugLog.e("Service bind Error");
            appContext.unbindService(mServiceIdManagerConnect);
            mIdManagerConnect = null;
            DebugLog.d("IdManager bind end");
            sendResultMessage(mCancelStatus ? -5 : -14, null);
            return;
        } else {
            DebugLog.d("IdManager bind success");

            int requestResult = -1;

            // reqId goes out as appReqId in every remote call, and the callbacks only log the
            // echoed value.
            final int reqId = mRequestId;

            // Step one: no checkService result yet. "B3102" is the service key in all three remote
            // calls, and each one reports to mIdManagerCallback.
            if (mServiceCheckResult == -1) {
                try {
                    DebugLog.d("IdManager CheckService() start appReqId: "
                            + reqId
                            + "serviceKey: "
                            + "B3102");
                    requestResult = mIdManagerConnect.checkService(reqId,
                            "B3102", mIdManagerCallback);
                } catch (RemoteException e) {
                    DebugLog.e("serviceStatus RemoteException error", e);
                    appContext.unbindService(mServiceIdManagerConnect);
                    mIdManagerConnect = null;
                    sendResultMessage(mCancelStatus ? -5 : -14, null);
                    return;
                }

                // A non-zero return means Id Manager did not accept the call, so the service is
                // unbound and a retry is queued. The lock flag is set after queuing, but still
                // before the queued pass runs, because the handler runs one message at a time; if
                // the retried call is accepted, that pass clears the flag.
                if (requestResult != 0) {

                    DebugLog.e("serviceStatus != IDimDefines.REQUEST_ACCEPTED = " + requestResult);
                    appContext.unbindService(mServiceIdManagerConnect);
                    retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_REQUEST_REJECT_CHECKSERVICE);
                    mIsLockCheckService = true;
                } else {
                    mIsLockCheckService = false;
                }
            } else if (mServiceCheckResult == 0 && mGetIdStatusResult == -1) {
                try {
                    DebugLog.d("IdManager GetIdStatus() start appReqId: "
                            + reqId
                            + "Id: "
                            + null
                            + "serviceKey: "
                            + "B3102"
                            + "tokenStatuscode: "
                            + null);

                    requestResult = mIdManagerConnect
                            .getIdStatus(
                                    reqId,
                                    null,
                                    "B3102",
                                    null,
                                    mIdManagerCallback);
                } catch (RemoteException e) {
                    DebugLog.e("idStatus RemoteException error", e);
                    appContext.unbindService(mServiceIdManagerConnect);
                    mIdManagerConnect = null;
                    sendResultMessage(mCancelStatus ? -5 : -14, null);
                    return;
                }

                // Same rejection handling as checkService, using mIsLockIdStatus and its own retry
                // type.
                if (requestResult != 0) {

                    DebugLog.e("getIdStatus != IDimDefines.REQUEST_ACCEPTED = " + requestResult);
                    appContext.unbindService(mServiceIdManagerConnect);
                    retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_REQUEST_REJECT_GET_IDSTATUS);
                    mIsLockIdStatus = true;
                } else {
                    mIsLockIdStatus = false;
                }
            } else if (mServiceCheckResult == 0
                    && mGetIdStatusResult == 0
                    && mGetOneTimePasswordResult == -1) {
                try {
                    DebugLog.d("IdManager GetOneTimePassword() start appReqId: "
                            + reqId
                            + "Id: "
                            + null
                            + "serviceKey: "
                            + "B3102"
                            + "option: "
                            + 0
                            + "sAppCheckKey ***");

                    requestResult = mIdManagerConnect.getOneTimePassword(reqId,
                            null, "B3102",
                            0, sAppCheckKey, mIdManagerCallback);

                } catch (RemoteException e) {
                    DebugLog.e("oneTimePassStatus RemoteException error", e);
                    appContext.unbindService(mServiceIdManagerConnect);
                    mIdManagerConnect = null;
                    sendResultMessage(mCancelStatus ? -5 : -14, null);
                    return;
                }

                // Same rejection handling as the earlier steps, using mIsLockGetToken.
                if (requestResult != 0) {

                    DebugLog.e("oneTimePassStatus != IDimDefines.REQUEST_ACCEPTED = " + requestResult);
                    appContext.unbindService(mServiceIdManagerConnect);
                    retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_REQUEST_REJECT_GET_ONETIME_PASSWORD);
                    mIsLockGetToken = true;
                } else {
                    mIsLockGetToken = false;
                }
            } else if (mServiceCheckResult == 13) {
                // 13, which Id Manager reports as -12, ends the request with 13 and no retry.
                appContext.unbindService(mServiceIdManagerConnect);
                mIdManagerConnect = null;
                sendResultMessage(mCancelStatus ? -5 : 13, null);
                DebugLog.d("mServiceCheckResult LoginLine");
            } else if (mGetIdStatusResult == 13) {
                appContext.unbindService(mServiceIdManagerConnect);
                mIdManagerConnect = null;
                sendResultMessage(mCancelStatus ? -5 : 13, null);
                DebugLog.d("mGetIdStatusResult LoginLine");
            } else if (mGetOneTimePasswordResult == 13) {
                appContext.unbindService(mServiceIdManagerConnect);
                mIdManagerConnect = null;
                sendResultMessage(mCancelStatus ? -5 : 13, null);
                DebugLog.d("mGetOneTimePasswordResult LoginLine");
            } else if (mServiceCheckResult == -101) {
                appContext.unbindService(mServiceIdManagerConnect);
                retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_RESULT_CHECKSERVICE);
            } else if (mServiceCheckResult == -102) {
                appContext.unbindService(mServiceIdManagerConnect);
                retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_CHECK_PROTOCOL);
            } else if (mGetIdStatusResult == -101) {
                appContext.unbindService(mServiceIdManagerConnect);
                retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_RESULT_GET_IDSTATUS);
            } else if (mGetIdStatusResult == -103) {
                appContext.unbindService(mServiceIdManagerConnect);
                retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_ID_AUTHSTATUS);
            } else if (mGetOneTimePasswordResult == -101) {
                appContext.unbindService(mServiceIdManagerConnect);
                retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_RESULT_GET_ONETIME_PASSWORD);
            } else if (mServiceCheckResult == -2010) {
                requestRegisterService(appContext, mServiceCheckResult);
            } else if (mGetIdStatusResult == -2010) {
                requestRegisterService(appContext, mGetIdStatusResult);
            } else if (mGetOneTimePasswordResult == -2010) {
                requestRegisterService(appContext, mGetOneTimePasswordResult);
            } else if (mServiceCheckResult == -2 || mGetIdStatusResult == -2
                    || mGetOneTimePasswordResult == -2) {
                appContext.unbindService(mServiceIdManagerConnect);
                mIdManagerConnect = null;
                sendResultMessage(mCancelStatus ? -5 : -2, null);
            } else {

                // The remaining case, with all three steps at 0, reports 0. The one-time token was
                // already published by the callback before this pass.
                appContext.unbindService(mServiceIdManagerConnect);
                mIdManagerConnect = null;
                sendResultMessage(mCancelStatus ? -5 : 0, null);
                DebugLog.d("IdManager Success");
            }

        }
    }

    /**
     * This calls from {@link ExecuteHandler}.
     *
     * @see #idManagerDecisionResponse
     * @param appContext
     *            Context.
     * @param errorCode
     *            Common errorCode.
     */
    private void requestRegisterService(final Context appContext, final int errorCode) {
        // Every call site passes -2010. mMessageWhat is set to 207, so the reply is typed as an
        // authentication result.
        DebugLog.d("requestRegisterService");
        appContext.unbindService(mServiceIdManagerConnect);
        mIdManagerConnect = null;

        mMessageWhat = 207;
        sendResultMessage(mCancelStatus ? -5 : errorCode, null);
    }

    /**
     * This calls from {@link ExecuteHandler}.
     *
     * @see #idManagerDecisionResponse
     * @param typeRetry
     *            Retry type.
     */
    private void retryConnectIdMngAuthenticate(final String typeRetry) {
        // mTypeRetry is static like mRetry, so the last retry type carries over to the next
        // instance. A new request still starts at count 0, because the start methods reset mRetry.
        DebugLog.d("retryConnectIdMngAuthenticate: " + typeRetry);
        // A new request and a new retry type reset the count, so only two failures of the same
        // type in a row end the request.
        // Example: A fails, count 1, the request is re-sent; A fails again, count 2, the request
        // ends with -14; but A then B gives B a count of 1.
        if (!mTypeRetry.equals(typeRetry)) {
            mRetry = 0;
            mTypeRetry = typeRetry;
        }
        // All connections and step results are cleared, so the next pass rebinds and starts the
        // request again (an authentication from checkService).
        mIdManagerConnect = null;
        mRegisterServiceConnect = null;
        mServiceCheckResult = -1;
        mGetIdStatusResult = -1;
        mGetOneTimePasswordResult = -1;
        mRegistServiceResult = -1;

        mRetry++;
        if (mRetry >= 2) {
            sendResultMessage(mCancelStatus ? -5 : -14, null);
            DebugLog.d("retryConnectIdMngAuthenticate " + typeRetry + " 2nd");
        } else {
            // mRequestType is unchanged here, so the retry reruns the same command: 7 for
            // authentication, 8 for registration.
            sendExecuteMessage(mRequestType, null);
            DebugLog.d("retryConnectIdMngAuthenticate " + typeRetry + " 1nd");
        }
    }

    /**
     * This calls from {@link ExecuteHandler}.
     *
     * @see #idManagerDecisionResponse
     */
    private void executeRegistServiceApplication() {

        // Registration is a single remote step on the custom binder. The first pass binds and
        // calls registServiceWithReceiver, and the pass queued by onCompleteRegistService reports
        // mRegistServiceResult or retries it.
        final Context appContext = mContext.getApplicationContext();

        if (mRegisterServiceConnect == null) {
            DebugLog.d("initial connect RegisterService");

            // Cleared before binding for the same reason as in executeIdMngAuthenticate, since
            // both binds share this flag.
            mServiceConnectedId = false;
                // launch IdManager customAPI
            final Intent intent = new Intent();
            // The custom action makes this intent differ from the plain authentication one, so it
            // is a separate binding, and its binder is read as IDimServiceAppServiceCustom.
            intent.setClassName(ID_MANAGER_PACKAGE_NAME, ID_MANAGER_SERVICE_NAME);
            intent.setAction(ID_MANAGER_CUSTOM_ACTION_NAME);
            // As in authentication, a failed bind ends the request with -14 and no retry.
            if (!appContext.bindService(intent, mRegistServiceConnect, Context.BIND_AUTO_CREATE)) {
                DebugLog.e("Service Connect Error");
                sendResultMessage(mCancelStatus ? -5 : -14, null);
                return;
            }
            try {
                synchronized (mIdManagerWait) {
                    if (!mServiceConnectedId) {
                        DebugLog.d("RegisterService bind wait start");
                        // Waits at most 5000 ms for mRegistServiceConnect to notify; a timeout
                        // leaves the connection null for the check below.
                        mIdManagerWait.wait(ID_MANAGER_WAIT_TIME);
                    }
                }
            } catch (InterruptedException e) {
                DebugLog.e("InterruptedException ", e);
                appContext.unbindService(mRegistServiceConnect);
                mRegisterServiceConnect = null;
                sendResultMessage(mCancelStatus ? -5 : -14, null);
                return;
            }
        }

        // A timed-out registration bind ends the request with -14 and is not retried.
        if (mRegisterServiceConnect == null) {
            DebugLog.e("Service bind Error");
            appContext.unbindService(mRegistServiceConnect);
            mRegisterServiceConnect = null;
            sendResultMessage(mCancelStatus ? -5 : -14, null);
            return;
        } else {
            DebugLog.d(" Service bind success");

            int requestResult = -1;

            final int reqId = mRequestId;

            // First pass: no registration result yet, so the remote call is made.
            if (mRegistServiceResult == -1) {
                // Service connect
                try {
                    DebugLog.d("registServiceWithReceiver() start");
                    // The class name of DocomoIdReceiver from this app goes into two argument
                    // positions of the custom call.
                    final String custReceiverClsName = DocomoIdReceiver.class.getName();

                    DebugLog.d("registServiceWithReceiver() appReqId:" + reqId + " serviceKey:"
                            + "B3102" + " receiverName:"
                            + custReceiverClsName);
                    // Send custom API request to ID manager
                    requestResult = mRegisterServiceConnect.registServiceWithReceiver(reqId,
                            "B3102", custReceiverClsName, null, custReceiverClsName,
                            null, mIdManagerCallback);
                } catch (RemoteException e) {
                    DebugLog.e("serviceStatus RemoteException error", e);
                    appContext.unbindService(mRegistServiceConnect);
                    mRegisterServiceConnect = null;
                    sendResultMessage(mCancelStatus ? -5 : -14, null);
                    return;
                }

                // A rejected call is retried with RETRY_REQUEST_REJECT_REGISTER_SERVICE. No lock
                // flag is set here, unlike the authentication steps.
                if (requestResult != 0) {
                    DebugLog.e("serviceRegist != IDimDefines.REQUEST_ACCEPTED = " + requestResult);
                    appContext.unbindService(mRegistServiceConnect);
                    retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_REQUEST_REJECT_REGISTER_SERVICE);
                }
            } else if (mRegistServiceResult == -101) {
                appContext.unbindService(mRegistServiceConnect);
                retryConnectIdMngAuthenticate(EntityTypeRetry.RETRY_RESULT_REGISTER_SERVICE);
            } else {

                // Every other mapped result (0, 13, -2010 or -2) goes to the caller unchanged with
                // the current message type and ends the request; for a request from
                // startRegistServiceApplication that type is 208.
                appContext.unbindService(mRegistServiceConnect);
                mRegisterServiceConnect = null;
                sendResultMessage(mCancelStatus ? -5
                        : mRegistServiceResult, null);
                DebugLog.e("registServiceWithReceiverStatus Success");
            }
        }
    }
}
