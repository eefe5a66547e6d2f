/*
 * Gradle task that runs the CheckKeepUtils keep-rule check on a variant's built APK and writes the
 * full and incremental host keep-rule files. setVariant must run before the task executes. It
 * fills every field and declares the task's inputs and outputs, which Gradle uses to decide
 * whether to rerun the task.
 */
package com.bytedance.mira.plugin.tasks;

import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.internal.tasks.AndroidVariantTask;
import com.bytedance.mira.plugin.util.ConfigUtil;
import com.bytedance.mira.plugin.util.PluginProjectPersistent;
import com.bytedance.mira.plugin.util.keep.CheckKeepUtils;

import java.io.File;
import java.io.IOException;

import org.gradle.api.tasks.TaskAction;

public class CheckPluginUseHostClassTask extends AndroidVariantTask {

    private VariantScope variantScope;
    private File inputApkFile;
    private File hostProguardRulesFull;
    private File hostProguardRulesIncrement;
    private File alreadyKeepRulesFile;
    private int checkPluginDependClasses;

    public void setVariant(ApplicationVariantImpl appVariant, int checkPluginDependClasses) {
        variantScope = appVariant.getVariantData().getScope();
        // Expects the APK to be named <archivesBaseName>-<variant base name>.apk and to sit in the
        // variant's APK output folder.
        inputApkFile = new File(variantScope.getApkLocation(),
                String.format("%s-%s.apk", variantScope.getGlobalScope().getArchivesBaseName(), variantScope.getVariantConfiguration().getBaseName()));
        hostProguardRulesFull = new File(variantScope.getApkLocation(), "keep_rules/host-proguard-rules-full");
        hostProguardRulesIncrement = new File(variantScope.getApkLocation(), "keep_rules/host-proguard-rules-increment");
        // Requires PluginProjectPersistent to be initialized and this project's package names to
        // be recorded; otherwise getInstance or getPackageName throws.
        alreadyKeepRulesFile = new File(ConfigUtil.getHostProject(getProject()).getProjectDir(), "mira-proguard/"
                + PluginProjectPersistent.getInstance().getPackageName(getProject(), variantScope.getFullVariantName()));
        this.checkPluginDependClasses = checkPluginDependClasses;
        getInputs().files(inputApkFile, CheckKeepUtils.getOriginBootClassPathFile(variantScope), alreadyKeepRulesFile);
        getOutputs().files(hostProguardRulesFull, hostProguardRulesIncrement);
    }

    @TaskAction
    void check() throws IOException {
        // Passes the stored state on unchanged, and any IOException fails the task.
        CheckKeepUtils.check(getProject(), variantScope, inputApkFile,
                hostProguardRulesFull, hostProguardRulesIncrement, alreadyKeepRulesFile,
                checkPluginDependClasses);
    }
}
