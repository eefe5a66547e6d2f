/*
 * Computes the keep rules that a new ProGuard rules file adds on top of a set of host ProGuard
 * configuration files, and writes them out as a new rules file. Both sides are parsed with
 * ProGuard's ConfigurationParser, and their keep specifications are merged per class name into
 * KeepRule objects. For each class in the new rules, the code collects the whole class if the host
 * never mentions it, or otherwise only the method and field specifications the host lacks. The
 * collected rules are rendered back into keep-rule text through KeepRule's converters, skipping
 * whitelisted classes.
 */
package com.bytedance.mira.plugin.util.checkclass;

import com.bytedance.mira.plugin.util.MiraLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.groovy.runtime.ResourceGroovyMethods;

import proguard.Configuration;
import proguard.ConfigurationParser;
import proguard.KeepClassSpecification;
import proguard.MemberSpecification;

public class KeepDiff {
    /**
     * Returns true when at least one incremental rule was written. The output file is overwritten
     * on every call, even when the result is empty. Host files are optional, but newKeepRules must
     * parse, or the exception propagates to the caller.
     */
    @SuppressWarnings("unchecked")
    public static boolean diff(List<String> dontKeepClassWhite, Set<File> hostConfigurationFiles, File newKeepRules,
                               File incrementalKeepRulesFile) throws Exception {
        Configuration hostConfiguration = new Configuration();
        // All host files are parsed into one shared Configuration, so their keep lists accumulate.
        // A missing file is only logged; with no readable host file, every new keep becomes
        // incremental.
        for (File hostConfigurationFile : hostConfigurationFiles) {
            if (hostConfigurationFile.exists()) {
                ConfigurationParser hostConfigurationParser = new ConfigurationParser(hostConfigurationFile,
                        System.getProperties());
                hostConfigurationParser.parse(hostConfiguration);
                hostConfigurationParser.close();
                MiraLogger.e("Parse host configuration file : " + hostConfigurationFile);
            } else {
                MiraLogger.e("Missing file: " + hostConfigurationFile);
            }
        }


        ConfigurationParser newConfigurationParser = new ConfigurationParser(newKeepRules, System.getProperties());
        Configuration newConfiguration = new Configuration();
        newConfigurationParser.parse(newConfiguration);
        newConfigurationParser.close();


        List<KeepClassSpecification> oldKeep = hostConfiguration.keep;
        List<KeepClassSpecification> newKeep = newConfiguration.keep;


        // Merging by class name lets several -keep lines for the same class be compared as one
        // unit, so a member kept by any host line counts as already present.
        HashMap<String, KeepRule> newKeepClasses = mergeKeepsWithClass(newKeep);

        HashMap<String, KeepRule> oldKeepClasses = mergeKeepsWithClass(oldKeep);

        HashMap<String, KeepRule> incrementClasses = new HashMap<>();

        for (String newClass : newKeepClasses.keySet()) {
            // A class that the host never keeps is copied whole, including its member lists
            // exactly as merged from the new rules.
            if (!oldKeepClasses.containsKey(newClass)) {
                incrementClasses.put(newClass, newKeepClasses.get(newClass));
            } else {
                KeepRule newKeepRule = newKeepClasses.get(newClass);
                KeepRule oldKeepRule = oldKeepClasses.get(newClass);

                //查找全部方法keep 再拿出增量out方法
                if (!hasKeepAllMethod(oldKeepRule)) {
                    if (newKeepRule.methodSpecifications != null) {
                        for (MemberSpecification methodSpecification : newKeepRule.methodSpecifications) {
                            // Membership uses MemberSpecification.equals, so two specifications
                            // match only when their flags, annotation, name and descriptor all
                            // agree. The same method written differently in the two files counts
                            // as new.
                            if (oldKeepRule.methodSpecifications == null || !oldKeepRule.methodSpecifications.contains(methodSpecification)) {
                                // The incremental KeepRule is created lazily and holds only the
                                // missing members. A class whose members are all covered by the
                                // host therefore never appears in the output.
                                KeepRule keepRule = incrementClasses.get(newClass);
                                if (keepRule == null) {
                                    keepRule = new KeepRule(newClass);
                                    incrementClasses.put(newClass, keepRule);
                                }
                                keepRule.addMethod(methodSpecification);
                            }
                        }
                    }
                }

                //查找全部字段keep 再拿出增量out字段
                if (!hasKeepAllField(oldKeepRule)) {
                    if (newKeepRule.fieldSpecifications != null) {
                        for (MemberSpecification fieldSpecification : newKeepRule.fieldSpecifications) {
                            if (oldKeepRule.fieldSpecifications == null || !oldKeepRule.fieldSpecifications.contains(fieldSpecification)) {
                                KeepRule keepRule = incrementClasses.get(newClass);
                                if (keepRule == null) {
                                    keepRule = new KeepRule(newClass);
                                    incrementClasses.put(newClass, keepRule);
                                }
                                keepRule.addField(fieldSpecification);
                            }
                        }
                    }
                }
            }
        }


        StringBuilder incrementKeepRules = new StringBuilder();

        // incrementClasses is a HashMap, so the order of the blocks in the generated file is
        // unspecified.
        for (KeepRule incrementKeepRule : incrementClasses.values()) {
            // A null className comes from a class wildcard and is the null key of the map. It is
            // emitted as -keepclassmembers, so it preserves members without forcing any class to
            // be kept.
            if (incrementKeepRule.className == null) {
                incrementKeepRules.append("-keepclassmembers class * {");
            } else {
                // The whitelist is checked against the stored name before '/' is turned into '.',
                // so its entries must use the same form as className.
                if (dontKeepClassWhite.contains(incrementKeepRule.className)) {
                    MiraLogger.d("skip " + incrementKeepRule.className);
                    continue;
                }
                incrementKeepRules.append("-keep class ")
                        .append(incrementKeepRule.className.replace("/", "."))
                        .append(" {");
            }

            boolean hasMember = false;
            boolean hasKeepAllMember = false;
            if (incrementKeepRule.methodSpecifications != null) {

                for (MemberSpecification methodSpecification : incrementKeepRule.methodSpecifications) {
                    hasMember = true;
                    String method;
                    // A specification with neither name nor descriptor is a member wildcard and
                    // renders as "*;". For example, name "foo" with descriptor "(I)V" becomes
                    // "foo(I)V", which the converter turns into "void foo(int);".
                    if (methodSpecification.name == null
                            && methodSpecification.descriptor == null) {
                        method = "*";
                        hasKeepAllMember = true;
                    } else {
                        method = methodSpecification.name + methodSpecification.descriptor;
                    }
                    incrementKeepRules.append("\n").append("\t").append(KeepRule.convertMethodNameToKeepRule(method));
                }
            }

            if (incrementKeepRule.fieldSpecifications != null) {
                for (MemberSpecification fieldSpecification : incrementKeepRule.fieldSpecifications) {
                    hasMember = true;
                    String field;
                    if (fieldSpecification.name == null
                            && fieldSpecification.descriptor == null) {
                        field = "*";
                        //字段中不应该keep *
                        if (hasKeepAllMember) {
                            continue;
                        }
                    } else {
                        // The field key is built as "name:descriptor", for example "count:I",
                        // which the converter splits on ':' to produce "int count;".
                        field = fieldSpecification.name + ":" + fieldSpecification.descriptor;
                    }
                    incrementKeepRules.append("\n").append("\t").append(KeepRule.convertFieldNameToKeepRule(field));
                }
            }
            // The trailing newline only separates the last member line from the closing brace; a
            // rule with no members renders as "-keep class a.B {}".
            if (hasMember) {
                incrementKeepRules.append("\n");
            }

            incrementKeepRules
                    .append("}\n");
        }


        MiraLogger.d(incrementKeepRules.toString());

        ResourceGroovyMethods.write(incrementalKeepRulesFile, incrementKeepRules.toString());

        // Because whitelisted classes are skipped before anything is appended, a diff made only of
        // whitelisted classes returns false.
        return incrementKeepRules.length() > 0;
    }

