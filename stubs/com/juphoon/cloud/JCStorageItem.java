/* Stand-in for the cloud RTC SDK's JCStorageItem. */
package com.juphoon.cloud;

public class JCStorageItem {
}
