/*
 * Finds and normalises codes of the form ZF-XXXX-XXXX-XXXX, where each X is a letter or digit.
 */
package com.obtebex.zerohour.license;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ZfCodeUtils {
	/**
	 * Each group of four may be preceded by one dash, space, underscore or dot. The lookarounds
	 * reject a match joined to other letters or digits.
	 */
	public static final Pattern CODE_PATTERN = Pattern.compile("(?<![A-Za-z0-9])[Zz][Ff][-\\s_.]?([A-Za-z0-9]{4})[-\\s_.]?([A-Za-z0-9]{4})[-\\s_.]?([A-Za-z0-9]{4})(?![A-Za-z0-9])");

	public static String extractCode(CharSequence text) {
		if (text == null) return null;
		Matcher matcher = CODE_PATTERN.matcher(text);
		if (!matcher.find()) return null;
		// Example: text zf 1a2b.3c4d_5e6f gives ZF-1A2B-3C4D-5E6F.
		return ("ZF-" + matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3)).toUpperCase(Locale.ROOT);
	}

	public static String formatCode(String code) {
		// The code needs at least 12 characters, or substring throws
		// StringIndexOutOfBoundsException.
		return "ZF-" + code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8, 12);
	}

	public static String normalizeCode(String code) {
		String trimmed = code == null ? "" : code.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
		String compact = trimmed.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
		// Example: zf-1234-abcd-wxyz compacts to 14 characters starting with ZF and becomes
		// ZF-1234-ABCD-WXYZ. Lengths other than 12 or 14 return the uppercased input without
		// spaces, and null returns an empty string.
		if (compact.length() == 14 && compact.startsWith("ZF")) return formatCode(compact.substring(2));
		if (compact.length() == 12 && !compact.startsWith("ZF")) return formatCode(compact);
		return trimmed;
	}
}
