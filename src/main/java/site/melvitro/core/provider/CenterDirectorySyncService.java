/*
 * Keeps one local snapshot of a signed center directory in step with a remote endpoint, and
 * answers questions against that snapshot. sync() stops overlapping runs with a flag. runSync then
 * fetches the body over HTTP, parses and verifies it, and validates each entry. It stores or
 * refuses the snapshot by revision and can merge entries into a registry; any failure falls back
 * to the last snapshot that still re-verifies. Readers never trust the stored resource as is:
 * status, currentEntries and decideProductHint each re-parse and re-verify its raw body through
 * verifySnapshot. The last SyncResult is shared through an AtomicReference and feeds both status()
 * and hint decisions.
 */
package site.melvitro.core.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.netty.channel.ChannelOption;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.client.HttpClient;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.setting.CorePluginSetting;

/**
 * 通过 WebClient 拉取授权中心目录摘要，校验后同步为本地快照。
 * HTTP 拉取失败时保留上一份可信快照降级。
 */
@Slf4j
public class CenterDirectorySyncService {

    /**
     * Prefix for the availability-gate key. backoffKey appends the directory URI host, so a host h
     * gives the key "directory:h".
     */
    public static final String BACKOFF_KEY_PREFIX = "directory:";

    /**
     * FETCH_TIMEOUT bounds the single HTTP fetch and is also the response timeout in
     * createWebClient. SYNC_TIMEOUT bounds the whole pipeline, including parsing, validation,
     * storage and merge. If SYNC_TIMEOUT were not larger, the fetch timeout could never fire
     * first.
     */
    private static final Duration FETCH_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration SYNC_TIMEOUT = Duration.ofSeconds(30);
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * 256 * 1024 = 262144 bytes, used as the codec maxInMemorySize. A larger body fails to decode
     * and surfaces as a fetch failure.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    /** 同步结果中记录的被拒条目诊断数量上限。 */
    private static final int MAX_REJECTED_ENTRY_DIAGNOSTICS = 10;

    /**
     * One mapper with default settings serves both fresh responses and stored raw bodies, so both
     * parse the same way.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    private final ReactiveExtensionClient extensionClient;
    private final PluginCacheManager pluginCacheManager;
    private final WebClient webClient;
    private final CenterDirectoryVerifier verifier;
    private final CenterDirectoryEntryValidator entryValidator;
    private final CenterDirectoryRegistryMerger registryMerger;
    /**
     * syncRunning is true while a run is in flight: compareAndSet in sync() sets it and doFinally
     * clears it. lastResult stays null until the first sync emits a result.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);
    private final AtomicReference<SyncResult> lastResult = new AtomicReference<>();

    /**
     * Builds the service with no registry merger, so mergeRegistry always returns the sync result
     * unchanged.
     */
    public CenterDirectorySyncService(ReactiveExtensionClient extensionClient,
            PluginCacheManager pluginCacheManager, WebClient webClient,
            CenterDirectoryVerifier verifier,
            CenterDirectoryEntryValidator entryValidator) {
        this(extensionClient, pluginCacheManager, webClient, verifier, entryValidator, null);
    }

    public CenterDirectorySyncService(ReactiveExtensionClient extensionClient,
            PluginCacheManager pluginCacheManager, WebClient webClient,
            CenterDirectoryVerifier verifier,
            CenterDirectoryEntryValidator entryValidator,
            CenterDirectoryRegistryMerger registryMerger) {
        // The first five collaborators are mandatory and fail fast on null; only registryMerger
        // may be null.
        this.extensionClient = Objects.requireNonNull(extensionClient, "extensionClient must not be null");
        this.pluginCacheManager = Objects.requireNonNull(pluginCacheManager, "pluginCacheManager must not be null");
        this.webClient = Objects.requireNonNull(webClient, "webClient must not be null");
        this.verifier = Objects.requireNonNull(verifier, "verifier must not be null");
        this.entryValidator = Objects.requireNonNull(entryValidator, "entryValidator must not be null");
        // A null merger turns registry merging off; mergeRegistry checks for it on every run.
        this.registryMerger = registryMerger;
    }

    /** 退避键按目录宿主区分。 */
    public static String backoffKey() {
        // The host is read from the directory URI on every call, so the key follows whatever that
        // URI currently returns.
        return BACKOFF_KEY_PREFIX + BuiltinCenterDirectory.directoryUri().getHost();
    }

