package com.obtebex.zerohour.license;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for the {@code RemoteIP} block of a config store and for finding this
 * device's own Wi-Fi/hotspot IPv4 address.
 */
public abstract class NetworkUtils {

	/** Matches an IPv4 address embedded in a free-form string. */
	public static final Pattern IPV4_PATTERN = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");

	/** Interface names treated as Wi-Fi or hotspot interfaces. */
	public static final Pattern WIFI_NAME_PATTERN = Pattern.compile("^(wlan|swlan|ap|softap)\\d*$");

	/**
	 * Appends {@code c} literally if it is an ASCII letter or digit, otherwise as
	 * {@code '_'} followed by two uppercase hex digits.
	 */
	public static void appendEncodedChar(final StringBuilder sb, final int c) {

		// Only ASCII letters and digits pass through, so '_' itself is escaped as "_5F" and output
		// stays unambiguous; '.' (0x2E) becomes "_2E".
		if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
			sb.append((char)c);
		} else {
			sb.append('_');
			sb.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
		}
	}

	/**
	 * Normalises the RemoteIP block: keeps only the IPv4 part of each {@code RemoteIP<i>}
	 * entry, drops duplicates and unparsable entries, and writes the entries back with
	 * gapless indices and a matching {@code NumRemoteIPs}. Does nothing when there is no
	 * {@code NumRemoteIPs} key or the block is already in that form.
	 */
	public static void syncRemoteIps(final IniFile cfg) {

		final String countStr = cfg.get("NumRemoteIPs");
		if (countStr == null) return;

		// Insertion order keeps the entries in their original slot order.
		final Set<String> kept = new LinkedHashSet<>();
		// An unparsable count leaves n at 0, so nothing is read, the empty list counts as
		// identical, and the store is left untouched.
		int n = 0;
		try {
			n = Integer.parseInt(countStr.trim());
		} catch (NumberFormatException ignored) {
		}
		for (int i = 0; i < n; ++i) {
			final String v = cfg.get("RemoteIP" + i);
			final Matcher m = v == null ? null : IPV4_PATTERN.matcher(v);
			if (m != null && m.find()) kept.add(m.group(1));
		}
		final List<String> ips = new ArrayList<>(kept);

		boolean identical = ips.size() == n;
		for (int i = 0; identical && i < n; ++i) {
			identical = ips.get(i).equals(cfg.get("RemoteIP" + i));
		}
		if (identical) return;

		// OR-ed so that an earlier change already flagged on cfg is never cleared here.
		cfg.dirty |= cfg.lines.removeIf(new RemoteIpPredicate(new RemoteIpPredicate()));

		for (int i = 0; i < ips.size(); ++i) {
			cfg.put("RemoteIP" + i, ips.get(i));
		}
		// Written after the entries so that it always equals the number of RemoteIP slots just
		// written.
		cfg.put("NumRemoteIPs", String.valueOf(ips.size()));
	}

	/**
	 * Returns the first site-local IPv4 address found on an up, non-loopback interface
	 * whose name {@link #WIFI_NAME_PATTERN} matches, or {@code null} when none qualifies.
	 */
	public static String getLocalIpAddress() {

		try {
			// Any failure while enumerating interfaces or addresses ends the search with null.
			for (final NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!iface.isUp() || iface.isLoopback()) continue;
				// Wi-Fi and hotspot interfaces only.
				if (!WIFI_NAME_PATTERN.matcher(iface.getName()).matches()) continue;
				for (final InetAddress addr : Collections.list(iface.getInetAddresses())) {
					// Site-local covers 10/8, 172.16/12 and 192.168/16; IPv6 and public addresses
					// are skipped.
					if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (final Exception ignored) {
		}
		return null;
	}

}
