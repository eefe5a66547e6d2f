/*
 * Plugin "mira": creates the mira extension and, once the Android application plugin has made the
 * variants, records the app's package names and registers one CheckPluginUseHostClassTask per
 * application variant.
 */
package com.bytedance.mira.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.bytedance.mira.plugin.tasks.CheckPluginUseHostClassTask;
import com.bytedance.mira.plugin.util.PluginProjectPersistent;

import org.codehaus.groovy.runtime.StringGroovyMethods;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class MiraPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // Created before the build script runs its mira block; printHostProguardRule is read only
        // later, as each task is created, so the script's value is the one used.
        MiraExtension miraExtension = project.getExtensions().create("mira", MiraExtension.class);
        PluginProjectPersistent.init();
        // withType also fires for an AppPlugin applied after mira, and afterEvaluate waits until
        // the Android plugin has made its variants.
        project.getPlugins().withType(AppPlugin.class, appPlugin -> project.afterEvaluate(p -> {
            PluginProjectPersistent.getInstance().addProjectAndInitPackageName(p);
            // all() runs for the variants already present and for any added later.
            p.getExtensions().getByType(AppExtension.class).getApplicationVariants().all(variant -> {
                ApplicationVariantImpl appVariant = (ApplicationVariantImpl) variant;
                String variantName = appVariant.getVariantData().getScope().getFullVariantName();
                // The task name capitalizes the full variant name, e.g. "release" gives
                // checkPluginUseHostClassForRelease.
                p.getTasks().create("checkPluginUseHostClassFor" + StringGroovyMethods.capitalize(variantName),
                        CheckPluginUseHostClassTask.class,
                        task -> task.setVariant(appVariant, miraExtension.printHostProguardRule));
            });
        }));
    }
}
