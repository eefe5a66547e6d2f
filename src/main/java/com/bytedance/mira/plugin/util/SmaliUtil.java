/*
 * Scans a smali file line by line and builds a map from each referenced class, in dotted form, to
 * the field and method signatures used on it. getUsedClasses reads all lines, then registers every
 * class descriptor found on a line. Member references on that line go through constructMember and
 * parseMethodArguments. These turn descriptors into Java-style text, using basicTypeMap for
 * single-letter primitive codes.
 */
package com.bytedance.mira.plugin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmaliUtil {

    /**
     * Group 1 captures the slash-separated class path without the leading L and trailing
     * semicolon, so "Ljava/lang/String;" yields "java/lang/String".
     */
    private static final String CLASS_REGEX = "L(([a-zA-Z_$][a-zA-Z\\d_$]*/)*[a-zA-Z_$][a-zA-Z\\d_$]*);";
    // 类名＋成员
    private static final String MEMBER_REGEX = "L((?:[a-zA-Z_$][a-zA-Z\\d_$]*/)*[a-zA-Z_$][a-zA-Z\\d_$]*);->((?:[a-zA-Z_$][a-zA-Z\\d_$]*\\(.*\\))|(?:<(?:init)>\\(.*\\))|(?:<(?:clinit)>\\(.*\\))|(?:[a-zA-Z_$][a-zA-Z\\d_$]*:))(\\[?(?:[BCDFIJSVZ]|L(([a-zA-Z_$][a-zA-Z\\d_$]*/)*[a-zA-Z_$][a-zA-Z\\d_$]*);))$";

    /**
     * Maps a primitive descriptor letter to its Java keyword; V is included because it appears
     * only as a return type.
     */
    private static Map<String, String> basicTypeMap = new HashMap<>();

    static {
        basicTypeMap.put("B", "byte");
        basicTypeMap.put("C", "char");
        basicTypeMap.put("D", "double");
        basicTypeMap.put("F", "float");
        basicTypeMap.put("I", "int");
        basicTypeMap.put("S", "short");
        basicTypeMap.put("V", "void");
        basicTypeMap.put("J", "long");
        basicTypeMap.put("Z", "boolean");
    }

    public static Map<String, Set<String>> getUsedClasses(File smaliFile) {
        final List<String> lines = getLinesFromFile(smaliFile);
        Map<String, Set<String>> map = new HashMap<>();

        for (String line : lines) {
            // 匹配类
            Pattern p = Pattern.compile(CLASS_REGEX);
            Matcher m = p.matcher(line);
            boolean hasClass = false;
            // Every class found gets a key, even one with no member references, so the result also
            // lists classes used only as types.
            while (m.find()) {
                String className = m.group(1);
                className = className.replace("/", ".");
                if (!map.containsKey(className)) {
                    map.put(className, new HashSet<String>());
                }
                hasClass = true;
            }
            if (hasClass) {
                // 匹配成员
                Pattern memberP = Pattern.compile(MEMBER_REGEX);
                Matcher memberM = memberP.matcher(line);
                while (memberM.find()) {
                    String className = memberM.group(1);
                    String member = memberM.group(2);
                    String returnType = memberM.group(3);

                    className = className.replace("/", ".");
                    // Never null: the member's class text also matches CLASS_REGEX on the same
                    // line, so the loop above has already created its set.
                    Set<String> memberSet = map.get(className);
                    memberSet.add(constructMember(member, returnType));
                }
            }
        }

        return map;
    }

    /**
     * Produces "type name"; for example "mName:" with "Ljava/lang/String;" gives "java.lang.String
     * mName", and "<init>()" with "V" gives "void <init>()".
     */
    public static String constructMember(String member, String returnType) {

        // 移除末尾的:
        if (member.endsWith(":")) {
            member = member.substring(0, member.length() - 1);
        } else if (member.endsWith(")")) {// 方法

            // 方法的参数转换
            member = parseMethodArguments(member);
        }

        // 返回值处理
        boolean isArray = returnType.startsWith("[");
        if (isArray) {
            returnType = returnType.substring(1);
        }

        if (returnType.startsWith("L") && returnType.endsWith(";")) {
            returnType = returnType.substring(1, returnType.length() - 1);
            returnType = returnType.replace("/", ".");
        } else {
            // A single primitive letter is looked up in basicTypeMap; a letter it lacks yields
            // null.
            returnType = basicTypeMap.get(returnType);
        }

        if (isArray) {
            returnType = returnType + "[]";
        }

        return returnType + " " + member;
    }

    /**
     * "foo(ILjava/lang/String;[J)" becomes "foo(int,java.lang.String,long[])". An empty list "()" does not match ".+", so the method
     * comes back unchanged.
     */
    public static String parseMethodArguments(String method) {
        String argsRegex = "\\((.+)\\)";
        Pattern p = Pattern.compile(argsRegex);
        Matcher m = p.matcher(method);
        String args = "";
        if (m.find()) {
            args = m.group(1);
        }
        final String originArgs = args;
        List<String> argsList = new LinkedList<>();
        // Each pass consumes one argument from the front: any "[" prefixes, then one
        // primitive letter or a whole L...; descriptor.
        while (args.length() > 0) {
            String arraySuffix = "";
            // 数组的处理
            while (args.startsWith("[")) {
                arraySuffix += "[]";
                args = args.substring(1);
            }
            String firstChar = String.valueOf(args.charAt(0));
            if (basicTypeMap.containsKey(firstChar)) {
                argsList.add(basicTypeMap.get(firstChar) + arraySuffix);
                args = args.substring(1);
            } else if (firstChar.equals("L")) {
                int endIndex = args.indexOf(";");
                String className = args.substring(1, endIndex);
                className = className.replace("/", ".");
                argsList.add(className + arraySuffix);
                args = args.substring(endIndex + 1);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String arg : argsList) {
            builder.append(arg).append(",");
        }
        String argsStr = builder.toString();
        if (argsStr.endsWith(",")) {
            argsStr = argsStr.substring(0, argsStr.length() - 1);
        }
        // Swaps the raw descriptor text inside the parentheses for the converted, comma-joined
        // list.
        method = method.replace(originArgs, argsStr);
        return method;
    }

    private static List<String> getLinesFromFile(File inputFile) {

        List<String> lines = new LinkedList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so getUsedClasses gives no partial result.
            throw new RuntimeException(e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return lines;
    }

    /**
     * Prints each class of the smali file given as the argument followed by its members indented
     * with a tab, then a blank line.
     */
    public static void main(String[] args) {
        String smaliFile = args.length > 0 ? args[0] : "/Users/example-user/Personal/work/develop/saveu/build-mira/build/hostCodeStat/pluginApk/smali/out/com/ss/android/dynamicdocker/docker/TopicDocker$TopicViewHolder.smali";
        Map<String, Set<String>> classes = getUsedClasses(new File(smaliFile));
        for (Map.Entry<String, Set<String>> entry : classes.entrySet()) {
            System.out.println(entry.getKey());
            for (String member : entry.getValue()) {
                System.out.println("\t" + member);
            }
            System.out.println();
        }
    }
}
