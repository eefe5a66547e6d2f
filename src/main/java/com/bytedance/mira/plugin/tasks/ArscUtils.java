/*
 * Rewrites a package name inside a binary resource file by turning its bytes into text and back.
 * The old name (original package plus ".feature") and the new name are each laid out as two bytes
 * per character in a zero-filled 256-byte block, so the swap never changes the file's length.
 * Returns false and leaves the file untouched when the old block is absent, and returns false
 * when reading or writing fails.
 */
package com.bytedance.mira.plugin.tasks;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;

public class ArscUtils {

    public static boolean modify(String orignPackageName, File arscFile, String pluginPackageName) {

        try {
            byte[] byteSrc = FileUtils.readFileToByteArray(arscFile);
            // Each byte becomes its signed decimal value followed by an underscore, so bytes 0 and
            // 97 give "0_97_". This turns a byte-sequence search into a substring search.
            StringBuilder byteSrcSb = new StringBuilder();
            for (byte b : byteSrc) {
                byteSrcSb.append(b).append("_");
            }
            byte[] oldPackageNameBytes = new byte[256];
            String oldPluginPackageName = orignPackageName + ".feature";
            for (int i = 0; i < oldPluginPackageName.length(); i++) {
                // Ints.toByteArray gives four big-endian bytes, and keeping the last two stores
                // each character high byte first: 'a' (97) gives 0, 97.
                byte[] bytes = Ints.toByteArray(oldPluginPackageName.charAt(i));
                oldPackageNameBytes[i * 2] = bytes[2];
                oldPackageNameBytes[i * 2 + 1] = bytes[3];
            }
            StringBuilder oldPackageNameBytesSb = new StringBuilder();
            for (byte b : oldPackageNameBytes) {
                oldPackageNameBytesSb.append(b).append("_");
            }
            byte[] newPackageNameBytes = new byte[256];
            for (int i = 0; i < pluginPackageName.length(); i++) {
                byte[] bytes = Ints.toByteArray(pluginPackageName.charAt(i));
                newPackageNameBytes[i * 2] = bytes[2];
                newPackageNameBytes[i * 2 + 1] = bytes[3];
            }
            StringBuilder newPackageNameBytesSb = new StringBuilder();
            for (byte b : newPackageNameBytes) {
                newPackageNameBytesSb.append(b).append("_");
            }
            if (byteSrcSb.toString().contains(oldPackageNameBytesSb.toString())) {
                byteSrcSb = new StringBuilder(byteSrcSb.toString().replace(oldPackageNameBytesSb.toString(), newPackageNameBytesSb.toString()));
                // Both blocks are 256 bytes long, so the split text still has exactly
                // byteSrc.length entries to write back in place.
                String[] byteSrcBytes = byteSrcSb.toString().split("_");
                for (int i = 0; i < byteSrc.length; i++) {
                    byteSrc[i] = (byte) Integer.parseInt(byteSrcBytes[i]);
                }
                arscFile.delete();

                // 输出修改后的文件
                FileOutputStream fos = new FileOutputStream(arscFile);
                // 字节保存
                fos.write(byteSrc);
                fos.flush();
                fos.close();
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception is printed and the method returns false.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
