package android.content.res;

/**
 * 编译用占位类
 */
public class Resources {
}
