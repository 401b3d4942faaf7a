package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

import com.juphoon.cloud.JCStorageItem;

/** A cloud storage file transfer changed. */
public class FileUpdateEvent {

    public final JCStorageItem item;

    public FileUpdateEvent(JCStorageItem item) {
        this.item = item;
    }
}
