/*
 * The plugin's log: errors go to standard error, debug lines to standard output.
 */
package com.bytedance.mira.plugin.util;

public class MiraLogger {

    public static void e(String msg) {
        System.err.println("[mira] " + msg);
    }

    public static void d(String msg) {
        System.out.println("[mira] " + msg);
    }
}
