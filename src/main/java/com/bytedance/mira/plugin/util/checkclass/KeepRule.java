/*
 * Holds one class's keep rule as a class name plus lists of method and field specifications, and
 * converts member strings from descriptor form into keep-rule member syntax. Both member lists are
 * null until the first member is added.
 */
package com.bytedance.mira.plugin.util.checkclass;

import com.bytedance.mira.plugin.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

import proguard.MemberSpecification;

class KeepRule {
    public String className;
    public List<MemberSpecification> methodSpecifications;
    public List<MemberSpecification> fieldSpecifications;

    public KeepRule(String className) {
        this.className = className;
    }

    /**
     * Creates the list on first use and ignores a specification that is already present by equals.
     * This way, repeated merges of the same member never duplicate an output line.
     */
    public void addMethod(MemberSpecification method) {
        if (methodSpecifications == null) {
            methodSpecifications = new ArrayList<>();
        }
        if (!methodSpecifications.contains(method)) {
            methodSpecifications.add(method);
        }
    }


    public void addField(MemberSpecification field) {
        if (fieldSpecifications == null) {
            fieldSpecifications = new ArrayList<>();
        }
        if (!fieldSpecifications.contains(field)) {
            fieldSpecifications.add(field);
        }
    }

    /**
     * Expects "*" or "name:descriptor". For example, "count:I" splits into "count" and "I", and
     * ASM turns "I" into "int", giving "int count;". Object types come out dotted, so
     * "Ljava/lang/String;" becomes "java.lang.String".
     */
    public static String convertFieldNameToKeepRule(String field) {
        if (TextUtils.equals(field, "*")) {
            return "*;";
        }

        String[] split = field.split(":");
        String filedName = split[0];
        String fieldType = Type.getType(split[1]).getClassName();
        return fieldType + " " + filedName + ";";
    }

    /**
     * Expects "*" or name followed by a method descriptor. For example,
     * "foo(ILjava/lang/String;)V" splits at the first '(' into "foo" and "ILjava/lang/String;)V".
     * The '(' is restored so ASM can parse the descriptor, giving "void
     * foo(int,java.lang.String);".
     */
    public static String convertMethodNameToKeepRule(String method) {
        if (TextUtils.equals(method, "*")) {
            return "*;";
        }

        String[] split = method.split("\\(");
        String methodName = split[0];
        Type[] argumentTypes = Type.getType("(" + split[1]).getArgumentTypes();
        String returnType = Type.getType("(" + split[1]).getReturnType().getClassName() + " ";

        StringBuilder params = new StringBuilder();
        if (argumentTypes != null) {
            for (Type argumentType : argumentTypes) {
                params.append(argumentType.getClassName()).append(",");
            }
            if (params.length() > 0) {
                // Removes the trailing comma left by the loop; with no arguments, params stays
                // empty and renders as "()".
                params.delete(params.length() - 1, params.length());
            }
        }
        // Constructors are written without a return type, so "<init>(I)V" becomes "<init>(int);".
        return (methodName.startsWith("<init>") ? "" : returnType) + methodName + "(" + params + ");";
    }
}
