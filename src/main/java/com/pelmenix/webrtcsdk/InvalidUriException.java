package com.pelmenix.webrtcsdk;

/** The address is not alias@domain. */
public class InvalidUriException extends Exception {
    public InvalidUriException(String message) {
        super(message);
    }
}
