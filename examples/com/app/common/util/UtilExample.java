/*
 * Exercises Base64Codec and StreamUtils from the command line. The text is round-tripped through
 * encode and decodeToText, and each extra argument goes to decodeToBytes, which prints its
 * IllegalArgumentException message when it fails. Finally the whole file is read and split on
 * newlines.
 */
package com.app.common.util;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base64-encodes and decodes the text given, shows the error for each bad input given, and reads
 * a file through StreamUtils. Arguments: text, file, then any bad inputs.
 */
public class UtilExample {
    public static void main(String[] args) throws IOException {
        String text = args.length > 0 ? args[0] : "Hello, world";
        String file = args.length > 1 ? args[1] : "README.md";
        String encoded = new String(Base64Codec.encode(text.getBytes()));
        System.out.println("encode(\"" + text + "\") = " + encoded);
        System.out.println("decodeToText(\"" + encoded + "\") = " + Base64Codec.decodeToText(encoded));
        // Starts at 2 because the first two arguments are the text and the file.
        for (int i = 2; i < args.length; i++) {
            try {
                Base64Codec.decodeToBytes(args[i]);
                System.out.println("decodeToBytes(\"" + args[i] + "\") is accepted");
            } catch (IllegalArgumentException e) {
                System.out.println("decodeToBytes(\"" + args[i] + "\") fails: " + e.getMessage());
            }
        }
        String content = StreamUtils.readAll(new FileInputStream(file));
        // split always returns at least one element, so lines[0] exists even for an empty file;
        // trailing empty lines are not counted.
        String[] lines = content.split("\n");
        System.out.println("readAll(" + file + "): " + lines.length + " lines, first: " + lines[0]);
    }
}
