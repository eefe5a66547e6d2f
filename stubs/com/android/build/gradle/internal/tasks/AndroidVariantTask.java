/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle.internal.tasks;

import org.gradle.api.DefaultTask;

public abstract class AndroidVariantTask extends DefaultTask {
}
