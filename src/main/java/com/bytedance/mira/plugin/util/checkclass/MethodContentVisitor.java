/*
 * An ASM method visitor that records which classes and members a method body references, passing
 * each one to the shared ClassChecker with a reason naming the class, the method and the kind of
 * reference. Type references from constants, type instructions, catch clauses, descriptors and
 * runtime-visible annotations are reported by class name. For field and method instructions, it
 * first resolves the class that declares the member by walking ClassInfo superclass and interface
 * data. It then reports that class together with the member key, plus the owner named in the
 * instruction when the two differ. No delegate visitor is passed to super, so the super calls
 * forward nothing.
 */
package com.bytedance.mira.plugin.util.checkclass;

import java.util.List;

import org.apache.http.util.TextUtils;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

class MethodContentVisitor extends MethodVisitor {
    private final String mClassName;
    private final String mMethodName;
    private final ClassChecker classChecker;
    private final ResolveDependsInfoVisitor resolveDependsInfoVisitor;

    /**
     * The class and method names are used only to build reason strings. The ClassChecker provides
     * both the descriptor parsing and the dependency sink.
     */
    public MethodContentVisitor(ClassChecker classChecker, String className, String methodName, ResolveDependsInfoVisitor resolveDependsInfoVisitor) {
        super(Opcodes.ASM6);
        mClassName = className;
        mMethodName = methodName;
        this.classChecker = classChecker;
        this.resolveDependsInfoVisitor = resolveDependsInfoVisitor;
    }

    @Override
    public void visitLdcInsn(Object cst) {
        super.visitLdcInsn(cst);
        //VisitLdcInsn in xxx->yyy
        if (cst instanceof Type) {
            String reason = String.format("VisitLdcInsn in %s->%s", mClassName, mMethodName);
            for (Type type : classChecker.getObjectTypeFromDescriptor(((Type) cst).getDescriptor())) {
                classChecker.addDependIfBelongToHost(type.getInternalName(), reason);
            }
        }
    }


