/*
 * Example of ClassChecker: compiles small host and plugin sources (the plugin class extends,
 * implements, calls, reads fields of and is annotated with host classes), makes a boot jar of the
 * JDK's java.* classes and runs checkClass in a project where mira is applied.
 *
 * Arguments: <dir> [breakWhenRuleChange] [breakWhenError]. It writes keep_rules_full.txt,
 * keep_rules_incremental.txt (against <dir>/host-proguard.pro, written empty when absent),
 * classes.txt, check_log.txt and error_log.txt into <dir>/out and prints the full rules.
 */
package com.bytedance.mira.plugin.example;

import com.bytedance.mira.plugin.MiraPlugin;
import com.bytedance.mira.plugin.util.checkclass.ClassChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;

public class ClassCheckerExample {

    public static final String[] HOST_SOURCES = {
            "package com.host; public abstract class BaseActivity { public abstract void onCreate(); public void finish() { } }",
            "package com.host; public interface Listener { void onEvent(String event); }",
            "package com.host; public class Helper { public int count; public String work(int n) { return \"\" + n; } }",
            "package com.host; public enum Level { HIGH, LOW }",
            "package com.host; @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
                    + " public @interface Mark { Level value(); Class<?> type(); }",
    };

    public static final String PLUGIN_SOURCE = "package com.plugin; import com.host.*;"
            + " @Mark(value = Level.HIGH, type = Helper.class) public class Main extends BaseActivity implements Listener {"
            + " public void onCreate() { Helper helper = new Helper(); helper.count = 1; onEvent(helper.work(helper.count)); finish(); }"
            + " public void onEvent(String event) { } }";

    private static final Pattern TYPE_NAME = Pattern.compile("public (?:abstract |final )?(?:class|interface|enum|@interface) (\\w+)");

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]).getAbsoluteFile();
        makeSample(dir);
        ClassChecker.Builder builder = builder(dir);
        builder.setBreakWhenRuleChange(args.length > 1 && Boolean.parseBoolean(args[1]));
        builder.setBreakWhenError(args.length > 2 && Boolean.parseBoolean(args[2]));
        check(dir, builder);
        System.out.println(FileUtils.readFileToString(new File(dir, "out/keep_rules_full.txt"), "UTF-8"));
    }

    /**
     * Compiles the host sources into <dir>/host and the plugin source into <dir>/plugin, and
     * writes <dir>/boot.jar and an empty <dir>/host-proguard.pro when absent.
     */
    public static void makeSample(File dir) throws IOException {
        compile(new File(dir, "host"), null, HOST_SOURCES);
        compile(new File(dir, "plugin"), new File(dir, "host").getPath(), PLUGIN_SOURCE);
        File bootJar = new File(dir, "boot.jar");
        if (!bootJar.exists()) {
            HostKeepCheckExample.writeBootJar(bootJar);
        }
        File hostRules = new File(dir, "host-proguard.pro");
        if (!hostRules.exists()) {
            FileUtils.writeStringToFile(hostRules, "", "UTF-8");
        }
    }

    /**
     * Compiles Java sources (each named after its public type) for Java 8 into the class dir.
     */
    public static void compile(File classesDir, String classPath, String... sources) throws IOException {
        File sourceDir = new File(classesDir.getParentFile(), classesDir.getName() + "-src");
        List<String> arguments = new ArrayList<>(Arrays.asList("--release", "8", "-d", classesDir.getPath()));
        if (classPath != null) {
            arguments.addAll(Arrays.asList("-cp", classPath));
        }
        for (String source : sources) {
            Matcher matcher = TYPE_NAME.matcher(source);
            matcher.find();
            File file = new File(sourceDir, matcher.group(1) + ".java");
            FileUtils.writeStringToFile(file, source, "UTF-8");
            arguments.add(file.getPath());
        }
        classesDir.mkdirs();
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed");
        }
    }

    /**
     * A builder over the sample's class paths, host configuration file and <dir>/out.
     */
    public static ClassChecker.Builder builder(File dir) {
        return new ClassChecker.Builder()
                .setHostClassPaths(Collections.singleton(new File(dir, "host")))
                .setPluginClassPaths(Collections.singleton(new File(dir, "plugin")))
                .setPluginRuntimeClassPaths(new HashSet<>())
                .setBootClassPaths(Collections.singleton(new File(dir, "boot.jar")))
                .setHostConfigurationFiles(Collections.singleton(new File(dir, "host-proguard.pro")))
                .setOutputDir(new File(dir, "out"));
    }

    /**
     * Runs checkClass in a project where mira is applied, which it reads the "mira" extension from.
     */
    public static void check(File dir, ClassChecker.Builder builder) {
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName("plugin").build();
        project.getPlugins().apply(MiraPlugin.class);
        builder.build().checkClass(project);
    }
}
