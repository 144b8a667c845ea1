/*
 * Checked exception for failures while building an OCSP request or reaching the responder; the
 * two-argument constructor keeps the underlying cause in the stack trace.
 */
package com.ixvano.android.ocsplib.exception;

/**
 * Thrown when the OCSP request cannot be built or the OCSP responder cannot be reached.
 */
public class OcspRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public OcspRequestException(String message) {
        super(message);
    }

    public OcspRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
