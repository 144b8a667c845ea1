package com.ixvano.android.djobsw.util;

/**
 * OSCPチェックを行います.
 * <pre>
 * OSCPチェックを行います.
 * </pre>
 */
public class OcspCheckUtil extends DefaultOcspCheckUtil {
}
