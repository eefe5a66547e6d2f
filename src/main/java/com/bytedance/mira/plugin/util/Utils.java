/*
 * Path helpers and the baksmali 2.2.7 jar that the plugin carries as the resource baksmali.jar.
 */
package com.bytedance.mira.plugin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class Utils {

    private static File bakSmaliFile;

    /**
     * Joins the parts with the file separator, e.g. ("a", "b") gives "a/b".
     */
    public static String createPath(String... parts) {
        return String.join(File.separator, parts);
    }

    /**
     * Copies the carried baksmali jar, once per JVM, to a temporary file that runs with
     * "java -jar"; the caller's class loader finds the resource.
     */
    public static synchronized File getBakSmaliFile(Object caller) {
        if (bakSmaliFile == null || !bakSmaliFile.exists()) {
            try (InputStream in = caller.getClass().getClassLoader().getResourceAsStream("baksmali.jar")) {
                if (in == null) {
                    throw new RuntimeException("baksmali.jar is missing from the plugin");
                }
                File file = File.createTempFile("baksmali", ".jar");
                file.deleteOnExit();
                FileUtils.copyInputStreamToFile(in, file);
                bakSmaliFile = file;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return bakSmaliFile;
    }
}
