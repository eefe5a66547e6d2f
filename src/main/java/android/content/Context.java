/*
 * Exposes a getResources method that in this form always returns null.
 */
package android.content;

import android.content.res.Resources;

/**
 * 编译用占位类，方法均为空实现
 */
public class Context {

    public Resources getResources() {
        return null;
    }
}
