/*
 * Serves the admin operations on stored AuthorizationCenter resources: listing them as views,
 * running an explicit verification, and changing the local enabled, trusted and ignored flags.
 * Each mutating call first resolves the operator name. It then normalizes the resource name,
 * fetches the center, changes it and writes it back through the extension client. The whole
 * fetch-modify-update chain is retried on errors other than AuthorizationCenterException, so a
 * retry works on a freshly read copy. After a successful write, the provider's remote-client,
 * runtime and availability caches are reset, and every action leaves an audit log line with its
 * duration. Verification results live only in an in-memory map keyed by provider id, so they do
 * not survive a restart.
 */
package site.melvitro.core.provider;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.core.auth.ProviderRuntimeCacheRegistry;
import site.melvitro.core.store.client.MarketplaceRemoteClient;
import site.melvitro.core.token.TokenManager;
import site.melvitro.core.util.CommonUtils;

/**
 * 授权中心管理服务，统一处理目录查询、显式核对、本地开关、信任与忽略状态。
 */
@Slf4j
@Service
public class AuthorizationCenterService {

    /**
     * 乐观锁冲突后的显式重试策略；核对失败等业务错误必须立即传递。
     */
    private static final Retry OPTIMISTIC_RETRY = Retry.max(3)
            .filter(error -> !(error instanceof AuthorizationCenterException));

    /**
     * Operator name written to audit lines when no current user name can be resolved or resolving
     * it fails.
     */
    private static final String ANONYMOUS_OPERATOR = "anonymous";

    /**
     * Action labels written to the action= field of audit log lines.
     */
    private static final String ACTION_VERIFY = "verify";
    private static final String ACTION_ENABLE = "enable";
    private static final String ACTION_DISABLE = "disable";
    private static final String ACTION_TRUST = "trust";
    private static final String ACTION_IGNORE = "ignore";

    /**
     * Reads, lists and updates AuthorizationCenter resources. Failed updates that are not
     * AuthorizationCenterException are retried by OPTIMISTIC_RETRY in the admin flows.
     */
    private final ReactiveExtensionClient extensionClient;

    /**
     * Performs the check of a candidate. Its result is only displayed by verify but acts as a hard
     * gate in trust.
     */
    private final ProviderRegistrationValidator registrationValidator;

    /**
     * Read-only here: it supplies token presence per provider and the active provider id, which
     * feed the binding part of each view.
     */
    private final TokenManager tokenManager;

    /**
     * Only used to drop a provider's cached remote client after a state change.
     */
    private final MarketplaceRemoteClient remoteClient;

    /**
     * 保存最近一次显式核对的结果，仅用于管理端展示。
     */
    private final ConcurrentMap<String, AuthorizationCenterVerification> lastVerifications =
            new ConcurrentHashMap<>();

    public AuthorizationCenterService(ReactiveExtensionClient extensionClient,
                                      ProviderRegistrationValidator registrationValidator,
                                      TokenManager tokenManager,
                                      MarketplaceRemoteClient remoteClient) {
        this.extensionClient = extensionClient;
        this.registrationValidator = registrationValidator;
        this.tokenManager = tokenManager;
        this.remoteClient = remoteClient;
    }

    /**
     * 查询全部授权中心及其当前运行态。
     */
    public Mono<List<AuthorizationCenterView>> list() {
        // Collects every center first, then builds the views on boundedElastic so the per-center
        // token-manager reads in toViews run off the calling thread.
        return listCenters().collectList()
                .flatMap(centers -> Mono.fromCallable(() -> toViews(centers))
                        .subscribeOn(Schedulers.boundedElastic()));
    }

