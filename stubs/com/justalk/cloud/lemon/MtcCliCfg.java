/*
 * Stand-in for com.justalk.cloud.lemon.MtcCliCfg, the client configuration of the cloud RTC SDK's
 * native layer. Only the log level is set by this project.
 */
package com.justalk.cloud.lemon;

public class MtcCliCfg {

    /** Sets how much the SDK logs; the stand-in logs nothing. */
    public static void Mtc_CliCfgSetLogLevel(int level) {
    }
}
