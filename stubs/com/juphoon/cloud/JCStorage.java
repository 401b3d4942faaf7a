/* Stand-in for the cloud RTC SDK's JCStorage (file transfer). */
package com.juphoon.cloud;

public class JCStorage {

    private JCStorage() {
    }

    public static JCStorage create(JCClient client, JCStorageCallback callback) {
        return new JCStorage();
    }
}
