/*
 * Builds ProGuard keep rules for the classes, fields and methods that a dex or apk uses but
 * neither defines itself nor finds on the recorded boot classpath, then compares them with an
 * existing rule file. check drives the flow: it runs baksmali list commands through Gradle exec to
 * gather smali-form member, class and type strings, then removes the scanned code's own classes
 * and the boot jar classes. What remains is grouped into KeepClass objects keyed by
 * slash-separated class name. exportRules renders them into a full rule file, and
 * calcIncrementRules diffs them against the rules parsed from previousKeepFile. The difference is
 * written, printed and can fail the build; the static needKeepAllMember flag persists between
 * calls.
 */
package com.bytedance.mira.plugin.util.keep;

import com.android.build.gradle.internal.pipeline.TransformTask;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.internal.transforms.ProGuardTransform;
import com.bytedance.mira.plugin.MiraExtension;
import com.bytedance.mira.plugin.util.MiraLogger;
import com.bytedance.mira.plugin.util.RegexUtil;
import com.bytedance.mira.plugin.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.util.TextUtils;
import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.codehaus.groovy.runtime.StringGroovyMethods;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.process.ExecSpec;
import org.jetbrains.annotations.NotNull;

import proguard.Configuration;
import proguard.ConfigurationParser;
import proguard.KeepClassSpecification;
import proguard.MemberSpecification;
import proguard.ParseException;

public class CheckKeepUtils {
    /**
     * Once check sets it, nothing here clears it, so one call with oldCheckBootClass equal to 5
     * makes every later call in the same JVM keep all members too.
     */
    private static boolean needKeepAllMember = false;

    /**
     * Path of the boot classpath jar list, one path per line: <intermediates>/mira/<variant dir
     * name>/originBootClassPath.txt. check reads it and returns early when it is missing.
     */
    public static File getOriginBootClassPathFile(VariantScope variantScope) {
        return new File(variantScope.getGlobalScope().getIntermediatesDir().getAbsolutePath() + "/mira/"
                + variantScope.getDirName()
                + "/originBootClassPath.txt");
    }


