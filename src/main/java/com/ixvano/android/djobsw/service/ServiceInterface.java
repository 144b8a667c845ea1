package com.ixvano.android.djobsw.service;

import android.content.Context;
import android.os.Handler;

import com.ixvano.android.djobsw.DebugLog;

public class ServiceInterface {

    /**
     * 本人確認認証起動.
     * <pre>
     *     本人確認認証を起動する.
     * </pre>
     *
     * @param context 呼び出し元のコンテキスト
     * @param handler 結果通知を受け取るハンドラ
     * @param reqId   要求Id
     * @return CommunicateEntity
     */
    public static Object startIdMngAuthenticate(Context context, Handler handler, int reqId) {
        DebugLog.d("reqId:" + reqId);
        // A new entity is created for each call, so concurrent requests do not share state.
        CommunicateEntity communicateEntity = new CommunicateEntity();
        if (!communicateEntity.startIdMngAuthenticate(context, handler, reqId)) {
            // エラー発生
            DebugLog.e("Service run error.");
            // Null means the start failed, so callers must null-check before casting.
            return null;
        }
        // The return type is Object, so callers cast it back to CommunicateEntity.
        return communicateEntity;
    }

    /**
     * サービスアプリ登録起動.
     * <pre>
     *     サービスアプリ登録を起動する.
     * </pre>
     *
     * @param context 呼び出し元のコンテキスト
     * @param handler 結果通知を受け取るハンドラ
     * @param reqId   要求Id
     * @return CommunicateEntity
     */
    public static Object startRegistServiceApplication(Context context, Handler handler, int reqId) {
        DebugLog.d("reqId:" + reqId);
        CommunicateEntity communicateEntity = new CommunicateEntity();
        // This follows the same contract as startIdMngAuthenticate: null on failure, otherwise the
        // started entity.
        if (!communicateEntity.startRegistServiceApplication(context, handler, reqId)) {
            // エラー発生
            DebugLog.e("Service run error.");
            return null;
        }
        return communicateEntity;
    }

}
