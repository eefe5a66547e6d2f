/*
 * Example: runs the plugin's helpers on input made for them in a directory (written when
 * absent): CheckResFixUtils, ArscUtils, SmaliUtil, RegexUtil, RuntimeUtil and
 * PluginProjectPersistent through the plugin start.
 */
package com.bytedance.mira.plugin.example;

import com.bytedance.mira.plugin.tasks.ArscUtils;
import com.bytedance.mira.plugin.util.CheckResFixUtils;
import com.bytedance.mira.plugin.util.PluginProjectPersistent;
import com.bytedance.mira.plugin.util.RegexUtil;
import com.bytedance.mira.plugin.util.RuntimeUtil;
import com.bytedance.mira.plugin.util.SmaliUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;

/**
 * Each mode of main writes its inputs into the directory named by the second argument and leaves
 * files already there as they are, so inputs edited by hand are reused on the next run.
 */
public class ToolsExample {

    /**
     * The public.xml input for the "res" mode; its string entry is named app.name, while HOST_R
     * gives the same id 0x7f0e0001 the name app_name.
     */
    public static final String PUBLIC_XML = "<resources>\n"
            + "    <public type=\"string\" name=\"app.name\" id=\"0x7f0e0001\" />\n"
            + "    <public type=\"id\" name=\"title\" id=\"0x7f080002\" />\n"
            + "    <public type=\"drawable\" name=\"icon\" id=\"0x7f070003\" />\n"
            + "</resources>\n";

    // The host has no drawable icon, so the check logs it.
    public static final String HOST_R = "int string app_name 0x7f0e0001\n"
            + "int id title 0x7f080002\n"
            + "int[] styleable Bar { 0x7f040001 }\n";

    /**
     * Usage: res|arsc|smali|projects <dir>, regex <content> <regex> [replacement], exec <command...>
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]).getAbsoluteFile();
        switch (args[0]) {
            case "res":
                // Both inputs go through write, so an existing public.xml or R.txt in the
                // directory is checked instead of the samples.
                CheckResFixUtils.check(write(dir, "public.xml", PUBLIC_XML), write(dir, "R.txt", HOST_R));
                break;
            case "arsc":
                File arsc = new File(dir, "resources.arsc");
                // The sample arsc is written only when absent, so a second run hands modify the
                // file as the first run left it.
                if (!arsc.exists()) {
                    FileUtils.writeByteArrayToFile(arsc, makeArsc("com.example.plugin.feature"));
                }
                // Prints modify's result; the next line reads the same file back through
                // packageName to show the name it holds afterwards.
                System.out.println(ArscUtils.modify("com.example.plugin", arsc, "com.example.plugin2"));
                System.out.println(packageName(FileUtils.readFileToByteArray(arsc)));
                break;
            case "smali":
                // Reuses the host-check example's Main class as input, passing SmaliUtil.main the
                // file path as its only argument.
                SmaliUtil.main(new String[]{write(dir, "Main.smali", HostKeepCheckExample.SAMPLE_SMALI).getPath()});
                break;
            case "regex":
                // Here args[1] is the text and args[2] the pattern; Pattern.compile throws
                // PatternSyntaxException for an invalid pattern.
                System.out.println(RegexUtil.hasRegexStr(args[1], args[2]) + " " + RegexUtil.getRegexStr(args[1], args[2])
                        + " " + RegexUtil.getRegexStrs(args[1], Pattern.compile(args[2])));
                // A fourth argument is taken as the replacement text.
                if (args.length > 3) {
                    System.out.println(RegexUtil.replace(args[1], args[2], args[3]));
                }
                break;
            case "exec":
                // All arguments after the mode are joined with single spaces into one command
                // string, so an argument that itself contains spaces can't be told apart from two
                // arguments.
                System.out.print(RuntimeUtil.exec2Str(String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
                break;
            case "projects":
                // The APK is rebuilt from SAMPLE_SMALI on every run, and the project gets
                // breakCompileWhenUnKeep false and mode 4, the same values
                // HostKeepCheckExample.main uses by default.
                Project project = HostKeepCheckExample.createProject(dir, "com.example.plugin",
                        HostKeepCheckExample.makeApk(new File(dir, "sample.apk"), HostKeepCheckExample.SAMPLE_SMALI), false, 4);
                PluginProjectPersistent persistent = PluginProjectPersistent.getInstance();
                // Prints the recorded package name and both plugin answers before the project is
                // added, so the next print shows what addProject with BUILT_IN_PLUGIN changes.
                System.out.println(persistent.getPackageName(project, "release") + " built out: " + persistent.isBuiltOutPlugin(project)
                        + ", built in: " + persistent.isBuiltInPlugin("com.example.plugin", "release"));
                persistent.addProject(project, PluginProjectPersistent.BUILT_IN_PLUGIN);
                System.out.println("after addProject built out: " + persistent.isBuiltOutPlugin(project)
                        + ", built in: " + persistent.isBuiltInPlugin("com.example.plugin", "release"));
                break;
            default:
                throw new IllegalArgumentException(args[0]);
        }
    }

    /**
     * An existing file is returned untouched and content is ignored; only a missing file is
     * written, with its parent folders made by FileUtils.
     */
    private static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        if (!file.exists()) {
            FileUtils.writeStringToFile(file, content, "UTF-8");
        }
        return file;
    }

    /**
     * A resources.arsc-like file: a few bytes around the package name as a 256-byte UTF-16BE block.
     */
    public static byte[] makeArsc(String packageName) {
        // 268 bytes: an 8-byte head, the 256-byte name block starting at offset 8 and 4 trailing
        // bytes; bytes not set stay zero.
        byte[] arsc = new byte[8 + 256 + 4];
        arsc[0] = 2;
        arsc[1] = 10;
        // UTF-16BE takes two bytes per character, so names up to 128 characters fit;
        // "com.example.plugin.feature" takes 52 bytes, and a longer name makes arraycopy throw
        // IndexOutOfBoundsException.
        byte[] name = packageName.getBytes(StandardCharsets.UTF_16BE);
        System.arraycopy(name, 0, arsc, 8, name.length);
        arsc[arsc.length - 1] = 10;
        return arsc;
    }

    /**
     * Decodes the fixed block at offsets 8 to 263 and drops the NUL characters that zero padding
     * decodes to, e.g. 52 name bytes plus 204 zeros give back "com.example.plugin.feature".
     */
    public static String packageName(byte[] arsc) {
        return new String(arsc, 8, 256, StandardCharsets.UTF_16BE).replace("\0", "");
    }
}
