/*
 * J15 through the started host: a ConfigMap update made through the generic extension API reaches
 * the plug-in's config cache, a cached value reads back as another type, and SettingConfigManager
 * stores and reads settings.
 */
package site.melvitro.core.reconcile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Unstructured;

import site.melvitro.core.HostStackTest;
import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.setting.CorePluginSetting;
import site.melvitro.core.setting.SettingConfigManager;

import stubs.host.HaloHost;

/**
 * Both tests run against the shared started host that HostStackTest provides.
 */
class SettingsHostTest extends HostStackTest {

    @Test
    void configMapUpdateReachesTheConfigCache() throws Exception {
        var host = stack.host();
        var cache = host.pluginContext().getBean(PluginCacheManager.class);
        // Before the update, the cached setting holds 7.
        assertEquals(7, cache.getSyncConfig(CorePluginSetting.class).getExpiryNoticeDays());

        var configMap = host.client().fetch(ConfigMap.class, CorePluginSetting.CONFIG_MAP_NAME).block();
        // The general key holds the settings as a JSON string inside the ConfigMap data.
        configMap.getData().put("general", "{\"expiryNoticeDays\": 3}");
        // The change is sent as an HTTP PUT to the host's configmaps endpoint, so the cache only
        // sees it if it picks up updates made outside the plug-in.
        var response = host.call("PUT", "/api/v1alpha1/configmaps/" + CorePluginSetting.CONFIG_MAP_NAME,
            Unstructured.OBJECT_MAPPER.writeValueAsString(configMap));
        assertEquals(200, response.statusCode(), response.body());

        // The cache is checked by polling until it reports 3.
        HaloHost.await(() -> Integer.valueOf(3).equals(cache.getSyncConfig(CorePluginSetting.class).getExpiryNoticeDays()));

        // A plain map is stored and then read back converted to CorePluginSetting.
        cache.putDataCache("host-test-data", Map.of("expiryNoticeDays", 4));
        assertEquals(4, cache.getSyncDataCache("host-test-data", CorePluginSetting.class).getExpiryNoticeDays());
    }

    @Test
    void settingsAreStoredAndRead() throws Exception {
        var settings = stack.host().pluginContext().getBean(SettingConfigManager.class);
        var config = Unstructured.OBJECT_MAPPER.createObjectNode();
        config.putObject("general").put("expiryNoticeDays", 5);

        settings.upsertConfig("host-test-config", config).block();

        // The fetched config must equal the stored JSON node as a whole.
        assertEquals(config, settings.fetchConfig("host-test-config").block());
    }
}
