/*
 * Checks ByteArrayRequest. It does not cache, it passes the raw body through parsing and delivery
 * as the same array, it builds a cache entry from the headers, and it keeps the headers of the
 * latest response.
 */
package com.torlatec.webrtcclient.commonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteArrayRequestTest {

    @Test
    public void rawBodyReachesListenerAndEachResponseReplacesHeaders() {
        final byte[][] delivered = new byte[1][];
        ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, "app.apk",
                response -> delivered[0] = response, error -> { }, null);
        // Caching is off for this request.
        assertFalse(request.shouldCache());
        // No headers are kept before the first response.
        assertNull(request.responseHeaders);

        byte[] body = {0x50, 0x4b, 3, 4};
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.android.package-archive");
        headers.put("ETag", "\"v2\"");
        Response<byte[]> parsed = request.parseNetworkResponse(new NetworkResponse(body, headers));
        assertTrue(parsed.isSuccess());
        // assertSame shows that the parsed result is the response's own array.
        assertSame(body, parsed.result);
        // The cache entry's etag comes from the ETag header.
        assertEquals("\"v2\"", parsed.cacheEntry.etag);
        assertEquals(headers, request.responseHeaders);

        request.deliverResponse(parsed.result);
        assertSame(body, delivered[0]);

        Map<String, String> next = Collections.singletonMap("ETag", "\"v3\"");
        // A second response replaces the whole header map, so the earlier Content-Type is gone.
        request.parseNetworkResponse(new NetworkResponse(new byte[0], next));
        assertEquals(next, request.responseHeaders);
    }
}
