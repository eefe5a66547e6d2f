/*
 * Defines the numeric modes for checking which host classes a plugin uses and printing ProGuard
 * keep rules, plus two text templates for the generated rules directory and files. The six
 * constants match the values 0–5 that readmeTxt lists for the printHostProguardRule setting.
 */
package com.bytedance.mira.plugin.util.keep;

public class KeepConstants {

    public static final int INJAR_OUTJAR_PROGUARD_NONE = 0;
    public static final int INJAR_OUTJAR_PROGUARD_CLASS = 1;
    public static final int INJAR_OUTJAR_PROGUARD_CLASS_MEMBER = 2;
    public static final int BOOTCLASSPATH_PROGUARD_NONE = 3;
    public static final int BOOTCLASSPATH_PROGUARD_CLASS_USE_MEMBER = 4;
    public static final int BOOTCLASSPATH_PROGUARD_CLASS_ALL_MEMBER = 5;

    public static String readmeTxt = "该目录下存储proguard rule文件。每一个插件对应一个，mira-plugin会在打宿主时，自动应用这些文件。\n" +
            "文件由mira-plugin自动生成，业务方不要手动创建。\n\n" +
            "在项目根目录build.gradle中添加如下配置，即可打开输出keep规则的功能。如果有需要keep的类，会阻断打包流程。业务方需要把输出的内容copy到对应的插件文件中\n mira {\n" +
            "    //检查插件依赖宿主的类，并输出keep规则\n" +
            "    //0.不进行keep检查（废弃）\n" +
            "    //1.使用injar/outJar方式处理混淆。只检查类（废弃）\n" +
            "    //2.使用injar/outJar方式处理混淆。检查类和成员（废弃）\n" +
            "    //3.使用bootClassPath方式处理混淆。不进行keep检查\n" +
            "    //4.使用bootClassPath方式处理混淆。只keep插件使用了宿主的成员\n" +
            "    //5.使用bootClassPath方式处理混淆。keep类的所有成员\n" +
            "    printHostProguardRule = 0/1/2/3/4/5\n" +
            "}\n\nkeep的输出粒度越小，宿主混淆越彻底包体积越小。但是会导致插件升级时如果需要使用宿主的其他方法，那些方法由于被混淆而导致方法/字段找不到的异常。\n" +
            "当然按照类的维度keep，插件使用了宿主其他类，也会有类找不到的异常。这块需要业务方自己权衡。\n" +
            "如果业务方要扩大keep的范围，请在其他地方keep。不要修改这里的内容。这里的内容应该仅copy mira-plugin输出的内容。";

    /**
     * Every line starts with "#", so the header stays a comment inside a ProGuard rules file.
     * There is no trailing newline, so whatever text is appended next must start on its own line.
     */
    public static String pluginRulesTxt = "# 该文件中的内容必须是从mira-plugin的输出中copy过来的，不允许业务方自己添加。\n" +
            "# 业务方想要keep其他内容可以在其他地方进行keep。\n" +
            "# 请按照mira-plugin输出的格式进行copy。\n" +
            "# 该文件会在打宿主包时自动让宿主依赖";
}
