/*
 * Reads one CPU usage figure by running top once, finding the first output line that contains a
 * filter string and taking the first token with a percent sign.
 */
package com.torlatec.webrtcclient.conference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CpuMonitor {
    private String usage;
    private String matchedLine = null;
    private float cpuUser = 0.0f;
    private float cpuSystem = 0.0f;
    private float cpuTotal = 0.0f;
    private String filter;
    // Runs "top" once and keeps the first output line containing the filter
    private void readMatchingLine() {
        // Reset before each run so a failed or empty run leaves an empty string, not the previous
        // line.
        matchedLine = "";
        BufferedReader reader = null;
        try {
            java.lang.Process cmd = Runtime.getRuntime().exec(
                    "top -n 1 -d 1");
            String line = new String();
            reader = new BufferedReader(
                    new InputStreamReader(cmd.getInputStream()));
            for (;;) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.indexOf(filter) < 0) {
                    continue;
                }
                matchedLine = line;
                break;
            }
        } catch (IOException e) {
        } finally {
            if (reader != null)
            try {
                reader.close();
            } catch (IOException e) {}
        }
    }

    public String getUsage(){
        return this.usage;
    }
    public void updateUsage(String filter){
        this.filter=filter;
        readMatchingLine();
        // An empty line splits to one empty token with no "%", so usage keeps its old value, which
        // is null before the first match.
        if(matchedLine != null){

            String a[] = matchedLine.split(" ");

            if (a != null && a.length > 0) {

                for (String s : a) {
                    // Needs "%" after the first character: "12%" becomes the usage, a lone "%"
                    // does not; top's padding yields empty tokens, which are skipped.
                    if(s.indexOf("%")>0) {
                        this.usage = s;
                        return;
                    }
                }
            }
        }
    }
}
