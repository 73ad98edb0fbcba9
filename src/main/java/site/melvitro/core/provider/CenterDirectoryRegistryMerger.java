/*
 * Reconciles locally stored AuthorizationCenter registrations with one batch of directory
 * validation results. merge loads every existing center and indexes it by normalized providerId.
 * It then applies each validation in order, which creates, updates, disables or skips a center.
 * Finally it deletes directory-sourced centers whose providerId no entry in the batch mentions.
 * Writes go through the ReactiveExtensionClient one at a time, and a failed write is logged and
 * counted instead of aborting the batch. A shared Counters instance gathers the outcomes into the
 * returned MergeResult, and an optional callback invalidates runtime caches for a providerId after
 * endpoint changes, suspensions and deletions.
 */
package site.melvitro.core.provider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.core.provider.CenterDirectoryEntryValidator.EntryValidation;
import site.melvitro.core.provider.CenterDirectoryEntryValidator.Outcome;

/**
 * 把目录校验结果合并进本地注册表。
 * 基于 providerId 对目录来源的登记执行创建 / 更新 / 降级 / 删除；
 * 非目录来源的本地登记优先，不被目录覆盖。全程响应式执行。
 */
@Slf4j
public class CenterDirectoryRegistryMerger {

    private final ReactiveExtensionClient extensionClient;
    /**
     * May be null, as the one-argument constructor passes; cache invalidation is then skipped
     * entirely.
     */
    private final Consumer<String> runtimeCacheInvalidator;

    public CenterDirectoryRegistryMerger(ReactiveExtensionClient extensionClient) {
        this(extensionClient, null);
    }

    public CenterDirectoryRegistryMerger(
            ReactiveExtensionClient extensionClient,
            Consumer<String> runtimeCacheInvalidator) {
        this.extensionClient = extensionClient;
        this.runtimeCacheInvalidator = runtimeCacheInvalidator;
    }

    /**
     * The callback runs inside doOnNext after a successful write, so its exceptions are caught
     * here. If one escaped, it would become an error signal, and onErrorResume would count an
     * already saved write as failed.
     */
    private void invalidateRuntimeCaches(String providerId) {
        if (runtimeCacheInvalidator == null) {
            return;
        }
        try {
            runtimeCacheInvalidator.accept(providerId);
        } catch (RuntimeException error) {
            log.warn("目录同步后清理运行时缓存失败 providerId={}: {}",
                    providerId, describe(error));
        }
    }

    /** 合并一次校验结果；revision 与 syncedAt 由调用方提供并统一落库。 */
    public Mono<MergeResult> merge(List<EntryValidation> validations,
                                   long revision,
                                   Instant syncedAt) {
        // A null list acts as an empty batch that mentions no providerId, so every
        // directory-managed center is deleted in the final sweep.
        List<EntryValidation> safeValidations = validations == null ? List.of() : validations;
        // Deferred so that the listing happens at subscription time rather than when merge is
        // called; subscribeOn moves the blocking-tolerant work onto boundedElastic.
        return Mono.defer(() -> extensionClient
                        .listAll(AuthorizationCenter.class, ListOptions.builder().build(), Sort.unsorted())
                        .collectList()
                        .defaultIfEmpty(List.of())
                        .flatMap(existing -> apply(safeValidations, revision, syncedAt, existing)))
                .subscribeOn(Schedulers.boundedElastic());
    }

