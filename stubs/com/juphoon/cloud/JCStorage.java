/*
 * Stand-in for com.juphoon.cloud.JCStorage of the cloud RTC SDK: file transfer of a JCClient. This
 * project only creates it, to receive onFileUpdate.
 */
package com.juphoon.cloud;

public class JCStorage {

    private JCStorage() {
    }

    public static JCStorage create(JCClient client, JCStorageCallback callback) {
        return new JCStorage();
    }
}
