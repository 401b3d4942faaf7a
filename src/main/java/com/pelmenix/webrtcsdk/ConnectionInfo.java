package com.pelmenix.webrtcsdk;

/** What an event stream needs to reach a registration or a conference. */
public interface ConnectionInfo extends Credentials {
    String getScheme();

    String getDomain();

    int getPort();

    void setDomain(String domain);

    void setPort(Integer port);

    /** "registrations" or "conferences". */
    String getResourceType();

    /** e.g. user@domain. */
    String getAddress();

    String getToken();

    void onEvent(IncomingEvent event);
}
