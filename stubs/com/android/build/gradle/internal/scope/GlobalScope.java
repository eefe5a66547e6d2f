/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle.internal.scope;

import java.io.File;

import org.gradle.api.Project;

public class GlobalScope {
    private final Project project;

    public GlobalScope(Project project) {
        this.project = project;
    }

    public String getArchivesBaseName() {
        return project.getName();
    }

    public File getIntermediatesDir() {
        return new File(project.getBuildDir(), "intermediates");
    }
}