    /**
     * Steps run in a fixed order: boot jar list, baksmali listings, type filtering, member
     * grouping, then output. The ProGuard transform task for the variant must exist, or the method
     * throws before any file is written. When the increment is non-empty and
     * breakCompileWhenUnKeep is set on the root project's "mira" extension, it throws after
     * printing the missing rules.
     */
    public static void check(Project project, VariantScope variantScope, File pluginApk, File fullKeepFile, File incrementKeepFile, File previousKeepFile, int oldCheckBootClass) throws IOException {
        MiraExtension miraExtension = (MiraExtension) project.getRootProject().getExtensions().getByName("mira");

        boolean breakCompileWhenUnKeep = miraExtension.breakCompileWhenUnKeep;

        // When set, the per-member rules below are replaced by keep-all rules for every host
        // class.
        if (oldCheckBootClass == KeepConstants.BOOTCLASSPATH_PROGUARD_CLASS_ALL_MEMBER) {
            needKeepAllMember = true;
        }

        List<Path> originBootClassPaths = new ArrayList<>();
        File bootClassPathFile = getOriginBootClassPathFile(variantScope);
        // Without the boot classpath list nothing is checked and no keep files are written or
        // overwritten.
        if (!bootClassPathFile.exists()) {
            return;
        }
        List<String> originBootClassPath = ResourceGroovyMethods.readLines(bootClassPathFile);
        for (String s : originBootClassPath) {
            originBootClassPaths.add(new File(s).toPath());
        }

        // The parsing below expects one entry per output line, e.g. a method as
        // "Lcom/host/Foo;->bar(I)V", a field as "Lcom/host/Foo;->count:I" and a class as the
        // descriptor "Lcom/plugin/A;".
        Set<String> pluginMethods = getResultsByBakSmali(project, "m", pluginApk);
        Set<String> pluginFields = getResultsByBakSmali(project, "f", pluginApk);
        Set<String> pluginClasses = getResultsByBakSmali(project, "c", pluginApk);

        // For the full variant name "release" this gives
        // "transformClassesAndResourcesWithProguardForRelease".
        String proguardTaskName = "transformClassesAndResourcesWithProguardFor" + StringGroovyMethods.capitalize(variantScope.getFullVariantName());
        ProGuardTransform proguardTask = (ProGuardTransform) ((TransformTask) project.getTasks().findByName(proguardTaskName)).getTransform();

        if (proguardTask == null) {
            throw new RuntimeException("don't find proguardTask. " + proguardTaskName);
        }

        // Keeps only object descriptors and one-dimensional object arrays ending in ';';
        // primitives, primitive arrays and "[[L..." are dropped. An array has its leading '['
        // removed before the own-class test, so "[Lcom/p/A;" is excluded when "Lcom/p/A;" is
        // defined by the scanned code.
        Set<String> result = getResultsByBakSmali(project, "t", pluginApk);
        Set<String> types = result.stream().filter(type -> type.startsWith("L") || type.startsWith("[L")).filter(type -> type.endsWith(";")).filter(type -> {
            String className = type;
            if (className.startsWith("[L")) {
                className = className.substring(1);
            }
            return !pluginClasses.contains(className);
        }).collect(Collectors.toSet());

        Set<String> classes = new HashSet<>();
        Set<String> superClassOrInterface = new HashSet<>();
        // Class names from the smali scan are in slash form without 'L' and ';', so they are
        // wrapped into descriptors before the same own-class filter.
        ScanSmaliUtils.scanClassesFormSmali(project, variantScope, pluginApk, classes, superClassOrInterface);
        for (String genericType : classes) {
            String typeDescriptor = "L" + genericType + ";";
            if (!pluginClasses.contains(typeDescriptor)) {
                types.add(typeDescriptor);
            }
        }

        // Supertypes that survived the filter above, i.e. types the scanned code extends or
        // implements but does not define; these get keep-all rules later.
        Set<String> superClassFromOther = new HashSet<>();
        for (String superClass : superClassOrInterface) {
            if (types.contains(superClass)) {
                superClassFromOther.add(superClass);
            }
        }


        ArrayList<String> fields = new ArrayList<>();
        ArrayList<String> methods = new ArrayList<>();

        // A member is kept only when its owner class is not defined by the scanned code; the owner
        // is the text before ";->" with ';' restored, e.g. "Lcom/host/Foo;". Entries without
        // ";->", such as the empty line a blank output yields, are skipped, and entries containing
        // it more than once are logged and skipped.
        for (String pluginMethod : pluginMethods) {
            if (!pluginMethod.contains(";->") ) {
                continue;
            }

            String[] temp = pluginMethod.split(";->");
            if (temp.length != 2) {
                MiraLogger.d("Method is not a object. " + pluginMethod);
                continue;
            }
            String className = temp[0] + ";";
            if (!pluginClasses.contains(className)) {
                methods.add(pluginMethod);
            }
        }
        for (String pluginField : pluginFields) {
            if (!pluginField.contains(";->")) {
                continue;
            }
            String[] temp = pluginField.split(";->");
            if (temp.length != 2) {
                MiraLogger.d("field is not a object. " + pluginField);
                continue;
            }
            String className = temp[0] + ";";
            if (!pluginClasses.contains(className)) {
                fields.add(pluginField);
            }
        }

        // Each boot jar contributes its entry names minus ".class", e.g. "java/lang/Object",
        // matching the slash form used for host class names below.
        ArrayList<String> originBootClasses = new ArrayList<>();
        for (Path bootClassPath : originBootClassPaths) {
            List<String> bootClassFiles = getClasses(bootClassPath.toString());
            originBootClasses.addAll(bootClassFiles);
        }
        // These dalvik annotation classes are added by hand so they are never treated as host
        // classes.
        addWhiteToBootClalsses(originBootClasses);

        Map<String, KeepClass> hostClassesSet = new HashMap<>();
        // "[Lcom/host/Foo;" starts at index 2 and "Lcom/host/Foo;" at 1; both yield "com/host/Foo"
        // after the trailing ';' is dropped. Repeated names share one KeepClass.
        for (String type : types) {
            int start = type.startsWith("[") ? 2 : 1;
            String className = type.substring(start, type.length() - 1);

            if (!originBootClasses.contains(className)) {
                KeepClass keepClass = hostClassesSet.get(className);
                if (keepClass == null) {
                    keepClass = new KeepClass(className);
                    hostClassesSet.put(className, keepClass);
                }
            }
        }

        // Each host class gets both keep-all markers, which convertKeepClassToKeepRule renders as
        // a single "{*;}" body.
        if (needKeepAllMember) {
            for (KeepClass keepClass : hostClassesSet.values()) {
                keepClass.keepAllFields();
                keepClass.keepAllMethods();
            }
        } else {
            // Members attach only to classes already in hostClassesSet, so members of boot classes
            // are dropped. For "Lcom/host/Foo;->count:I" the part after "->" splits at ':' into
            // name "count" and descriptor "I".
            for (String field : fields) {
                String regexStr = RegexUtil.getRegexStr(field, "^L(.*)?;->");
                KeepClass keepClass = hostClassesSet.get(regexStr);
                if (keepClass != null) {
                    String contentStr = field.split("->")[1];
                    String[] temp = contentStr.split(":");
                    keepClass.addField(new MemberSpecification(0, 0, null, temp[0], temp[1]));
                }
            }

            // For "Lcom/host/Foo;->bar(ILjava/lang/String;)V" the part after "->" splits at '('
            // into name "bar" and "ILjava/lang/String;)V", and '(' is put back to form the
            // descriptor "(ILjava/lang/String;)V".
            for (String method : methods) {
                String regexStr = RegexUtil.getRegexStr(method, "^L(.*)?;->");
                KeepClass keepClass = hostClassesSet.get(regexStr);
                if (keepClass != null) {
                    String contentStr = method.split("->")[1];
                    String[] temp = contentStr.split("\\(");
                    keepClass.addMethod(new MemberSpecification(0, 0, null, temp[0], "(" + temp[1]));
                }
            }


            // Runs after the member loops, so keepAllFields and keepAllMethods replace any
            // individual members added above for these supertypes. Descriptor "Lcom/host/Base;"
            // becomes key "com/host/Base".
            Set<String> keySet = hostClassesSet.keySet();
            for (String superClass : superClassFromOther) {
                superClass = superClass.substring(1, superClass.length() - 1);
                if (keySet.contains(superClass)) {
                    hostClassesSet.get(superClass).keepAllFields();
                    hostClassesSet.get(superClass).keepAllMethods();
                }
            }
        }

        // Sorting by class name keeps the rule files in the same order from run to run.
        ArrayList<KeepClass> useHostClassesSet = new ArrayList<>(hostClassesSet.values());
        useHostClassesSet.sort((t1, t2) -> t1.className.compareTo(t2.className));

        // The full file lists every host class; the increment file below lists only what
        // previousKeepFile does not already cover.
        exportRules(useHostClassesSet, fullKeepFile);

        ArrayList<KeepClass> unKeepClassesSets = calcIncrementRules(useHostClassesSet, previousKeepFile);

        boolean hasRules = exportRules(unKeepClassesSets, incrementKeepFile);

        // The increment rules are echoed to standard output line by line before the optional
        // failure, so they are visible even when the build continues.
        if (hasRules) {
            List<String> readLines = ResourceGroovyMethods.readLines(incrementKeepFile);

            readLines.forEach(new Consumer<String>() {
                @Override
                public void accept(String s) {
                    System.out.println(s);
                }
            });

            if (breakCompileWhenUnKeep) {
                throw new RuntimeException("Some classes are not kept, please append the contents of the " + incrementKeepFile.getAbsolutePath() + " to the " + previousKeepFile);
            }
        }
    }

