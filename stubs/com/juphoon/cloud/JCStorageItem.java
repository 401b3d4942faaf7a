/*
 * Stand-in for com.juphoon.cloud.JCStorageItem of the cloud RTC SDK: a file transfer of a
 * JCStorage. This project only passes it on from a callback, so no member of it is needed.
 */
package com.juphoon.cloud;

public class JCStorageItem {
}
