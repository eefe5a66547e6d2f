/*
 * The "mira { }" settings of a build. printHostProguardRule is the keep-check mode 0-5 that
 * KeepConstants.readmeTxt lists; 5 keeps all members of each host class a plugin uses.
 */
package com.bytedance.mira.plugin;

public class MiraExtension {
    public boolean breakCompileWhenUnKeep;
    public boolean useMultiRepo;
    public int printHostProguardRule;
}
