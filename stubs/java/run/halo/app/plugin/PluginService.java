/*
 * Stands in for Halo's plug-in install service contract of the same name (not in the api jar):
 * the three methods store/DefaultMarketplaceApplicationOperator calls by reflection.
 */
package run.halo.app.plugin;

import java.nio.file.Path;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;

public interface PluginService {

    Mono<Plugin> install(Path path);

    Mono<Plugin> upgrade(String name, Path path);

    Mono<Plugin> changeState(String name, boolean requestToEnable, boolean wait);
}
