/*
 * Stands in for Halo's theme install service contract of the same name (not in the api jar): the
 * two methods store/DefaultMarketplaceApplicationOperator calls by reflection.
 */
package run.halo.app.theme.service;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Theme;

public interface ThemeService {

    Mono<Theme> install(Publisher<DataBuffer> content);

    Mono<Theme> upgrade(String themeName, Publisher<DataBuffer> content);
}
