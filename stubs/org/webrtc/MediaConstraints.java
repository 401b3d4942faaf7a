// Stand-in for libjingle's org.webrtc.MediaConstraints.
package org.webrtc;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new LinkedList<>();
    public final List<KeyValuePair> optional = new LinkedList<>();

    /**
     * Lacks the library's toString, which prints "key: value"; printing a pair here shows Object's
     * default.
     */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /** Mandatory first, then optional; null if absent. */
    String find(String key) {
        for (List<KeyValuePair> list : Arrays.asList(mandatory, optional)) {
            for (KeyValuePair pair : list) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }
}
