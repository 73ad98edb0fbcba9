/*
 * Rules of PluginAuthManager.probeAuthAsync, one test per branch that refuses: no external URL,
 * the product's center disabled, untrusted or unknown, no certificate, a certificate that does not
 * open, and crafted licences (signed with the offline credential) for another product, another
 * domain or already expired. Every crafted licence is also expired, so none passes any check. The
 * branches after the local checks (the center's confirmation and AUTHORIZED) need a licence that
 * passes them and are left untested.
 */
package site.melvitro.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.Metadata;

import site.melvitro.core.provider.AuthorizationCenter;

class PluginAuthManagerProbeRulesTest {

    /**
     * No Plugin is installed for this key, and disabling site.melvitro.auth makes its probe report
     * CENTER_DISABLED, so probes of it run against the built-in center.
     */
    private static final String KEY = "standin-paid-plugin";
    /**
     * Expiry given to every crafted licence, so a licence that matches both product and domain
     * still fails, on EXPIRED.
     */
    private static final String PAST = "2020-01-01 00:00:00";

    private LicenceTestSite site;

    @BeforeEach
    void setUp() throws Exception {
        site = new LicenceTestSite();
    }

    @AfterEach
    void tearDown() {
        site.close();
    }

    @Test
    void siteWithoutExternalUrl() {
        // With a null URL the supplier hands back null, and the probe refuses before any center or
        // licence is looked at.
        site.externalUrl = null;
        assertEquals(AuthProbeOutcome.NO_EXTERNAL_URL, site.probe(KEY));
    }

    @Test
    void disabledCenter() {
        AuthorizationCenter center = site.client.fetch(AuthorizationCenter.class, LicenceTestSite.PROVIDER_ID).block();
        center.setEnabled(false);
        site.client.update(center).block();
        assertEquals(AuthProbeOutcome.CENTER_DISABLED, site.probe(KEY));
    }

    @Test
    void untrustedCenterWhoseManifestDoesNotMatch() {
        site.storeCenter("other.melvitro.auth", AuthorizationCenter.TRUST_DISCOVERED);
        installPlugin("declared-plugin", "other.melvitro.auth");
        assertEquals(AuthProbeOutcome.CENTER_NOT_TRUSTED, site.probe("declared-plugin"));
    }

    @Test
    void unknownCenter() {
        // No center is stored under this id.
        installPlugin("declared-plugin", "nowhere.melvitro.auth");
        assertEquals(AuthProbeOutcome.CENTER_UNKNOWN, site.probe("declared-plugin"));
    }

    @Test
    void noCertificate() {
        // Nothing has been written under the plugins root, so there is no LICENSE file.
        assertEquals(AuthProbeOutcome.NO_CERTIFICATE, site.probe(KEY));
    }

    @Test
    void garbageAndTamperedCertificates() {
        String[] keys = site.offlineKeyPair();
        // The valid public key is saved first, so the refusal comes from the licence text alone.
        site.authManager.savePublicKey(KEY, keys[1]);
        site.authManager.saveLicense(KEY, "garbage");
        assertEquals(AuthProbeOutcome.INVALID_CERTIFICATE, site.probe(KEY));

        String licence = LicenceTestSite.licence(KEY, LicenceTestSite.DOMAIN, PAST, keys[0]);
        // The third-to-last character is swapped for A, or for B if it already is A, and the last
        // two characters are kept, so the signed content no longer matches its signature.
        char last = licence.charAt(licence.length() - 3);
        site.authManager.saveLicense(KEY, licence.substring(0, licence.length() - 3)
                + (last == 'A' ? 'B' : 'A') + licence.substring(licence.length() - 2));
        assertEquals(AuthProbeOutcome.INVALID_CERTIFICATE, site.probe(KEY));
    }

    @Test
    void licenceForAnotherProduct() {
        // Both product and domain are wrong here; getting PRODUCT_MISMATCH shows the product is
        // checked before the domain.
        assertEquals(AuthProbeOutcome.PRODUCT_MISMATCH, probeCrafted("another-product", "elsewhere.test"));
    }

    @Test
    void licenceForAnotherDomain() {
        // Only the domain is wrong; the domain check comes before the expiry check.
        assertEquals(AuthProbeOutcome.DOMAIN_MISMATCH, probeCrafted(KEY, "elsewhere.test"));
    }

    @Test
    void expiredLicence() {
        assertEquals(AuthProbeOutcome.EXPIRED, probeCrafted(KEY, LicenceTestSite.DOMAIN));
        // The local check refuses the same expired licence.
        assertFalse(site.authManager.checkLocalAuth(KEY));
    }

    private AuthProbeOutcome probeCrafted(String productKey, String domain) {
        String[] keys = site.offlineKeyPair();
        // The licence is always saved under KEY, whatever product it names; the probe reads both
        // files only after both are written, so the save order does not matter.
        site.authManager.saveLicense(KEY, LicenceTestSite.licence(productKey, domain, PAST, keys[0]));
        site.authManager.savePublicKey(KEY, keys[1]);
        return site.probe(KEY);
    }

    private void installPlugin(String name, String providerId) {
        Plugin plugin = new Plugin();
        plugin.setMetadata(new Metadata());
        plugin.getMetadata().setName(name);
        // These annotations tie the plugin to a center and a product key; the product key reuses
        // the plugin name.
        plugin.getMetadata().setAnnotations(Map.of(
                "core.melvitro.site/provider-id", providerId,
                "core.melvitro.site/product-key", name));
        plugin.setSpec(new Plugin.PluginSpec());
        site.client.create(plugin).block();
    }
}
