/*
 * Keeps one shared registry of Gradle projects sorted into built-in and built-out plugin
 * categories, plus each project's application ID per full variant name. init must be called before
 * getInstance, and calling it again drops everything recorded. Built-in projects must be added
 * with addProject before addProjectAndInitPackageName runs, because that method files any project
 * not yet built-in as built-out.
 */
package com.bytedance.mira.plugin.util;

import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.internal.scope.VariantScope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.Project;

public class PluginProjectPersistent {

    public static final String BUILT_IN_PLUGIN = "BUILT_IN_PLUGIN";
    public static final String BUILT_OUT_PLUGIN = "BUILT_OUT_PLUGIN";

    private HashMap<String, Set<Project>> projectHashMap;
    private HashMap<Project, HashMap<String, String>> project2packageNames;

    private static PluginProjectPersistent instance;

    private PluginProjectPersistent() {
        projectHashMap = new HashMap<>();
        project2packageNames = new HashMap<>();
    }

    public static void init() {
        instance = new PluginProjectPersistent();
    }

    public static PluginProjectPersistent getInstance() {
        if (instance == null) {
            throw new RuntimeException("PluginProjectPersistent has not been initialized");
        }
        return instance;
    }

    /**
     * Always records package names, whatever the category. The project's variants must already
     * exist or initPackageName throws.
     */
    public void addProjectAndInitPackageName(Project project) {
        Set<Project> builtInPlugins = projectHashMap.get(BUILT_IN_PLUGIN);
        if (builtInPlugins == null || !builtInPlugins.contains(project)) {
            addProject(project, BUILT_OUT_PLUGIN);
        }
        initPackageName(project);
    }

    public void addProject(Project project, String category) {
        Set<Project> projects = projectHashMap.get(category);
        if (projects == null) {
            projects = new HashSet<>();
            projectHashMap.put(category, projects);
        }
        projects.add(project);
    }

    /**
     * Returns the live stored set, so callers' changes to it are kept. For an unknown category a
     * fresh empty set is returned and not stored.
     */
    public Set<Project> getProjects(String category) {
        Set<Project> projects = projectHashMap.get(category);
        if (projects == null) {
            return new HashSet<>();
        }
        return projects;
    }

    /**
     * True for any project outside the built-in set, including projects never registered.
     */
    public boolean isBuiltOutPlugin(Project project) {
        Set<Project> builtOutPlugins = getProjects(BUILT_IN_PLUGIN);
        return !builtOutPlugins.contains(project);
    }

    public boolean isBuiltInPlugin(String packageName, String flavor) {
        Set<Project> builtInPlugins = getProjects(BUILT_IN_PLUGIN);
        for (Project project : builtInPlugins) {
            if (packageName.equals(getPackageName(project, flavor))) {
                return true;
            }
        }
        return false;
    }

    public String getPackageName(Project project, String flavor) {
        // Throws NullPointerException for a project whose package names were never initialized,
        // and returns null for an unknown flavor.
        return project2packageNames.get(project).get(flavor);
    }

    private void initPackageName(Project project) {
        HashMap<String, String> flavor2packageName = new HashMap<>();
        project2packageNames.put(project, flavor2packageName);
        // Reads the Android application plugin's variant scopes and maps each full variant name to
        // its application ID.
        AppPlugin plugin = project.getPlugins().getPlugin(AppPlugin.class);
        List<VariantScope> variantScopes = plugin.getVariantManager().getVariantScopes();
        if (variantScopes != null && variantScopes.size() != 0) {
            for (VariantScope variantScope : variantScopes) {
                flavor2packageName.put(variantScope.getFullVariantName(), variantScope.getVariantConfiguration().getApplicationId());
            }
        } else {
            throw new RuntimeException(project.getName() + "还未配置完成");
        }
    }
}
