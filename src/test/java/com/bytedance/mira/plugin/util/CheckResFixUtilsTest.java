/*
 * Tests CheckResFixUtils.check, which compares the ids fixed in a public.xml against a host R.txt.
 * Standard error is swapped for a buffer before each test and restored after it, so the lines the
 * check logs can be compared exactly. The helper returns null when the check passes and the
 * exception message when it throws, so a test can assert on both the log and the outcome.
 */
package com.bytedance.mira.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.mira.plugin.example.ToolsExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckResFixUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The buffer is shared across calls but reset inside check, so each assertion sees only the
     * output of its own call.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldErr;

    @Before
    public void captureErr() {
        oldErr = System.err;
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreErr() {
        System.setErr(oldErr);
    }

    private String check(String publicXml, String hostR) throws Exception {
        File xml = tmp.newFile();
        File r = tmp.newFile();
        FileUtils.writeStringToFile(xml, publicXml, "UTF-8");
        FileUtils.writeStringToFile(r, hostR, "UTF-8");
        err.reset();
        try {
            CheckResFixUtils.check(xml, r);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void logsResourcesTheHostLacksAndNothingWhenAllAgree() throws Exception {
        assertEquals(null, check(ToolsExample.PUBLIC_XML, ToolsExample.HOST_R));
        // A resource in public.xml that R.txt lacks is only logged, as a header line plus the
        // entry in R.txt form, and the check still passes. Once that line is added to R.txt,
        // nothing is logged.
        assertEquals("[mira] public.xml中有宿主不存在或者固定失败的资源\n[mira] int drawable icon 0x7f070003\n", err.toString());

        assertEquals(null, check(ToolsExample.PUBLIC_XML, ToolsExample.HOST_R + "int drawable icon 0x7f070003\n"));
        assertEquals("", err.toString());
    }

    @Test
    public void differentIdIsLoggedAndFails() throws Exception {
        // The same name with a different id, 0x7f0e0009 in R.txt against 0x7f0e0001 in public.xml,
        // is logged with both values and also makes the check throw.
        String message = check(ToolsExample.PUBLIC_XML, "int string app_name 0x7f0e0009\nint id title 0x7f080002\n"
                + "int drawable icon 0x7f070003\n");
        assertTrue(message, message.contains("public.xml中固定的资源和宿主的资源不匹配"));
        assertTrue(err.toString().contains("R.txt: int string app_name 0x7f0e0009 public.xml: int string app_name 0x7f0e0001"));
    }

    @Test
    public void missingFileOrTwiceFixedNameFails() throws Exception {
        // "a.b" and "a_b" are reported as one twice-fixed name, int string a_b, and this fails
        // even with an empty R.txt.
        String message = check("<resources><public type=\"string\" name=\"a.b\" id=\"0x1\"/>"
                + "<public type=\"string\" name=\"a_b\" id=\"0x2\"/></resources>", "");
        assertTrue(message, message.contains("public.xml中固定了相同的资源名：int string a_b"));
        try {
            // A public.xml path that does not exist makes the check throw rather than pass.
            CheckResFixUtils.check(new File(tmp.getRoot(), "public.xml"), tmp.newFile());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("不存在，无法校验资源固定是否成功"));
        }
    }
}
