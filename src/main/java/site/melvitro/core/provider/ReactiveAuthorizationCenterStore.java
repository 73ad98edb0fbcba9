/*
 * Looks up one AuthorizationCenter by providerId. The id is normalized first, a field query on the
 * providerId index narrows the list, and the match is checked again in memory before the first one
 * is taken; the Mono is empty when nothing matches.
 */
package site.melvitro.core.provider;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Repository
@RequiredArgsConstructor
public class ReactiveAuthorizationCenterStore implements AuthorizationCenterStore {

    private final ReactiveExtensionClient extensionClient;

    @Override
    public Mono<AuthorizationCenter> findByProviderId(String providerId) {
        String normalizedProviderId = ProviderId.normalize(providerId);
        ListOptions options =
            ListOptions.builder()
                .fieldQuery(Queries.equal("providerId", normalizedProviderId))
                .build();
        return extensionClient
            .listAll(AuthorizationCenter.class, options, Sort.unsorted())
            .filter(center -> normalizedProviderId.equals(center.getProviderId()))
            .next();
    }
}
