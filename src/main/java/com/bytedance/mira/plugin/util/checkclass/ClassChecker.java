/*
 * Checks which host classes, fields and methods a plugin's compiled classes reference, and turns
 * those references into ProGuard keep rules for the host. Class files from host, plugin, plugin
 * runtime and boot class paths are read with ASM into per-origin ClassInfo maps. Plugin classes
 * are then scanned again, and every referenced class found in neither the plugin nor the boot map
 * is recorded as a host dependency in dependsInfo. checkClass runs these steps in a fixed order on
 * shared per-run state, writes rules and logs under outputDir, and can throw to stop the build
 * when rules change or errors were logged.
 */
package com.bytedance.mira.plugin.util.checkclass;

import com.bytedance.mira.plugin.MiraExtension;
import com.bytedance.mira.plugin.util.MiraLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.util.TextUtils;
import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.gradle.api.Project;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;

public class ClassChecker {


    public static String readmeTxt = "该目录下存储proguard rule文件。每一个插件对应一个，mira-plugin会在打宿主、插件时，自动应用这些文件。";

    /**
     * Category keys for log(): C goes to the classes buffer, L to the general log, and E to both
     * the general log and the error buffer.
     */
    static final String C = "CLASSES";
    static final String L = "LOG";
    static final String E = "ERROR_LOG";
    /**
     * Origin tags passed through acceptClasses to each visitor's reset; ClassInfo.toString turns
     * them back into labels.
     */
    static final int FROM_HOST = 0;
    static final int FROM_PLUGIN = 1;
    static final int FROM_BOOT = 2;

    boolean keepAllAbstractMethod = true;


    /**
     * 若检测到keep_rule文件变化，则中断打包
     */
    boolean breakWhenRuleChange = true;

    /**
     * 若检测到异常，则中断打包
     */
    boolean breakWhenError = false;


    /**
     * 保留插件所依赖宿主类的全部字段与方法
     */
    boolean keepAllMember = false;


    /**
     * Recreated by every checkClass call and written to classes.txt, check_log.txt and
     * error_log.txt in its finally block, so log() needs checkClass to have created them first.
     */
    private StringBuffer classesSb;
    private StringBuffer logSb;
    private StringBuffer errorSb;

    /**
     * Read from the "mira" extension; here it only picks which project the rule-change message
     * names.
     */
    private boolean useMultiRepo;

    /**
     * 宿主classes文件
     */
    Set<File> hostClassPaths;
    /**
     * 插件classes文件
     */
    Set<File> pluginClassPaths;

    /**
     * 插件运行时依赖
     */
    Set<File> pluginRuntimeClassPaths;

    /**
     * boot路径
     */
    Set<File> bootClassPaths;

    /**
     * aapt生成的proguard规则文件
     */
    Set<File> aaptProguardFile;

    /**
     * 输出目录
     */
    File outputDir;

    /**
     * 宿主proguard文件
     */
    Set<File> hostConfigurationFiles;

    /**
     * Keyed by internal class name in slash form such as com/a/B, with one entry per host class;
     * entries are created only by addDependIfBelongToHost.
     */
    HashMap<String, DependInfo> dependsInfo;

    HashMap<String, ClassInfo> hostClassesInfo;

    /**
     * Also filled from plugin runtime dependencies in step 3, so any class in this map is never
     * treated as a host class.
     */
    HashMap<String, ClassInfo> pluginClassesInfo;

    HashMap<String, ClassInfo> bootClassesInfo;

    /**
     * Matched by isNoExitsWhiteClass as an exact name, a prefix or a suffix; matching owners are
     * never escalated to the error log by printDepends.
     */
    private List<String> noExitsClassWhite = new ArrayList<>();

    /**
     * Used here only as an argument to KeepDiff.diff.
     */
    private List<String> dontKeepClassWhite = new ArrayList<>();

    /**
     * Default whitelist entries; Builder.build appends the caller's entries after these.
     */
    public ClassChecker() {
        noExitsClassWhite.add("org/apache/http");
        noExitsClassWhite.add("com/google/devtools/build/android/desugar/runtime/ThrowableExtension");
        noExitsClassWhite.add("$DefaultImpls");
        noExitsClassWhite.add("org/apache/http");
    }


