/*
 * Unzips a plugin APK into a per-variant intermediates directory and disassembles each top-level
 * dex file with baksmali in a separate java process. It then reads every non-R .smali file line by
 * line and fills two sets the caller owns: class names found in generic Signature annotations, and
 * the targets of .super and .implements lines. The sets are filled in place and never cleared.
 * An IOException while reading one smali file is printed and that file is skipped; any other
 * IOException is rethrown unchecked.
 */
package com.bytedance.mira.plugin.util.keep;

import com.android.build.gradle.internal.scope.VariantScope;
import com.android.utils.FileUtils;
import com.bytedance.mira.plugin.util.Utils;
import com.bytedance.mira.plugin.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;

import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.file.ConfigurableFileTree;
import org.gradle.process.ExecSpec;

class ScanSmaliUtils {

    /**
     * Baksmalis the plugin's dex files and collects the classes used in generic signatures
     * as well as the super classes and implemented interfaces.
     */
    static void scanClassesFormSmali(Project project,
                                     VariantScope variantScope,
                                     File pluginApk,
                                     Set<String> genericTypeClasses,
                                     Set<String> superClassOrInterface) {
        try {
            // The directory path is intermediates/mira/<variant dir>/pluginSmali. It is deleted
            // first so stale smali from an earlier run does not add entries to the sets.
            File outPutDir = new File(Utils.createPath(variantScope.getGlobalScope().getIntermediatesDir()
                    .getAbsolutePath(), "mira", variantScope.getDirName(), "pluginSmali"));

            if (outPutDir.exists()) {
                FileUtils.deletePath(outPutDir);
            }

            // Dex files sit at the APK root, so after extraction they land directly in outPutDir,
            // where the listFiles call below finds them.
            unzipPluginApk(pluginApk, outPutDir);

            // listFiles returns null if the directory is missing; in that case no dex file is
            // disassembled.
            File[] dexFiles = outPutDir.listFiles((dir, name) -> name.endsWith(".dex"));
            if (dexFiles != null) {
                for (final File dexFile : dexFiles) {
                    project.exec(new Action<ExecSpec>() {
                        @Override
                        public void execute(ExecSpec execSpec) {
                            File bakSmaliFile = Utils.getBakSmaliFile(this);
                            // Setting the working directory to outPutDir keeps baksmali's relative
                            // output under it, where the recursive file tree below finds it.
                            execSpec.workingDir(outPutDir.getAbsolutePath());
                            execSpec.commandLine("java",
                                    "-jar",
                                    bakSmaliFile.getAbsolutePath(),
                                    "d",
                                    dexFile.getAbsolutePath());
                        }
                    });
                }
            }

            ConfigurableFileTree fileTree = project.fileTree(outPutDir.getAbsolutePath());
            fileTree.include("**" + File.separator + "*.smali");
            // R and R$* resource classes are excluded, so their signatures and supertypes never
            // reach the sets.
            fileTree.exclude("**" + File.separator + "R$*.smali");
            fileTree.exclude("**" + File.separator + "R.smali");

            // Tracks whether the current line is inside a Signature annotation
            final boolean[] readGenericType = {false};
            fileTree.getFiles().forEach(smaliFile -> {
                try {
                    ResourceGroovyMethods.readLines(smaliFile).forEach(new Consumer<String>() {
                        @Override
                        public void accept(String line) {
                            handleGenericType(line);
                            handleSuperClassOrInterface(line);
                        }

                        private void handleGenericType(String line) {
                            if (line.endsWith(".annotation system Ldalvik/annotation/Signature;")) {
                                readGenericType[0] = true;
                            } else if (readGenericType[0] && line.endsWith(".end annotation")) {
                                readGenericType[0] = false;
                            }
                            if (readGenericType[0]) {
                                line = line.trim();
                                // For example, `"Lcom/foo/Bar;",` is cut from index 2 to length
                                // minus 3, giving "com/foo/Bar". A fragment like
                                // `"Ljava/util/List<",` does not end with `;",` and is skipped.
                                if (line.startsWith("\"L") && line.endsWith(";\",")) {
                                    String className = line.substring(2, line.length() - 3);
                                    // Requiring a "/" drops single-segment names. Rejecting ":"
                                    // and angle brackets drops fragments that carry type
                                    // parameters.
                                    if (className.length() > 1 && !className.contains(":")
                                            && className.contains("/") && !className.contains("<")
                                            && !className.contains(">")) {
                                        genericTypeClasses.add(className);
                                    }
                                }
                            }
                        }

                        private void handleSuperClassOrInterface(String line){
                            //查找父类
                            if (line.startsWith(".super L") && line.endsWith(";")) {
                                // Unlike generic types, the stored value keeps descriptor form.
                                // For example, `.super Landroid/app/Activity;` yields
                                // "Landroid/app/Activity;".
                                String superClass = line.split(".super ")[1];
                                superClassOrInterface.add(superClass);
                            }
                            //查找接口
                            if (line.startsWith(".implements L") && line.endsWith(";")) {
                                String interfaceClass = line.split(".implements ")[1];
                                superClassOrInterface.add(interfaceClass);
                            }
                        }
                    });
                } catch (IOException e1) {
                    // A file that cannot be read is skipped, and the remaining files are still
                    // scanned.
                    e1.printStackTrace();
                }
            });

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void unzipPluginApk(File pluginApk, File outPutDir) {
        // Extracts the whole APK, not only the dex entries, into outPutDir.
        ZipUtil.unZip(pluginApk.getAbsolutePath(), outPutDir.getAbsolutePath(), true);
    }
}
