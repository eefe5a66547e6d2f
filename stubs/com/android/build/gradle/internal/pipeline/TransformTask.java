/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.Transform;

import org.gradle.api.DefaultTask;

public class TransformTask extends DefaultTask {
    private Transform transform;

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }
}
