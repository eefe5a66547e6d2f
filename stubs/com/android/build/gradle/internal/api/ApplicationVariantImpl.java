/*
 * Stand-in for the Android Gradle plugin (AGP), which cannot run here (Android SDK, aapt2).
 * Only the members that the mira plugin, its tests and its example call.
 */
package com.android.build.gradle.internal.api;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.internal.variant.BaseVariantData;

public class ApplicationVariantImpl implements ApplicationVariant {
    private final BaseVariantData variantData;

    public ApplicationVariantImpl(VariantScope scope) {
        variantData = new BaseVariantData(scope);
    }

    public BaseVariantData getVariantData() {
        return variantData;
    }
}
