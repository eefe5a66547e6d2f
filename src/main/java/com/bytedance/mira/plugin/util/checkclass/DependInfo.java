/*
 * Collects everything recorded about one host class that plugin code uses. Its sorted sets hold
 * member names and reasons without duplicates, ready for keep rules and logs.
 */
package com.bytedance.mira.plugin.util.checkclass;

import java.util.Set;
import java.util.TreeSet;

class DependInfo {
    String owner;
    Set<String> methods = new TreeSet<>();

    Set<String> fields = new TreeSet<>();

    /**
     * Entries prefixed with [ERROR] are what printDepends checks to route this entry to the error
     * log.
     */
    Set<String> reasons = new TreeSet<>();


    public DependInfo(String owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String reason : reasons) {
            sb.append("\t\t").append(reason).append("\n");
        }
        return "DependInfo{" +
                "\n\towner=" + owner + "\n" +
                (methods.isEmpty() ? "" : ("\tmethods=" + methods + "\n")) +
                (fields.isEmpty() ? "" : ("\tfields=" + fields + "\n")) +
                "\treasons=" +
                "\n" + sb +
                '}';
    }
}
