// The ID manager's callback interface: the app's copy of the host app's AIDL, written from the
// calls in CommunicateEntity (which implements it). The ID manager answers each request through it.
package com.ixvano.android.idmanager;

interface IDimServiceAppCallbacks {
    void onCompleteCheckService(int appReqId, int result, String verString, String protocolVersion);

    void onCompleteRegistService(int appReqId, int result);

    void onCompleteGetIdStatus(int appReqId, int result, String uId, boolean msnNew, boolean msnExist,
            boolean authStatus);

    void onCompleteGetOneTimePassword(int appReqId, int result, String uId, String oneTimeToken,
            String appCheckKey);

    void onCompleteGetAuthToken(int appReqId, int result, String uId, String serviceToken,
            String appCheckKey);
}