    /**
     * 对既有授权中心执行显式核对；该操作只验证与展示，不隐式启用或信任中心。
     */
    public Mono<AuthorizationCenterVerification> verify(String name,
                                                        AuthorizationCenterVerifyRequest request) {
        // A null or blank name fails with INVALID_REQUEST and an unknown name with NOT_FOUND, both
        // before any check runs. A failed check is not an error: its result is recorded and
        // returned either way, and only the audit line differs.
        return currentOperator()
                .flatMap(operator -> Mono.fromCallable(() -> requireName(name))
                        .flatMap(this::fetchCenter)
                        .flatMap(center -> {
                            // Taken after the fetch, so durationMs covers building the provider
                            // and running the check, not the lookup.
                            long startedAt = System.nanoTime();
                            // Building the provider parses the stored URLs; a malformed one
                            // becomes INVALID_REQUEST through toProvider.
                            AuthorizationProvider provider = providerOf(center);
                            String providerId = provider.providerId();
                            // A null request and a null flag both mean weak verification is off,
                            // because verificationOutcome treats only Boolean.TRUE as true.
                            return verificationOutcome(toCandidate(provider), request == null
                                            ? null : request.allowWeakVerification())
                                    .map(outcome -> {
                                        // Stored before auditing so the next list or view shows
                                        // this result, whether it passed or failed.
                                        recordVerification(providerId, outcome.verification());
                                        // Decides on the validator's passed flag instead of the
                                        // verification's outcome, which is nullable.
                                        if (outcome.passed()) {
                                            auditSuccess(ACTION_VERIFY, providerId, operator, startedAt);
                                        } else {
                                            auditFailure(ACTION_VERIFY, providerId, operator, startedAt,
                                                    outcome.verification().failureCode());
                                        }
                                        return outcome.verification();
                                    });
                        }));
    }

    /**
     * 设置本地启用偏好。
     */
    public Mono<AuthorizationCenterView> setEnabled(String name, boolean enabled) {
        // Chosen once so the success and failure audit lines both carry enable or disable.
        String action = enabled ? ACTION_ENABLE : ACTION_DISABLE;
        return currentOperator()
                .flatMap(operator -> Mono.defer(() -> Mono.fromCallable(() -> requireName(name))
                        .flatMap(this::fetchCenter)
                        .flatMap(center -> {
                            long startedAt = System.nanoTime();
                            String providerId = providerIdOf(center);
                            // The flag is set only when the update is subscribed, right before the
                            // write.
                            return Mono.defer(() -> {
                                        center.setEnabled(enabled);
                                        return extensionClient.update(center);
                                    })
                                    .doOnSuccess(updated -> {
                                        // Caches are reset only after the write succeeds, so a
                                        // failed write leaves runtime state alone. The doOnError
                                        // below audits every failed attempt, so one call can log
                                        // several FAILED lines before a retry succeeds.
                                        invalidateProvider(providerId);
                                        auditSuccess(action, providerId, operator, startedAt);
                                    })
                                    .doOnError(error -> auditFailure(action, providerId, operator,
                                            startedAt, error));
                        }))
                        .retryWhen(OPTIMISTIC_RETRY)
                        .flatMap(this::viewOf));
    }

    /**
     * 将授权中心标记为已信任并启用。标记前必须通过 Provider 校验。
     */
    public Mono<AuthorizationCenterView> trust(String name) {
        // Trusting needs a strict pass: weak verification is never allowed here. Any outcome other
        // than VERIFIED fails the call with VERIFICATION_FAILED, carrying the validator's message
        // and suggestion.
        return currentOperator()
                .flatMap(operator -> Mono.defer(() -> Mono.fromCallable(() -> requireName(name))
                        .flatMap(this::fetchCenter)
                        .flatMap(center -> {
                            long startedAt = System.nanoTime();
                            String providerId = providerIdOf(center);
                            // An already trusted, non-ignored center is returned unchanged,
                            // including its enabled flag, with no check, audit line or cache
                            // reset. A trusted but ignored center goes through verification again.
                            if (center.trusted() && !center.ignored()) {
                                return Mono.just(center);
                            }
                            AuthorizationProvider provider = providerOf(center);
                            // false forces strict verification; no request flag can weaken it.
                            return verificationOutcome(toCandidate(provider), false)
                                    .flatMap(outcome -> {
                                        AuthorizationCenterVerification verification =
                                                outcome.verification();
                                        recordVerification(providerId, verification);
                                        // Compares against VERIFIED, so a null outcome also counts
                                        // as a failure.
                                        if (verification.outcome()
                                                != ProviderRegistrationValidator.Outcome.VERIFIED) {
                                            auditFailure(ACTION_TRUST, providerId, operator,
                                                    startedAt, verification.failureCode());
                                            // OPTIMISTIC_RETRY excludes
                                            // AuthorizationCenterException, so a failed
                                            // verification ends the call at once instead of
                                            // checking the remote again.
                                            return Mono.error(new AuthorizationCenterException(
                                                    AuthorizationCenterException.Code
                                                            .VERIFICATION_FAILED,
                                                    verification.message(),
                                                    verification.suggestion()));
                                        }
                                        // Trust, un-ignore and enable are written together in one
                                        // update, so no in-between state is stored.
                                        center.setTrustLevel("trusted");
                                        center.setIgnored(false);
                                        center.setEnabled(true);
                                        return extensionClient.update(center)
                                                .doOnSuccess(updated -> {
                                                    invalidateProvider(providerId);
                                                    auditSuccess(ACTION_TRUST, providerId, operator,
                                                            startedAt);
                                                })
                                                .doOnError(error -> auditFailure(ACTION_TRUST,
                                                        providerId, operator, startedAt, error));
                                    });
                        }))
                        .retryWhen(OPTIMISTIC_RETRY)
                        .flatMap(this::viewOf));
    }

