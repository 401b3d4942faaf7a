/* Stand-in for the cloud RTC SDK's native client configuration; only the log level is set. */
package com.justalk.cloud.lemon;

public class MtcCliCfg {

    /** The stand-in logs nothing. */
    public static void Mtc_CliCfgSetLogLevel(int level) {
    }
}
