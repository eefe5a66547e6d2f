/*
 * Tests PluginProjectPersistent, the shared instance that records plugin projects, their package
 * names per variant, and whether each one is built in or built out. The first test relies on
 * createProject applying the plugin, which files the project as built out. The second test fires
 * afterEvaluate by hand on a project that has no variants.
 */
package com.bytedance.mira.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.gradle.AppPlugin;
import com.bytedance.mira.plugin.MiraPlugin;
import com.bytedance.mira.plugin.example.HostKeepCheckExample;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginProjectPersistentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pluginStartFilesTheProjectAsBuiltOutWithItsPackageNames() throws Exception {
        File apk = HostKeepCheckExample.makeApk(tmp.newFile("sample.apk"), HostKeepCheckExample.SAMPLE_SMALI);
        Project project = HostKeepCheckExample.createProject(tmp.newFolder("plugin"), "com.example.plugin", apk, false, 4);
        // getInstance returns shared state, so projects added here stay recorded for later tests
        // in the same JVM.
        PluginProjectPersistent persistent = PluginProjectPersistent.getInstance();
        assertEquals("com.example.plugin", persistent.getPackageName(project, "release"));
        // Only the release variant was given a package name, so debug yields null.
        assertNull(persistent.getPackageName(project, "debug"));
        assertTrue(persistent.getProjects(PluginProjectPersistent.BUILT_OUT_PLUGIN).contains(project));
        assertTrue(persistent.isBuiltOutPlugin(project));
        assertFalse(persistent.isBuiltInPlugin("com.example.plugin", "release"));

        // Adding the same project under BUILT_IN_PLUGIN moves it: it stops counting as built out,
        // and the built-in lookup then matches by package name and variant.
        persistent.addProject(project, PluginProjectPersistent.BUILT_IN_PLUGIN);
        assertFalse(persistent.isBuiltOutPlugin(project));
        assertTrue(persistent.isBuiltInPlugin("com.example.plugin", "release"));
        assertFalse(persistent.isBuiltInPlugin("com.other", "release"));
    }

    @Test
    public void projectWithoutVariantsIsNotConfiguredYet() {
        // Only the two plugins are applied and no variant is added, so evaluation reaches the
        // plugin's check for a configured project.
        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(tmp.getRoot()).build();
        project.getPlugins().apply(AppPlugin.class);
        project.getPlugins().apply(MiraPlugin.class);
        try {
            // Firing afterEvaluate runs the plugin's after-evaluate hooks. Gradle wraps the
            // failure, so the loop walks down the causes until one carries the expected text or
            // the root is reached.
            project.getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
            fail();
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null && !cause.getMessage().contains("还未配置完成")) {
                cause = cause.getCause();
            }
            assertEquals(project.getName() + "还未配置完成", cause.getMessage());
        }
    }
}
