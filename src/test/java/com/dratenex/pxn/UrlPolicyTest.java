/*
 * Tables of accepted and refused URLs for each static rule of UrlPolicy, run through one helper.
 * Every rule is a String predicate, and null sits in several refused lists, so those rules must
 * return false for null rather than throw.
 */
package com.dratenex.pxn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.junit.Test;

/** Only IP literals reach the address checks here, so nothing is looked up on the network. */
public class UrlPolicyTest {

    /**
     * The URL is the assertion message, so a failure names the first entry whose result differs.
     */
    private static void check(Predicate<String> rule, boolean expected, String... urls) {
        for (String url : urls) assertTrue(url, rule.test(url) == expected);
    }

    @Test
    public void portalNeedsHttpsOnItsOwnHostAndPort() {
        // The host is matched without case, and an explicit 443 still counts as the portal. User
        // info, a backslash before @, a longer host ending in the portal name, bad percent escapes
        // and an 8192-character path are refused.
        check(UrlPolicy::portal, true, "https://portal.example/", "https://PORTAL.example:443/a?b#c");
        check(UrlPolicy::portal, false, null, "", "http://portal.example/", "https://portal.example:8443/",
                "https://user@portal.example/", "https://portal.example\\@evil.example/",
                "https://portal.example.evil.example/", "https://portal.example/%zz",
                "https://portal.example/" + "a".repeat(8192));
    }

    @Test
    public void externalAllowsThePartnerAndOneSupportAddress() {
        // Scheme and address are matched without case, and a query is allowed. Only the one
        // support address passes, with no added recipient and no fragment.
        check(UrlPolicy::external, true, "https://partner.example/deal", "mailto:admin@support.example",
                "MAILTO:Admin@Support.example?subject=Hi");
        check(UrlPolicy::external, false, null, "http://partner.example/", "mailto:evil@example.com",
                "mailto:admin@support.example,evil@example.com", "mailto:admin@support.example#x");
    }

    @Test
    public void resourcesAllowPortalDataAndPortalBlobs() {
        check(UrlPolicy::resource, true, "https://portal.example/a.js", "data:image/png;base64,AA==",
                "blob:https://portal.example/1");
        check(UrlPolicy::resource, false, null, "blob:https://evil.example/1", "https://evil.example/a.js");
    }

    @Test
    public void gameLauncherNeedsOneLowercaseSlugOfAtMost48() {
        String games = "https://portal.example/games/portal/";
        // The slug starts with a lowercase letter. "a" plus 23 pairs of "-1" plus "b" is 48
        // characters and passes; "a" plus 24 pairs is 49 and fails. A trailing slash is optional,
        // but nothing may follow it.
        check(UrlPolicy::gameLauncher, true, games + "chess/", games + "c", games + "a" + "-1".repeat(23) + "b");
        check(UrlPolicy::gameLauncher, false, games + "a" + "-1".repeat(24), games + "Chess/", games + "1chess/",
                games + "chess/extra", games, "https://evil.example/games/portal/chess/");
    }

    @Test
    public void publicGameUrlsNeedPublicNamesOrAddresses() {
        // Trailing-dot names and explicit ports are accepted. Refused are local and test names,
        // single labels, short or hex IPv4 forms, out-of-range ports, scoped IPv6 and literals in
        // private, loopback and other non-public ranges.
        check(UrlPolicy::publicGameUrl, true, "https://games.example.com/", "https://games.example.com./play",
                "https://93.184.216.34:8443/", "https://[2001:4860::8888]/");
        check(UrlPolicy::publicGameUrl, false, null, "http://games.example.com/", "https://arcade.local/",
                "https://arcade.test./", "https://intranet/", "https://1.2.3/", "https://0x7f.1/",
                "https://8.8.8.8:70000/", "https://[fe80::1%25eth0]/",
                "https://0.1.2.3/", "https://10.0.0.1/", "https://127.0.0.1/", "https://100.64.0.1/",
                "https://169.254.0.1/", "https://172.16.0.1/", "https://192.0.2.1/", "https://192.168.1.1/",
                "https://198.18.0.1/", "https://198.51.100.1/", "https://203.0.113.1/", "https://224.0.0.1/",
                "https://[::1]/", "https://[fe80::1]/", "https://[fd00::1]/", "https://[2002::1]/",
                "https://[2001:0::1]/", "https://[2001:db8::1]/");
    }

    @Test
    public void publicGameResourcesResolveToPublicAddressesOnly() {
        // A .local name is refused here just as a private literal is.
        check(UrlPolicy::publicGameResource, true, "https://93.184.216.34/a.js", "https://[2001:4860::8888]/a.js");
        check(UrlPolicy::publicGameResource, false, "https://10.0.0.1/a.js", "https://arcade.local/a.js");
    }
}
