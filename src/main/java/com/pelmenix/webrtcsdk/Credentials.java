package com.pelmenix.webrtcsdk;

/**
 * A user name and password for the server; either may be empty when none is needed.
 */
public interface Credentials {
    String getUsername();

    String getPassword();
}
