/*
 * Copies the data of one named ConfigMap into the plugin cache each time the controller reconciles
 * it. ConfigMaps with any other name are ignored. If the ConfigMap is absent, the cache keeps
 * whatever it held before.
 */
package site.melvitro.core.reconcile;

import cn.hutool.core.text.CharSequenceUtil;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.app.extension.controller.Reconciler.Result;

import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.setting.CorePluginSetting;

/**
 * 配置内容协调器
 * 监听ConfigMap变化，当lywq-plugin-core-config发生变化时
 * 从ConfigMap读取配置并放入插件缓存
 *
 * @desc 配置内容进行协调以及缓存
 */
@Component
@AllArgsConstructor
public class SettingToolsReconciler implements Reconciler<Request> {

    private final ExtensionClient client;

    /**
     * 缓存管理器
     */
    private final PluginCacheManager pluginCacheManager;

    @Override
    public Result reconcile(Request request) {
        var name = request.name();
        // 检查是否是核心配置
        if (CharSequenceUtil.equals(name, CorePluginSetting.CONFIG_MAP_NAME)) {
            // The ConfigMap is fetched fresh from the client rather than taken from the request,
            // so the cache gets its current data.
            client.fetch(ConfigMap.class, name).ifPresent(configMap -> pluginCacheManager.putConfigCache(configMap.getData()));
        }
        // No requeue is asked for, so each change is handled once. The null interval therefore
        // never applies.
        return new Result(false, null);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // A bare ConfigMap extension makes this controller receive events for every ConfigMap,
        // which is why reconcile filters by name.
        return builder
                .extension(new ConfigMap())
                .build();
    }
}
