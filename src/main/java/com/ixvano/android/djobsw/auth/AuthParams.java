package com.ixvano.android.djobsw.auth;

import android.text.TextUtils;
import android.webkit.CookieManager;

/**
 * The login state read from the site's cookies.
 */
public class AuthParams {

    /** The site's login cookie. */
    private static final String COOKIE_LOGIN = "djobsw_login";

    private static AuthParams sInstance;

    private String mLoginCookie;

    private AuthParams() {
    }

    public static synchronized AuthParams getInstance() {
        if (sInstance == null) {
            sInstance = new AuthParams();
        }
        return sInstance;
    }

    /**
     * Reads the cookies of the domain.
     */
    public AuthParams parseCookieParams(String domain) {
        mLoginCookie = null;
        String cookies = CookieManager.getInstance().getCookie(domain);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && COOKIE_LOGIN.equals(pair[0])) {
                    mLoginCookie = pair[1];
                }
            }
        }
        return this;
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(mLoginCookie);
    }
}
