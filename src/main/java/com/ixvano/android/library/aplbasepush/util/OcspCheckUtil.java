/*
 * Pins the stub mode to OCSP_DO_NOT_USE: the setter ignores its argument and the getter returns
 * that constant, whatever the field holds.
 */
package com.ixvano.android.library.aplbasepush.util;

import com.ixvano.android.library.aplbasepush.APLBaseDefine;

/**
 * OCSP網管を行います
 */
public class OcspCheckUtil extends DefaultOcspCheckUtil{

    /**
     * スタブモード
     */
    @Override
    public void setStubMode(int mode) {
        this.stubMode = APLBaseDefine.OCSP_DO_NOT_USE;
    }
    /**
     * スタブモード
     */
    @Override
    public int getStubMode() {
        return APLBaseDefine.OCSP_DO_NOT_USE;
    }
}
