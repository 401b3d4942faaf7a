/*
 * Marker exception that CrashHandler's uninstall throws on the main thread to stop its
 * crash-catching loop.
 */
package com.torlatec.webrtcclient.exceptionhandler;

public class QuitException extends RuntimeException{
    public QuitException(String quitMessage) {
        super(quitMessage);
    }
}
