/*
 * Reads a whole stream as text line by line with the platform default charset, then closes it.
 */
package com.app.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {
    public static String readAll(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String str;
        try {
            while ((str = reader.readLine()) != null) {
                // readLine drops each terminator, so every line, including a final one without a
                // terminator, ends with a single newline.
                builder.append(str + "\n");
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }
}
