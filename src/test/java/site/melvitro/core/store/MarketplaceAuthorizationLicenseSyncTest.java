/*
 * J18 local licence sync over the in-memory store: a plug-in stored without a version, and a theme
 * without a spec found by the theme fallback, count as not installed for refresh and unbind.
 */
package site.melvitro.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.Metadata;

import site.melvitro.core.auth.LicenceTestSite;
import site.melvitro.core.store.MarketplaceAuthorizationLicenseSync.LicenseSyncResult;

class MarketplaceAuthorizationLicenseSyncTest {

    /**
     * The results are compared with assertEquals, so equality must cover both the flag and the
     * message.
     */
    private static final LicenseSyncResult NOT_INSTALLED =
            new LicenseSyncResult(false, MarketplaceAuthorizationLicenseSync.NOT_INSTALLED_MESSAGE);

    private LicenceTestSite site;
    private MarketplaceAuthorizationLicenseSync sync;

    @BeforeEach
    void setUp() throws Exception {
        site = new LicenceTestSite();
        // Each test gets a fresh site and sync from setUp, and tearDown closes the site, so
        // nothing stored carries over.
        sync = new MarketplaceAuthorizationLicenseSync(site.client, site.authManager);
    }

    @AfterEach
    void tearDown() {
        site.close();
    }

    @Test
    void productsWithoutVersionAreNotInstalled() {
        Plugin plugin = new Plugin();
        plugin.setMetadata(new Metadata());
        plugin.getMetadata().setName("unversioned-plugin");
        // The plug-in has a spec, but its version is never set.
        plugin.setSpec(new Plugin.PluginSpec());
        site.client.create(plugin).block();
        Theme theme = new Theme();
        theme.setMetadata(new Metadata());
        theme.getMetadata().setName("unversioned-theme");
        // The theme is stored with no spec at all.
        site.client.create(theme).block();

        // The theme name is padded with spaces, so the test also expects keys to be trimmed before
        // the lookup.
        for (String key : new String[] {"unversioned-plugin", " unversioned-theme "}) {
            // The key is the assertion message, which shows which product and which of refresh or
            // unbind failed.
            assertEquals(NOT_INSTALLED, sync.refresh(key).block(), key);
            assertEquals(NOT_INSTALLED, sync.unbind(key).block(), key);
        }
    }
}
