package com.pelmenix.webrtcsdk;

/**
 * Thrown for an address that is not of the form alias@domain.
 */
public class InvalidUriException extends Exception {
    public InvalidUriException(String message) {
        super(message);
    }
}