    /** 执行一轮目录同步；上一轮尚未完成时本轮跳过，开关关闭时停用。 */
    public Mono<SyncResult> sync() {
        // The outer defer runs compareAndSet once per subscription rather than at assembly.
        // Calling sync() without subscribing never takes the flag.
        return Mono.defer(() -> {
            // Only one subscriber can flip the flag from false to true. A concurrent call gets a
            // SHORT_CIRCUITED result straight away; that result bypasses the doOnNext below, so it
            // neither replaces lastResult nor writes the audit line.
            if (!syncRunning.compareAndSet(false, true)) {
                log.warn("上一轮中心目录同步尚未完成，本轮跳过执行");
                return Mono.just(SyncResult.skipped(SyncOutcome.SHORT_CIRCUITED,
                        "上一轮中心目录同步尚未完成"));
            }
            // startedAt is captured after the flag is taken, so durationMs in the audit log
            // measures only this run.
            final long startedAt = System.nanoTime();
            // isEnabled is evaluated inside a defer scheduled on boundedElastic, so the settings
            // read happens off the caller's thread. A disabled switch yields DISABLED, which is
            // still recorded and audited.
            return Mono.defer(() -> isEnabled()
                    ? runSync()
                    : Mono.just(SyncResult.skipped(SyncOutcome.DISABLED, "远程中心目录已关闭")))
                    .subscribeOn(Schedulers.boundedElastic())
                    .doOnNext(result -> {
                        // Every emitted result replaces lastResult, including DISABLED, DEGRADED
                        // and SEED_FALLBACK. recentSyncDegraded later reads it during hint
                        // decisions.
                        lastResult.set(result);
                        log.info("authorization-center audit action=directory-sync outcome={} revision={} source={} accepted={} rejected={} skipped={} durationMs={} message={}",
                                result.outcome(), result.revision(), result.source(),
                                result.accepted(), result.rejected(), result.skipped(),
                                elapsedMillis(startedAt), result.message());
                    })
                    .doFinally(signal -> syncRunning.set(false));
        });
    }

