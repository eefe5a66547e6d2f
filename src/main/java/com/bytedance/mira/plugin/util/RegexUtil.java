/*
 * Static helpers that run a regular expression and read capturing group 1, or a fixed number of
 * groups, from the first match or from every match. Each method that takes a String regex compiles
 * its pattern on every call.
 */
package com.bytedance.mira.plugin.util;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

	/**
	 * Also false when the pattern matches but group 1 took no part in the match, since getRegexStr
	 * then returns null.
	 */
	public static boolean hasRegexStr(String content, String regex) {
		return getRegexStr(content, regex) != null;
	}

	public static String getRegexStr(String content, String regex) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		if (m.find()) {
			// The regex needs at least one capturing group, or Matcher.group(1) throws
			// IndexOutOfBoundsException.
			return m.group(1);
		}
		return null;
	}

	public static Set<String> getRegexStrs(String content, Pattern p) {
		Matcher m = p.matcher(content);
		// With no matches, the immutable empty set is returned, so callers must not add to it.
		// Otherwise the result holds group 1 of each match, deduplicated.
		Set<String> result = Collections.emptySet();
		while (m.find()) {
			if (result.isEmpty()) {
				result = new HashSet<String>();
			}
			result.add(m.group(1));
		}
		return result;
	}

	public static String[] getRegexStrs(String content, String regex, int groups) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		if (m.find()) {
			// Only the first match is read, and the pattern's group count must equal groups
			// exactly.
			if (groups != m.groupCount()) {
				throw new IllegalArgumentException(String.format("%s cannot regex %s with %d!!!", content, regex, groups));
			}
			String[] result = new String[groups];
			for (int i = 1; i <= groups; i++) {
				result[i-1] = m.group(i);
			}
			return result;
		}
		throw new IllegalArgumentException(String.format("%s cannot regex %s with %d!!!", content, regex, groups));
	}

	public static String replace(String content, String regex, String result) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		if (m.find()) {
			// Replaces only the span of group 1 in the first match, keeping the text on either
			// side.
			return content.substring(0, m.start(1)) + result + content.substring(m.end(1));
		}
		throw new IllegalArgumentException(String.format("%s cannot regex %s !!!", content, regex));
	}

	public static void main(String[] args) {
		String str = "/Desktop/mira-cache/e43d18983888f7d24a1df091e8f247553c8d19d5/adadf/";
		String regex = String.format("%s([0-9a-f]{40})(?:%s|$)", File.separator, File.separator);
		System.out.println(regex);
		System.out.println(getRegexStr(str, regex));
	}
}
