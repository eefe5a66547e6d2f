/*
 * Tests SmaliUtil.getUsedClasses, which maps each class named in a smali file to the members used
 * from it, written as Java signatures. The first test checks the sample file and the text main
 * prints for it. The second covers array and object types in parameters, return types and fields,
 * then constructMember and a missing file.
 */
package com.bytedance.mira.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.mira.plugin.example.HostKeepCheckExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmaliUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * With no arguments this gives the empty set expected for classes that are named but whose
     * members are not used.
     */
    private static Set<String> set(String... members) {
        return new HashSet<>(java.util.Arrays.asList(members));
    }

    @Test
    public void mainPrintsTheClassesAndMembersTheFileUses() throws Exception {
        File smali = tmp.newFile("Main.smali");
        FileUtils.writeStringToFile(smali, HostKeepCheckExample.SAMPLE_SMALI, "UTF-8");
        Map<String, Set<String>> expected = new HashMap<>();
        // The file's own class and java.lang.String are listed with empty sets, so a class appears
        // even when no member of it is used.
        expected.put("com.plugin.Main", set());
        expected.put("com.host.BaseActivity", set());
        expected.put("com.host.Helper", set("void <init>()", "java.lang.String work(int)"));
        expected.put("java.lang.String", set());
        expected.put("com.host.Config", set("int LEVEL"));
        expected.put("com.plugin.Util", set("void help()"));
        assertEquals(expected, SmaliUtil.getUsedClasses(smali));

        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main writes to System.out, so the stream is swapped for a buffer and restored in finally
        // even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            SmaliUtil.main(new String[]{smali.getPath()});
        } finally {
            System.setOut(oldOut);
        }
        // Each class prints as its name, then one tab-indented member per line, then a blank line.
        assertTrue(out.toString(), out.toString().contains("com.host.Config\n\tint LEVEL\n\n"));
    }

    @Test
    public void membersWithArraysAndObjectsAndAMissingFile() throws Exception {
        File smali = tmp.newFile("Use.smali");
        FileUtils.writeStringToFile(smali, "    invoke-static {v0, v1, v2}, Lcom/host/A;->f([ILjava/lang/String;J)Lcom/host/B;\n"
                + "    iget-object v0, p0, Lcom/host/A;->name:Ljava/lang/String;\n"
                + "    invoke-static {v0}, Lcom/h/Api;->get(Ljava/lang/String;[I)[Lcom/h/User;\n"
                + "    sget-object v0, Lcom/h/Api;->ids:[I\n"
                + "    invoke-static {v0}, Lcom/h/Api;->grid([[ILjava/lang/String;)V\n", "UTF-8");
        Map<String, Set<String>> classes = SmaliUtil.getUsedClasses(smali);
        // Methods come out as "return name(params)" with parameters joined by commas and no
        // spaces, and fields as "type name". com.host.B, seen only as a return type, is listed
        // with no members.
        assertEquals(set("com.host.B f(int[],java.lang.String,long)", "java.lang.String name"), classes.get("com.host.A"));
        assertEquals(Collections.emptySet(), classes.get("com.host.B"));
        assertEquals(set("com.h.User[] get(java.lang.String,int[])", "int[] ids",
                "void grid(int[][],java.lang.String)"), classes.get("com.h.Api"));
        // The name is passed with the trailing colon of a field reference, and the colon is
        // dropped from the result.
        assertEquals("java.lang.String[] names", SmaliUtil.constructMember("names:", "[Ljava/lang/String;"));
        try {
            SmaliUtil.getUsedClasses(new File(tmp.getRoot(), "none.smali"));
            fail();
        } catch (RuntimeException expectedFailure) {
            // The FileNotFoundException for the missing file reaches the caller wrapped in a
            // RuntimeException.
            assertTrue(expectedFailure.getCause() instanceof java.io.FileNotFoundException);
        }
    }
}