    private Mono<MergeResult> apply(List<EntryValidation> validations,
                                    long revision,
                                    Instant syncedAt,
                                    List<AuthorizationCenter> existing) {
        Map<String, AuthorizationCenter> byProviderId = new HashMap<>();
        for (AuthorizationCenter center : existing) {
            String providerId = normalized(center == null ? null : center.getProviderId());
            if (providerId != null) {
                // When several centers normalize to the same providerId, the first one listed
                // wins. The others are neither updated nor swept for removal, because only the
                // map's values are visited.
                byProviderId.putIfAbsent(providerId, center);
            }
        }
        // Collected from every validation whatever its outcome. An entry skipped below (not
        // discoverable, conflicting or without a provider) still shields its directory-managed
        // center from deletion.
        Set<String> mentionedProviderIds = mentionedProviderIds(validations);
        Counters counters = new Counters();
        // concatMap applies one validation at a time, so the plain int counters are never mutated
        // concurrently. The removal sweep is deferred until every apply has completed, and
        // toResult is read only after the sweep. Null validations are skipped, as the mentioned ids
        // skip them.
        return Flux.fromStream(validations.stream().filter(Objects::nonNull))
                .concatMap(validation -> applyOne(validation, revision, syncedAt, byProviderId, counters))
                .then(Mono.defer(() -> removeAbsentDirectoryEntries(
                        byProviderId, mentionedProviderIds, counters)))
                .then(Mono.fromSupplier(counters::toResult));
    }

    private Mono<Void> applyOne(EntryValidation validation,
                                long revision,
                                Instant syncedAt,
                                Map<String, AuthorizationCenter> byProviderId,
                                Counters counters) {
        CenterDirectoryEntry entry = validation.entry();
        String providerId = normalized(entry == null ? null : entry.providerId());
        if (providerId == null) {
            // 缺失或无法规范化的 providerId 直接跳过。
            return Mono.empty();
        }
        AuthorizationCenter existing = byProviderId.get(providerId);
        // Suspension is checked before discoverability, so a SUSPENDED entry disables its center
        // even if the entry would not otherwise be discoverable.
        if (validation.outcome() == Outcome.SUSPENDED) {
            return suspend(providerId, existing, counters);
        }
        if (!validation.discoverable()) {
            return Mono.empty();
        }
        AuthorizationProvider provider = validation.provider();
        // Only ACCEPTED counts as verified; other discoverable outcomes still create or update but
        // never grant trusted.
        boolean manifestVerified = validation.outcome() == Outcome.ACCEPTED;
        // Falls back to the discovery provider when no validated provider is present. With
        // neither, the entry changes nothing but still counts as mentioned.
        if (provider == null) {
            provider = validation.discoveryProvider();
        }
        if (provider == null) {
            return Mono.empty();
        }
        if (existing == null) {
            return create(providerId, provider, manifestVerified, revision, syncedAt, counters);
        }
        if (!existing.directoryManaged()) {
            // 本地登记优先：不覆盖非目录来源的登记。
            log.warn("中心目录条目与本地登记冲突，保留本地地址不覆盖 providerId={} localSource={}",
                    providerId, existing.resolvedSource());
            counters.conflicts++;
            return Mono.empty();
        }
        if (!sameIssuer(existing, provider)) {
            // 目录来源的条目 issuer 变化时拒绝更新。
            log.warn("中心目录条目 issuer 与本地目录来源登记不一致，忽略该条 providerId={}", providerId);
            counters.conflicts++;
            return Mono.empty();
        }
        return update(existing, provider, manifestVerified, revision, syncedAt, counters);
    }

    private Mono<Void> create(String providerId,
                              AuthorizationProvider provider,
                              boolean manifestVerified,
                              long revision,
                              Instant syncedAt,
                              Counters counters) {
        AuthorizationCenter center = new AuthorizationCenter();
        Metadata metadata = new Metadata();
        // 目录登记的 metadata.name 即 providerId；首次发现即显式写入 trustLevel：
        // Manifest 核对通过写 trusted，否则写 discovered。
        metadata.setName(providerId);
        center.setMetadata(metadata);
        center.setProviderId(providerId);
        center.setIssuer(provider.issuer());
        center.setDisplayName(provider.displayName());
        // Precondition: the provider must carry both URLs, since toString is called on them
        // directly.
        center.setApiBaseUrl(provider.apiBaseUrl().toString());
        center.setWebBaseUrl(provider.webBaseUrl().toString());
        center.setCapabilities(sortedCapabilities(provider));
        center.setEnabled(true);
        center.setSource("directory");
        center.setTrustLevel(manifestVerified ? "trusted" : "discovered");
        center.setDirectoryRevision(revision);
        center.setSyncedAt(syncedAt);
        // A failed create is counted in failed and swallowed, so the following entries still run.
        return extensionClient.create(center)
                .doOnNext(saved -> {
                    counters.created++;
                    if (manifestVerified) {
                        log.info("中心目录已登记并默认信任授权中心 providerId={} revision={} trustLevel=trusted",
                                providerId, revision);
                    } else {
                        log.info("中心目录已登记发现中心 providerId={} revision={} trustLevel=discovered（Manifest 核对未通过）",
                                providerId, revision);
                    }
                })
                .onErrorResume(error -> {
                    counters.failed++;
                    log.warn("写入目录发现条目失败 providerId={}: {}", providerId, describe(error));
                    return Mono.empty();
                })
                .then();
    }