    /** 读取最近一次同步状态与可信快照摘要，无论开关状态均可访问。 */
    public Mono<CenterDirectoryStatusView> status() {
        // enabled and the last result are read before the snapshot lookup. A missing snapshot and
        // a failed re-verification both produce a view with a null snapshot instead of an error.
        return Mono.defer(() -> {
            boolean enabled = isEnabled();
            SyncResult last = lastResult.get();
            return verifiedSnapshot()
                    .map(verified -> CenterDirectoryStatusView.of(enabled, verified.snapshot(), last))
                    .defaultIfEmpty(CenterDirectoryStatusView.of(enabled, null, last))
                    .onErrorResume(ex -> {
                        log.warn("读取中心目录可信快照失败: {}", describe(ex));
                        return Mono.just(CenterDirectoryStatusView.of(enabled, null, last));
                    });
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /** 自行复核后返回本地目录条目；无可信快照时返回空列表。 */
    public Mono<List<CenterDirectoryEntry>> currentEntries() {
        // Returns an empty list both when no snapshot exists and when the stored one fails
        // re-verification. The error is logged, not propagated.
        return verifiedSnapshot()
                .map(VerifiedSnapshot::entries)
                .defaultIfEmpty(List.of())
                .onErrorResume(ex -> {
                    log.warn("读取中心目录可信快照失败，返回空本地目录: {}", describe(ex));
                    return Mono.just(List.of());
                });
    }

    /** 判定产品包中心地址提示；可信快照缺失或不可用时允许按产品声明离线核对。 */
    public Mono<HintDecision> decideProductHint(String providerId, URI hintApiBaseUrl) {
        // Normalization runs eagerly at call time, before any subscription. An invalid id or hint,
        // including a null hint passed on as null, yields INVALID_HINT without reading the
        // snapshot.
        final String normalizedProviderId;
        final URI normalizedHint;
        try {
            normalizedProviderId = ProviderId.normalize(providerId);
            normalizedHint = ProviderUrl.normalizePublicHttpsBaseUrl(
                    hintApiBaseUrl == null ? null : hintApiBaseUrl.toString(), "产品包中心地址提示");
        } catch (IllegalArgumentException ex) {
            return Mono.just(HintDecision.rejected(HintDecisionOutcome.INVALID_HINT,
                    "产品包中心地址提示不合法: " + ex.getMessage()));
        }
        return Mono.defer(() -> {
            boolean directoryEnabled = isEnabled();
            // There are three paths. A verified snapshot is cross-checked; an absent snapshot or
            // one that fails re-verification allows the product-declared address. A broken
            // snapshot therefore never blocks a hint.
            return verifiedSnapshot()
                    .map(verified -> decideAgainstVerifiedSnapshot(
                            verified, normalizedProviderId, normalizedHint, directoryEnabled))
                    .switchIfEmpty(Mono.just(HintDecision.allowProductDeclared(
                            "没有可信中心目录快照，允许按产品声明离线核对")))
                    .onErrorResume(ex -> {
                        log.warn("读取中心目录可信快照失败，允许按产品声明离线核对 providerId={}: {}",
                                normalizedProviderId, describe(ex));
                        return Mono.just(HintDecision.allowProductDeclared("中心目录快照不可用，允许按产品声明离线核对"));
                    });
        }).subscribeOn(Schedulers.boundedElastic());
    }

    private Mono<SyncResult> runSync() {
        // The key is computed once and reused for the gate check, the success record and the
        // failure record, so all three use the same host.
        final String gateKey = backoffKey();
        // Inside the backoff window, no request is made and neither success nor failure is
        // recorded with the gate.
        if (ProviderAvailabilityGate.isShortCircuited(gateKey)) {
            log.debug("中心目录处于退避窗口内，跳过本轮同步");
            return Mono.just(SyncResult.skipped(SyncOutcome.SHORT_CIRCUITED, "中心目录处于退避窗口内"));
        }
        // The order is fetch, parse and verify, validate entries, store the snapshot, then merge
        // into the registry. body stays in scope so the exact fetched text is stored, which lets
        // later reads re-verify the same text.
        return fetchDirectoryBody()
                .flatMap(body -> parseAndVerify(body)
                        .flatMap(directory -> entryValidator.validateAll(directory.entries())
                                .flatMap(validations -> storeSnapshot(directory, body, validations)
                                        .flatMap(result -> mergeRegistry(
                                                result, validations, directory)))))
                .timeout(SYNC_TIMEOUT)
                .doOnNext(result -> {
                    // The stored path only emits UPDATED, UNCHANGED or ROLLBACK_REJECTED, so all
                    // three, rollback refusals included, reset the gate as successes.
                    if (!result.outcome().degraded()) {
                        ProviderAvailabilityGate.recordSuccess(gateKey);
                    }
                })
                .onErrorResume(error -> degraded(gateKey, error));
    }

    private Mono<String> fetchDirectoryBody() {
        // Redirects are classified in readBody. The client from createWebClient does not follow
        // redirects, so a 3xx response arrives there unchanged.
        return webClient.get()
                .uri(BuiltinCenterDirectory.directoryUri())
                .accept(MediaType.APPLICATION_JSON)
                .exchangeToMono(CenterDirectorySyncService::readBody)
                .timeout(FETCH_TIMEOUT)
                .onErrorMap(error -> error instanceof DirectorySyncFailure
                        ? error
                        : new DirectorySyncFailure("中心目录拉取失败: " + describe(error)));
    }

    private static Mono<String> readBody(ClientResponse response) {
        final HttpStatusCode status = response.statusCode();
        // The body is released before the error is emitted so that the unread response is
        // discarded and not left pending.
        if (status.is3xxRedirection()) {
            return response.releaseBody()
                    .then(Mono.error(new DirectorySyncFailure("中心目录端点返回重定向: HTTP " + status.value())));
        }
        if (!status.is2xxSuccessful()) {
            return response.releaseBody()
                    .then(Mono.error(new DirectorySyncFailure("中心目录端点不可用: HTTP " + status.value())));
        }
        // A 2xx response with no body becomes an error rather than an empty Mono. An empty
        // completion would skip both doOnNext and onErrorResume, and sync would emit nothing.
        return response.bodyToMono(String.class)
                .switchIfEmpty(Mono.error(new DirectorySyncFailure("中心目录响应为空")));
    }

    private Mono<CenterDirectory> parseAndVerify(String body) {
        // Parsing and verifier.verify run together in fromCallable on boundedElastic, so
        // exceptions from either become error signals. Later steps use the verifier's returned
        // directory.
        return Mono.fromCallable(() -> verifier.verify(parseDirectory(body)))
                .subscribeOn(Schedulers.boundedElastic());
    }

    private static CenterDirectory parseDirectory(String body) {
        // The same check guards stored raw bodies when verifySnapshot re-parses them.
        if (body == null || body.isBlank()) {
            throw new DirectorySyncFailure("中心目录响应为空");
        }

        try {
            CenterDirectory directory = JSON_MAPPER.readValue(body, CenterDirectory.class);
            // Jackson returns null for a JSON body that is just the literal null, so this case
            // gets the same empty-response failure.
            if (directory == null) {
                throw new DirectorySyncFailure("中心目录响应为空");
            }
            return directory;
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            throw new DirectorySyncFailure("中心目录响应不是合法的 center-directory-v1 文档");
        }
    }

    private Mono<SyncResult> storeSnapshot(CenterDirectory directory, String body,
                                           List<CenterDirectoryEntryValidator.EntryValidation> validations) {
        // accepted counts imported() entries, rejected counts REJECTED outcomes, and skipped is
        // the rest. For example, 5 validations with 3 imported and 1 rejected give skipped = 5 - 3
        // - 1 = 1.
        final int accepted = (int) validations.stream()
                .filter(CenterDirectoryEntryValidator.EntryValidation::imported)
                .count();
        final int rejected = (int) validations.stream()
                .filter(validation -> validation.outcome() == CenterDirectoryEntryValidator.Outcome.REJECTED)
                .count();
        final int skipped = validations.size() - accepted - rejected;
        final List<RejectedEntry> rejectedEntries = buildRejectedEntries(validations);
        // The counts and diagnostics are computed before the snapshot lookup, so rollback and
        // unchanged outcomes still report them.
        return snapshotForStore()
                .flatMap(existingSnapshot -> storeSnapshotResult(directory, body, validations,
                        existingSnapshot, accepted, rejected, skipped, rejectedEntries));
    }

    private Mono<SyncResult> storeSnapshotResult(CenterDirectory directory, String body,
                                                 List<CenterDirectoryEntryValidator.EntryValidation> validations,
                                                 StoredSnapshot existingSnapshot,
                                                 int accepted, int rejected, int skipped,
                                                 List<RejectedEntry> rejectedEntries) {
        // verifiedExisting is null when nothing is stored or when the stored resource failed
        // re-verification. In both cases the revision checks are skipped and the new directory is
        // written.
        VerifiedSnapshot verifiedExisting = existingSnapshot.verified();
        // A lower revision is refused, and the result carries the existing revision and source.
        // For example, stored 7 and fetched 6 give ROLLBACK_REJECTED with revision 7.
        if (verifiedExisting != null && directory.revision() < verifiedExisting.snapshot().getRevision()) {
            CenterDirectorySnapshot existing = verifiedExisting.snapshot();
            log.warn("中心目录 revision 未推进，拒绝回滚 revision={} currentRevision={}",
                    directory.revision(), existing.getRevision());
            return Mono.just(new SyncResult(SyncOutcome.ROLLBACK_REJECTED, existing.getRevision(),
                    existing.getSource(), accepted, rejected, skipped, "中心目录 revision 未推进，保留既有快照",
                    rejectedEntries));
        }
        // With equal revisions, identical raw text yields UNCHANGED. Any textual difference, even
        // in whitespace or key order, yields ROLLBACK_REJECTED, and the stored copy is kept.
        if (verifiedExisting != null && directory.revision() == verifiedExisting.snapshot().getRevision()) {
            CenterDirectorySnapshot existing = verifiedExisting.snapshot();
            if (Objects.equals(existing.getRawBody(), body)) {
                return Mono.just(new SyncResult(SyncOutcome.UNCHANGED, existing.getRevision(),
                        existing.getSource(), accepted, rejected, skipped, "中心目录 revision 未变化，沿用既有快照",
                        rejectedEntries));
            }
            log.warn("中心目录同一 revision 对应不同内容，拒绝覆盖 revision={}", directory.revision());
            return Mono.just(new SyncResult(SyncOutcome.ROLLBACK_REJECTED, existing.getRevision(),
                    existing.getSource(), accepted, rejected, skipped,
                    "中心目录同一 revision 内容不一致，保留既有快照", rejectedEntries));
        }

        // exists is true whenever a resource was fetched, even one that failed re-verification.
        // That resource is updated in place with its fetched metadata rather than created anew.
        final boolean exists = existingSnapshot.snapshot() != null;
        final CenterDirectorySnapshot target = exists ? existingSnapshot.snapshot() : newSnapshot();
        apply(target, directory, body);
        // A failed create or update errors out, and runSync turns it into a degraded result.
        Mono<CenterDirectorySnapshot> save = exists
                ? extensionClient.update(target)
                : extensionClient.create(target);
        return save.map(saved -> {
            log.info("中心目录快照已更新 revision={} entries={} accepted={} rejected={} skipped={}",
                    directory.revision(), validations.size(), accepted, rejected, skipped);
            // The source literal "directory" matches the value verifySnapshot requires on later
            // reads.
            return new SyncResult(SyncOutcome.UPDATED, directory.revision(), "directory",
                    accepted, rejected, skipped, "中心目录同步成功", rejectedEntries);
        });
    }

    /**
     * 将校验为 REJECTED 的目录条目转换为诊断列表，最多保留 MAX_REJECTED_ENTRY_DIAGNOSTICS 条。
     */
    private static List<RejectedEntry> buildRejectedEntries(
            List<CenterDirectoryEntryValidator.EntryValidation> validations) {
        // Keeps only REJECTED entries, in validation order, and at most the first 10.
        return validations.stream()
                .filter(validation -> validation.outcome() == CenterDirectoryEntryValidator.Outcome.REJECTED)
                .limit(MAX_REJECTED_ENTRY_DIAGNOSTICS)
                .map(validation -> new RejectedEntry(providerIdOf(validation.entry()),
                        rejectionCodeOf(validation), rejectionMessageOf(validation)))
                .toList();
    }

    private static String providerIdOf(CenterDirectoryEntry entry) {
        // A missing or unnormalizable id becomes null, so building diagnostics never fails on a
        // bad entry.
        if (entry == null || entry.providerId() == null || entry.providerId().isBlank()) {
            return null;
        }
        try {
            return ProviderId.normalize(entry.providerId());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** 优先取注册校验阶段的失败码，否则回退条目校验阶段。 */
    private static String rejectionCodeOf(CenterDirectoryEntryValidator.EntryValidation validation) {
        // The registration result's code wins over the validator's own code; if neither exists the
        // code is null.
        var result = validation.result();
        if (result != null && result.failureCode() != null) {
            return result.failureCode().name();
        }
        return validation.failureCode() == null ? null : validation.failureCode().name();
    }

    /** 返回由服务端自行定义的稳定中文消息，不回显授权中心文本。 */
    private static String rejectionMessageOf(CenterDirectoryEntryValidator.EntryValidation validation) {
        // Each message is fixed per enum code. These switch expressions have no default, so a new
        // enum constant stops compilation until a message is added here.
        var result = validation.result();
        if (result != null && result.failureCode() != null) {
            return switch (result.failureCode()) {
                case INVALID_FORMAT -> "授权中心登记信息格式不合法";
                case UNREACHABLE -> "授权中心基础地址不可达";
                case REDIRECTED -> "授权中心公开端点返回重定向";
                case MANIFEST_UNAVAILABLE -> "Provider Manifest 端点不可用";
                case MANIFEST_MISMATCH -> "Provider Manifest 与目录条目信息不一致";
            };
        }
        if (validation.failureCode() != null) {
            return switch (validation.failureCode()) {
                case INVALID_ENTRY -> "目录条目结构或身份标识不合法";
                case UNSAFE_ADDRESS -> "目录条目地址不是允许的公网 HTTPS 地址";
                case REGISTRATION_REJECTED -> "目录条目未通过授权中心核对";
            };
        }
        // Reached only when neither stage supplied a failure code.
        return "目录条目校验失败";
    }

    /** 将目录条目校验结果合并进本地注册表；无合并器、结果既非 UPDATED 也非 UNCHANGED 或合并失败时原样返回。 */
    private Mono<SyncResult> mergeRegistry(SyncResult result,
                                           List<CenterDirectoryEntryValidator.EntryValidation> validations,
                                           CenterDirectory directory) {
        // Merging runs for both UPDATED and UNCHANGED, so the registry can catch up even when the
        // snapshot is not rewritten. ROLLBACK_REJECTED never merges.
        if (registryMerger == null
                || (result.outcome() != SyncOutcome.UPDATED && result.outcome() != SyncOutcome.UNCHANGED)) {
            return Mono.just(result);
        }
        // The merge counts are only logged, and thenReturn hands back the original sync result. A
        // merge failure is logged and swallowed, so it never makes the sync degraded or records a
        // gate failure.
        return registryMerger.merge(validations, directory.revision(), Instant.now())
                .doOnNext(merged -> log.info("中心目录条目已合并进本地注册表 created={} updated={} suspended={} removed={} conflicts={} skipped={} failed={}",
                        merged.created(), merged.updated(), merged.suspended(), merged.removed(),
                        merged.conflicts(), merged.skipped(), merged.failed()))
                .thenReturn(result)
                .onErrorResume(ex -> {
                    log.warn("中心目录条目写入本地注册表失败: {}", describe(ex));
                    return Mono.just(result);
                });
    }

    private Mono<SyncResult> degraded(String gateKey, Throwable error) {
        // The gate failure is recorded before the snapshot lookup, so backoff applies even if that
        // lookup also fails.
        ProviderAvailabilityGate.recordFailure(gateKey);
        String message = describe(error);
        log.warn("中心目录同步失败，保留上一份快照: {}", message);
        // DEGRADED carries the last verified snapshot's revision and source with zero counts.
        // SEED_FALLBACK covers both no snapshot and a snapshot that fails re-verification. Both
        // count as degraded() for hint decisions.
        return verifiedSnapshot()
                .map(verified -> new SyncResult(SyncOutcome.DEGRADED, verified.snapshot().getRevision(),
                        verified.snapshot().getSource(), 0, 0, 0, message))
                .defaultIfEmpty(SyncResult.skipped(SyncOutcome.SEED_FALLBACK, "中心目录同步失败且没有本地可信快照: " + message))
                .onErrorResume(snapshotError -> Mono.just(
                        SyncResult.skipped(SyncOutcome.SEED_FALLBACK, "中心目录同步失败且没有本地可信快照: " + message)));
    }

    private Mono<CenterDirectorySnapshot> fetchSnapshot() {
        // Always reads the single resource whose name apply writes.
        return extensionClient.fetch(CenterDirectorySnapshot.class, "center-directory-last-verified");
    }

    /**
     * Re-verification runs on boundedElastic. Failures become error signals, and a missing
     * resource completes empty.
     */
    private Mono<VerifiedSnapshot> verifiedSnapshot() {
        return fetchSnapshot()
                .flatMap(snapshot -> Mono.fromCallable(() -> verifySnapshot(snapshot))
                        .subscribeOn(Schedulers.boundedElastic()));
    }

    /**
     * Unlike verifiedSnapshot, this catches a re-verification failure and keeps the raw resource,
     * so storeSnapshotResult updates it instead of failing. A missing resource gives a pair of
     * nulls.
     */
    private Mono<StoredSnapshot> snapshotForStore() {
        return fetchSnapshot()
                .flatMap(snapshot -> Mono.fromCallable(() -> {
                    try {
                        return new StoredSnapshot(snapshot, verifySnapshot(snapshot));
                    } catch (RuntimeException ex) {
                        log.warn("现有中心目录快照未通过重验，将由新的已验签目录覆盖: {}", describe(ex));
                        return new StoredSnapshot(snapshot, null);
                    }
                }).subscribeOn(Schedulers.boundedElastic()))
                .defaultIfEmpty(new StoredSnapshot(null, null));
    }

    /**
     * Checks the stored flags, source, contract version and raw body first. It then re-parses and
     * re-verifies the raw body and compares revision, generatedAt and keyId against it, so editing
     * a stored field alone fails the check.
     */
    private VerifiedSnapshot verifySnapshot(CenterDirectorySnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("中心目录快照为空");
        }
        if (!snapshot.isVerified()) {
            throw new IllegalArgumentException("中心目录快照未标记为已验签");
        }
        if (!"directory".equals(snapshot.getSource())) {
            throw new IllegalArgumentException("中心目录快照来源不受信任");
        }
        if (!"center-directory-v1".equals(snapshot.getContractVersion())) {
            throw new IllegalArgumentException("中心目录快照契约版本不受支持");
        }
        if (snapshot.getRawBody() == null || snapshot.getRawBody().isBlank()) {
            throw new IllegalArgumentException("中心目录快照缺少原始响应体");
        }

        CenterDirectory directory = verifier.verify(parseDirectory(snapshot.getRawBody()));
        // For example, a stored revision of 7 with a raw body that says 8 is rejected as
        // inconsistent.
        if (directory.revision() != snapshot.getRevision()
                || !Objects.equals(directory.generatedAt(), snapshot.getGeneratedAt())
                || !Objects.equals(directory.signature().keyId(), snapshot.getKeyId())) {
            throw new IllegalArgumentException("中心目录快照元数据与已签名响应不一致");
        }
        return new VerifiedSnapshot(snapshot, directory);
    }

    /** 将已验签本地目录与产品声明的中心地址交叉核对。 */
    private HintDecision decideAgainstVerifiedSnapshot(VerifiedSnapshot snapshot,
            String providerId, URI hintApiBaseUrl, boolean directoryEnabled) {
        // Null entries and entries whose id fails normalization (returning null) never match,
        // because the normalized providerId is not null.
        List<CenterDirectoryEntry> matches = snapshot.entries().stream()
                .filter(Objects::nonNull)
                .filter(entry -> providerId.equals(normalizeProviderId(entry.providerId())))
                .toList();
        // An unknown id is rejected only while the directory is enabled and the last sync was not
        // degraded. When no sync has run yet, lastResult is null, which counts as not degraded, so
        // the id is rejected.
        if (matches.isEmpty()) {
            if (directoryEnabled && !recentSyncDegraded()) {
                return HintDecision.rejected(HintDecisionOutcome.DIRECTORY_SNAPSHOT_AUTHORITATIVE,
                        "可信中心目录中不存在该 providerId，拒绝产品包 hint 绕过目录");
            }
            return HintDecision.allowProductDeclared(
                    directoryEnabled ? "中心目录最近同步已降级，允许未知中心按产品声明离线核对"
                            : "远程中心目录已关闭，允许未知中心按产品声明离线核对");
        }
        // Two or more entries with the same normalized id are ambiguous.
        if (matches.size() != 1) {
            return HintDecision.rejected(HintDecisionOutcome.DIRECTORY_AMBIGUOUS,
                    "可信中心目录中存在重复 providerId，拒绝产品包 hint");
        }
        CenterDirectoryEntry entry = matches.getFirst();
        // Status is checked as pending, then suspended, then anything not approved. Only APPROVED
        // reaches the address comparison.
        if (entry.status() == CenterDirectoryStatus.PENDING) {
            return HintDecision.rejected(HintDecisionOutcome.DIRECTORY_PENDING,
                    "中心目录中的该 provider 仍处于 pending 状态，拒绝产品包 hint");
        }
        if (entry.status() == CenterDirectoryStatus.SUSPENDED) {
            return HintDecision.rejected(HintDecisionOutcome.DIRECTORY_SUSPENDED,
                    "中心目录中的该 provider 已被 suspended，拒绝产品包 hint");
        }
        if (entry.status() != CenterDirectoryStatus.APPROVED) {
            return HintDecision.rejected(HintDecisionOutcome.DIRECTORY_INVALID_ENTRY,
                    "中心目录中的该 provider 状态不合法，拒绝产品包 hint");
        }
        // The entry URL is normalized the same way as the hint. A malformed entry URL counts as a
        // mismatch.
        if (!sameDirectoryApiBaseUrl(entry, hintApiBaseUrl)) {
            return HintDecision.rejected(HintDecisionOutcome.DIRECTORY_ADDRESS_MISMATCH,
                    "产品包中心地址提示与可信中心目录不一致");
        }
        // The decision records the stored snapshot's revision as evidence of the match.
        return HintDecision.allowDirectoryMatched(snapshot.snapshot().getRevision(),
                "产品包中心地址提示与可信中心目录一致，可重建遗漏的目录登记");
    }

    /** 上一轮同步是否以降级结束。 */
    private boolean recentSyncDegraded() {
        SyncResult last = lastResult.get();
        // False when no sync has emitted yet. A later SHORT_CIRCUITED or DISABLED result replaces
        // a DEGRADED one and makes this false again.
        return last != null && last.outcome().degraded();
    }

    private static boolean sameDirectoryApiBaseUrl(CenterDirectoryEntry entry, URI hintApiBaseUrl) {
        try {
            return ProviderUrl.normalizePublicHttpsBaseUrl(entry.apiBaseUrl(), "目录条目 API 地址")
                    .equals(hintApiBaseUrl);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Catches any RuntimeException, wider than providerIdOf, so one odd entry cannot fail the
     * whole hint decision.
     */
    private static String normalizeProviderId(String providerId) {
        try {
            return ProviderId.normalize(providerId);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static CenterDirectorySnapshot newSnapshot() {
        // Starts with empty metadata; apply sets the fixed name.
        CenterDirectorySnapshot snapshot = new CenterDirectorySnapshot();
        snapshot.setMetadata(new Metadata());
        return snapshot;
    }

    private static void apply(CenterDirectorySnapshot target, CenterDirectory directory, String body) {
        // Guards fetched resources that carry no metadata.
        if (target.getMetadata() == null) {
            target.setMetadata(new Metadata());
        }
        target.getMetadata().setName("center-directory-last-verified");
        target.setContractVersion(directory.contractVersion());
        target.setRevision(directory.revision());
        target.setGeneratedAt(directory.generatedAt());
        // With no signature the keyId is null. verifySnapshot later compares this field against
        // the re-verified signature's keyId.
        target.setKeyId(directory.signature() == null ? null : directory.signature().keyId());
        // The verified flag, source and contract version written here are exactly what
        // verifySnapshot checks on every read.
        target.setVerified(true);
        target.setSource("directory");
        target.setSyncedAt(Instant.now());
        // The body is stored verbatim so the unchanged-body check and re-verification use the same
        // text.
        target.setRawBody(body);
    }

    /** 读取远程中心目录开关；配置缺失或读取失败时默认保持开启。 */
    private boolean isEnabled() {
        try {
            CorePluginSetting setting = pluginCacheManager.getSyncConfig(CorePluginSetting.class);
            // A missing setting or a null flag means enabled; only an explicit false disables the
            // directory.
            if (setting == null || setting.getCenterDirectoryEnabled() == null) {
                return true;
            }
            return Boolean.TRUE.equals(setting.getCenterDirectoryEnabled());
        } catch (RuntimeException ex) {
            // A failed read is logged and treated as enabled.
            log.warn("读取远程中心目录开关失败，将回退为开启状态", ex);
            return true;
        }
    }

    private static long elapsedMillis(long startedAt) {
        // nanoTime is monotonic, so wall-clock changes do not skew the duration.
        return Duration.ofNanos(System.nanoTime() - startedAt).toMillis();
    }

    private static String describe(Throwable error) {
        // Unwraps Reactor-wrapped exceptions first. A TimeoutException gets fixed text; otherwise
        // the message is used, or the simple class name when the message is blank.
        Throwable cause = Exceptions.unwrap(error);
        if (cause instanceof TimeoutException) {
            return "中心目录同步超时";
        }
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    public enum SyncOutcome {
        UPDATED,
        UNCHANGED,
        ROLLBACK_REJECTED,
        DEGRADED,
        SEED_FALLBACK,
        DISABLED,
        SHORT_CIRCUITED;

        /**
         * Only DEGRADED and SEED_FALLBACK count. DISABLED and SHORT_CIRCUITED do not, so they
         * neither trigger a gate success nor relax unknown-id rejection.
         */
        public boolean degraded() {
            return this == DEGRADED || this == SEED_FALLBACK;
        }
    }

    /**
     * 单轮目录同步的诊断结果。
     */
    public record SyncResult(SyncOutcome outcome, long revision, String source, int accepted, int rejected,
                             int skipped, String message, List<RejectedEntry> rejectedEntries) {

        public SyncResult {
            // Null becomes an empty list, and any list is copied into an unmodifiable one.
            rejectedEntries = rejectedEntries == null ? List.of() : List.copyOf(rejectedEntries);
        }

        public SyncResult(SyncOutcome outcome, long revision, String source, int accepted, int rejected,
                           int skipped, String message) {
            this(outcome, revision, source, accepted, rejected, skipped, message, List.of());
        }

        static SyncResult skipped(SyncOutcome outcome, String message) {
            // Revision 0, a null source and zero counts mark a result produced without touching a
            // snapshot.
            return new SyncResult(outcome, 0L, null, 0, 0, 0, message);
        }
    }

    /** 单条被拒目录条目的诊断。 */
    public record RejectedEntry(String providerId, String failureCode, String message) {}

    /** 中心地址提示的本地离线判定结果。 */
    public record HintDecision(HintDecisionOutcome outcome, Long directoryRevision, String message) {

        /** 判定是否允许继续公开验签流程。 */
        public boolean allowed() {
            // Only these two outcomes permit continuing; every other outcome is a rejection.
            return outcome == HintDecisionOutcome.PRODUCT_DECLARED_ALLOWED
                    || outcome == HintDecisionOutcome.DIRECTORY_MATCHED_ALLOWED;
        }

        /** 判定结果是否来自本地可信目录匹配。 */
        public boolean directoryBacked() {
            return outcome == HintDecisionOutcome.DIRECTORY_MATCHED_ALLOWED;
        }

        static HintDecision allowProductDeclared(String message) {
            return new HintDecision(HintDecisionOutcome.PRODUCT_DECLARED_ALLOWED, null, message);
        }

        static HintDecision allowDirectoryMatched(long revision, String message) {
            return new HintDecision(HintDecisionOutcome.DIRECTORY_MATCHED_ALLOWED, revision, message);
        }

        static HintDecision rejected(HintDecisionOutcome outcome, String message) {
            return new HintDecision(outcome, null, message);
        }
    }

    /** 产品包中心地址提示的离线判定结果枚举。 */
    public enum HintDecisionOutcome {
        /** 本地可信目录缺位、不可用、已关闭或最近同步降级，允许按产品声明离线核对。 */
        PRODUCT_DECLARED_ALLOWED,
        /** 与可信中心目录一致的 approved 条目，允许继续。 */
        DIRECTORY_MATCHED_ALLOWED,
        /** 本地可信目录权威拒绝未知 providerId。 */
        DIRECTORY_SNAPSHOT_AUTHORITATIVE,
        /** 目录地址与产品声明中心地址不一致。 */
        DIRECTORY_ADDRESS_MISMATCH,
        /** 目录条目为 pending。 */
        DIRECTORY_PENDING,
        /** 目录条目为 suspended，必须拒绝。 */
        DIRECTORY_SUSPENDED,
        /** 可信目录中存在重复 providerId 条目。 */
        DIRECTORY_AMBIGUOUS,
        /** 可信目录条目状态不合法。 */
        DIRECTORY_INVALID_ENTRY,
        /** 产品声明的 providerId 或中心地址不合法。 */
        INVALID_HINT
    }

    /**
     * entries come from the re-verified directory, not from fields on the stored resource.
     */
    private record VerifiedSnapshot(CenterDirectorySnapshot snapshot, CenterDirectory directory) {
        private List<CenterDirectoryEntry> entries() {
            return directory.entries();
        }
    }

    /**
     * snapshot may be non-null while verified is null when the stored resource failed
     * re-verification.
     */
    private record StoredSnapshot(CenterDirectorySnapshot snapshot, VerifiedSnapshot verified) {}

    /**
     * Lets fetchDirectoryBody tell its own failures apart so it does not wrap them twice.
     */
    private static final class DirectorySyncFailure extends RuntimeException {
        private DirectorySyncFailure(String message) {
            super(message);
        }
    }

    public static WebClient createWebClient() {
        // Not following redirects lets readBody report a 3xx. The response timeout equals
        // FETCH_TIMEOUT, and connecting is capped at 5000 ms.
        HttpClient httpClient = HttpClient.create()
                .followRedirect(false)
                .responseTimeout(FETCH_TIMEOUT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS);
        return WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(MAX_RESPONSE_BYTES))
                .defaultHeader(HttpHeaders.CACHE_CONTROL, "no-cache")
                .build();
    }
}
