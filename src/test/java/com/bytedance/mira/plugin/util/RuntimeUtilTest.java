/*
 * Tests RuntimeUtil, which runs a command and returns what it prints as a list of lines or as one
 * string.
 */
package com.bytedance.mira.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void execReturnsOutputLinesThenErrorLines() throws Exception {
        File file = tmp.newFile("a.txt");
        String missing = new File(tmp.getRoot(), "missing").getPath();
        // ls -d on one missing and one existing path prints one line to stdout and one to stderr;
        // the list holds stdout lines first, then stderr.
        List<String> lines = RuntimeUtil.exec("ls -d " + missing + " " + file.getPath());
        assertEquals(2, lines.size());
        assertEquals(file.getPath(), lines.get(0));
        assertTrue(lines.get(1), lines.get(1).contains(missing));
        // exec2Str ends each line with a newline, including the last.
        assertEquals(file.getPath() + "\n", RuntimeUtil.exec2Str("ls -d " + file.getPath()));
    }

    @Test
    public void unknownCommandFails() {
        try {
            // A program that cannot be started surfaces as a RuntimeException whose cause is the
            // IOException.
            RuntimeUtil.exec(new File(tmp.getRoot(), "no-such-command").getPath());
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof java.io.IOException);
        }
    }
}
