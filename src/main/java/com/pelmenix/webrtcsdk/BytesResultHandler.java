package com.pelmenix.webrtcsdk;

/** bytes is null when the request failed. */
public class BytesResultHandler {
    public void onResult(Result result, byte[] bytes) {
        if (result != Result.Ok) {
            Logger.warn("BytesResultHandler", "request failed: " + result);
        }
    }
}
