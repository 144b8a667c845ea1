// The ID manager's custom interface (bound with action "DimServiceAppServiceCustom" on
// DimServiceAppService): the app's copy of the host app's AIDL, written from the call in
// CommunicateEntity. Returns 0 when the request is accepted; the result comes back through
// onCompleteRegistService.
package com.ixvano.android.idmanager;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;

interface IDimServiceAppServiceCustom {
    int registServiceWithReceiver(int appReqId, String serviceKey, String receiverName,
            String receiverAction, String customReceiverName, String customReceiverAction,
            IDimServiceAppCallbacks callbacks);
}
