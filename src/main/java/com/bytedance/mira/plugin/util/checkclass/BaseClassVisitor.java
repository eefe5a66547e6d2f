/*
 * Base for reusable ASM class visitors; reset clears the class name and records the path and
 * origin value before each visit.
 */
package com.bytedance.mira.plugin.util.checkclass;

import org.objectweb.asm.ClassVisitor;

abstract class BaseClassVisitor extends ClassVisitor {
    protected String className;
    protected String classPath;
    protected int from;

    public BaseClassVisitor(int api) {
        super(api);
    }

    public void reset(String classPath, int from) {
        this.className = null;
        this.classPath = classPath;
        this.from = from;
    }
}
