/*
 * Feeds raw HTTP/1.x replies to HttpResponseParser through a DataInputStream and checks the status
 * code, status line, Location and body it reports. All the reading happens in the constructor, so
 * the getters return the result of one pass over the stream. A body is framed by Content-Length or
 * by chunked coding. The tests never catch an exception: bad or cut-off input gives -1 or an empty
 * body.
 */
package com.ixvano.android.ocsplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class HttpResponseParserTest {

    private static HttpResponseParser parse(String response) {
        // ISO-8859-1 maps each char to one byte and back, so test strings become exact bytes and
        // body() restores them.
        return parse(response.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static HttpResponseParser parse(byte[] response) {
        return new HttpResponseParser(new DataInputStream(new ByteArrayInputStream(response)));
    }

    private static String body(HttpResponseParser parser) {
        return new String(parser.getContentBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void contentLengthBody() {
        // The header name matches whatever its case, and the spaces around the value "  5" are
        // skipped.
        HttpResponseParser ok = parse("HTTP/1.1 200 OK\r\nContent-Type: application/ocsp-response\r\n"
                + "content-LENGTH:  5\r\n\r\nhello");
        assertEquals(200, ok.getResponseCode());
        assertEquals("HTTP/1.1 200 OK", ok.getResponseCodeString());
        assertEquals("hello", body(ok));
        assertNull(ok.getRedirectURL());
        // A space after the length value is ignored as well.
        assertEquals("hello", body(parse("HTTP/1.1 200 OK\r\nContent-Length: 5 \r\n\r\nhello")));

        // a body larger than the read buffer, and Content-Length wins over chunked
        byte[] head = "HTTP/1.0 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Length: 5000\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1);
        // The last byte, 0xff, has its top bit set and must come through unchanged, like the 4999
        // '0' bytes before it.
        byte[] big = new byte[5000];
        Arrays.fill(big, (byte) 0x30);
        big[4999] = (byte) 0xff;
        byte[] response = Arrays.copyOf(head, head.length + big.length);
        System.arraycopy(big, 0, response, head.length, big.length);
        assertArrayEquals(big, parse(response).getContentBytes());

        // no or zero length: no body
        assertEquals(0, parse("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\nhello").getContentBytes().length);
        // With neither a length nor chunked coding, the body is empty.
        assertEquals(0, parse("HTTP/1.1 204 No Content\r\n\r\n").getContentBytes().length);
    }

    @Test
    public void chunkedBody() {
        // 0x1388 is 5000, which matches the hex size line "1388" of the second chunk.
        char[] second = new char[0x1388];
        Arrays.fill(second, 'b');
        // "Chunked" matches regardless of case. Chunk size 1a (26) carries the extension
        // ";name=x", which is skipped, and the trailer after the zero chunk is not part of the
        // body.
        HttpResponseParser parser = parse("HTTP/1.1 200 OK\r\nTransfer-Encoding: Chunked\r\n\r\n"
                + "1a;name=x\r\nabcdefghijklmnopqrstuvwxyz\r\n"
                + "1388\r\n" + new String(second) + "\r\n"
                + "0\r\nX-Trailer: t\r\n\r\n");
        assertEquals(200, parser.getResponseCode());
        assertEquals("abcdefghijklmnopqrstuvwxyz" + new String(second), body(parser));
    }

    @Test
    public void redirect() {
        // Location is returned by getRedirectURL, while the zero length leaves the body empty.
        HttpResponseParser parser = parse("HTTP/1.1 302 Found\r\nLocation: http://ocsp.example/next\r\n"
                + "Content-Length: 0\r\n\r\n");
        assertEquals(302, parser.getResponseCode());
        assertEquals("http://ocsp.example/next", parser.getRedirectURL());
        assertEquals(0, parser.getContentBytes().length);
    }

    @Test
    public void badStatusLineGivesMinusOne() {
        // Rejected in turn: the HTTP/2 version, a missing reason, a two-digit code, text that is
        // not HTTP, and an empty line. getResponseCodeString still returns the line as it was
        // read.
        for (String line : new String[] {"HTTP/2 200 OK", "HTTP/1.1 200", "HTTP/1.1 20 OK", "garbage", ""}) {
            HttpResponseParser parser = parse(line + "\r\nContent-Length: 2\r\n\r\nok");
            assertEquals(line, -1, parser.getResponseCode());
            assertEquals(line, parser.getResponseCodeString());
        }
        // An empty stream gives -1 and an empty body without throwing.
        HttpResponseParser empty = parse("");
        assertEquals(-1, empty.getResponseCode());
        assertEquals(0, empty.getContentBytes().length);
    }

    @Test
    public void truncatedBodies() {
        // Content-Length longer than the stream: what was read is kept
        assertEquals("abcd", body(parse("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabcd")));
        // chunk data ending early: the body stays empty, the status is kept
        HttpResponseParser chunked = parse("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "3\r\nabc\r\na\r\nabc");
        // Chunk "a" announces 10 bytes, but only "abc" follows, and even the complete first chunk
        // is dropped from the body.
        assertEquals(200, chunked.getResponseCode());
        assertEquals(0, chunked.getContentBytes().length);
        // stream ending inside the headers: status kept, no body
        HttpResponseParser headers = parse("HTTP/1.1 503 Unavailable\r\nContent-Le");
        // The status line was read in full before the stream ended, so 503 is kept.
        assertEquals(503, headers.getResponseCode());
        assertEquals(0, headers.getContentBytes().length);
    }
}