    private Mono<Void> update(AuthorizationCenter existing,
                              AuthorizationProvider provider,
                              boolean manifestVerified,
                              long revision,
                              Instant syncedAt,
                              Counters counters) {
        // Computed before the setters below overwrite the URLs; computed afterwards it would
        // always be false and caches would never be invalidated. For example, a stored apiBaseUrl
        // that differs from the incoming one makes this true.
        boolean endpointChanged = !Objects.equals(existing.getApiBaseUrl(), provider.apiBaseUrl().toString())
                || !Objects.equals(existing.getWebBaseUrl(), provider.webBaseUrl().toString());
        existing.setDisplayName(provider.displayName());
        existing.setApiBaseUrl(provider.apiBaseUrl().toString());
        existing.setWebBaseUrl(provider.webBaseUrl().toString());
        existing.setCapabilities(sortedCapabilities(provider));
        // ignored 优先：重新出现的 ignored 条目继续停用；否则随目录恢复启用。
        if (existing.ignored()) {
            existing.setEnabled(false);
        } else {
            existing.setEnabled(true);
        }
        existing.setDirectoryRevision(revision);
        existing.setSyncedAt(syncedAt);
        // Manifest 核对通过且尚未信任：trustLevel 升为 trusted；ignored 条目不升级。
        boolean promoted = manifestVerified && !existing.ignored() && !existing.trusted();
        if (promoted) {
            existing.setTrustLevel("trusted");
        }
        return extensionClient.update(existing)
                .doOnNext(saved -> {
                    counters.updated++;
                    if (promoted) {
                        log.info("中心目录核对通过，授权中心已默认信任 providerId={} revision={}",
                                existing.getProviderId(), revision);
                    }
                    if (endpointChanged) {
                        // 端点变化后清理运行时缓存，避免继续使用旧地址。
                        log.warn("中心目录更新了授权中心地址，已同步失效运行时缓存 providerId={} apiBaseUrl={}",
                                existing.getProviderId(), saved.getApiBaseUrl());
                        invalidateRuntimeCaches(existing.getProviderId());
                    }
                })
                .onErrorResume(error -> {
                    counters.failed++;
                    log.warn("更新目录发现条目失败 providerId={}: {}", existing.getProviderId(), describe(error));
                    return Mono.empty();
                })
                .then();
    }

    private Mono<Void> suspend(String providerId,
                               AuthorizationCenter existing,
                               Counters counters) {
        if (existing == null || !existing.directoryManaged()) {
            // 不存在或非目录来源的登记不受目录吊销影响。
            counters.skipped++;
            return Mono.empty();
        }
        // An already disabled center is counted as suspended with no further write or cache
        // invalidation, so repeated syncs of the same revocation do nothing new.
        if (Boolean.FALSE.equals(existing.getEnabled())) {
            counters.suspended++;
            return Mono.empty();
        }
        existing.setEnabled(false);
        return extensionClient.update(existing)
                .doOnNext(saved -> {
                    counters.suspended++;
                    log.warn("中心目录已吊销该中心，本地降级为不可解析 providerId={}", providerId);
                    invalidateRuntimeCaches(providerId);
                })
                .onErrorResume(error -> {
                    counters.failed++;
                    log.warn("降级已吊销目录条目失败 providerId={}: {}", providerId, describe(error));
                    return Mono.empty();
                })
                .then();
    }

