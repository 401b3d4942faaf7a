/*
 * Checks for a connected network before asking a registration for its token. With a connection,
 * requestToken gets the handler and reports the outcome itself. Without one, the handler receives
 * NotReady through a post to the main looper, so the result arrives after execute returns, even
 * when execute is called on the main thread.
 */
package com.pelmenix.webrtcsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/** Without a network it reports NotReady on the main thread. */
public class RegistrationTask {
    private final Context context;
    private final Registration registration;
    private final ResultHandler handler;

    public RegistrationTask(Context context, Registration registration, ResultHandler handler) {
        this.context = context;
        this.registration = registration;
        this.handler = handler;
    }

    public void execute() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Logger.warn("RegistrationTask", "no network, not registering " + registration.getAddress());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(Result.NotReady);
                }
            });
            return;
        }
        registration.requestToken(handler);
    }
}
