/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle.internal.scope;

import com.android.build.gradle.internal.core.GradleVariantConfiguration;

import java.io.File;

/**
 * One variant without flavors: its name is both the full variant name, the dir name and the
 * base name, e.g. "release".
 */
public class VariantScope {
    private final GlobalScope globalScope;
    private final GradleVariantConfiguration variantConfiguration;
    private final File apkLocation;

    public VariantScope(GlobalScope globalScope, String name, String applicationId, File apkLocation) {
        this.globalScope = globalScope;
        this.variantConfiguration = new GradleVariantConfiguration(name, applicationId);
        this.apkLocation = apkLocation;
    }

    public GlobalScope getGlobalScope() {
        return globalScope;
    }

    public GradleVariantConfiguration getVariantConfiguration() {
        return variantConfiguration;
    }

    public File getApkLocation() {
        return apkLocation;
    }

    public String getFullVariantName() {
        return variantConfiguration.getBaseName();
    }

    public String getDirName() {
        return variantConfiguration.getBaseName();
    }
}
