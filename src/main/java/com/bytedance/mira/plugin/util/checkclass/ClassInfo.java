/*
 * Holds what one parsed class contributes: its name, super class, interfaces, access flags, fields
 * and methods, plus where it was read from. toString labels the class by its origin tag.
 */
package com.bytedance.mira.plugin.util.checkclass;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class ClassInfo {
    public boolean isInterface;
    public String classPath;
    /**
     * Expects one of the ClassChecker FROM_ constants; any other value prints as UNKNOWN.
     */
    public int from;
    public int access;
    public String className;
    public String superClass;
    public String[] interfaces;
    public Set<String> fields = new HashSet<>();
    /**
     * A HashMap, so the printed order of methods is not fixed.
     */
    public HashMap<String, Integer> methods = new HashMap<>();

    @Override
    public String toString() {
        String source = "UNKNOWN";
        if (from == ClassChecker.FROM_PLUGIN) {
            source = "PluginClass";
        } else if (from == ClassChecker.FROM_HOST) {
            source = "HostClass";
        } else if (from == ClassChecker.FROM_BOOT) {
            source = "BootClass";
        }
        return source + " {" +
                "className='" + className + '\'' +
                ", superClass='" + superClass + '\'' +
                ", interfaces=" + Arrays.toString(interfaces) +
                ", fields=" + fields +
                ", methods=" + methods +
                ", isInterface=" + isInterface +
                '}';
    }
}