    /**
     * Boolean fields default to false here, so build() overwrites the true initializers of
     * keepAllAbstractMethod and breakWhenRuleChange unless their setters are called.
     */
    public static class Builder {
        boolean keepAllAbstractMethod;
        boolean breakWhenError;
        boolean breakWhenRuleChange;
        boolean keepAllMember;
        Set<File> hostClassPaths;
        Set<File> pluginClassPaths;
        Set<File> pluginRuntimeClassPaths;
        Set<File> bootClassPaths;
        Set<File> aaptProguardFile;
        File outputDir;
        Set<File> hostConfigurationFiles;

        String[] noExitsClassWhite;

        String[] dontKeepClassWhite;

        /**
         * The flag and whitelist setters return void and cannot be chained, unlike the class-path
         * setters below.
         */
        public void setNoExitsClassWhite(String[] noExitsClassWhite) {
            this.noExitsClassWhite = noExitsClassWhite;
        }

        public void setDontKeepClassWhite(String[] dontKeepClassWhite) {
            this.dontKeepClassWhite = dontKeepClassWhite;
        }

        public void setBreakWhenRuleChange(boolean breakWhenRuleChange) {
            this.breakWhenRuleChange = breakWhenRuleChange;
        }

        public void setBreakWhenError(boolean breakWhenError) {
            this.breakWhenError = breakWhenError;
        }

        public void setKeepAllAbstractMethod(boolean keepAllAbstractMethod) {
            this.keepAllAbstractMethod = keepAllAbstractMethod;
        }

        public void setKeepAllMember(boolean keepAllMember) {
            this.keepAllMember = keepAllMember;
        }

        public Builder setHostClassPaths(Set<File> hostClassPaths) {
            this.hostClassPaths = hostClassPaths;
            return this;
        }

        public Builder setPluginClassPaths(Set<File> pluginClassPaths) {
            this.pluginClassPaths = pluginClassPaths;
            return this;
        }

        public Builder setPluginRuntimeClassPaths(Set<File> pluginRuntimeClassPaths) {
            this.pluginRuntimeClassPaths = pluginRuntimeClassPaths;
            return this;
        }

        public Builder setBootClassPaths(Set<File> bootClassPaths) {
            this.bootClassPaths = bootClassPaths;
            return this;
        }

        public Builder setAaptProguardFile(Set<File> aaptProguardFile) {
            this.aaptProguardFile = aaptProguardFile;
            return this;
        }

        public Builder setOutputDir(File outputDir) {
            this.outputDir = outputDir;
            return this;
        }

        public Builder setHostConfigurationFiles(Set<File> hostConfigurationFiles) {
            this.hostConfigurationFiles = hostConfigurationFiles;
            return this;
        }

        /**
         * The Set and File values are passed by reference, so later changes to those sets are seen
         * by the checker.
         */
        public ClassChecker build() {
            ClassChecker classChecker = new ClassChecker();
            classChecker.keepAllAbstractMethod = keepAllAbstractMethod;
            classChecker.breakWhenRuleChange = breakWhenRuleChange;
            classChecker.breakWhenError = breakWhenError;
            classChecker.keepAllMember = keepAllMember;
            classChecker.hostClassPaths = hostClassPaths;
            classChecker.pluginClassPaths = pluginClassPaths;
            classChecker.pluginRuntimeClassPaths = pluginRuntimeClassPaths;
            classChecker.bootClassPaths = bootClassPaths;
            classChecker.aaptProguardFile = aaptProguardFile;
            classChecker.outputDir = outputDir;
            classChecker.hostConfigurationFiles = hostConfigurationFiles;
            if (noExitsClassWhite != null) {
                classChecker.noExitsClassWhite.addAll(Arrays.asList(noExitsClassWhite));
            }
            if (dontKeepClassWhite != null) {
                classChecker.dontKeepClassWhite.addAll(Arrays.asList(dontKeepClassWhite));
            }
            return classChecker;
        }
    }

