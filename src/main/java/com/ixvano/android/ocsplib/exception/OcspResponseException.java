/*
 * Checked exception for a responder answer that cannot be used as a successful signed OCSP
 * response; the cause constructor keeps a parsing or verification failure attached.
 */
package com.ixvano.android.ocsplib.exception;

/**
 * Thrown when the OCSP responder's answer is not a valid, signed, successful OCSP response.
 */
public class OcspResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    public OcspResponseException(String message) {
        super(message);
    }

    public OcspResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
