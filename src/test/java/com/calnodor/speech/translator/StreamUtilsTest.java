/*
 * Checks StreamUtils.readToString. Lines are joined with no separator, so both \n and \r\n vanish
 * while UTF-8 text such as ü is kept. An IOException part-way through gives "" rather than the
 * characters read so far.
 */
package com.calnodor.speech.translator;

import io.display.sdk.stream.StreamUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** StreamUtils.readToString. */
public class StreamUtilsTest {

    @Test
    public void joinsLinesWithoutSeparators() {
        InputStream in = new ByteArrayInputStream("first\nsecond\r\nthird ü".getBytes(StandardCharsets.UTF_8));
        assertEquals("firstsecondthird ü", StreamUtils.readToString(in, StandardCharsets.UTF_8));
    }

    @Test
    public void aReadErrorGivesEmptyText() {
        // Serves 'a' three times, then throws, so "aaa" was already read when the failure comes
        // and is still discarded.
        InputStream failing = new InputStream() {
            private int served;

            @Override
            public int read() throws IOException {
                if (served++ < 3) {
                    return 'a';
                }
                throw new IOException("broken");
            }
        };
        assertEquals("", StreamUtils.readToString(failing, StandardCharsets.UTF_8));
    }
}
