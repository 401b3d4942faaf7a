/*
 * Stand-in for com.juphoon.cloud.JCClientCallback of the cloud RTC SDK: the login events of a
 * JCClient.
 */
package com.juphoon.cloud;

public interface JCClientCallback {

    /** The client's state went from oldState to newState (the JCClient.STATE_* numbers). */
    void onClientStateChange(int newState, int oldState);

    /** The outcome of JCClient.login. */
    void onLogin(boolean result, int reason);

    /** The client has logged out, by its own logout or because its user id logged in elsewhere. */
    void onLogout(int reason);
}
