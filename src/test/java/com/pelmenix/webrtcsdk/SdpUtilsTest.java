/*
 * Splices a b= line in after the first two lines of a three-line SDP section with SdpUtils and
 * checks the joined text, that the source array is unchanged and that an empty slice joins to an
 * empty string.
 */
package com.pelmenix.webrtcsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdpUtilsTest {

    /** CallSession's splice of b= lines after the m= and c= lines. */
    @Test
    public void slicedLinesWithAnAddedLineJoinBackInOrder() {
        String[] lines = {"m=audio 9 RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:audio"};
        // slice ends are exclusive: 0 to 2 keeps the m= and c= lines.
        String[] head = SdpUtils.appendLine(SdpUtils.slice(lines, 0, 2), "b=AS:128");
        String[] all = SdpUtils.concat(head, SdpUtils.slice(lines, 2, lines.length));

        assertEquals("m=audio 9 RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\nb=AS:128\r\na=mid:audio", SdpUtils.join(all, "\r\n"));
        assertArrayEquals(new String[]{"m=audio 9 RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:audio"}, lines);
        assertEquals("", SdpUtils.join(SdpUtils.slice(lines, 1, 1), "\r\n"));
    }
}
