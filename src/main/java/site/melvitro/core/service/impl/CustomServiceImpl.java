/*
 * Implements the plugin and theme lookups on ReactiveExtensionClient. The list methods load every
 * extension of a kind and keep those whose metadata
 * InstalledProductIdentityResolver.hasDeclaration accepts. The name lookups pass straight to get.
 * The status check uses fetch, where an empty result means the plugin is not installed.
 */
package site.melvitro.core.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.core.provider.InstalledProductIdentityResolver;
import site.melvitro.core.service.CustomService;

/**
 * 系统服务实现。
 */
@Service
@RequiredArgsConstructor
public class CustomServiceImpl implements CustomService {

    private final ReactiveExtensionClient reactiveExtensionClient;

    @Override
    public Flux<Plugin> listAuthorizationPlugins() {
        // An empty ListOptions with an unsorted Sort loads all plugins, so the filter runs in
        // memory over the full list.
        return reactiveExtensionClient.listAll(Plugin.class, ListOptions.builder().build(), Sort.unsorted())
                .filter(plugin -> InstalledProductIdentityResolver.hasDeclaration(plugin.getMetadata()));
    }

    @Override
    public Flux<Theme> listAuthorizationThemes() {
        return reactiveExtensionClient.listAll(Theme.class, ListOptions.builder().build(), Sort.unsorted())
                .filter(theme -> InstalledProductIdentityResolver.hasDeclaration(theme.getMetadata()));
    }

    @Override
    public Mono<Theme> getThemeByName(String name) {
        return reactiveExtensionClient.get(Theme.class, name);
    }

    @Override
    public Mono<Plugin> getPluginByName(String name) {
        return reactiveExtensionClient.get(Plugin.class, name);
    }

    @Override
    public Mono<PluginStatusResponse> checkPluginStatus(String name) {
        // There are three outcomes: no plugin gives NOT_INSTALLED, phase STARTED gives STARTED,
        // and anything else gives NOT_STARTED.
        return reactiveExtensionClient.fetch(Plugin.class, name)
                .map(plugin -> {
                    Plugin.PluginStatus status = plugin.getStatus();
                    // A missing status object is treated the same as any phase other than STARTED.
                    if (status != null && status.getPhase() == Plugin.Phase.STARTED) {
                        return new PluginStatusResponse(
                                name,
                                PluginStatusEnum.STARTED,
                                PluginStatusEnum.STARTED.getCode(),
                                PluginStatusEnum.STARTED.getDescription()
                        );
                    }
                    return new PluginStatusResponse(
                            name,
                            PluginStatusEnum.NOT_STARTED,
                            PluginStatusEnum.NOT_STARTED.getCode(),
                            PluginStatusEnum.NOT_STARTED.getDescription()
                    );
                })
                .defaultIfEmpty(new PluginStatusResponse(
                        name,
                        PluginStatusEnum.NOT_INSTALLED,
                        PluginStatusEnum.NOT_INSTALLED.getCode(),
                        PluginStatusEnum.NOT_INSTALLED.getDescription()
                ));
    }
}
