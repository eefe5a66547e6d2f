/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle;

import com.android.build.gradle.internal.VariantManager;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class AppPlugin implements Plugin<Project> {
    private final VariantManager variantManager = new VariantManager();

    @Override
    public void apply(Project project) {
        project.getExtensions().create("android", AppExtension.class,
                project.getObjects().domainObjectSet(com.android.build.gradle.api.ApplicationVariant.class));
    }

    public VariantManager getVariantManager() {
        return variantManager;
    }
}
