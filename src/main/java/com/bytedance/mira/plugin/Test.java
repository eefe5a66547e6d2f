/*
 * Gathers static helpers that take a Gradle project and an Android application variant.
 * testCheckKeep passes a fixed APK and fixed keep-rule files to the keep checker.
 */
package com.bytedance.mira.plugin;

import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.bytedance.mira.plugin.util.keep.CheckKeepUtils;
import com.bytedance.mira.plugin.util.keep.KeepConstants;

import java.io.File;

import org.gradle.api.Project;

public class Test {


    public static void test(Project project, ApplicationVariantImpl appVariant) {

        if (project.hasProperty("xkTest")) {
        }
    }

    private static void testPluginUseHost(Project project, ApplicationVariantImpl appVariant) {
    }

    /**
     * Resolves the variant's scope from its variant data, then passes it with the four files and
     * the keep-all-members mode to CheckKeepUtils.check, the same call the check task makes.
     */
    private static void testCheckKeep(Project project, ApplicationVariantImpl appVariant) {
        File hostApk = new File("/Users/user/Desktop/fluttermodule-cn-hotsoon-release.apk");
        File hostProguardRulesFull = new File("/Users/user/project/asprojects/mira/miraPlugin/mira-sample/mixedplugin/build/outputs/apk/release/keep_rules/host-proguard-rules-full");
        File hostProguardRulesIncrement = new File("/Users/user/project/asprojects/mira/miraPlugin/mira-sample/mixedplugin/build/outputs/apk/release/keep_rules/host-proguard-rules-increment");
        File checkKeepFile = new File("/Users/user/project/asprojects/mira/miraPlugin/mira-sample/mixedplugin/build/outputs/apk/release/keep_rules/host-proguard-rules-increment");
        try {
            CheckKeepUtils.check(project, appVariant.getVariantData().getScope(), hostApk, hostProguardRulesFull, hostProguardRulesIncrement, checkKeepFile, KeepConstants.BOOTCLASSPATH_PROGUARD_CLASS_ALL_MEMBER);
        } catch (Exception e) {
            // Any failure from the check is printed and swallowed, so a Gradle build that calls
            // this keeps going.
            e.printStackTrace();
        }
    }

}
