/*
 * Decides which URLs count as the app's own portal, which may be handed outside, and which game
 * URLs point at publicly routed hosts. Each check parses with java.net.URI and returns false
 * instead of throwing on bad input. The HTTPS helpers reject backslashes, user info and over-long
 * strings before any host rule applies. publicGameResource adds a DNS lookup on top of
 * publicGameUrl, so it can block.
 */
package com.dratenex.pxn;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

final class UrlPolicy {

    static final String HOME = "https://portal.example/";

    private UrlPolicy() {
    }

    private static URI httpsUrl(String value) {
        if (value == null || value.length() > 8192 || value.indexOf('\\') >= 0) return null;
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    ? uri : null;
        } catch (Exception invalid) {
            return null;
        }
    }

    /**
     * An explicit :443 is treated like no port, while any other port, e.g. :8443, fails.
     */
    private static boolean httpsHost(String value, String expected) {
        URI uri = httpsUrl(value);
        return uri != null
                && expected.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    static boolean portal(String value) {
        return httpsHost(value, "portal.example");
    }

    static boolean external(String value) {
        return httpsHost(value, "partner.example") || supportMail(value);
    }

    private static boolean supportMail(String value) {
        if (value == null || value.length() > 512) return false;
        try {
            URI uri = new URI(value);
            // Everything after the first ? is dropped before the recipient is compared, so a
            // mailto with a subject still matches but one with a second recipient does not.
            String to = uri.getRawSchemeSpecificPart().split("\\?", 2)[0];
            return "mailto".equalsIgnoreCase(uri.getScheme())
                    && "admin@support.example".equalsIgnoreCase(to)
                    && uri.getRawFragment() == null;
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * && binds tighter than ||, so null ends in false; data: URLs pass unconditionally, and blob:
     * URLs pass only with the portal home origin.
     */
    static boolean resource(String value) {
        return portal(value)
                || value != null
                    && (value.startsWith("data:")
                        || value.startsWith("blob:" + HOME));
    }

    /**
     * The slug must start with a lowercase letter and be 1 to 48 lowercase letters, digits or
     * hyphens, with an optional trailing slash. URI.create cannot throw here because portal
     * already parsed the same string.
     */
    static boolean gameLauncher(String url) {
        return portal(url)
                && URI.create(url).getRawPath()
                    .matches("/games/portal/[a-z][a-z0-9-]{0,47}/?");
    }

    static boolean publicGameUrl(String value) {
        URI uri = httpsUrl(value);
        if (uri == null || uri.getPort() > 65535) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // One trailing dot is stripped, so a name with and without its final dot is judged alike.
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.indexOf('%') >= 0 || host.matches(".*\\.(localhost|local|internal|home|lan|test|invalid)")) {
            return false;
        }
        // Numeric hosts must be a dotted IPv4 or bracketed IPv6 literal with a public address.
        if (host.startsWith("[") || host.matches("[0-9.]+")) {
            // Only four dotted groups of one to three digits reach the address check; forms like
            // 1.2.3 are refused outright.
            if (!host.startsWith("[") && !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
            try {
                return publicAddress(InetAddress.getByName(host));
            } catch (UnknownHostException invalid) {
                return false;
            }
        }
        // Named hosts need a dot and must not consist only of numeric labels, so a form like 0x1.2
        // is refused before a resolver could read it as an address.
        return host.contains(".")
                && !host.matches("(0x[0-9a-f]+|[0-9]+)(\\.(0x[0-9a-f]+|[0-9]+))*");
    }

    static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = address.getAddress();
        int a = bytes[0] & 255;
        int b = bytes[1] & 255;
        int c = bytes[2] & 255;
        if (bytes.length == 16) {
            // Global unicast only, without 6to4, Teredo and documentation prefixes.
            return (bytes[0] & 224) == 32
                    && !(a == 32 && b == 2)
                    && !(a == 32 && b == 1 && ((c == 13 && (bytes[3] & 255) == 184) || (c == 0 && bytes[3] == 0)));
        }
        // Excludes reserved, shared, relay, benchmarking and documentation ranges.
        return a != 0
                && a < 224
                && !(a == 100 && b >= 64 && b < 128)
                && !(a == 192 && ((b == 0 && (c == 0 || c == 2)) || (b == 88 && c == 99)))
                && !(a == 198 && (b == 18 || b == 19 || (b == 51 && c == 100)))
                && !(a == 203 && b == 0 && c == 113);
    }

    /**
     * Runs the text checks first, then resolves the host and requires every returned address to be
     * public, so one private address among several fails the URL; a failed lookup also gives
     * false.
     */
    static boolean publicGameResource(String value) {
        if (!publicGameUrl(value)) return false;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(URI.create(value).getHost());
            if (addresses.length == 0) return false;
            for (InetAddress address : addresses) {
                if (!publicAddress(address)) return false;
            }
            return true;
        } catch (UnknownHostException invalid) {
            return false;
        }
    }
}
