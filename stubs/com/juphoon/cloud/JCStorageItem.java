/* Stand-in for the cloud RTC SDK's JCStorageItem; only passed on, so empty. */
package com.juphoon.cloud;

public class JCStorageItem {
}
