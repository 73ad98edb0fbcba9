/*
 * Stands in for Halo's generic extension API over the store: list, get, create, update and delete
 * of any registered scheme, under /api/v1alpha1/{plural} for core types (empty group) and
 * /apis/{group}/{version}/{plural} for the others. Bodies are the extension's JSON as Halo writes
 * it. An update without metadata.version takes the stored one.
 */
package stubs.host;

import static org.springframework.web.reactive.function.server.RequestPredicates.path;

import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Unstructured;

/**
 * Each handler first finds the scheme whose group, version and plural match the path, then chains
 * the client call and writes its result as JSON.
 */
@RequiredArgsConstructor
public class ExtensionApi {

    private final SchemeManager schemeManager;
    private final ReactiveExtensionClient client;

    public RouterFunction<ServerResponse> routes() {
        return RouterFunctions.nest(path("/api/{version}/{plural}"), items())
            .and(RouterFunctions.nest(path("/apis/{group}/{version}/{plural}"), items()));
    }

    private RouterFunction<ServerResponse> items() {
        return RouterFunctions.route()
            .GET("", this::list)
            .POST("", this::create)
            .GET("/{name}", this::get)
            .PUT("/{name}", this::update)
            .DELETE("/{name}", this::delete)
            .build();
    }

    /**
     * List ignores query parameters in this stub and returns every stored item in one ListResult,
     * unlike Halo, which applies page, size, label and field selectors and sort.
     */
    private Mono<ServerResponse> list(ServerRequest request) {
        return scheme(request)
            .flatMap(scheme -> client.list(scheme.type(), null, null).collectList())
            .flatMap(items -> ServerResponse.ok().bodyValue(new ListResult<>(items)));
    }

    private Mono<ServerResponse> get(ServerRequest request) {
        return scheme(request)
            .flatMap(scheme -> client.fetch(scheme.type(), request.pathVariable("name")))
            .flatMap(extension -> ServerResponse.ok().bodyValue(extension))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    /**
     * Create answers 200 with the stored extension here, unlike Halo, which answers 201 Created.
     */
    private Mono<ServerResponse> create(ServerRequest request) {
        return scheme(request)
            .flatMap(scheme -> body(request, scheme))
            .flatMap(client::create)
            .flatMap(created -> ServerResponse.ok().bodyValue(created));
    }

    private Mono<ServerResponse> update(ServerRequest request) {
        return scheme(request)
            .flatMap(scheme -> body(request, scheme)
                .flatMap(extension -> extension.getMetadata().getVersion() != null
                    ? Mono.just(extension)
                    : client.fetch(scheme.type(), request.pathVariable("name")).map(stored -> {
                        extension.getMetadata().setVersion(stored.getMetadata().getVersion());
                        return extension;
                    })))
            .flatMap(client::update)
            .flatMap(updated -> ServerResponse.ok().bodyValue(updated))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> delete(ServerRequest request) {
        return scheme(request)
            .flatMap(scheme -> client.fetch(scheme.type(), request.pathVariable("name")))
            .flatMap(client::delete)
            .flatMap(deleted -> ServerResponse.ok().bodyValue(deleted))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<Extension> body(ServerRequest request, Scheme scheme) {
        return request.bodyToMono(String.class)
            .map(json -> read(json, scheme));
    }

    private static Extension read(String json, Scheme scheme) {
        try {
            return Unstructured.OBJECT_MAPPER.readValue(json, scheme.type());
        } catch (JsonProcessingException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
    }

    private Mono<Scheme> scheme(ServerRequest request) {
        var group = request.pathVariables().getOrDefault("group", "");
        var version = request.pathVariable("version");
        var plural = request.pathVariable("plural");
        return Mono.justOrEmpty(schemeManager.schemes().stream()
            .filter(scheme -> scheme.groupVersionKind().group().equals(group)
                && scheme.groupVersionKind().version().equals(version)
                && scheme.plural().equals(plural))
            .findFirst());
    }
}
