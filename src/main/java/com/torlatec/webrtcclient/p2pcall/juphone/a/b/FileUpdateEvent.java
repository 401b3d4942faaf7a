package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

import com.juphoon.cloud.JCStorageItem;

/**
 * A file transfer of the cloud storage changed.
 */
public class FileUpdateEvent {

    public final JCStorageItem item;

    public FileUpdateEvent(JCStorageItem item) {
        this.item = item;
    }
}