    /**
     * Groups keep specifications by className, treating a null list as no rules. The first
     * specification for a class supplies its member lists directly. Later ones are merged into
     * those lists through addMethod and addField, which drop duplicates.
     */
    private static HashMap<String, KeepRule> mergeKeepsWithClass(List<KeepClassSpecification> newKeep) {
        HashMap<String, KeepRule> newKeepClasses = new HashMap<>();

        if (newKeep == null) {
            return newKeepClasses;
        }

        for (KeepClassSpecification systemKeepClass : newKeep) {
            KeepRule addedKeepClass = newKeepClasses.get(systemKeepClass.className);
            if (addedKeepClass == null) {
                KeepRule keepClass = new KeepRule(systemKeepClass.className);
                // The lists are stored by reference rather than copied, so later merges for the
                // same class append into the list held by the first parsed specification.
                keepClass.methodSpecifications = systemKeepClass.methodSpecifications;
                keepClass.fieldSpecifications = systemKeepClass.fieldSpecifications;
                newKeepClasses.put(keepClass.className, keepClass);
            } else {
                List<MemberSpecification> currentMethods = systemKeepClass.methodSpecifications;
                List<MemberSpecification> currentFields = systemKeepClass.fieldSpecifications;
                if (currentMethods != null) {
                    for (MemberSpecification currentMethod : currentMethods) {
                        addedKeepClass.addMethod(currentMethod);
                    }
                }
                if (currentFields != null) {
                    for (MemberSpecification currentField : currentFields) {
                        addedKeepClass.addField(currentField);
                    }
                }
            }
        }
        return newKeepClasses;
    }

    /**
     * Detects a method wildcard: an entry equal to a default-constructed MemberSpecification,
     * which has no name or descriptor. A null className always yields false, so wildcard-class
     * rules are compared member by member.
     */
    private static boolean hasKeepAllMethod(KeepRule keepRule) {
        //类中全部keep方法
        if (keepRule.className == null || keepRule.methodSpecifications == null) {
            return false;
        }
        return keepRule.methodSpecifications.contains(new MemberSpecification());
    }

    /**
     * Same check as hasKeepAllMethod, applied to the field specifications.
     */
    private static boolean hasKeepAllField(KeepRule keepRule) {
        //类中全部keep字段
        if (keepRule.className == null || keepRule.fieldSpecifications == null) {
            return false;
        }
        return keepRule.fieldSpecifications.contains(new MemberSpecification());
    }
}
