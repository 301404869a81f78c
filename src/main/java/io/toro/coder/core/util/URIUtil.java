/*
 * Compares and classifies server URIs. equals treats two URIs as the same location after port and
 * path normalisation, and isLocal tells whether a host refers to this machine.
 */
package io.toro.coder.core.util;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;

public class URIUtil {

	/**
	 * Same scheme, host regardless of case, port with the scheme's default, and path regardless of
	 * a trailing slash.
	 */
	public static boolean equals(URI first, URI second) {
		// Both URIs need a scheme and a host, or these calls throw NullPointerException.
		return first.getScheme().equalsIgnoreCase(second.getScheme())
				&& first.getHost().equalsIgnoreCase(second.getHost())
				&& port(first) == port(second)
				&& path(first).equals(path(second));
	}

	/**
	 * Whether the host is localhost, a loopback address, or this machine's own name or address.
	 * Other names are not looked up.
	 */
	public static boolean isLocal(URI uri) {
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		try {
			if (InetAddresses.isUriInetAddress(host)) {
				InetAddress address = InetAddresses.forUriString(host);
				// An address literal counts as local if it is a loopback address or belongs to one
				// of this machine's network interfaces.
				return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
			}
			// A host name other than localhost is only compared with this machine's name, never
			// resolved. A lookup failure ends in the catch below.
			return "localhost".equalsIgnoreCase(host) || host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
		} catch (IOException e) {
			return false;
		}
	}

	private static int port(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		// Only https maps to 443. Any other scheme without an explicit port counts as 80.
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	private static String path(URI uri) {
		String path = uri.getPath() == null ? "" : uri.getPath();
		// One trailing slash is dropped, so '/api/' equals '/api' and a bare '/' equals an empty
		// path.
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
