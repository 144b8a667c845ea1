/*
 * Checked exception for an argument the OCSP library rejects; it carries only a message and never
 * a cause.
 */
package com.ixvano.android.ocsplib.exception;

/**
 * Thrown when a parameter passed to the OCSP library is invalid.
 */
public class OcspParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public OcspParameterException(String message) {
        super(message);
    }
}
