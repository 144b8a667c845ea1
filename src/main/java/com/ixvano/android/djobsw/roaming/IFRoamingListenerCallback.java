/*
 * Callback contract for roaming outcomes: one method signals success and the other failure, and
 * neither takes arguments.
 */
package com.ixvano.android.djobsw.roaming;

public interface IFRoamingListenerCallback {

    /**
     * ローミング時のコールバック.
     * ローミング時のコールバックメソッド.
     * ローミング時のコールバックを行う.
     */
    void onRoamingSuccess();

    /**
     * ローミングエラー時のコールバック.
     * ローミングエラーのコールバックメソッド.
     * ローミングエラーのコールバックを行う.
     */
    void onRoamingFailure();

}
