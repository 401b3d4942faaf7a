/*
 * Stand-in for com.juphoon.cloud.JCStorageCallback of the cloud RTC SDK: the events of a JCStorage.
 */
package com.juphoon.cloud;

public interface JCStorageCallback {

    void onFileUpdate(JCStorageItem item);
}
