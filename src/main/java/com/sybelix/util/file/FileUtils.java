/*
 * Static helpers that read a whole text file, write or append a string, and test whether one file
 * lies on another's parent chain.
 */
package com.sybelix.util.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

public class FileUtils {

    /**
     * Joins lines with single newlines and drops the final terminator; Scanner accepts \r\n and \n
     * alike, so "a\r\nb\n" reads as "a\nb". Null gives null, and a missing file throws.
     */
    private static String readFileText(File file) throws Exception {
        StringBuilder text = file == null ? null : new StringBuilder((int) (file.length() + 1));
        if (file == null) return null;
        if (!file.exists()) {
            throw new Exception("File not found: " + file.getAbsolutePath());
        }
        Scanner f = new Scanner(file);
        int i = 0;
        try {
            while (f.hasNextLine()) {
                if (i > 0) {
                    text.append("\n");
                }
                text.append(f.nextLine());
                i++;
            }
        } finally {
            f.close();
        }
        return text.toString();
    }

    public static String readText(String s) throws Exception {
        return readFileText(new File(s));
    }

    public static void writeText(File file, String text, boolean append) throws IOException {
        // append true adds to the end and false replaces the contents; FileWriter uses the
        // platform default charset.
        FileWriter w = new FileWriter(file, append);
        w.write(text.toCharArray());
        w.flush();
        w.close();
    }

    /**
     * Compares File objects without normalizing paths, so a relative child never matches an
     * absolute ancestor; a file counts as its own ancestor.
     */
    public static boolean isAncestor(File ancestor, File child) {
        while (child != null) {
            if (child.equals(ancestor)) {
                return true;
            }
            child = child.getParentFile();
        }
        return false;
    }
}