    /**
     * 将未信任授权中心标记为已忽略并停用；已信任中心不能忽略。
     */
    public Mono<AuthorizationCenterView> ignore(String name) {
        // Only untrusted centers can be ignored. Ignoring also disables the center, so this call
        // never leaves an ignored center enabled.
        return currentOperator()
                .flatMap(operator -> Mono.defer(() -> Mono.fromCallable(() -> requireName(name))
                        .flatMap(this::fetchCenter)
                        .flatMap(center -> {
                            // Thrown inside the flatMap, this becomes an error signal. It is not
                            // retried and gets no audit line, because doOnError sits only on the
                            // inner update.
                            if (center.trusted()) {
                                throw new AuthorizationCenterException(
                                        AuthorizationCenterException.Code.INVALID_REQUEST,
                                        "已信任的授权中心不能忽略",
                                        "请先停用该中心，或仅对「已发现」中心执行忽略");
                            }
                            long startedAt = System.nanoTime();
                            String providerId = providerIdOf(center);
                            // Same deferred write, cache reset and per-attempt audit as in
                            // setEnabled.
                            return Mono.defer(() -> {
                                        center.setIgnored(true);
                                        center.setEnabled(false);
                                        return extensionClient.update(center);
                                    })
                                    .doOnSuccess(updated -> {
                                        invalidateProvider(providerId);
                                        auditSuccess(ACTION_IGNORE, providerId, operator, startedAt);
                                    })
                                    .doOnError(error -> auditFailure(ACTION_IGNORE, providerId,
                                            operator, startedAt, error));
                        }))
                        .retryWhen(OPTIMISTIC_RETRY)
                        .flatMap(this::viewOf));
    }

    /**
     * Lists every stored center with no filter or ordering; callers do their own filtering and
     * de-duplication.
     */
    private Flux<AuthorizationCenter> listCenters() {
        return extensionClient.listAll(AuthorizationCenter.class, ListOptions.builder().build(),
                Sort.unsorted());
    }

