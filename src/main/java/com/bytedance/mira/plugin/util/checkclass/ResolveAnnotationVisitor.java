/*
 * Reports the types an annotation's values use: class values, enum values (with the enum
 * constant as a field), nested annotations and arrays of these, in the annotation's context.
 */
package com.bytedance.mira.plugin.util.checkclass;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class ResolveAnnotationVisitor extends AnnotationVisitor {
    private final ClassChecker classChecker;
    /**
     * Where the annotation sits, e.g. a class name or "Class->field"; desc is this annotation's
     * own descriptor, and both go into every reason.
     */
    private final String context;
    private final String desc;

    public ResolveAnnotationVisitor(ClassChecker classChecker, String context, String desc) {
        super(Opcodes.ASM6);
        this.classChecker = classChecker;
        this.context = context;
        this.desc = desc;
    }

    @Override
    public void visit(String name, Object value) {
        // Only class literals arrive as Type; primitive and string values carry no type to report.
        if (value instanceof Type) {
            addTypes(((Type) value).getDescriptor(), null);
        }
    }

    @Override
    public void visitEnum(String name, String enumDesc, String value) {
        // The constant is also reported as a field "name:desc", e.g. HIGH of Level gives
        // "HIGH:Lcom/host/Level;".
        addTypes(enumDesc, value + ":" + enumDesc);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String name, String annotationDesc) {
        addTypes(annotationDesc, null);
        // The nested visitor takes the inner annotation's descriptor, so reasons for its values
        // name the inner annotation.
        return new ResolveAnnotationVisitor(classChecker, context, annotationDesc);
    }

    @Override
    public AnnotationVisitor visitArray(String name) {
        // Array elements come back to this visitor and are reported just like single values.
        return this;
    }

    private void addTypes(String typeDesc, String fieldName) {
        String reason = String.format("VisitAnnotationValue(%s) in %s", desc, context);
        for (Type type : classChecker.getObjectTypeFromDescriptor(typeDesc)) {
            classChecker.addDependIfBelongToHost(type.getInternalName(), null, fieldName, reason);
        }
    }
}
