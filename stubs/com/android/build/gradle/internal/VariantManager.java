/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle.internal;

import com.android.build.gradle.internal.scope.VariantScope;

import java.util.ArrayList;
import java.util.List;

public class VariantManager {
    private final List<VariantScope> variantScopes = new ArrayList<>();

    public List<VariantScope> getVariantScopes() {
        return variantScopes;
    }
}
