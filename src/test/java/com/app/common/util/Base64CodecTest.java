/*
 * Checks Base64Codec's encode and decode against known strings for every input length from zero to
 * five bytes. It also checks that malformed input raises IllegalArgumentException with one of two
 * messages.
 */
package com.app.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class Base64CodecTest {
    @Test
    public void roundTripsAndPadsEveryLength() {
        String[] encoded = {"", "TQ==", "TWE=", "TWFu", "TWFuTQ==", "TWFuTWE="};
        byte[] bytes = "ManMa".getBytes();
        // Lengths 0 to 5 cover every remainder modulo 3: one leftover byte gives two '=' pads, two
        // give one, and none give none. For example, n = 4 encodes "ManM" as "TWFuTQ==".
        for (int n = 0; n <= 5; n++) {
            byte[] input = Arrays.copyOf(bytes, n);
            assertEquals(encoded[n], new String(Base64Codec.encode(input)));
            assertArrayEquals(input, Base64Codec.decodeToBytes(encoded[n]));
        }
        // The bytes 0xfb 0xff produce the '+' and '/' characters, which the letter-only input
        // above never reaches.
        assertEquals("+/8=", new String(Base64Codec.encode(new byte[]{(byte) 0xfb, (byte) 0xff})));
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, Base64Codec.decode("+/8=".toCharArray()));
        // encode(bytes, 2) encodes only the first two bytes, so it matches the n = 2 entry.
        assertEquals("TWE=", new String(Base64Codec.encode(bytes, 2)));
        assertEquals("hello, world", Base64Codec.decodeToText("aGVsbG8sIHdvcmxk"));
    }

    @Test
    public void refusesBadLengthsAndCharacters() {
        for (String bad : new String[]{"TWF", "TW=u", "TW.u", "TWF\u00e9"}) {
            try {
                Base64Codec.decodeToBytes(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                // Only the three-character input fails the length check; the other inputs are four
                // characters long and fail on a character: '=' in the middle, '.', or a non-ASCII
                // letter.
                assertEquals(bad.length() == 3 ? "Length of Base64 encoded input string is not a multiple of 4."
                        : "Illegal character in Base64 encoded data.", e.getMessage());
            }
        }
    }
}
