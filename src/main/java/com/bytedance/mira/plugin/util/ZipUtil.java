/*
 * Extracts a zip (or apk) file into a directory, keeping each entry's path under it.
 */
package com.bytedance.mira.plugin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class ZipUtil {

    /**
     * Existing files are replaced only when override is true. A read or write failure is thrown
     * unchecked.
     */
    public static void unZip(String zip, String dir, boolean override) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (override || !out.exists()) {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, out);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
