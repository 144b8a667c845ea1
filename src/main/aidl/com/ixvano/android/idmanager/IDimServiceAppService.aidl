// The ID manager's service interface (bound with a plain Intent to DimServiceAppService): the
// app's copy of the host app's AIDL, written from the calls in CommunicateEntity. Each call returns
// 0 when the request is accepted; the result comes back through the callbacks.
package com.ixvano.android.idmanager;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;

interface IDimServiceAppService {
    int checkService(int appReqId, String serviceKey, IDimServiceAppCallbacks callbacks);

    int getIdStatus(int appReqId, String id, String serviceKey, String tokenStatusCode,
            IDimServiceAppCallbacks callbacks);

    int getOneTimePassword(int appReqId, String id, String serviceKey, int option, String appCheckKey,
            IDimServiceAppCallbacks callbacks);
}
