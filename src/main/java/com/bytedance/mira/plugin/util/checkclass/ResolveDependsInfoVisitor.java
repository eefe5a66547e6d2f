/*
 * Scans a plugin class for what it takes from host classes: its super class and interfaces, the
 * host methods it overrides, its field and method types, thrown exceptions and runtime-visible
 * annotations, all reported through ClassChecker.addDependIfBelongToHost. Method bodies go to a
 * MethodContentVisitor.
 */
package com.bytedance.mira.plugin.util.checkclass;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class ResolveDependsInfoVisitor extends BaseClassVisitor {
    private final ClassChecker classChecker;
    /**
     * All three maps are keyed by internal class name; findClassInfo searches the plugin map
     * first, then host, then boot.
     */
    private final HashMap<String, ClassInfo> hostClassesInfo;
    private final HashMap<String, ClassInfo> pluginClassesInfo;
    private final HashMap<String, ClassInfo> bootClassesInfo;

    public ResolveDependsInfoVisitor(ClassChecker classChecker, HashMap<String, ClassInfo> hostClassesInfo,
                                     HashMap<String, ClassInfo> pluginClassesInfo, HashMap<String, ClassInfo> bootClassesInfo) {
        super(Opcodes.ASM9);
        this.classChecker = classChecker;
        this.hostClassesInfo = hostClassesInfo;
        this.pluginClassesInfo = pluginClassesInfo;
        this.bootClassesInfo = bootClassesInfo;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        classChecker.addDependIfBelongToHost(superName, "VisitSuperClass in " + name);
        if (interfaces != null) {
            for (String anInterface : interfaces) {
                classChecker.addDependIfBelongToHost(anInterface, "VisitInterface in " + name);
            }
        }
        // A plugin class must implement the abstract methods of its host supertypes under their
        // original names.
        if (classChecker.keepAllAbstractMethod) {
            visitHostSuperTypes(name, null, "VisitAbstractMethod in " + name);
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // className is already set here because ASM calls visit before any annotation of the
        // class.
        return reportAnnotation(desc, visible, className);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // E.g. "com/plugin/Main->count"; the field's annotations reuse this context.
        String context = className + "->" + name;
        addTypes(desc, "VisitFieldType in " + context);
        return new FieldVisitor(Opcodes.ASM6) {
            @Override
            public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                return reportAnnotation(annotationDesc, visible, context);
            }
        };
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Name plus descriptor, e.g. "onEvent(Ljava/lang/String;)V", the key form
        // ClassInfo.methods uses, so the override check compares keys directly.
        String methodName = name + desc;
        addTypes(desc, String.format("VisitMethodParamsOrReturn in %s->%s", className, methodName));
        if (exceptions != null) {
            for (String exception : exceptions) {
                classChecker.addDependIfBelongToHost(exception, String.format("VisitMethodExceptions in %s->%s", className, methodName));
            }
        }
        // Constructors and static initializers (<init>, <clinit>) are skipped because they
        // override nothing.
        if (!name.startsWith("<")) {
            // The walk starts at the plugin class itself, which is not in the host map, so only
            // its supertypes can be reported.
            visitHostSuperTypes(className, methodName, String.format("VisitOverrideMethod in %s->%s", className, methodName));
        }
        // The method body is scanned next, with the class and method names kept for its reasons.
        return new MethodContentVisitor(classChecker, className, methodName, this);
    }

    /**
     * Walks the supertypes of the class; each host one that declares methodName (or, for a null
     * methodName, each of its abstract methods) is reported with that method.
     */
    private void visitHostSuperTypes(String name, String methodName, String reason) {
        // A supertype found in none of the three maps ends that branch of the walk without a
        // report.
        ClassInfo classInfo = findClassInfo(name);
        if (classInfo == null) {
            return;
        }
        // Only host classes are reported, but the walk still goes on through plugin and boot
        // classes, so a host interface reached through a plugin super class is found.
        if (hostClassesInfo.containsKey(name)) {
            for (Map.Entry<String, Integer> method : classInfo.methods.entrySet()) {
                // E.g. for Main extends BaseActivity with a null methodName, BaseActivity's
                // abstract onCreate()V matches and finish()V does not; with
                // "onEvent(Ljava/lang/String;)V" only Listener's declaration matches.
                boolean match = methodName == null ? (method.getValue() & Opcodes.ACC_ABSTRACT) != 0 : method.getKey().equals(methodName);
                if (match) {
                    classChecker.addDependIfBelongToHost(name, method.getKey(), null, reason);
                }
            }
        }
        // No visited set is kept, so a type reached along two paths is walked and reported once
        // per path; each branch ends at a class whose superClass is null.
        if (classInfo.superClass != null) {
            visitHostSuperTypes(classInfo.superClass, methodName, reason);
        }
        if (classInfo.interfaces != null) {
            for (String anInterface : classInfo.interfaces) {
                visitHostSuperTypes(anInterface, methodName, reason);
            }
        }
    }

    private ClassInfo findClassInfo(String name) {
        ClassInfo classInfo = pluginClassesInfo.get(name);
        if (classInfo == null) {
            classInfo = hostClassesInfo.get(name);
        }
        // Null when the name is in none of the maps.
        return classInfo == null ? bootClassesInfo.get(name) : classInfo;
    }

    private AnnotationVisitor reportAnnotation(String desc, boolean visible, String context) {
        // Annotations not visible at runtime are skipped, and returning null tells ASM not to
        // visit their values.
        if (!visible) {
            return null;
        }
        addTypes(desc, "VisitAnnotation in " + context);
        // The annotation's values are reported under the same context by a
        // ResolveAnnotationVisitor.
        return new ResolveAnnotationVisitor(classChecker, context, desc);
    }

    private void addTypes(String desc, String reason) {
        // Each type that getObjectTypeFromDescriptor returns for the descriptor is reported under
        // the one reason.
        for (Type type : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(type.getInternalName(), reason);
        }
    }
}
