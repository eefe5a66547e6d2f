/*
 * Finds the host project of a build: the nearest project, from the given one up to the root,
 * whose directory holds mira-proguard/; the root project when none does.
 */
package com.bytedance.mira.plugin.util;

import java.io.File;

import org.gradle.api.Project;

public class ConfigUtil {

    public static Project getHostProject(Project project) {
        for (Project p = project; p != null; p = p.getParent()) {
            if (new File(p.getProjectDir(), "mira-proguard").isDirectory()) {
                return p;
            }
        }
        return project.getRootProject();
    }
}
