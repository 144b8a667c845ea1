package com.ixvano.android.djobsw.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * init.json of the app's site, read by Gson.
 */
public class SplashResponseBean implements Serializable {

    @SerializedName("android")
    public Android android;

    public static class Android implements Serializable {
        /** Lowest app versionCode the site accepts. */
        @SerializedName("app_ver")
        public String mAppVer;
        /** Current version of the terms of use. */
        @SerializedName("policy_ver")
        public String mPolicyVer;
        /** Whether AppLinks (rather than the URL scheme) opens the app. */
        @SerializedName("flag_app_links")
        public Boolean mFlagAppLinks;
        /** URL prefixes shown in the app's own WebView. */
        @SerializedName("white_list")
        public List<String> mWhiteList;
        /** URL prefixes opened in the browser. */
        @SerializedName("black_list")
        public List<String> mBlackList;
    }
}
