// Stand-in for the conference server's answer to a WebRTC SDP offer: signalling level only, no media.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SdpAnswer {
    private static final List<String> AUDIO = Arrays.asList("opus", "G722", "PCMU", "PCMA");
    private static final List<String> VIDEO = Arrays.asList("H264", "VP8");

    private SdpAnswer() {
    }

    /** cname names the server's streams. */
    static String answer(String offer, String cname) {
        List<List<String>> sections = new ArrayList<>();
        sections.add(new ArrayList<>());
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            sections.get(sections.size() - 1).add(line);
        }
        if (!sections.get(0).contains("v=0") || sections.size() < 2) {
            throw new Conferences.Failure(400, "invalid_sdp");
        }
        int port = 40000 + Integer.parseInt(Conferences.randomHex(1), 16);
        StringBuilder media = new StringBuilder();
        StringBuilder mids = new StringBuilder();
        for (List<String> section : sections.subList(1, sections.size())) {
            String[] mLine = section.get(0).split(" ");
            String kind = mLine[0].substring(2);
            String mid = value(section, "a=mid:");
            if (mid != null) {
                mids.append(' ').append(mid);
            }
            String payload = null;
            for (int i = 3; i < mLine.length && payload == null; i++) {
                String rtpmap = value(section, "a=rtpmap:" + mLine[i] + " ");
                if (rtpmap != null && ("audio".equals(kind) ? AUDIO : VIDEO).contains(rtpmap.split("/")[0])) {
                    payload = mLine[i];
                }
            }
            if (payload == null) {
                media.append(mLine[0]).append(" 0 ").append(mLine[2]).append(' ').append(mLine.length > 3 ? mLine[3] : "0").append("\r\n");
                media.append(mid == null ? "" : "a=mid:" + mid + "\r\n").append("a=inactive\r\n");
                continue;
            }
            List<String> payloads = new ArrayList<>();
            payloads.add(payload);
            for (int i = 3; i < mLine.length; i++) {
                String rtpmap = value(section, "a=rtpmap:" + mLine[i] + " ");
                if (rtpmap != null && rtpmap.startsWith("telephone-event/")) {
                    payloads.add(mLine[i]);
                }
            }
            String direction = section.contains("a=sendonly") ? "recvonly" : section.contains("a=recvonly") ? "sendonly"
                    : section.contains("a=inactive") ? "inactive" : "sendrecv";
            media.append(mLine[0]).append(' ').append(port).append(' ').append(mLine[2]).append(' ').append(String.join(" ", payloads)).append("\r\n")
                    .append("c=IN IP4 127.0.0.1\r\n")
                    .append("a=rtcp:").append(port).append(" IN IP4 127.0.0.1\r\n")
                    .append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(port).append(" typ host generation 0\r\n")
                    .append("a=ice-ufrag:").append(Conferences.randomHex(4)).append("\r\n")
                    .append("a=ice-pwd:").append(Conferences.randomHex(12)).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(Conferences.randomHex(32).replaceAll("(..)(?!$)", "$1:").toUpperCase()).append("\r\n")
                    .append("a=setup:active\r\n")
                    .append(mid == null ? "" : "a=mid:" + mid + "\r\n")
                    .append("a=").append(direction).append("\r\n")
                    .append(section.contains("a=rtcp-mux") ? "a=rtcp-mux\r\n" : "");
            for (String pt : payloads) {
                media.append("a=rtpmap:").append(pt).append(' ').append(value(section, "a=rtpmap:" + pt + " ")).append("\r\n");
                String fmtp = value(section, "a=fmtp:" + pt + " ");
                if (fmtp != null) {
                    media.append("a=fmtp:").append(pt).append(' ').append(fmtp).append("\r\n");
                }
            }
            if (direction.startsWith("send")) {
                media.append("a=ssrc:").append(Long.parseLong(Conferences.randomHex(4), 16)).append(" cname:").append(cname).append("\r\n");
            }
        }
        return "v=0\r\n"
                + "o=- " + Long.parseLong(Conferences.randomHex(7), 16) + " 1 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + (mids.length() > 0 ? "a=group:BUNDLE" + mids + "\r\n" : "")
                + media;
    }

    static boolean hasVideo(String answer) {
        for (String line : answer.split("\r\n")) {
            if (line.startsWith("m=video ") && !line.startsWith("m=video 0 ")) {
                return true;
            }
        }
        return false;
    }

    private static String value(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }
}
