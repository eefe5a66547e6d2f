/*
 * Example of the host keep check: builds a Gradle project with ProjectBuilder in a directory,
 * applies the Android application plugin stand-in and mira, gives the stand-in one "release"
 * variant and its ProGuard transform task, writes originBootClassPath.txt (a boot jar of the JDK's
 * java.* classes) and runs the registered checkPluginUseHostClassForRelease task.
 *
 * Arguments: <project dir> [<apk> | -] [breakCompileWhenUnKeep] [mode]. Without an APK a small one is
 * assembled from SAMPLE_SMALI.
 */
package com.bytedance.mira.plugin.example;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.pipeline.TransformTask;
import com.android.build.gradle.internal.scope.GlobalScope;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.internal.transforms.ProGuardTransform;
import com.bytedance.mira.plugin.MiraExtension;
import com.bytedance.mira.plugin.MiraPlugin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

public class HostKeepCheckExample {

    public static final String SAMPLE_SMALI = ".class public Lcom/plugin/Main;\n"
            + ".super Lcom/host/BaseActivity;\n"
            + ".method public run()V\n"
            + "    .registers 3\n"
            + "    new-instance v0, Lcom/host/Helper;\n"
            + "    invoke-direct {v0}, Lcom/host/Helper;-><init>()V\n"
            + "    const/4 v1, 0x1\n"
            + "    invoke-virtual {v0, v1}, Lcom/host/Helper;->work(I)Ljava/lang/String;\n"
            + "    sget v1, Lcom/host/Config;->LEVEL:I\n"
            + "    invoke-static {}, Lcom/plugin/Util;->help()V\n"
            + "    return-void\n"
            + ".end method\n";

    public static final String SAMPLE_UTIL_SMALI = ".class public Lcom/plugin/Util;\n"
            + ".super Ljava/lang/Object;\n"
            + ".method public static help()V\n"
            + "    .registers 1\n"
            + "    return-void\n"
            + ".end method\n";

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]).getAbsoluteFile();
        File apk = args.length > 1 && !args[1].equals("-") ? new File(args[1]) : makeApk(new File(dir, "sample.apk"), SAMPLE_SMALI, SAMPLE_UTIL_SMALI);
        Project project = createProject(dir, "com.example.plugin", apk,
                args.length > 2 && Boolean.parseBoolean(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 4);
        writeBootClassPath(project);
        // The host's earlier rules for this package; empty the first time.
        File previousRules = new File(dir, "mira-proguard/com.example.plugin");
        if (!previousRules.exists()) {
            FileUtils.writeStringToFile(previousRules, "", "UTF-8");
        }
        runTask(project.getTasks().getByName("checkPluginUseHostClassForRelease"));
    }

    /**
     * The host's part: a project with the stand-in app plugin and mira, one variant whose APK is a
     * copy of the given one, after evaluation so that mira registers its task.
     */
    public static Project createProject(File dir, String applicationId, File apk, boolean breakCompileWhenUnKeep, int mode) throws IOException {
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName("plugin").build();
        AppPlugin appPlugin = project.getPlugins().apply(AppPlugin.class);
        project.getPlugins().apply(MiraPlugin.class);
        MiraExtension mira = project.getExtensions().getByType(MiraExtension.class);
        mira.breakCompileWhenUnKeep = breakCompileWhenUnKeep;
        mira.printHostProguardRule = mode;

        File apkLocation = new File(project.getBuildDir(), "outputs/apk/release");
        VariantScope scope = new VariantScope(new GlobalScope(project), "release", applicationId, apkLocation);
        FileUtils.copyFile(apk, new File(apkLocation, project.getName() + "-release.apk"));
        appPlugin.getVariantManager().getVariantScopes().add(scope);
        project.getExtensions().getByType(AppExtension.class).getApplicationVariants().add(new ApplicationVariantImpl(scope));
        project.getTasks().create("transformClassesAndResourcesWithProguardForRelease", TransformTask.class,
                task -> task.setTransform(new ProGuardTransform()));
        // ProjectBuilder's evaluate() needs a Gradle installation for the version catalog accessors,
        // so only the afterEvaluate listeners run, where mira registers its task.
        ProjectInternal internal = (ProjectInternal) project;
        internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, internal.getState());
        return project;
    }

    /**
     * Writes <intermediates>/mira/release/originBootClassPath.txt naming one boot jar of the JDK's
     * java.* classes.
     */
    public static void writeBootClassPath(Project project) throws IOException {
        File mira = new File(project.getBuildDir(), "intermediates/mira/release");
        File bootJar = new File(mira, "boot.jar");
        writeBootJar(bootJar);
        FileUtils.writeStringToFile(new File(mira, "originBootClassPath.txt"), bootJar.getAbsolutePath() + "\n", "UTF-8");
    }

    /**
     * Copies the JDK's java.* classes of java.base into the jar.
     */
    public static void writeBootJar(File bootJar) throws IOException {
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        Path base = jrt.getPath("/modules/java.base");
        List<Path> classes = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(base.resolve("java"))) {
            paths.filter(p -> p.toString().endsWith(".class")).forEach(classes::add);
        }
        bootJar.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(bootJar.toPath()))) {
            for (Path path : classes) {
                out.putNextEntry(new ZipEntry(base.relativize(path).toString()));
                Files.copy(path, out);
                out.closeEntry();
            }
        }
    }

    /**
     * Assembles the smali sources into classes.dex and packs it into the APK.
     */
    public static File makeApk(File apk, String... smaliSources) throws IOException {
        File work = Files.createTempDirectory("mira-smali").toFile();
        List<String> inputs = new ArrayList<>();
        for (int i = 0; i < smaliSources.length; i++) {
            File smali = new File(work, i + ".smali");
            FileUtils.writeStringToFile(smali, smaliSources[i], "UTF-8");
            inputs.add(smali.getAbsolutePath());
        }
        SmaliOptions options = new SmaliOptions();
        options.outputDexFile = new File(work, "classes.dex").getAbsolutePath();
        if (!Smali.assemble(options, inputs)) {
            throw new IOException("smali failed");
        }
        apk.getAbsoluteFile().getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(FileUtils.readFileToByteArray(new File(options.outputDexFile)));
            out.closeEntry();
        }
        FileUtils.deleteDirectory(work);
        return apk;
    }

    /**
     * Runs the task's actions after making its output files' folders, as Gradle does.
     */
    public static void runTask(Task task) {
        task.getOutputs().getFiles().forEach(file -> file.getParentFile().mkdirs());
        task.getActions().forEach(action -> action.execute(task));
    }
}