    @Override
    public void visitTypeInsn(int opcode, String type) {
        // The type operand of NEW, ANEWARRAY, CHECKCAST or INSTANCEOF may be an internal name or
        // an array descriptor. Type.getObjectType accepts both, and getObjectTypeFromDescriptor
        // then yields the object types inside it.
        String reason = String.format("VisitTypeInsn in %s->%s", mClassName, mMethodName);
        super.visitTypeInsn(opcode, type);

        for (Type aType : classChecker.getObjectTypeFromDescriptor(Type.getObjectType(type).getDescriptor())) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }
    }


    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        String reason = String.format("VisitTryCatchBlock in %s->%s", mClassName, mMethodName);
        // ASM passes a null type for a catch-all handler such as a finally block, which references
        // no class.
        if (type != null) {
            classChecker.addDependIfBelongToHost(type, reason);
        }
        super.visitTryCatchBlock(start, end, handler, type);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // Only runtime-visible annotations are recorded. For invisible ones, the super call
        // returns null because there is no delegate, so their values are not visited.
        if (!visible) {
            return super.visitAnnotation(desc, false);
        }
        String reason = String.format("VisitAnnotation in %s->%s", mClassName, mMethodName);
        for (Type aType : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }

        // The annotation's values are walked by a ResolveAnnotationVisitor, which receives the
        // class->method context and the annotation descriptor.
        return new ResolveAnnotationVisitor(classChecker, mClassName + "->" + mMethodName, desc);
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
        if (!visible) {
            return super.visitParameterAnnotation(parameter, desc, false);
        }

        String reason = String.format("VisitParameterAnnotation(paramIndex:%s) in %s->%s", parameter, mClassName, mMethodName);
        for (Type aType : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }

        return new ResolveAnnotationVisitor(classChecker, mClassName + "->" + mMethodName, desc);
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
        if (!visible) {
            return super.visitTypeAnnotation(typeRef, typePath, desc, false);
        }

        String reason = String.format("VisitTypeAnnotation in %s->%s (???)", mClassName, mMethodName);
        for (Type aType : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }

        return new ResolveAnnotationVisitor(classChecker, mClassName + "->" + mMethodName, desc);
    }

    @Override
    public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
        if (!visible) {
            return super.visitTryCatchAnnotation(typeRef, typePath, desc, false);
        }

        String reason = String.format("VisitTryCatchAnnotation in %s->%s (???)", mClassName, mMethodName);
        for (Type aType : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }

        return new ResolveAnnotationVisitor(classChecker, mClassName + "->" + mMethodName, desc);
    }

    @Override
    public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
        if (!visible) {
            return super.visitInsnAnnotation(typeRef, typePath, desc, false);
        }

        String reason = String.format("VisitInsnAnnotation in %s->%s", mClassName, mMethodName);
        for (Type aType : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }

        return new ResolveAnnotationVisitor(classChecker, mClassName + "->" + mMethodName, desc);
    }

    @Override
    public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String desc, boolean visible) {
        if (!visible) {
            return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, desc, false);
        }

        String reason = String.format("VisitLocalVariableAnnotation in %s->%s (???)", mClassName, mMethodName);
        for (Type aType : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }

        return new ResolveAnnotationVisitor(classChecker, mClassName + "->" + mMethodName, desc);

    }

    //VisitField in xxx->yyy
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        super.visitFieldInsn(opcode, owner, name, desc);

        // Field keys use "name:desc", matching the form stored in ClassInfo.fields.
        String fieldName = name + ":" + desc;
        ClassInfo sourceClassInfo = findFieldSource(owner, fieldName);
        String sourceClass = null;
        if (sourceClassInfo != null) {
            sourceClass = sourceClassInfo.className;
        }
        String reason = String.format("VisitField(opcode:%s fieldName:%s owner:%s fieldSource:%s) in %s->%s", opcode, name, owner, sourceClass, mClassName, mMethodName);

        // The field's own type is reported separately, with no member key, so a field of a host
        // type creates a dependency even when the field's declaring class is not a host class.
        List<Type> fieldType = classChecker.getObjectTypeFromDescriptor(desc);
        for (Type type : fieldType) {
            classChecker.addDependIfBelongToHost(type.getInternalName(), null, null, String.format("VisitFieldType(opcode:%s fieldNameAndType:%s owner:%s fieldSource:%s) in %s->%s", opcode, name + desc, owner, sourceClass, mClassName, mMethodName));
        }

        if (TextUtils.isEmpty(sourceClass)) {
            // When no declaring class is found, only the owner is reported, and the extra true
            // argument marks this unresolved case.
            classChecker.addDependIfBelongToHost(owner, null, null, reason, true);
        } else {
            //xxx.class依赖一个sourceClass + sourceClass中的fieldName
            classChecker.addDependIfBelongToHost(sourceClass, null, fieldName, reason);

            //如果sourceClass不是xxx.class 则需要xxx.class依赖
            if (!sourceClass.equals(owner)) {
                classChecker.addDependIfBelongToHost(owner, null, null, reason);
            }
        }
    }

    //VisitMethod in xxx->yyy
    //VisitMethodInsn in xxx->yyy
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        super.visitMethodInsn(opcode, owner, name, desc, itf);

        // Method keys are name plus descriptor, for example "foo(I)V", matching the keys of
        // ClassInfo.methods.
        String methodName = name + desc;

        ClassInfo methodSourceInfo = null;
        if (opcode == Opcodes.INVOKESPECIAL) {
            //invokespecial 1) 调用实例初始化方法时使用，2)当我们调用父类中的方法时也需要用此命令。
            methodSourceInfo = findMethodInClassOrInterface(owner, methodName, true);
        } else if (opcode == Opcodes.INVOKEINTERFACE) {
            methodSourceInfo = findMethodInInterfaces(owner, methodName);
        } else if (opcode == Opcodes.INVOKESTATIC) {
            methodSourceInfo = findMethodInClassOrInterface(owner, methodName, false);
        } else if (opcode == Opcodes.INVOKEVIRTUAL) {
            methodSourceInfo = findMethodInClassOrInterface(owner, methodName, false);
        }

        String methodSource = null;
        if (methodSourceInfo != null) {
            methodSource = methodSourceInfo.className;
        }

        String reason = String.format("VisitMethod(opcode:%s methodName:%s owner:%s methodSource:%s) in %s->%s", opcode, name, owner, methodSource, mClassName, mMethodName);
        //方法源头找不到的话，则只依赖owner
        if (TextUtils.isEmpty(methodSource)) {
            // An unresolved source falls back to the owner alone, with the same true flag as in
            // visitFieldInsn.
            classChecker.addDependIfBelongToHost(owner, null, null, reason, true);
        } else {
            //1，方法名找到的sourceClass: xxx.class依赖一个sourceClass + sourceClass中的methodName
            classChecker.addDependIfBelongToHost(methodSource, methodName, null, reason);

            //2，如果sourceClass不是xxx.class 则需要xxx.class依赖
            if (!methodSource.equals(owner)) {
                classChecker.addDependIfBelongToHost(owner, null, null, reason);
            }

        }

        //VisitMethodInsn in xxx->yyy
        reason = String.format("VisitMethodInsn(methodName:%s paramsOrReturn) in %s->%s", name, mClassName, mMethodName);

        // Argument and return types in the descriptor are reported as class dependencies
        // independently of where the method was resolved.
        for (Type type : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(type.getInternalName(), reason);
        }

    }

    //VisitInvokeDynamic in xxx->yyy
    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);

        // Only Type bootstrap arguments are added, such as the method types a lambda bootstrap
        // receives; Handle and constant arguments are not inspected.
        List<Type> types = classChecker.getObjectTypeFromDescriptor(desc);
        for (Object bsmArg : bsmArgs) {
            if (bsmArg instanceof Type) {
                types.addAll(classChecker.getObjectTypeFromDescriptor(((Type) bsmArg).getDescriptor()));
            }
        }

        String reason = String.format("VisitInvokeDynamic(name:%s) in %s->%s", name, mClassName, mMethodName);
        for (Type type : types) {
            classChecker.addDependIfBelongToHost(type.getInternalName(), reason);
        }
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        super.visitMultiANewArrayInsn(desc, dims);

        String reason = String.format("VisitMultiANewArrayInsn in %s->%s", mClassName, mMethodName);
        for (Type aType : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        super.visitLocalVariable(name, desc, signature, start, end, index);

        String reason = String.format("VisitLocalVariable in %s->%s", mClassName, mMethodName);
        for (Type aType : classChecker.getObjectTypeFromDescriptor(desc)) {
            classChecker.addDependIfBelongToHost(aType.getInternalName(), reason);
        }

    }


    /**
     * Checks the class itself first, then each interface when onlyClass is false, then recurses
     * into superClass. The recursion ends only when the lookup returns null or a match is found,
     * so a method that is never found yields null.
     */
    private ClassInfo findMethodInClassOrInterface(String className, String methodName, boolean onlyClass) {
        ClassInfo classInfo = classChecker.findClassInfoFromPluginHostBoot(className);
        // A class missing from the plugin, host and boot lookups stops the search, even if a
        // superclass further up would declare the method.
        if (classInfo == null) {
            //类中没有找到该方法
            return null;
        }

        if (classInfo.methods.containsKey(methodName)) {
            return classInfo;
        }


        if (!onlyClass) {
            if (classInfo.interfaces != null) {
                for (String anSuperInterface : classInfo.interfaces) {
                    ClassInfo findInterface = findMethodInInterfaces(anSuperInterface, methodName);
                    if (findInterface != null) {
                        //在接口中找到该方法
                        return findInterface;
                    }
                }
            }
        }

        //向更父类中查找
        return findMethodInClassOrInterface(classInfo.superClass, methodName, onlyClass);
    }

    /**
     * Walks only the superclass chain, so a field declared in an interface, such as an interface
     * constant, is not resolved here and falls back to the owner.
     */
    private ClassInfo findFieldSource(String className, String fieldName) {
        ClassInfo classInfo = classChecker.findClassInfoFromPluginHostBoot(className);
        if (classInfo == null) {
            return null;
        }

        if (classInfo.fields.contains(fieldName)) {
            return classInfo;
        }

        if (classInfo.superClass != null) {
            return findFieldSource(classInfo.superClass, fieldName);
        }

        return null;

    }

    /**
     * Reports a match only for a class flagged as an interface. A non-interface start still
     * searches its own interfaces depth-first, in declaration order, and returns the first
     * interface that declares the method.
     */
    private ClassInfo findMethodInInterfaces(String interfaceName, String methodName) {
        ClassInfo classOrInterfaceInfo = classChecker.findClassInfoFromPluginHostBoot(interfaceName);

        if (classOrInterfaceInfo == null) {
            return null;
        }
        if (classOrInterfaceInfo.isInterface && classOrInterfaceInfo.methods.containsKey(methodName)) {
            return classOrInterfaceInfo;
        }

        if (classOrInterfaceInfo.interfaces != null) {
            for (String anSuperInterface : classOrInterfaceInfo.interfaces) {
                ClassInfo findInterface = findMethodInInterfaces(anSuperInterface, methodName);
                if (findInterface != null) {
                    return findInterface;
                }
            }
        }

        return null;

    }
}
