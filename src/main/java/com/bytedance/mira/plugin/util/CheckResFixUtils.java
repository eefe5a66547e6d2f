/*
 * Verifies that resource IDs pinned in a public.xml match the host's R.txt. parsePublicXml turns
 * each entry into a key of the form "int <type> <name>" mapped to its ID. Each R.txt line that
 * starts with that form must then end with the pinned ID. All mismatches are logged and then fail
 * the build, while pinned entries never seen in R.txt are only logged.
 */
package com.bytedance.mira.plugin.util;

import groovy.util.Node;
import groovy.util.XmlParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckResFixUtils {

    public static void check(File publicXml, File hostR) {
        long start = System.currentTimeMillis();
        if (!publicXml.exists()) {
            throw new RuntimeException(publicXml.getPath() +"不存在，无法校验资源固定是否成功！");
        }
        if (!hostR.exists()) {
            throw new RuntimeException(hostR.getPath() +"不存在，无法校验资源固定是否成功！");
        }

        BufferedReader br = null;
        try {
            List<String> errorLines = new ArrayList<>();
            // The header is always the first entry, so a size above one means at least one real
            // mismatch.
            errorLines.add("public.xml中固定的资源和宿主的资源不匹配");

            HashMap<String, String> publicIds = parsePublicXml(publicXml);
            StringBuilder regexBuilder = new StringBuilder();
            regexBuilder.append("^int ");
            // Only these types are checked; a line of any other type, or an int[] line, never
            // matches.
            regexBuilder.append("(?:drawable|id|dimen|bool|color|string|raw|integer|layout|mipmap|style|anim|attr|animator|array|transition)");
            regexBuilder.append(" ");
            regexBuilder.append("[a-zA-Z0-9_\\.]+");
            Pattern compile = Pattern.compile(regexBuilder.toString());

            br = new BufferedReader(new FileReader(hostR));
            String line;
            while ((line = br.readLine()) != null) {
                Matcher matcher = compile.matcher(line);
                if (matcher.find()) {
                    String key = matcher.group();
                    String expectedValue = publicIds.get(key);
                    if (expectedValue != null && expectedValue.length() != 0) {
                        // Example: pinned key "int string app_name" with ID 0x7f0e0001 passes for
                        // the R.txt line "int string app_name 0x7f0e0001" and is removed. Whatever
                        // remains afterwards was never confirmed.
                        if (line.endsWith(expectedValue)) {
                            publicIds.remove(key);
                        } else {
                            errorLines.add("R.txt: " + line + " public.xml: " + key + " " + publicIds.get(key));
                        }
                    }
                }
            }
            if (errorLines.size() > 1) {
                for (String errorLine : errorLines) {
                    MiraLogger.e(errorLine);
                }
                throw new RuntimeException("public.xml中固定的资源和宿主的资源不匹配");
            }
            if (publicIds.size() > 0) {
                MiraLogger.e("public.xml中有宿主不存在或者固定失败的资源");
                for (String key : publicIds.keySet()) {
                    MiraLogger.e(key + " " + publicIds.get(key));
                }
            }
        } catch (Exception e) {
            // Every failure, including the mismatch exception thrown above, is rethrown wrapped in
            // a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        MiraLogger.d("checkResFix cost " + (System.currentTimeMillis() - start) + "ms");
    }

    private static HashMap<String, String> parsePublicXml(File publicXml) throws Exception {
        HashMap<String, String> contentsMap= new HashMap<>();
        Node publicNode = new XmlParser().parse(publicXml);

        for (Node node : ((List<Node>)publicNode.value())) {
            String resType = node.attributes().get("type").toString();
            // Dots in names become underscores to match the R.txt form, so "app.name" gives the
            // key "int string app_name".
            String resName = node.attributes().get("name").toString().replaceAll("\\.", "_");
            String resId = node.attributes().get("id").toString();
            String key = "int " + resType + " " + resName;
            // Two entries that produce the same key abort the check, including names that differ
            // only by a dot versus an underscore.
            if (contentsMap.containsKey(key)) {
                throw new RuntimeException("public.xml中固定了相同的资源名：" + key);
            }
            contentsMap.put(key, resId);
        }
        return contentsMap;
    }
}
