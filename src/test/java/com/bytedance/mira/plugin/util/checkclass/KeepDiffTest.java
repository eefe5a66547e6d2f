/*
 * Tests KeepDiff.diff, which writes the keep members that the new rules add beyond the host rules
 * to an output file and returns whether there were any.
 */
package com.bytedance.mira.plugin.util.checkclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeepDiffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void diffWritesOnlyMembersTheHostLacks() throws Exception {
        File host = tmp.newFile("host.pro");
        FileUtils.writeStringToFile(host, "-keep class a.B { int count; }\n-keep class a.C {*;}\n", "UTF-8");
        File rules = tmp.newFile("new.pro");
        FileUtils.writeStringToFile(rules, "-keep class a.B {\n\tint count;\n\tvoid run(int);\n}\n-keep class a.C {\n\tvoid x();\n}\n", "UTF-8");
        File out = new File(tmp.getRoot(), "inc.txt");
        // a.C is kept with {*;} by the host, so its void x() is dropped; for a.B only run(int) is
        // new. The one-line host form and the multi-line new form are matched member by member.
        assertTrue(KeepDiff.diff(Collections.emptyList(), Collections.singleton(host), rules, out));
        assertEquals("-keep class a.B {\n\tvoid run(int);\n}\n", FileUtils.readFileToString(out, "UTF-8"));

        FileUtils.writeStringToFile(rules, "-keep class a.B { int count; }\n", "UTF-8");
        // When every new member is already kept by the host, the call returns false.
        assertFalse(KeepDiff.diff(Collections.emptyList(), Collections.singleton(host), rules, out));
    }
}
