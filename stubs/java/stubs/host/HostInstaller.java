/*
 * Stands in for Halo's install services that the marketplace reaches by reflection: a plug-in
 * package (jar with plugin.yaml) or theme package (zip with theme.yaml) is recorded in the store
 * under the name and version its descriptor declares; changeState marks a plug-in STARTED or
 * STOPPED. Nothing is loaded or run. fetch downloads a URL with a plain WebClient.
 */
package stubs.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ReactiveUrlDataBufferFetcher;
import run.halo.app.plugin.PluginService;
import run.halo.app.theme.service.ThemeService;

@RequiredArgsConstructor
public class HostInstaller implements PluginService, ThemeService, ReactiveUrlDataBufferFetcher {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<Plugin> install(Path path) {
        var plugin = readPlugin(path);
        plugin.statusNonNull().setPhase(Plugin.Phase.RESOLVED);
        return client.create(plugin);
    }

    @Override
    public Mono<Plugin> upgrade(String name, Path path) {
        var packaged = readPlugin(path);
        // Nothing here checks that the name declared in the package matches name; Halo's service
        // rejects an upgrade whose package declares a different plug-in.
        return client.fetch(Plugin.class, name)
            .flatMap(plugin -> {
                packaged.getSpec().setEnabled(plugin.getSpec().getEnabled());
                plugin.setSpec(packaged.getSpec());
                return client.update(plugin);
            });
    }

    @Override
    public Mono<Plugin> changeState(String name, boolean requestToEnable, boolean wait) {
        // The wait argument is ignored and the phase is written at once; in Halo, wait asks the
        // service to hold the result until the plug-in has actually started or stopped.
        return client.fetch(Plugin.class, name)
            .flatMap(plugin -> {
                plugin.getSpec().setEnabled(requestToEnable);
                plugin.statusNonNull().setPhase(requestToEnable ? Plugin.Phase.STARTED : Plugin.Phase.STOPPED);
                return client.update(plugin);
            });
    }

    @Override
    public Mono<Theme> install(Publisher<DataBuffer> content) {
        return readTheme(content).flatMap(client::create);
    }

    @Override
    public Mono<Theme> upgrade(String themeName, Publisher<DataBuffer> content) {
        return readTheme(content)
            .zipWith(client.fetch(Theme.class, themeName))
            .flatMap(tuple -> {
                var theme = tuple.getT2();
                theme.setSpec(tuple.getT1().getSpec());
                return client.update(theme);
            });
    }

    @Override
    public Flux<DataBuffer> fetch(URI uri) {
        return WebClient.create().get().uri(uri).retrieve().bodyToFlux(DataBuffer.class);
    }

    private static Plugin readPlugin(Path path) {
        try (var jar = new ZipFile(path.toFile())) {
            ZipEntry entry = jar.getEntry("plugin.yaml");
            try (InputStream in = jar.getInputStream(entry)) {
                return HaloHost.readExtension(in, Plugin.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Mono<Theme> readTheme(Publisher<DataBuffer> content) {
        return DataBufferUtils.join(content).map(buffer -> {
            var bytes = new byte[buffer.readableByteCount()];
            buffer.read(bytes);
            DataBufferUtils.release(buffer);
            try (var zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.getName().endsWith("theme.yaml")) {
                        var theme = HaloHost.readExtension(zip, Theme.class);
                        theme.setStatus(new Theme.ThemeStatus());
                        theme.getStatus().setPhase(Theme.ThemePhase.READY);
                        return theme;
                    }
                }
                throw new IllegalArgumentException("no theme.yaml in the theme package");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
