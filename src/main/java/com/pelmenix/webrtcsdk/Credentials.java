package com.pelmenix.webrtcsdk;

/** Either may be empty when none is needed. */
public interface Credentials {
    String getUsername();

    String getPassword();
}