    /**
     * Runs the whole check in order: log inputs, build class info for host, plugin, runtime and
     * boot, collect host dependencies, write keep rules, compare them with the host configuration,
     * then maybe throw. All class-path sets must be non-null because each is iterated.
     */
    public void checkClass(final Project project) {
        // Needs a project property "mira" of type MiraExtension; this runs before the try block,
        // so a failure here is not written to the log files.
        useMultiRepo = ((MiraExtension) project.getProperties().get("mira")).useMultiRepo;
        final File classesFile = new File(outputDir, "classes.txt");
        final File keepRulesFile = new File(outputDir, "keep_rules_full.txt");
        final File incrementalKeepRulesFile = new File(outputDir, "keep_rules_incremental.txt");
        final File logFile = new File(outputDir, "check_log.txt");
        final File errorLogFile = new File(outputDir, "error_log.txt");

        // Fresh buffers and maps on each call keep repeated runs from mixing results.
        classesSb = new StringBuffer();
        logSb = new StringBuffer();
        errorSb = new StringBuffer();
        dependsInfo = new HashMap<>();
        hostClassesInfo = new HashMap<>();
        pluginClassesInfo = new HashMap<>();
        bootClassesInfo = new HashMap<>();


        long startTime = System.currentTimeMillis();
        try {

            // Any earlier run's output, including the previous full rules file, is deleted before
            // writing.
            if (outputDir.exists()) {
                FileUtils.deleteDirectory(outputDir);
            }
            outputDir.mkdirs();

            /// 0.log

            for (File hostClassPath : hostClassPaths) {
                if (hostClassPath.exists()) {
                    log(C, "HOST:" + hostClassPath.getAbsolutePath());
                } else {
                    // A missing host path under build/intermediates/runtime_library_classes is
                    // logged as uncompiled rather than as an error.
                    if (hostClassPath.getAbsolutePath().contains("build/intermediates/runtime_library_classes")) {
                        log(C, "HOST[UN_COMPILED]:" + hostClassPath.getAbsolutePath());
                    } else {
                        log(E, String.format("FileNotFound: %s, and it not is a module", hostClassPath.getAbsolutePath()));
                    }
                }
            }

            for (File pluginClassPath : pluginClassPaths) {
                if (pluginClassPath.exists()) {
                    log(C, "PLUGIN:" + pluginClassPath.getAbsolutePath());
                } else {
                    log(E, String.format("FileNotFound: %s", pluginClassPath.getAbsolutePath()));
                }
            }

            for (File bootClassPath : bootClassPaths) {
                if (bootClassPath.exists()) {
                    log(C, "BOOT:" + bootClassPath.getAbsolutePath());
                } else {
                    log(E, String.format("FileNotFound: %s", bootClassPath.getAbsolutePath()));
                }
            }

            /// 1.遍历宿主构建ClassInfo
            {
                long t = System.currentTimeMillis();
                // All info maps must be complete before step 5, because belongToHost decides host
                // membership from the plugin and boot maps.
                acceptClasses(new ResolveClassInfoVisitor(this, hostClassesInfo, false), hostClassPaths, FROM_HOST);
                log(L, "resolve host classInfo cost:" + ((System.currentTimeMillis() - t) / 1000f) + "s, " + hostClassesInfo.size() + " class/interface");
            }


            /// 2.遍历插件构建ClassInfo
            {
                long t = System.currentTimeMillis();
                acceptClasses(new ResolveClassInfoVisitor(this, pluginClassesInfo, false), pluginClassPaths, FROM_PLUGIN);
                log(L, "resolve plugin classInfo cost:" + ((System.currentTimeMillis() - t) / 1000f) + "s, " + pluginClassesInfo.size() + " class/interface");
            }


            /// 3.遍历插件运行时依赖构建ClassInfo
            {
                long t = System.currentTimeMillis();
                // Shares the plugin map with step 2, so the logged size is the running total of
                // both steps.
                acceptClasses(new ResolveClassInfoVisitor(this, pluginClassesInfo, true), pluginRuntimeClassPaths, FROM_PLUGIN);
                log(L, "resolve plugin runtimeClassInfo cost:" + ((System.currentTimeMillis() - t) / 1000f) + "s, " + pluginClassesInfo.size() + " class/interface");
            }

            /// 4.遍历BootClass
            {
                long t = System.currentTimeMillis();
                acceptClasses(new ResolveClassInfoVisitor(this, bootClassesInfo, false), bootClassPaths, FROM_BOOT);
                log(L, "resolve boot classInfo cost:" + ((System.currentTimeMillis() - t) / 1000f) + "s, " + bootClassesInfo.size() + " class/interface");
            }


            /// 5.基于ClassInfo，构建DependInfo
            {
                long t = System.currentTimeMillis();
                // Only the plugin's own classes are scanned for references; runtime-dependency
                // classes only serve to mark names as non-host.
                acceptClasses(new ResolveDependsInfoVisitor(this, hostClassesInfo, pluginClassesInfo, bootClassesInfo), pluginClassPaths, FROM_PLUGIN);

                log(L, "resolve plugin dependInfo cost:" + ((System.currentTimeMillis() - t) / 1000f) + "s, " + dependsInfo.size() + " dependInfo");


                //打印依赖信息，含错误的写入错误日志
                printDepends();
            }


            /// 6.转换为KeepRules
            {
                long t = System.currentTimeMillis();
                convertToKeepRules(keepRulesFile, aaptProguardFile);
                log(L, "convert to keep rules cost:" + ((System.currentTimeMillis() - t) / 1000f) + "s");
            }


            /// 7.判定keep_rules是否变化
            {
                // Runs before the breakWhenError check, so a rule-change failure takes precedence,
                // and its message mentions any pending errors.
                breakWhenRuleChange(keepRulesFile, errorLogFile, incrementalKeepRulesFile);
            }

            MiraLogger.d(errorSb.toString());
            // errorSb is non-empty after any log(E, ...), including the dependency errors
            // escalated by printDepends.
            if (breakWhenError && errorSb.length() > 0) {
                throw new RuntimeException(String.format("There are a few exceptions, check the %s and resolve them", errorLogFile.getAbsolutePath()));
            }

        } catch (Exception e) {
            // The deliberate RuntimeExceptions above are caught here too, so their messages are
            // added to the error buffer before the finally block writes it.
            log(E, e.getMessage());
            throw new RuntimeException(e);
        } finally {
            // Runs on both success and failure so the logs are always written; an IOException
            // while writing is only printed.
            try {
                log(L, "Total cost:" + ((System.currentTimeMillis() - startTime) / 1000f) + "s");
                //log
                ResourceGroovyMethods.write(classesFile, classesSb.toString());
                ResourceGroovyMethods.write(logFile, logSb.toString());
                ResourceGroovyMethods.write(errorLogFile, errorSb.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws only when breakWhenRuleChange is set and KeepDiff.diff reports a difference between
     * the fresh full rules and the host configuration files. The incremental file path is handed
     * to the diff and then named in the message.
     */
    private void breakWhenRuleChange(File keepRulesFile, File errorLogFile, File incrementalKeepRulesFile) throws Exception {

        boolean hasDiff = KeepDiff.diff(dontKeepClassWhite, hostConfigurationFiles, keepRulesFile, incrementalKeepRulesFile);
        if (breakWhenRuleChange && hasDiff) {
            // With useMultiRepo the rules go into the "Common" project, otherwise into "Host".
            final String toAddProguardProject = useMultiRepo ? "Common" : "Host";
            final String errorInfo = errorSb.length() > 0 ?
                    String.format("And there are a few exceptions, check the %s and resolve them.", errorLogFile.getAbsolutePath()) : "";
            throw new RuntimeException(String.format("The keep rule has changed, please append the content of %s into %s's proguard file. \n%s",
                    incrementalKeepRulesFile.getAbsolutePath(),
                    toAddProguardProject,
                    errorInfo));
        }
    }

    /**
     * Logs every dependency; one with an [ERROR] reason is routed to the error log unless its
     * owner is whitelisted.
     */
    private void printDepends() {
        dependsInfo.values().forEach(dependInfo -> {
            boolean hasError = false;
            // A whitelisted owner skips the reason scan, so it is logged under L even when its
            // reasons carry [ERROR].
            boolean isWhite = isNoExitsWhiteClass(dependInfo.owner);
            if (!isWhite) {
                for (String reason : dependInfo.reasons) {
                    if (reason.startsWith("[ERROR]")) {
                        hasError = true;
                        break;
                    }
                }
            }
            log(hasError ? E : L, dependInfo.toString());

        });
    }

    /**
     * Example: org/apache/http/HttpEntity matches by prefix, and com/a/Foo$DefaultImpls matches by
     * the $DefaultImpls suffix.
     */
    private boolean isNoExitsWhiteClass(String className) {
        for (String white : noExitsClassWhite) {
            if (white.equals(className) || className.startsWith(white) || className.endsWith(white)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one -keep block per host dependency, then appends selected lines from the aapt rule
     * files and writes everything to rulesFile. An IOException is rethrown unchecked.
     */
    private void convertToKeepRules(File rulesFile, Set<File> aaptProguardFile) {

        StringBuilder sb = new StringBuilder();

        ArrayList<DependInfo> dependInfos = new ArrayList<>(dependsInfo.values());
        // Sorting by owner makes the output order stable, since dependsInfo is a HashMap.
        dependInfos.sort((o1, o2) -> o1.owner.compareTo(o2.owner));

        for (DependInfo value : dependInfos) {
            // Adds "*" into the DependInfo's own sets, so the change stays after this method
            // returns.
            if (keepAllMember) {
                //保留该宿主类的全部字段与方法
                value.fields.add("*");
                value.methods.add("*");
            }

            // Example: owner com/a/B starts the line "-keep class com.a.B {".
            sb.append("-keep class ").append(value.owner.replace('/', '.')).append(" {");

            // A class with no recorded members gives "-keep class com.a.B {}", which keeps only
            // the class.
            if (!value.fields.isEmpty() || !value.methods.isEmpty()) {
                sb.append("\n");
                // "*" in both sets collapses to the single member line "*;".
                if (value.fields.contains("*") && value.methods.contains("*")) {
                    sb.append("\t").append("*;").append("\n");
                } else {
                    // A "*" field entry replaces the individual field lines with <fields>, while
                    // methods can still be listed one by one.
                    if (value.fields.contains("*")) {
                        sb.append("\t").append("<fields>").append("\n");
                    } else {
                        for (String field : value.fields) {
                            String keepField = KeepRule.convertFieldNameToKeepRule(field);
                            sb.append("\t").append(keepField).append("\n");
                        }
                    }

                    if (value.methods.contains("*")) {
                        sb.append("\t").append("<methods>").append("\n");
                    } else {
                        for (String method : value.methods) {
                            String keepMethod = KeepRule.convertMethodNameToKeepRule(method);
                            sb.append("\t").append(keepMethod).append("\n");
                        }
                    }
                }
            }
            sb.append("}\n");

        }

        // Marks where the rules taken from aapt rule files begin in the output.
        sb.append("# copy from aapt_rules.txt").append("\n\n");
        try {
            if (aaptProguardFile != null) {

                for (File file : aaptProguardFile) {
                    ResourceGroovyMethods.readLines(file).forEach(s -> {

                        // Every -keepclassmembers line is copied, -keep class lines are filtered
                        // below, and all other lines are dropped.
                        if (s.startsWith("-keepclassmembers class")) {
                            sb.append(s).append("\n");
                        } else if (s.startsWith("-keep class ")) {
                            //包含在插件中则不复制到宿主
                            String className = s.replace("-keep class ", "").split("\\{")[0].trim();

                            // Example: "-keep class com.x.Act { <init>(); }" yields com.x.Act,
                            // which is looked up as com/x/Act and copied only if the plugin does
                            // not contain it.
                            if (!pluginClassesInfo.containsKey(className.replace(".", "/"))) {
                                sb.append(s).append("\n");
                            }
                        }
                    });
                }
            }
            ResourceGroovyMethods.write(rulesFile, sb.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Feeds every class under the given paths to one reused visitor, tagging each with its origin.
     * A directory is walked recursively; any other existing path is opened as a jar.
     */
    private void acceptClasses(final BaseClassVisitor classVisitor, Set<File> classPaths, int from) {
        try {
            for (final File file : classPaths) {

                if (file.isDirectory()) {

                    // Any IOException during the walk reaches the outer catch and stops the whole
                    // scan.
                    Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                            File classFile = path.toFile();
                            if (isClass(classFile.getName())) {
                                byte[] bytes = Files.readAllBytes(path);
                                acceptClass(classVisitor, classFile.getAbsolutePath(), bytes, from);
                            }
                            return super.visitFile(path, attrs);
                        }

                    });
                } else {
                    //是jar，读取其中的class
                    if (file.exists()) {
                        // A path that is neither a directory nor an existing file is skipped
                        // without a log entry here.
                        JarFile jarFile = new JarFile(file);

                        jarFile.stream().forEach(jarEntry -> {
                            try {
                                if (isClass(jarEntry.getName())) {
                                    InputStream inputStream = jarFile.getInputStream(jarEntry);
                                    byte[] bytes = IOUtils.toByteArray(inputStream);
                                    inputStream.close();
                                    // For jar entries the jar's path is passed as classPath, not
                                    // the entry name.
                                    acceptClass(classVisitor, jarFile.getName(), bytes, from);
                                }
                            } catch (Exception e) {
                                // A failure on one jar entry is printed, and the remaining entries
                                // are still read.
                                e.printStackTrace();
                            }

                        });
                        jarFile.close();
                    }
                }


            }
        } catch (Exception e) {
            // Wraps checked exceptions so the caller sees a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reset must come before accept, because one visitor instance handles every class and carries
     * its path and origin.
     */
    private void acceptClass(final BaseClassVisitor classVisitor, final String classPath, byte[] bytes, int from) {
        ClassReader cr = new ClassReader(bytes);
        classVisitor.reset(classPath, from);
        // SKIP_DEBUG makes ASM skip debug attributes such as line numbers and local variable
        // names.
        cr.accept(classVisitor, ClassReader.SKIP_DEBUG);
    }


    private boolean isClass(String fileName) {
        // Entries under META-INF/ and module-info.class descriptors are excluded even though they
        // end in .class.
        return fileName.endsWith(".class") && !fileName.startsWith("META-INF/") && !fileName.contains("module-info.class");
    }

    /**
     * An unknown category matches no case and the message is dropped.
     */
    void log(String category, String msg) {
        switch (category) {
            case C:
                classesSb.append(msg).append("\n");
                break;
            case L:
                logSb.append(msg).append("\n");
                break;
            case E:
                logSb.append(msg).append("\n");
                errorSb.append("[ERROR]").append(msg).append("\n");
                break;
        }
    }

    /**
     * Any non-empty name found in neither the plugin nor the boot map counts as host, even if the
     * host map lacks it.
     */
    private boolean belongToHost(String className) {
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        // Array descriptors are excluded, for example "[Ljava/lang/String;" starts with "[" and
        // returns false.
        return !pluginClassesInfo.containsKey(className) && !bootClassesInfo.containsKey(className) && !className.startsWith("[");
    }

    public DependInfo addDependIfBelongToHost(String className, String reason) {
        return addDependIfBelongToHost(className, null, null, reason);
    }

    public DependInfo addDependIfBelongToHost(String className, final String methodName, String fieldName, String reason) {
        return addDependIfBelongToHost(className, methodName, fieldName, reason, false);
    }

    /**
     * Returns the DependInfo it updated, or null when the class is not a host class or the method
     * name contains "-". Each call adds the given method and field to that class's entry.
     */
    public DependInfo addDependIfBelongToHost(String className, final String methodName, String fieldName, String reason, boolean warn) {

        if (belongToHost(className)) {
            // Such a method is only written to the general log, and no DependInfo is created for
            // it.
            if (methodName != null && methodName.contains("-")) {
                //方法名带"-"的只记录日志，不加入依赖
                logSb.append("方法名带-:").append(className).append(" ").append(methodName).append("\n");
                return null;
            }
            DependInfo dependInfo = dependsInfo.get(className);
            if (dependInfo == null) {
                dependInfo = new DependInfo(className);
                dependsInfo.put(className, dependInfo);
            }

            if (methodName != null) {
                dependInfo.methods.add(methodName);
            }

            if (fieldName != null) {
                dependInfo.fields.add(fieldName);
            }

            // A class known to the host is an error only when warn is set; a class missing from
            // the host map is always an error.
            if (hostClassesInfo.containsKey(className)) {
                dependInfo.reasons.add((warn ? "[ERROR]" : "") + reason);
            } else {
                dependInfo.reasons.add("[ERROR]" + reason + ". Can't find " + className + "!");
            }

            return dependInfo;
        }

        return null;
    }


    /**
     * Collects object types from a field or method descriptor, taking the element type of arrays
     * and skipping primitives. Example: "(I[Ljava/lang/String;)Landroid/view/View;" gives String
     * and View.
     */
    public List<Type> getObjectTypeFromDescriptor(String desc) {
        List<Type> types = new ArrayList<>();

        Type type = Type.getType(desc);
        switch (type.getSort()) {
            case Type.ARRAY:
                return getObjectTypeFromDescriptor(type.getElementType().getDescriptor());
            case Type.OBJECT:
                types.add(type);
                break;
            case Type.METHOD:
                Type methodType = Type.getMethodType(desc);
                Type[] argTypes = methodType.getArgumentTypes();
                for (Type argType : argTypes) {
                    types.addAll(getObjectTypeFromDescriptor(argType.getDescriptor()));
                }
                types.addAll(getObjectTypeFromDescriptor(methodType.getReturnType().getDescriptor()));
                break;
            default:
                //基本数据类型等无需处理
                break;
        }
        return types;
    }


    /**
     * Looks in the plugin map first, then host, then boot, so a plugin class hides a host class of
     * the same name; returns null if none has it.
     */
    public ClassInfo findClassInfoFromPluginHostBoot(String className) {

        ClassInfo classInfo = pluginClassesInfo.get(className);

        if (classInfo == null) {
            classInfo = hostClassesInfo.get(className);
        }

        if (classInfo == null) {
            classInfo = bootClassesInfo.get(className);
        }

        return classInfo;
    }

}
