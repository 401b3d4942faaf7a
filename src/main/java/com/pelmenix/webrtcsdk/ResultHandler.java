package com.pelmenix.webrtcsdk;

/** Called on the main thread; subclasses call super.onResult, which logs a failure. */
public class ResultHandler {
    public void onResult(Result result) {
        if (result != Result.Ok) {
            Logger.warn("ResultHandler", "request failed: " + result);
        }
    }
}
