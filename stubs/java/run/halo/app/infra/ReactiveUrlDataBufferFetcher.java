/*
 * Stands in for Halo's download contract of the same name (not in the api jar): fetches a URL as
 * data buffers for store/DefaultMarketplaceApplicationOperator.
 */
package run.halo.app.infra;

import java.net.URI;

import org.springframework.core.io.buffer.DataBuffer;

import reactor.core.publisher.Flux;

public interface ReactiveUrlDataBufferFetcher {

    Flux<DataBuffer> fetch(URI uri);
}
