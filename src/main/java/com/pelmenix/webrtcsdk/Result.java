package com.pelmenix.webrtcsdk;

/**
 * Outcome of an SDK request. The app reports a failure as 63000 + ordinal, so the order is fixed:
 * 63001 no such conference, 63002 wrong PIN, 63003 a PIN is needed, 63004 the conference lets
 * guests in without a PIN and the app asks for a role, 63005 an extension is needed, 63006 not
 * ready (not connected or logged in), 63007 anything else.
 */
public enum Result {
    Ok,
    InvalidConference,
    PinInvalid,
    PinRequired,
    GuestOnly,
    ExtRequired,
    NotReady,
    Unknown
}