    /**
     * Skips null entries, centers without a provider id and those whose resolved source is
     * builtin, then keeps the first center seen per provider id. With two centers sharing id a.b,
     * only the earlier one in list order yields a view, and since the list is unsorted that
     * depends on the store's order.
     */
    private List<AuthorizationCenterView> toViews(List<AuthorizationCenter> centers) {
        // Read once per list, so every view compares against the same active provider.
        String activeProviderId = activeProviderId();
        List<AuthorizationCenterView> views = new ArrayList<>();
        Set<String> registeredProviderIds = new HashSet<>();
        for (AuthorizationCenter center : centers) {
            if (center == null || center.getProviderId() == null
                    || center.getProviderId().isBlank()
                    || "builtin".equalsIgnoreCase(center.resolvedSource())) {
                continue;
            }
            if (registeredProviderIds.add(center.getProviderId())) {
                views.add(toView(center, activeProviderId));
            }
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(views);
    }

    private AuthorizationCenterView toView(AuthorizationCenter center, String activeProviderId) {
        String providerId = center.getProviderId();
        // The enabled column is true unless the stored flag is explicitly FALSE, so a null flag
        // shows as enabled; the last verification is looked up by the raw stored provider id.
        return new AuthorizationCenterView(
                nameOf(center),
                providerId,
                center.getIssuer(),
                center.getDisplayName(),
                center.getApiBaseUrl(),
                center.getWebBaseUrl(),
                capabilitiesOf(center),
                !Boolean.FALSE.equals(center.getEnabled()),
                false,
                center.resolvedSource(),
                center.resolvedTrustLevel(),
                center.getDirectoryRevision(),
                center.getSyncedAt(),
                center.ignored(),
                lastVerifications.get(providerId),
                bindingOf(providerId, activeProviderId));
    }

    /**
     * Rebuilds one view after a write, reading the active provider again, and is offloaded like
     * list because of the token-manager calls.
     */
    private Mono<AuthorizationCenterView> viewOf(AuthorizationCenter center) {
        return Mono.fromCallable(() -> toView(center, activeProviderId()))
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * The binding is two booleans: whether a non-blank token is stored for the provider, and
     * whether it equals the active provider id.
     */
    private AuthorizationCenterBinding bindingOf(String providerId, String activeProviderId) {
        return new AuthorizationCenterBinding(isTokenBound(providerId),
                providerId.equals(activeProviderId));
    }

    /**
     * Any runtime failure while reading the token counts as not bound; only the exception type is
     * logged, at debug level.
     */
    private boolean isTokenBound(String providerId) {
        try {
            String token = tokenManager.getToken(providerId);
            return token != null && !token.isBlank();
        } catch (RuntimeException error) {
            log.debug("读取授权中心绑定状态失败 providerId={}: {}", providerId,
                    error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Falls back to site.melvitro.auth when no active id is set or reading or normalizing it throws.
     * Otherwise the id is normalized before views compare it with provider ids.
     */
    private String activeProviderId() {
        try {
            String providerId = tokenManager.getActiveProviderId();
            return providerId == null || providerId.isBlank()
                    ? "site.melvitro.auth"
                    : ProviderId.normalize(providerId);
        } catch (RuntimeException error) {
            log.debug("读取当前授权中心失败，回退历史默认路由: {}", error.getClass().getSimpleName());
            return "site.melvitro.auth";
        }
    }

    /**
     * 执行目录 Provider 的显式校验，并映射为管理端可展示的结果。
     *
     * @param candidate           待校验的授权中心候选
     * @param allowWeakVerification 是否允许当前缺失 Manifest 的弱校验通过
     * @return 校验展示结果与是否通过的布尔标识
     */
    private Mono<VerificationOutcome> verificationOutcome(
            ProviderRegistrationValidator.Candidate candidate,
            Boolean allowWeakVerification) {
        // Only Boolean.TRUE enables weak verification. The pass decision comes from the validator
        // result itself, kept beside the display form.
        return registrationValidator.validate(candidate, Boolean.TRUE.equals(allowWeakVerification))
                .map(result -> new VerificationOutcome(AuthorizationCenterVerification.from(result),
                        result.passed()));
    }

    /**
     * 将指定 Provider 对应的授权中心标记为已信任并启用，同时清理相关缓存；失败时静默结束。
     *
     * @param providerId Provider 稳定标识
     * @return 标记完成信号
     */
    public Mono<Void> markTrusted(String providerId) {
        // Every non-success path completes empty without error: an id that fails normalization, no
        // matching center, an already trusted non-ignored center, or a failed update. Callers
        // therefore get the same signal for a no-op as for a change.
        final String normalized;
        try {
            normalized = ProviderId.normalize(providerId);
        } catch (RuntimeException error) {
            return Mono.empty();
        }
        // Matches stored provider ids exactly against the normalized id and takes the first match.
        // Unlike the admin flows, there is no retry here.
        return listCenters()
                .filter(center -> center != null && normalized.equals(center.getProviderId()))
                .next()
                .flatMap(center -> {
                    if (center.trusted() && !center.ignored()) {
                        return Mono.empty();
                    }
                    long startedAt = System.nanoTime();
                    center.setTrustLevel("trusted");
                    center.setIgnored(false);
                    center.setEnabled(true);
                    return extensionClient.update(center)
                            .doOnNext(updated -> {
                                invalidateProvider(normalized);
                                log.info("authorization-center audit action=trust providerId={} "
                                                + "result=SUCCESS source={} durationMs={}",
                                        normalized, updated.resolvedSource(),
                                        elapsedMillis(startedAt));
                            })
                            .onErrorResume(error -> {
                                // The failure is logged by exception type only and then swallowed,
                                // so the returned Mono still completes normally.
                                log.warn("升级授权中心信任级别失败 providerId={}: {}", normalized,
                                        error.getClass().getSimpleName());
                                return Mono.empty();
                            })
                            .then();
                });
    }

    /**
     * URI.create throws IllegalArgumentException on a malformed URL. That, and any
     * IllegalArgumentException from the provider constructor, becomes INVALID_REQUEST with the
     * original message when it has one. Null URLs stay null.
     */
    private AuthorizationProvider toProvider(String providerId, String issuer, String displayName,
                                             String apiBaseUrl, String webBaseUrl,
                                             List<String> capabilities) {
        try {
            return new AuthorizationProvider(
                    providerId,
                    issuer,
                    displayName,
                    apiBaseUrl == null ? null : URI.create(apiBaseUrl),
                    webBaseUrl == null ? null : URI.create(webBaseUrl),
                    new LinkedHashSet<>(cleanCapabilities(capabilities)));
        } catch (IllegalArgumentException error) {
            throw invalid(messageOf(error, "授权中心信息格式不正确"));
        }
    }

    private AuthorizationProvider providerOf(AuthorizationCenter center) {
        return toProvider(center.getProviderId(), center.getIssuer(), center.getDisplayName(),
                center.getApiBaseUrl(), center.getWebBaseUrl(), center.getCapabilities());
    }

    /**
     * Turns the provider back into plain strings for the validator. The capability set becomes an
     * immutable list in its insertion order.
     */
    private ProviderRegistrationValidator.Candidate toCandidate(AuthorizationProvider provider) {
        return new ProviderRegistrationValidator.Candidate(
                provider.providerId(),
                provider.issuer(),
                provider.displayName(),
                provider.apiBaseUrl().toString(),
                provider.webBaseUrl().toString(),
                List.copyOf(provider.capabilities()));
    }

    /**
     * Drops null and blank entries, trims the rest and removes duplicates after trimming, keeping
     * first-seen order. For example, [" read ", "read", "", null, "write"] becomes ["read",
     * "write"].
     */
    private List<String> cleanCapabilities(List<String> capabilities) {
        if (capabilities == null) {
            return List.of();
        }
        LinkedHashSet<String> cleaned = new LinkedHashSet<>();
        for (String capability : capabilities) {
            if (capability != null && !capability.isBlank()) {
                cleaned.add(capability.trim());
            }
        }
        return List.copyOf(cleaned);
    }

    /**
     * Capabilities are shown exactly as stored, without the cleaning used on the verification
     * path.
     */
    private List<String> capabilitiesOf(AuthorizationCenter center) {
        return center.getCapabilities() == null ? List.of() : List.copyOf(center.getCapabilities());
    }

    /**
     * An absent resource becomes NOT_FOUND, which OPTIMISTIC_RETRY does not retry.
     */
    private Mono<AuthorizationCenter> fetchCenter(String name) {
        return extensionClient.fetch(AuthorizationCenter.class, name)
                .switchIfEmpty(Mono.error(new AuthorizationCenterException(
                        AuthorizationCenterException.Code.NOT_FOUND,
                        "授权中心 " + name + " 未找到",
                        "请先刷新授权中心列表，确认该中心已被发现后重试")));
    }

    /**
     * Resource names are trimmed and lowercased with Locale.ROOT, so " Foo " fetches foo. Because
     * callers run this inside fromCallable, the thrown INVALID_REQUEST arrives as an error signal.
     */
    private String requireName(String name) {
        if (name == null || name.isBlank()) {
            throw invalid("授权中心资源名不能为空");
        }
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A missing or blank id fails with INVALID_REQUEST. The normalized form is what cache resets
     * and audit lines use in setEnabled, trust and ignore.
     */
    private String providerIdOf(AuthorizationCenter center) {
        if (center == null || center.getProviderId() == null || center.getProviderId().isBlank()) {
            throw invalid("授权中心缺少 providerId");
        }
        return normalizedProviderId(center.getProviderId());
    }

    /**
     * Only IllegalArgumentException is mapped to INVALID_REQUEST; any other exception from
     * normalize passes through unchanged.
     */
    private String normalizedProviderId(String providerId) {
        try {
            return ProviderId.normalize(providerId);
        } catch (IllegalArgumentException error) {
            throw invalid(messageOf(error, "providerId 必须是稳定的反向域名格式"));
        }
    }

    private String nameOf(AuthorizationCenter center) {
        return center.getMetadata() == null ? null : center.getMetadata().getName();
    }

    /**
     * A null id or verification is ignored; otherwise the new result replaces the previous one for
     * that provider.
     */
    private void recordVerification(String providerId, AuthorizationCenterVerification verification) {
        if (providerId == null || verification == null) {
            return;
        }
        lastVerifications.put(providerId, verification);
    }

    /**
     * Each of the three resets is wrapped on its own, so a failure in one is logged and the others
     * still run. None of them can fail the caller's operation.
     */
    private void invalidateProvider(String providerId) {
        try {
            remoteClient.invalidateProvider(providerId);
        } catch (RuntimeException error) {
            log.warn("清理授权中心远程客户端缓存失败 providerId={}: {}", providerId,
                    error.getClass().getSimpleName());
        }
        try {
            ProviderRuntimeCacheRegistry.invalidateProvider(providerId);
        } catch (RuntimeException error) {
            log.warn("清理授权运行时缓存失败 providerId={}: {}", providerId,
                    error.getClass().getSimpleName());
        }
        try {
            ProviderAvailabilityGate.reset(providerId);
        } catch (RuntimeException error) {
            log.warn("复位授权中心可用性退避状态失败 providerId={}: {}", providerId,
                    error.getClass().getSimpleName());
        }
    }

    /**
     * A blank name, an empty result and an error all resolve to anonymous, so this never errors or
     * completes empty.
     */
    private Mono<String> currentOperator() {
        return CommonUtils.getCurrentUserName()
                .filter(name -> name != null && !name.isBlank())
                .defaultIfEmpty(ANONYMOUS_OPERATOR)
                .onErrorReturn(ANONYMOUS_OPERATOR);
    }

    private AuthorizationCenterException invalid(String message) {
        return new AuthorizationCenterException(AuthorizationCenterException.Code.INVALID_REQUEST,
                message);
    }

    /**
     * A null error, a null message and a blank message all fall back to the given text.
     */
    private String messageOf(Throwable error, String fallback) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.isBlank() ? fallback : message;
    }

    private void auditSuccess(String action, String providerId, String operator, long startedAt) {
        log.info("authorization-center audit action={} providerId={} operator={} result=SUCCESS durationMs={}",
                action, providerId, operator, elapsedMillis(startedAt));
    }

    /**
     * errorCode is read from the unwrapped exception, so a Reactor-wrapped
     * AuthorizationCenterException still reports its code. errorType is the simple name of the
     * root cause.
     */
    private void auditFailure(String action, String providerId, String operator, long startedAt,
                              Throwable error) {
        Throwable root = rootCause(error);
        log.warn("authorization-center audit action={} providerId={} operator={} result=FAILED durationMs={} errorCode={} errorType={}",
                action, providerId, operator, elapsedMillis(startedAt), errorCodeOf(error),
                root == null ? "null" : root.getClass().getSimpleName());
    }

    /**
     * Overload for validator failures, which carry a FailureCode rather than an exception; a null
     * code logs UNKNOWN.
     */
    private void auditFailure(String action, String providerId, String operator, long startedAt,
                              ProviderRegistrationValidator.FailureCode failureCode) {
        log.warn("authorization-center audit action={} providerId={} operator={} result=FAILED durationMs={} errorCode={}",
                action, providerId, operator, elapsedMillis(startedAt),
                failureCode == null ? "UNKNOWN" : failureCode.name());
    }

    /**
     * Uses the difference of two nanoTime readings. toMillis truncates, so 2,500,000 ns logs as 2.
     */
    private long elapsedMillis(long startedAt) {
        return Duration.ofNanos(System.nanoTime() - startedAt).toMillis();
    }

    private String errorCodeOf(Throwable error) {
        Throwable unwrapped = Exceptions.unwrap(error);
        return unwrapped instanceof AuthorizationCenterException exception
                ? exception.getCode().name()
                : "UNEXPECTED";
    }

    /**
     * Follows getCause at most 16 steps and stops at a self-referencing cause, so even a cyclic
     * chain ends. For A caused by B caused by C, it returns C.
     */
    private Throwable rootCause(Throwable error) {
        Throwable current = error;
        int depth = 0;
        while (current != null && current.getCause() != null
                && current.getCause() != current && depth++ < 16) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * 保存校验展示信息与业务是否通过的布尔标识，避免从可空的展示枚举反推执行结论。
     */
    private record VerificationOutcome(AuthorizationCenterVerification verification,
                                       boolean passed) {
    }
}
