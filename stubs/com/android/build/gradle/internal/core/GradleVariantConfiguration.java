/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle.internal.core;

public class GradleVariantConfiguration {
    private final String baseName;
    private final String applicationId;

    public GradleVariantConfiguration(String baseName, String applicationId) {
        this.baseName = baseName;
        this.applicationId = applicationId;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
