/* Stand-in for the cloud RTC SDK's JCClientCallback. */
package com.juphoon.cloud;

public interface JCClientCallback {

    void onClientStateChange(int newState, int oldState);

    void onLogin(boolean result, int reason);

    /** By its own logout or because its user id logged in elsewhere. */
    void onLogout(int reason);
}
