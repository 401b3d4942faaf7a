package com.pelmenix.webrtcsdk;

/**
 * What an event stream needs to reach the server for one resource (a registration or a
 * conference): the node, the resource path, the token, and where the events go.
 */
public interface ConnectionInfo extends Credentials {
    String getScheme();

    String getDomain();

    int getPort();

    void setDomain(String domain);

    void setPort(Integer port);

    /** "registrations" or "conferences". */
    String getResourceType();

    /** The resource's alias, e.g. user@domain. */
    String getAddress();

    String getToken();

    void onEvent(IncomingEvent event);
}
