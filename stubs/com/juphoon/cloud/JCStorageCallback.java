/* Stand-in for the cloud RTC SDK's JCStorageCallback. */
package com.juphoon.cloud;

public interface JCStorageCallback {

    void onFileUpdate(JCStorageItem item);
}
