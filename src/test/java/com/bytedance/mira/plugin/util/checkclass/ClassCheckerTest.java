/*
 * Tests ClassChecker end to end on compiled class folders that ClassCheckerExample builds. Each
 * check writes keep_rules_full.txt, keep_rules_incremental.txt, classes.txt, check_log.txt and
 * error_log.txt under out in the sample folder, and the tests read those files back. Builder flags
 * change the result: one breaks the run when rules change, one breaks it on errors, and one keeps
 * every member. The first test also lists the process's open descriptors to confirm that the scan
 * leaves no file under the sample folder open.
 */
package com.bytedance.mira.plugin.util.checkclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.mira.plugin.example.ClassCheckerExample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(File dir, String name) throws Exception {
        return FileUtils.readFileToString(new File(dir, "out/" + name), "UTF-8");
    }

    /**
     * Runs the check and requires a RuntimeException whose message contains the given text; a
     * normal return fails the test.
     */
    private void assertThrows(File dir, ClassChecker.Builder builder, String message) {
        try {
            ClassCheckerExample.check(dir, builder);
            fail("expected " + message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Each entry under /proc/self/fd is a symbolic link to whatever an open descriptor of this
     * process refers to. Only targets under the folder's canonical path are collected, so the
     * comparison is made on resolved paths.
     */
    private List<String> filesOpenUnder(File dir) throws IOException {
        List<String> open = new ArrayList<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith(dir.getCanonicalPath())) {
                    open.add(target);
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    @Test
    public void checkClassWritesRulesIncrementAndLogs() throws Exception {
        File dir = tmp.getRoot();
        ClassCheckerExample.makeSample(dir);
        // The host rules already keep BaseActivity, Level, Listener and Mark, so Helper is the
        // class expected in the increment.
        FileUtils.writeStringToFile(new File(dir, "host-proguard.pro"), "-keep class com.host.BaseActivity {*;}\n"
                + "-keep class com.host.Level {*;}\n-keep class com.host.Listener {*;}\n-keep class com.host.Mark {*;}\n", "UTF-8");
        File aapt = tmp.newFile("aapt_rules.txt");
        // Of these aapt rules, only the one naming a host class and the class * rule are copied
        // into the full rules; the plugin's Main rule and -dontwarn are not.
        FileUtils.writeStringToFile(aapt, "-keep class com.plugin.Main { <init>(); }\n-keep class com.host.Helper { <init>(); }\n"
                + "-keepclassmembers class * { void onClick(android.view.View); }\n-dontwarn com.x.**\n", "UTF-8");
        ClassChecker.Builder builder = ClassCheckerExample.builder(dir).setAaptProguardFile(Collections.singleton(aapt));
        ClassCheckerExample.check(dir, builder);
        // The class files and the boot jar read by the scan are all closed again.
        assertEquals(Collections.emptyList(), filesOpenUnder(dir));

        // Members are listed one per tab-indented line, and Mark, used with no members, gets empty
        // braces. The copied aapt rules follow a header line and a blank line.
        assertEquals("-keep class com.host.BaseActivity {\n\t<init>();\n\tvoid finish();\n\tvoid onCreate();\n}\n"
                + "-keep class com.host.Helper {\n\tint count;\n\t<init>();\n\tjava.lang.String work(int);\n}\n"
                + "-keep class com.host.Level {\n\tcom.host.Level HIGH;\n}\n"
                + "-keep class com.host.Listener {\n\tvoid onEvent(java.lang.String);\n}\n"
                + "-keep class com.host.Mark {}\n"
                + "# copy from aapt_rules.txt\n\n-keep class com.host.Helper { <init>(); }\n"
                + "-keepclassmembers class * { void onClick(android.view.View); }\n", read(dir, "keep_rules_full.txt"));
        String increment = read(dir, "keep_rules_incremental.txt");
        assertTrue(increment.contains("com.host.Helper"));
        assertTrue(!increment.contains("com.host.Level") && !increment.contains("com.host.BaseActivity"));
        // classes.txt tags where each class was read from, here HOST plus the absolute path of the
        // host folder.
        assertTrue(read(dir, "classes.txt").contains("HOST:" + new File(dir, "host").getAbsolutePath()));
        assertTrue(read(dir, "check_log.txt").contains("VisitSuperClass in com/plugin/Main"));
        assertEquals("", read(dir, "error_log.txt"));

        // The inputs stay the same, but the generated rules still differ from what
        // host-proguard.pro keeps, so with this flag on the check throws.
        builder.setBreakWhenRuleChange(true);
        assertThrows(dir, builder, "The keep rule has changed");
    }

    @Test
    public void classFoundNowhereIsAnError() throws Exception {
        File dir = tmp.getRoot();
        ClassCheckerExample.makeSample(dir);
        // Gone is compiled into its own folder so that the plugin class can compile against it;
        // the checker cannot find it when scanning and logs it to error_log.txt.
        ClassCheckerExample.compile(new File(dir, "gone"), null, "package com.host; public class Gone { public static void go() { } }");
        ClassCheckerExample.compile(new File(dir, "plugin"), new File(dir, "gone").getPath(),
                "package com.plugin; public class UsesGone { void run() { com.host.Gone.go(); } }");
        ClassChecker.Builder builder = ClassCheckerExample.builder(dir);
        // Without breakWhenError, the missing class is only logged and the check returns.
        ClassCheckerExample.check(dir, builder);
        assertTrue(read(dir, "error_log.txt").contains("Can't find com/host/Gone!"));

        builder.setBreakWhenError(true);
        assertThrows(dir, builder, "There are a few exceptions");
    }

    @Test
    public void visitorsReportMemberTypesNestedAnnotationsAndKeepAll() throws Exception {
        File dir = tmp.getRoot();
        // The host types cover an exception, an enum, and annotations whose values are enum
        // arrays, class arrays and a nested annotation array.
        ClassCheckerExample.compile(new File(dir, "host"), null, "package com.host; public class Model { }",
                "package com.host; public class HostException extends Exception { }",
                "package com.host; public enum Level { HIGH, LOW }",
                "package com.host; @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
                        + " public @interface Tag { Level[] levels(); Class<?>[] types(); }",
                "package com.host; @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
                        + " public @interface Tags { Tag[] value(); }");
        ClassCheckerExample.makeSample(dir);
        // Store reaches host types only through an array field type, a nested annotation with enum
        // and class values, a generic parameter and a throws clause.
        ClassCheckerExample.compile(new File(dir, "plugin"), new File(dir, "host").getPath(),
                "package com.plugin; import com.host.*; public class Store {"
                        + " @Tags({@Tag(levels = {Level.LOW}, types = {Model[].class})}) Model[] models;"
                        + " Object load(java.util.List<Model> list) throws HostException { return null; } }");
        ClassChecker.Builder builder = ClassCheckerExample.builder(dir);
        ClassCheckerExample.check(dir, builder);
        String full = read(dir, "keep_rules_full.txt");
        // HIGH and LOW are both listed under Level, with LOW reached only through the annotation
        // value.
        assertTrue(full, full.contains("\tcom.host.Level HIGH;\n\tcom.host.Level LOW;\n}\n"));
        for (String used : new String[]{"HostException {}", "Model {}", "Tag {}", "Tags {}"}) {
            assertTrue(used, full.contains("-keep class com.host." + used));
        }

        // With keep-all, each kept class gets *; as its single member, inside the usual multi-line
        // braces.
        builder.setKeepAllMember(true);
        ClassCheckerExample.check(dir, builder);
        assertTrue(read(dir, "keep_rules_full.txt").contains("-keep class com.host.Model {\n\t*;\n}\n"));
    }
}
