/*
 * Tests two parts of the HTTP client: header storage on HttpContentRequest, and the body handling
 * of HttpContent. Header names match regardless of case, while values keep their case and their
 * order. Body serves fixed bytes and counts stream opens. That shows getContent reads the stream
 * once into the content field and writeTo then replays that buffer. Without a buffer, a
 * non-repeatable body can be written only once.
 */
package net.tordevan.commons.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import net.tordevan.commons.httpclient.content.HttpContent;
import net.tordevan.commons.httpclient.model.HttpHeader;
import net.tordevan.commons.httpclient.requests.HttpContentRequest;
import org.junit.Test;

public class HttpClientTest {

    private static final byte[] BODY = "name=value".getBytes(StandardCharsets.UTF_8);

    /** Counts how often its stream is opened. */
    private static final class Body extends HttpContent {
        final boolean repeatable;
        /**
         * Incremented by each openStream, so a test can tell a replay of the buffer from a fresh
         * read.
         */
        int opens;

        Body(boolean repeatable) {
            super(null);
            this.repeatable = repeatable;
        }

        @Override
        public boolean isRepeatable() {
            return repeatable;
        }

        @Override
        public int getLength() {
            return BODY.length;
        }

        @Override
        public InputStream openStream() {
            opens++;
            return new ByteArrayInputStream(BODY);
        }
    }

    @Test
    public void headersIgnoreNameCaseAndKeepValueOrder() throws Exception {
        HttpContentRequest request = new HttpContentRequest("GET", "https://catalog.example/a");
        // Three appends whose names differ only in case build one header with the values a, b and
        // c in that order; the list overload adds X-Id beside it.
        request.appendHeader("Accept", "a").appendHeader("ACCEPT", "b")
                .appendHeader(new HttpHeader("accept", "c"))
                .appendHeader(Collections.singletonList(new HttpHeader("X-Id", "1")));
        assertEquals(Arrays.asList("a", "b", "c"), request.getHeader("aCcEpT"));
        assertEquals(Optional.of("a"), request.getFirstHeader("accept"));
        assertEquals(Optional.of("c"), request.getLastHeader("Accept"));
        assertTrue(request.hasHeader(new HttpHeader("ACCEPT", "b")));
        // Value matching is exact: B does not match the stored b, though the name in the same call
        // matches.
        assertFalse(request.hasHeader("accept", "B"));

        request.setHeader(new HttpHeader("Accept", "d"));
        assertEquals(Collections.singletonList("d"), request.getHeader("accept"));
        // removeHeader returns the request, so the chained lookup shows that X-Id survives the
        // removal of Accept.
        assertEquals(Optional.of("1"), request.removeHeader("accept").getFirstHeader("x-id"));
        assertFalse(request.hasHeader("Accept"));
        assertEquals(Optional.empty(), request.getLastHeader("accept"));
    }

    @Test
    public void bodyIsBufferedOnceAndReplayed() throws Exception {
        Body body = new Body(false);
        assertArrayEquals(BODY, body.getContent());
        // The second call hands back the very array held in content rather than reading the stream
        // again.
        assertSame(body.content, body.getContent());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        assertArrayEquals(BODY, out.toByteArray());
        // One open in all: writeTo wrote from the buffer that getContent had filled.
        assertEquals(1, body.opens);
    }

    @Test
    public void onlyRepeatableContentStreamsTwice() throws Exception {
        Body once = new Body(false);
        once.writeTo(new ByteArrayOutputStream());
        // No getContent here, so writeTo streams straight from openStream and keeps nothing; a
        // second write of non-repeatable content then throws IOException.
        assertThrows(IOException.class, () -> once.writeTo(new ByteArrayOutputStream()));
        assertNull(once.content);

        Body repeatable = new Body(true);
        repeatable.writeTo(new ByteArrayOutputStream());
        repeatable.writeTo(new ByteArrayOutputStream());
        // Repeatable content opens a new stream for each write instead of buffering.
        assertEquals(2, repeatable.opens);
    }
}
