package android.support.v7.widget;

/**
 * 编译用占位类
 */
public class VectorEnabledTintResources {
}