    /**
     * Overwrites the target file with one rule per class in list order, or with a placeholder
     * sentence when the list is null or empty. Returns true only if at least one class was
     * written, which check uses to detect uncovered classes.
     */
    private static boolean exportRules(ArrayList<KeepClass> useHostClassesSet, File fullKeepFile) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        boolean hasRules = false;
        if (useHostClassesSet != null) {
            for (KeepClass keepClass : useHostClassesSet) {
                String keepRule = convertKeepClassToKeepRule(keepClass);
                stringBuilder.append(keepRule);
                hasRules = true;
            }
        }

        if (stringBuilder.length() == 0) {
            stringBuilder.append("No class needs to keep");
        }

        String s = stringBuilder.toString();
        ResourceGroovyMethods.write(fullKeepFile, s);
        return hasRules;
    }

    /**
     * Parses previousKeepFile with ProGuard's ConfigurationParser, merges its -keep specifications
     * per class name, and returns what the new rules need beyond them. A class absent from the
     * previous rules is returned as is; a present one yields a new KeepClass with only the members
     * the previous one lacks, or nothing if none are missing. A member kind previously kept in
     * full is skipped, while a new keep-all marker the previous rules lack is itself reported.
     * Read and parse errors are rethrown unchecked.
     */
    @NotNull
    private static ArrayList<KeepClass> calcIncrementRules(ArrayList<KeepClass> useHostClassesSet, File previousKeepFile) {
        try {
            ConfigurationParser configurationParser = new ConfigurationParser(previousKeepFile, System.getProperties());
            Configuration configuration = new Configuration();
            configurationParser.parse(configuration);

            HashMap<String, KeepClass> previousKeepClasses = mergeKeepsWithClass(configuration.keep);
            ArrayList<KeepClass> unKeepClassesSets = new ArrayList<>();
            for (KeepClass keepClass : useHostClassesSet) {
                if (previousKeepClasses.containsKey(keepClass.className)) {
                    KeepClass tempKeepClass = new KeepClass(keepClass.className);
                    boolean add = false;
                    KeepClass previousKeepClass = previousKeepClasses.get(keepClass.className);

                    //check fields
                    if (!previousKeepClass.hasKeepAllFields() && keepClass.fieldSpecifications != null) {
                        for (MemberSpecification fieldSpecification : keepClass.fieldSpecifications) {
                            if (!previousKeepClass.hasFieldSpecification(fieldSpecification)) {
                                tempKeepClass.addField(fieldSpecification);
                                add = true;
                            }
                        }
                    }

                    //check method
                    if (!previousKeepClass.hasKeepAllMethods() && keepClass.methodSpecifications != null) {
                        for (MemberSpecification methodSpecification : keepClass.methodSpecifications) {
                            if (!previousKeepClass.hasMethodSpecification(methodSpecification)) {
                                tempKeepClass.addMethod(methodSpecification);
                                add = true;
                            }
                        }
                    }

                    if (add) {
                        unKeepClassesSets.add(tempKeepClass);
                    }

                } else {
                    unKeepClassesSets.add(keepClass);
                }
            }
            return unKeepClassesSets;
        } catch (IOException | ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collapses several -keep specifications for one class into one KeepClass. The first
     * specification's member lists are adopted as the same list objects, not copied, so later
     * merges and keep-all calls modify them. For later specifications a keep-all in either the
     * accumulated or the incoming list wins for that member kind; otherwise incoming members are
     * appended, with duplicates dropped by addMethod and addField. A null list yields an empty
     * map.
     */
    private static HashMap<String, KeepClass> mergeKeepsWithClass(List<KeepClassSpecification> keep) {
        HashMap<String, KeepClass> keepClassesMap = new HashMap<>();
        if (keep == null) {
            return keepClassesMap;
        }

        for (KeepClassSpecification systemKeepClass : keep) {
            KeepClass addedKeepClass = keepClassesMap.get(systemKeepClass.className);
            if (addedKeepClass == null) {
                KeepClass keepClass = new KeepClass(systemKeepClass.className);
                keepClass.methodSpecifications = systemKeepClass.methodSpecifications;
                keepClass.fieldSpecifications = systemKeepClass.fieldSpecifications;
                keepClassesMap.put(keepClass.className, keepClass);
                if (keepClass.methodSpecifications != null && keepClass.methodSpecifications.contains(KeepClass.keepAll)) {
                    keepClass.keepAllMethods();
                }

                if (keepClass.fieldSpecifications != null && keepClass.fieldSpecifications.contains(KeepClass.keepAll)) {
                    keepClass.keepAllFields();
                }
            } else {
                List<MemberSpecification> methodSpecificationsCache = addedKeepClass.methodSpecifications;
                List<MemberSpecification> fieldSpecificationsCache = addedKeepClass.fieldSpecifications;
                List<MemberSpecification> methodSpecifications = systemKeepClass.methodSpecifications;
                List<MemberSpecification> fieldSpecifications = systemKeepClass.fieldSpecifications;
                if ((methodSpecificationsCache != null && methodSpecificationsCache.contains(KeepClass.keepAll)) ||
                        (methodSpecifications != null && methodSpecifications.contains(KeepClass.keepAll))) {
                    addedKeepClass.keepAllMethods();
                } else {
                    if (methodSpecifications != null) {
                        for (MemberSpecification tempMethodSpecification : methodSpecifications) {
                            addedKeepClass.addMethod(tempMethodSpecification);
                        }
                    }
                }

                if ((fieldSpecificationsCache != null && fieldSpecificationsCache.contains(KeepClass.keepAll)) ||
                        (fieldSpecifications != null && fieldSpecifications.contains(KeepClass.keepAll))) {
                    addedKeepClass.keepAllFields();
                } else {
                    if (fieldSpecifications != null) {
                        for (MemberSpecification tempFieldSpecification : fieldSpecifications) {
                            addedKeepClass.addField(tempFieldSpecification);
                        }
                    }
                }
            }
        }
        return keepClassesMap;
    }

    private static void addWhiteToBootClalsses(ArrayList<String> originBootClasses) {
        originBootClasses.add("dalvik/annotation/AnnotationDefault");
        originBootClasses.add("dalvik/annotation/EnclosingClass");
        originBootClasses.add("dalvik/annotation/EnclosingMethod");
        originBootClasses.add("dalvik/annotation/InnerClass");
        originBootClasses.add("dalvik/annotation/MemberClasses");
        originBootClasses.add("dalvik/annotation/Signature");
        originBootClasses.add("dalvik/annotation/Throws");
    }

    /**
     * Runs the baksmali jar with "list <cmd> <path>" once per dex: a .dex file is passed directly,
     * and for an .apk each classes*.dex entry is passed as the apk path, "/" and the entry name.
     * Any other file name runs nothing, and the result is then a set holding only the empty
     * string, since splitting "" yields one empty element.
     */
    private static Set<String> getResultsByBakSmali(Project project, String cmd, File file) throws IOException {
        List<String> files = new ArrayList<>();
        if (file.getName().endsWith(".dex")) {
            files.add(file.getAbsolutePath());
        } else if (file.getName().endsWith(".apk")) {
            ZipFile zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                if (name.startsWith("classes") && name.endsWith(".dex")) {
                    files.add(file.getAbsolutePath() + "/" + name);
                }
            }
            zipFile.close();
        }

        // Both streams are shared by every exec, so output from all dex files is concatenated and
        // repeated entries collapse in the returned set.
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream errOut = new ByteArrayOutputStream();

        for (String path : files) {
            project.exec(new Action<ExecSpec>() {
                @Override
                public void execute(@NotNull ExecSpec execSpec) {
                    File bakSmaliFile = Utils.getBakSmaliFile(this);
                    execSpec.workingDir(bakSmaliFile.getParent());//工作目录
                    execSpec.commandLine("java", "-jar", bakSmaliFile.getAbsolutePath(), "list", cmd, path);
                    execSpec.setStandardOutput(stdout);
                    execSpec.setErrorOutput(errOut);
                }
            });
        }

        stdout.flush();
        errOut.flush();

        stdout.close();
        errOut.close();

        // Any text on standard error from any run fails the check after it is logged, even if the
        // other runs produced output.
        String errMsg = errOut.toString();
        if (errMsg != null && errMsg.length() > 0) {
            MiraLogger.e(errMsg);
            throw new RuntimeException("check failed. Please check the error message above");
        }

        // Lines are split on "\n" only; a "\r" before it would stay part of the entry.
        String[] split = stdout.toString().split("\n");
        HashSet<String> result = new HashSet<>();

        for (String s : split) {
            result.add(s);
        }

        return result;
    }

    /**
     * Returns every ".class" entry name with the suffix removed, in slash form such as
     * "java/lang/String"; other entries are ignored.
     */
    private static List<String> getClasses(String jar) throws IOException {
        ArrayList<String> temp = new ArrayList<>();
        JarFile jarFile = new JarFile(jar);
        Enumeration<JarEntry> jarEntryEnumeration = jarFile.entries();
        while (jarEntryEnumeration.hasMoreElements()) {
            JarEntry jarEntry = jarEntryEnumeration.nextElement();
            String entry = jarEntry.getName();
            if (entry.endsWith(".class")) {
                temp.add(jarEntry.getName().replace(".class", ""));
            }
        }
        jarFile.close();
        return temp;
    }

    /**
     * A class with both keep-all markers becomes "-keep class com.host.Foo {*;}\n". Otherwise the
     * body opens on a new line when either list is non-empty, then adds "<methods>;" and
     * "<fields>;" lines for keep-all markers and one tab-indented line per explicit method and
     * field, skipping the markers themselves. A class with no members gives "-keep class
     * com.host.Foo {}\n".
     */
    private static String convertKeepClassToKeepRule(KeepClass keepClass) {
        StringBuilder rule = new StringBuilder();
        rule.append("-keep class ");
        rule.append(keepClass.className.replaceAll("/", "."));
        rule.append(" {");
        if (keepClass.hasKeepAllFields() && keepClass.hasKeepAllMethods()) {
            rule.append("*;");
            rule.append("}\n");
            return rule.toString();
        }

        if (keepClass.methodSpecifications != null && keepClass.methodSpecifications.size() > 0 ||
                keepClass.fieldSpecifications != null && keepClass.fieldSpecifications.size() > 0) {
            rule.append("\n");
        }

        if (keepClass.hasKeepAllMethods()) {
            rule.append("\t");
            rule.append("<methods>;");
            rule.append("\n");
        }

        if (keepClass.hasKeepAllFields()) {
            rule.append("\t");
            rule.append("<fields>;");
            rule.append("\n");
        }

        if (keepClass.methodSpecifications != null) {
            for (MemberSpecification method : keepClass.methodSpecifications) {
                if (method.equals(KeepClass.keepAll)) {
                    continue;
                }
                rule.append("\t");
                rule.append(convertMethod2Rule(method));
                rule.append("\n");
            }
        }

        if (keepClass.fieldSpecifications != null) {
            for (MemberSpecification field : keepClass.fieldSpecifications) {
                if (field.equals(KeepClass.keepAll)) {
                    continue;
                }
                rule.append("\t");
                rule.append(convertField2Rule(field));
                rule.append("\n");
            }
        }

        rule.append("}\n");
        return rule.toString();
    }

    /**
     * Turns a smali method descriptor into ProGuard member syntax, e.g. name "bar" with
     * "(ILjava/lang/String;)V" becomes "void bar(int,java.lang.String);". For "()V" the empty
     * parameter text makes convertSmaliType2Java return null, leaving the parentheses empty. The
     * return part must parse to exactly one type or this throws.
     */
    private static String convertMethod2Rule(MemberSpecification memberSpecification) {
        StringBuilder method = new StringBuilder();
        if (memberSpecification.descriptor.length() <= 1) {
            throw new RuntimeException("convertMethod2Rule failed! descriptor = " + memberSpecification.descriptor);
        }

        List<String> params = convertSmaliType2Java(memberSpecification.descriptor.substring(1, memberSpecification.descriptor.indexOf(")")));
        if (params != null && params.size() > 0) {
            for (String param : params) {
                method.append(param).append(",");
            }
            // Drops the comma after the last parameter.
            method.deleteCharAt(method.length() - 1);
        }

        // The text after ')' is the return type; "(I)V" gives "V".
        String returnType = memberSpecification.descriptor.split("\\)")[1];
        List<String> returnTypes = convertSmaliType2Java(returnType);
        if (returnTypes != null && returnTypes.size() == 1) {
            returnType = returnTypes.get(0);
        } else {
            throw new RuntimeException("convertMethod2Rule failed! returnType = " + returnTypes);
        }

        return returnType + " " + memberSpecification.name + "(" + method.toString() + ");";
    }

    /**
     * A field descriptor must parse to exactly one type, e.g. "I" with name "count" gives "int
     * count;"; anything else throws.
     */
    private static String convertField2Rule(MemberSpecification memberSpecification) {
        List<String> types = convertSmaliType2Java(memberSpecification.descriptor);
        if (types != null && types.size() == 1) {
            String type = types.get(0);
            return type + " " + memberSpecification.name + ";";
        }
        throw new RuntimeException("convertField2Rule failed! descriptor = " + memberSpecification.descriptor);
    }

    /**
     * Splits a concatenated smali type list into Java type names. A '[' marks the next type as an
     * array, and an 'L' starts an object name collected until ';' with '/' turned into '.'.
     * Primitive letters map to Java keywords only outside an object name, so the 'B' in
     * "Lcom/Bar;" is not read as byte. "I[Ljava/lang/String;Z" yields ["int",
     * "java.lang.String[]", "boolean"]. Empty or null input returns null; "[[I" and "[V" throw.
     */
    private static List<String> convertSmaliType2Java(String typeDescriptor) {
        if (TextUtils.isEmpty(typeDescriptor)) {
            return null;
        }
        List<String> typeStrings = new ArrayList<>();

        StringBuilder tempArray = null;

        StringBuilder tempObject = null;
        for (char c : typeDescriptor.toCharArray()) {
            if (c == 'Z' && tempObject == null) {
                if (tempArray != null) {
                    //boolean[]
                    typeStrings.add("boolean[]");
                    tempArray = null;
                } else {
                    typeStrings.add("boolean");
                }
            } else if (c == 'B' && tempObject == null) {
                if (tempArray != null) {
                    //byte[]
                    typeStrings.add("byte[]");
                    tempArray = null;
                } else {
                    typeStrings.add("byte");
                }
            } else if (c == 'S' && tempObject == null) {
                if (tempArray != null) {
                    //short[]
                    typeStrings.add("short[]");
                    tempArray = null;
                } else {
                    typeStrings.add("short");
                }
            } else if (c == 'C' && tempObject == null) {
                if (tempArray != null) {
                    //char[]
                    typeStrings.add("char[]");
                    tempArray = null;
                } else {
                    typeStrings.add("char");
                }
            } else if (c == 'I' && tempObject == null) {
                if (tempArray != null) {
                    //int[]
                    typeStrings.add("int[]");
                    tempArray = null;
                } else {
                    typeStrings.add("int");
                }
            } else if (c == 'J' && tempObject == null) {
                if (tempArray != null) {
                    //long[]
                    typeStrings.add("long[]");
                    tempArray = null;
                } else {
                    typeStrings.add("long");
                }
            } else if (c == 'F' && tempObject == null) {
                if (tempArray != null) {
                    //float[]
                    typeStrings.add("float[]");
                    tempArray = null;
                } else {
                    typeStrings.add("float");
                }
            } else if (c == 'D' && tempObject == null) {
                if (tempArray != null) {
                    //double[]
                    typeStrings.add("double[]");
                    tempArray = null;
                } else {
                    typeStrings.add("double");
                }
            } else if (c == 'V' && tempObject == null) {
                if (tempArray != null) {
                    throw new RuntimeException("parse failed. c==V && tempArray != null");
                } else {
                    typeStrings.add("void");
                }
            } else if (c == '[') {
                // Only one array dimension is tracked, so a second '[' before the element type, or
                // a '[' inside an object name, fails the parse.
                if (tempArray != null || tempObject != null) {
                    throw new RuntimeException("parse failed. c==[ && tempArray != null || tempObject != null");
                }
                tempArray = new StringBuilder();
                continue;
            } else if (c == 'L' && tempObject == null) {
                tempObject = new StringBuilder();
                continue;
            } else if (c == ';') {
                // Closes the object name; if a '[' came before its 'L', it is emitted as an array
                // type.
                if (tempArray != null) {
                    typeStrings.add(tempObject.toString() + "[]");
                    tempArray = null;
                } else {
                    typeStrings.add(tempObject.toString());
                }
                tempObject = null;
            } else {
                // Any other character belongs to the current object name, with package separators
                // turned into dots.
                if (c == '/') {
                    c = '.';
                }
                tempObject.append(c);
            }
        }
        return typeStrings;
    }
}
