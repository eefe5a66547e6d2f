/*
 * Offers a getResources accessor whose body here always returns null.
 */
package com.bytedance.frameworks.plugin.core.res;

import android.content.res.Resources;

/**
 * 编译用占位类，方法均为空实现
 */
public class MiraResourcesWrapper {

    public Resources getResources() {
        return null;
    }
}
