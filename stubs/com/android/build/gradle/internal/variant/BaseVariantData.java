/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle.internal.variant;

import com.android.build.gradle.internal.scope.VariantScope;

public class BaseVariantData {
    private final VariantScope scope;

    public BaseVariantData(VariantScope scope) {
        this.scope = scope;
    }

    public VariantScope getScope() {
        return scope;
    }
}
