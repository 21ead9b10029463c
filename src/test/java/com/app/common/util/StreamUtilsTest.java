/*
 * Shows that StreamUtils.readAll works line by line: CRLF becomes LF, a final newline is always
 * added, empty lines survive, and empty input gives an empty string.
 */
package com.app.common.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StreamUtilsTest {
    @Test
    public void everyLineEndsWithANewline() throws Exception {
        assertEquals("a\nb\n\nc\n", StreamUtils.readAll(new ByteArrayInputStream("a\r\nb\n\r\nc".getBytes())));
        assertEquals("", StreamUtils.readAll(new ByteArrayInputStream(new byte[0])));
    }
}
