/*
 * Checks ArscUtils.modify, which renames the package stored in a resources.arsc file in place and
 * reports whether it did. ToolsExample builds a sample table, which is written to a temporary file
 * and read back after the call.
 */
package com.bytedance.mira.plugin.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.mira.plugin.example.ToolsExample;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArscUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void modifyWritesThePluginPackageInPlace() throws Exception {
        File arsc = tmp.newFile("resources.arsc");
        byte[] origin = ToolsExample.makeArsc("com.example.plugin.feature");
        FileUtils.writeByteArrayToFile(arsc, origin);
        assertTrue(ArscUtils.modify("com.example.plugin", arsc, "com.example.plugin2"));
        byte[] modified = FileUtils.readFileToByteArray(arsc);
        assertEquals("com.example.plugin2", ToolsExample.packageName(modified));
        // Equal length plus an unchanged second and last byte show the name is rewritten inside
        // its own field without shifting the rest of the table.
        assertEquals(origin.length, modified.length);
        assertEquals(origin[1], modified[1]);
        assertEquals(origin[origin.length - 1], modified[modified.length - 1]);
    }

    @Test
    public void modifyReturnsFalseWhenTheNameIsAbsent() throws Exception {
        File arsc = tmp.newFile("resources.arsc");
        // Without ".feature" the stored name is not the one to replace.
        byte[] origin = ToolsExample.makeArsc("com.example.plugin");
        FileUtils.writeByteArrayToFile(arsc, origin);
        assertFalse(ArscUtils.modify("com.example.plugin", arsc, "com.other"));
        // When nothing matches, the file must be left byte for byte as written.
        assertArrayEquals(origin, FileUtils.readFileToByteArray(arsc));
        // A file that cannot be read is not reported as renamed.
        assertFalse(ArscUtils.modify("com.example.plugin", new File(tmp.getRoot(), "none.arsc"), "com.other"));
    }
}
