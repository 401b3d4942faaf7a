/* Stand-in for the cloud RTC SDK's native client configuration. */
package com.justalk.cloud.lemon;

public class MtcCliCfg {

    public static void Mtc_CliCfgSetLogLevel(int level) {
    }
}
