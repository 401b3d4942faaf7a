package com.pelmenix.webrtcsdk;

/**
 * Receives the outcome of a request that returns bytes, such as the presentation image; bytes is
 * null when the request failed.
 */
public class BytesResultHandler {
    public void onResult(Result result, byte[] bytes) {
        if (result != Result.Ok) {
            Logger.warn("BytesResultHandler", "request failed: " + result);
        }
    }
}
