/*
 * Holds the method and field keep specifications gathered for one class, in the form used to build
 * and compare ProGuard -keep rules. The shared keepAll instance stands for keeping every member of
 * one kind. keepAllMethods and keepAllFields reduce a list to just that marker. The has* checks
 * test list membership through MemberSpecification.equals and treat a null list as empty.
 */
package com.bytedance.mira.plugin.util.keep;

import java.util.ArrayList;
import java.util.List;

import proguard.MemberSpecification;

class KeepClass {
    public String className;
    public List<MemberSpecification> methodSpecifications;
    public List<MemberSpecification> fieldSpecifications;

    // Marker meaning all members of a kind are kept
    public static MemberSpecification keepAll = new MemberSpecification();

    public KeepClass(String className) {
        this.className = className;
    }

    /**
     * Creates the list on first use and ignores entries equal to one already held. It does not
     * check for the keepAll marker, so a method added after keepAllMethods sits next to the
     * marker.
     */
    public void addMethod(MemberSpecification memberSpecification) {
        if (methodSpecifications == null) {
            methodSpecifications = new ArrayList<>();
        }

        if (!methodSpecifications.contains(memberSpecification)) {
            methodSpecifications.add(memberSpecification);
        }
    }

    public void addField(MemberSpecification memberSpecification) {
        if (fieldSpecifications == null) {
            fieldSpecifications = new ArrayList<>();
        }

        if (!fieldSpecifications.contains(memberSpecification)) {
            fieldSpecifications.add(memberSpecification);
        }
    }

    /**
     * Discards any explicit methods; the list then holds only the marker, which
     * convertKeepClassToKeepRule renders as "<methods>;".
     */
    public void keepAllMethods() {
        if (this.methodSpecifications != null) {
            this.methodSpecifications.clear();
        } else {
            this.methodSpecifications = new ArrayList<>();
        }
        this.methodSpecifications.add(keepAll);
    }

    public boolean hasKeepAllMethods() {
        return hasMethodSpecification(KeepClass.keepAll);
    }

    public boolean hasKeepAllFields() {
        return hasFieldSpecification(KeepClass.keepAll);
    }

    public boolean hasFieldSpecification(MemberSpecification memberSpecification) {
        if (fieldSpecifications == null) {
            return false;
        }
        return fieldSpecifications.contains(memberSpecification);
    }

    public boolean hasMethodSpecification(MemberSpecification memberSpecification) {
        if (methodSpecifications == null) {
            return false;
        }
        return methodSpecifications.contains(memberSpecification);
    }

    /**
     * Works like keepAllMethods but for fields, and is rendered as "<fields>;".
     */
    public void keepAllFields() {
        if (this.fieldSpecifications != null) {
            this.fieldSpecifications.clear();
        } else {
            fieldSpecifications = new ArrayList<>();
        }
        this.fieldSpecifications.add(keepAll);
    }
}
