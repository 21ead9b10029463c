/*
 * Converts between bytes and standard Base64 text using the A-Z, a-z, 0-9, '+', '/' alphabet with
 * '=' padding. A static initializer builds the alphabet and a reverse lookup table before any
 * method runs. Encoding indexes the alphabet, and decoding indexes the reverse table. The String
 * helpers turn the input into a char array and decode it, and the text variant builds a String
 * with the platform default charset.
 */
package com.app.common.util;

public class Base64Codec {
    /**
     * Maps each 6-bit value from 0 to 63 to its character, filled once by the static block.
     */
    private static char[] alphabet = new char[64];
    /**
     * Indexed by character code, this holds the 6-bit value for alphabet characters and -1 for
     * every other code below 128.
     */
    private static byte[] reverseTable = new byte[128];

    // Fills the alphabet A-Z, a-z, 0-9, '+', '/' and its reverse lookup table.
    static {
        int n = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[n++] = c;
        }

        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[n++] = c;
        }

        for (char c = '0'; c <= '9'; c++) {
            alphabet[n++] = c;
        }

        alphabet[n++] = '+';
        alphabet[n++] = '/';

        int j;
        // Marks every code invalid first, so the decoder can reject non-alphabet characters by a
        // negative lookup.
        for (j = 0; j < reverseTable.length; j++) {
            reverseTable[j] = -1;
        }

        for (j = 0; j < 64; j++) {
            reverseTable[alphabet[j]] = (byte) j;
        }
    }

    public static String identity(String encoded) {
        return encoded;
    }

    public static byte[] decode(char[] encoded) {
        int length = encoded.length;
        if (length % 4 != 0) {
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }
        // Strip trailing '=' padding.
        while (length > 0) {
            if (encoded[length - 1] == '=') {
                length--;
            } else {
                break;
            }
        }

        // Each remaining character carries 6 bits, so for example "QUI=" strips to 3 characters
        // and yields 3*3/4 = 2 bytes.
        int len = length * 3 / 4;
        byte[] buffer = new byte[len];
        int index = 0;

        for (int i = 0; i < length; ) {
            char c0 = encoded[i++];
            char c1 = encoded[i++];
            // Missing trailing characters default to 'A' (value 0), so a short final group decodes
            // as if zero-filled and the len checks below drop its surplus bytes.
            char c2 = 'A';
            char c3 = 'A';
            if (i < length) {
                c2 = encoded[i++];
            }
            if (i < length) {
                c3 = encoded[i++];
            }
            // The reverse table has only 128 entries, so larger chars must be rejected here before
            // indexing it.
            if (c0 <= 127 && c1 <= 127 && c2 <= 127 && c3 <= 127) {
                byte b0 = reverseTable[c0];
                byte b1 = reverseTable[c1];
                byte b2 = reverseTable[c2];
                byte b3 = reverseTable[c3];

                if (b0 >= 0 && b1 >= 0 && b2 >= 0 && b3 >= 0) {
                    // Regroups the four 6-bit values into 24 bits and cuts them into three 8-bit
                    // bytes.
                    int n0 = (b0 << 2) | (b1 >>> 4);
                    int n1 = ((b1 & 0xF) << 4) | (b2 >>> 2);
                    int n2 = ((b2 & 0x3) << 6) | b3;
                    buffer[index++] = (byte) n0;
                    if (index < len) {
                        buffer[index++] = (byte) n1;
                    }
                    if (index < len) {
                        buffer[index++] = (byte) n2;
                    }

                } else {
                    throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                }
            } else {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
        }
        return buffer;
    }

    public static char[] encode(byte[] buffer) {
        return encode(buffer, buffer.length);
    }

    /**
     * Encodes only the first length bytes of input, so length must not exceed input.length.
     */
    public static char[] encode(byte[] input, int length) {
        // Counts the characters that carry data; for example, length 2 gives len 3 and an output
        // of 4, so the fourth slot becomes '='.
        int len = (length * 4 + 2) / 3;
        // Rounds the output size up to whole 4-character groups.
        char[] output = new char[((length + 2) / 3) * 4];
        int index = 0;
        int i = 0;
        int unusedBits = 0;
        while (i < length) {
            unusedBits = input[i++] & 0xFF;
            int byte2 = 0;
            int byte3 = 0;
            if (i < length) {
                byte2 = input[i++] & 0xFF;
            }
            if (i < length) {
                byte3 = input[i++] & 0xFF;
            }

            int n0 = unusedBits >>> 2;
            int n1 = ((unusedBits & 0x3) << 4) | (byte2 >>> 4);
            // Despite its name, unusedBits here becomes the third 6-bit value, joining the low 4
            // bits of byte2 with the top 2 bits of byte3.
            unusedBits = ((byte2 & 0xF) << 2) | (byte3 >>> 6);
            int n3 = byte3 & 0x3F;
            output[index++] = alphabet[n0];
            output[index++] = alphabet[n1];
            // Only slots at or past len, which occur only in the final group, become '='.
            output[index] = index < len
                    ? alphabet[unusedBits]
                    : '=';
            index++;
            output[index] = index < len
                    ? alphabet[n3]
                    : '=';
            index++;
        }
        return output;
    }

    public static String decodeToText(String encoded) {
        return new String(decodeToBytes(encoded));
    }

    public static byte[] decodeToBytes(String encoded) {
        return decode(encoded.toCharArray());
    }
}
