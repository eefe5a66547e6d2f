/*
 * Reads each visited class into a ClassInfo (name, super class, interfaces, access, fields as
 * "name:desc", methods as "name+desc" -> access) and files it in the given map by internal name.
 */
package com.bytedance.mira.plugin.util.checkclass;

import java.util.HashMap;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class ResolveClassInfoVisitor extends BaseClassVisitor {
    private final ClassChecker classChecker;
    private final HashMap<String, ClassInfo> classesInfo;
    /**
     * Set for runtime dependencies: a class already in the map keeps its first ClassInfo.
     */
    private final boolean keepExisting;
    private ClassInfo classInfo;

    public ResolveClassInfoVisitor(ClassChecker classChecker, HashMap<String, ClassInfo> classesInfo, boolean keepExisting) {
        super(Opcodes.ASM9);
        this.classChecker = classChecker;
        this.classesInfo = classesInfo;
        this.keepExisting = keepExisting;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        classInfo = new ClassInfo();
        classInfo.className = name;
        classInfo.superClass = superName;
        classInfo.interfaces = interfaces;
        classInfo.access = access;
        classInfo.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
        classInfo.classPath = classPath;
        classInfo.from = from;
        if (keepExisting && classesInfo.containsKey(name)) {
            classChecker.log(ClassChecker.L, "Duplicate class " + name + " in " + classPath);
        } else {
            classesInfo.put(name, classInfo);
        }
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        classInfo.fields.add(name + ":" + desc);
        return null;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        classInfo.methods.put(name + desc, access);
        return null;
    }
}