    /**
     * 移除目录来源、但本轮校验结果已不再提及的登记。
     */
    private Mono<Void> removeAbsentDirectoryEntries(
            Map<String, AuthorizationCenter> byProviderId,
            Set<String> mentionedProviderIds,
            Counters counters) {
        // Iterates only the indexed centers, so centers created in this batch are never
        // candidates; they are not added to the map, and their ids are mentioned anyway.
        return Flux.fromIterable(byProviderId.values())
                .filter(center -> center != null && center.directoryManaged())
                .filter(center -> {
                    String providerId = normalized(center.getProviderId());
                    return providerId != null && !mentionedProviderIds.contains(providerId);
                })
                .concatMap(center -> removeAbsent(center, counters))
                .then();
    }

    private Mono<Void> removeAbsent(AuthorizationCenter center, Counters counters) {
        String providerId = center.getProviderId();
        // Each deletion is independent: a failure is counted and the sweep continues with the next
        // center.
        return extensionClient.delete(center)
                .doOnNext(deleted -> {
                    counters.removed++;
                    log.warn("中心目录已移除该中心，本地目录来源登记随之删除 providerId={}", providerId);
                    invalidateRuntimeCaches(providerId);
                })
                .onErrorResume(error -> {
                    counters.failed++;
                    log.warn("删除已从目录移除的本地登记失败 providerId={}: {}", providerId, describe(error));
                    return Mono.empty();
                })
                .then();
    }

    /**
     * Null validations, and entries whose providerId normalizes to nothing, contribute no id.
     */
    private static Set<String> mentionedProviderIds(List<EntryValidation> validations) {
        Set<String> providerIds = new HashSet<>();
        for (EntryValidation validation : validations) {
            if (validation == null) {
                continue;
            }
            CenterDirectoryEntry entry = validation.entry();
            String providerId = normalized(entry == null ? null : entry.providerId());
            if (providerId != null) {
                providerIds.add(providerId);
            }
        }
        return providerIds;
    }

    /**
     * Sorting makes the stored order independent of directory order, e.g. [write, read] is stored
     * as [read, write]. A fresh mutable list is returned in every case, including the empty one.
     */
    private static List<String> sortedCapabilities(AuthorizationProvider provider) {
        if (provider.capabilities() == null || provider.capabilities().isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(provider.capabilities().stream().sorted().toList());
    }

    private static boolean sameIssuer(AuthorizationCenter existing, AuthorizationProvider provider) {
        // Any null issuer counts as a mismatch: a null provider issuer short-circuits to false,
        // and a null stored issuer fails equals.
        return provider.issuer() != null && provider.issuer().equals(existing.getIssuer());
    }

    /**
     * Blank input and any RuntimeException from ProviderId.normalize both yield null, which every
     * caller treats as having no providerId.
     */
    private static String normalized(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            return null;
        }
        try {
            return ProviderId.normalize(providerId);
        } catch (RuntimeException error) {
            return null;
        }
    }

    /**
     * Prefers the message. A null or blank message falls back to the exception's simple class
     * name, and a null error gives "unknown".
     */
    private static String describe(Throwable error) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.isBlank()
                ? (error == null ? "unknown" : error.getClass().getSimpleName()) : message;
    }

    /** 一次合并的落库结果统计。 */
    public record MergeResult(int created, int updated, int suspended, int removed, int conflicts, int skipped, int failed) {
        static MergeResult empty() {
            return new MergeResult(0, 0, 0, 0, 0, 0, 0);
        }
    }

    /** 可变累加器，仅在单次合并流水线内使用。 */
    private static final class Counters {
        private int created;
        private int updated;
        private int suspended;
        private int removed;
        private int conflicts;
        private int skipped;
        private int failed;

        /**
         * Called once, after the removal sweep has finished, so the record reflects the whole
         * merge.
         */
        private MergeResult toResult() {
            return new MergeResult(created, updated, suspended, removed, conflicts, skipped, failed);
        }
    }
}
