// Stand-in for org.webrtc.StatsObserver of the libjingle media engine: receives the reports of getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
