/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle;

import com.android.build.gradle.api.ApplicationVariant;

import org.gradle.api.DomainObjectSet;

public class AppExtension {
    private final DomainObjectSet<ApplicationVariant> applicationVariants;

    public AppExtension(DomainObjectSet<ApplicationVariant> applicationVariants) {
        this.applicationVariants = applicationVariants;
    }

    public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
        return applicationVariants;
    }
}
