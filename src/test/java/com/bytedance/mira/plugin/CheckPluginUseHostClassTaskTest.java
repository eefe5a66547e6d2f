/*
 * Runs the release host-class check task end to end against a generated APK and checks the keep
 * rules it writes under outputs/apk/release/keep_rules. Each run builds a fresh project folder and
 * seeds mira-proguard/com.example.plugin with the rules from an earlier build. It can also write
 * the boot class path before the task runs. The tests compare the full and increment rule files,
 * check the failure raised when breakCompile is set and a used class is not kept, and cover a run
 * with no boot class path.
 */
package com.bytedance.mira.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.mira.plugin.example.HostKeepCheckExample;

import com.bytedance.mira.plugin.util.keep.CheckKeepUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckPluginUseHostClassTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetKeepAll() throws Exception {
        // CheckKeepUtils.needKeepAllMember is a static flag, so a keep-all run would carry into
        // later tests; reflection sets it back to false after each test.
        Field keepAll = CheckKeepUtils.class.getDeclaredField("needKeepAllMember");
        keepAll.setAccessible(true);
        keepAll.set(null, false);
    }

    private File run(String previousRules, boolean breakCompile, int mode) throws Exception {
        return run(previousRules, breakCompile, mode, true);
    }

    /**
     * The APK is written to the same in.apk under the temporary root on every call, so a second
     * call in one test overwrites it. Only the expected folder is returned; the rule files in it
     * may not exist.
     */
    private File run(String previousRules, boolean breakCompile, int mode, boolean bootClassPath) throws Exception {
        File dir = tmp.newFolder();
        File apk = HostKeepCheckExample.makeApk(new File(tmp.getRoot(), "in.apk"),
                HostKeepCheckExample.SAMPLE_SMALI, HostKeepCheckExample.SAMPLE_UTIL_SMALI);
        FileUtils.writeStringToFile(new File(dir, "mira-proguard/com.example.plugin"), previousRules, "UTF-8");
        Project project = HostKeepCheckExample.createProject(dir, "com.example.plugin", apk, breakCompile, mode);
        if (bootClassPath) {
            HostKeepCheckExample.writeBootClassPath(project);
        }
        HostKeepCheckExample.runTask(project.getTasks().getByName("checkPluginUseHostClassForRelease"));
        return new File(project.getBuildDir(), "outputs/apk/release/keep_rules");
    }

    @Test
    public void writesFullAndIncrementRules() throws Exception {
        // Config is already kept by the earlier rules, so it shows in the full file but not in the
        // increment, while Helper is new and shows in both.
        File rules = run("-keep class com.host.Config { int LEVEL; }\n", false, 4);
        String full = FileUtils.readFileToString(new File(rules, "host-proguard-rules-full"), "UTF-8");
        assertEquals("-keep class com.host.BaseActivity {*;}\n"
                + "-keep class com.host.Config {\n\tint LEVEL;\n}\n"
                + "-keep class com.host.Helper {\n\tjava.lang.String work(int);\n\tvoid <init>();\n}\n", full);
        String increment = FileUtils.readFileToString(new File(rules, "host-proguard-rules-increment"), "UTF-8");
        assertFalse(increment.contains("com.host.Config"));
        assertTrue(increment.contains("com.host.Helper"));
    }

    @Test
    public void keepAllModeKeepsEveryMember() throws Exception {
        File rules = run("", false, 5);
        assertEquals("-keep class com.host.BaseActivity {*;}\n-keep class com.host.Config {*;}\n"
                + "-keep class com.host.Helper {*;}\n",
                FileUtils.readFileToString(new File(rules, "host-proguard-rules-full"), "UTF-8"));
    }

    @Test
    public void breakCompileFailsOnlyWhenSomethingIsNotKept() throws Exception {
        String all = "-keep class com.host.BaseActivity {*;}\n-keep class com.host.Config {*;}\n"
                + "-keep class com.host.Helper {*;}\n";
        // With every used class already kept, a break-compile run returns normally. Keeping only
        // BaseActivity leaves Config and Helper unkept, and the task then throws.
        run(all, true, 4);
        try {
            run("-keep class com.host.BaseActivity {*;}\n", true, 4);
            fail("expected the unkept classes to fail the build");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Some classes are not kept"));
        }
    }

    @Test
    public void missingBootClassPathWritesNothing() throws Exception {
        // Even with breakCompile on, a missing boot class path ends the task without writing
        // either rule file and without throwing.
        File rules = run("", true, 4, false);
        assertFalse(new File(rules, "host-proguard-rules-full").exists());
        assertFalse(new File(rules, "host-proguard-rules-increment").exists());
    }
}
