package com.pelmenix.webrtcsdk;

/**
 * The app reports a failure as 63000 + ordinal, so the order is fixed. GuestOnly: guests need no
 * PIN and the app asks for a role.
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
