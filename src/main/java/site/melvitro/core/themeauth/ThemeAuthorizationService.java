/*
 * Decides whether the site's active theme, or a named theme, may be used by reading the theme
 * extension, checking its authorization declaration and, for declared themes, mapping a probe from
 * the plugin authorization manager into a state. inspectActiveTheme reads the activated theme name
 * and hands it to inspectTheme, which answers from a per-theme timed cache or calls resolveState
 * and stores the result. Any failure while reading or resolving yields a degraded state that still
 * allows use. The whole cache is cleared whenever the provider runtime registry signals a change,
 * and invalidate clears one theme or all of them.
 */
package site.melvitro.core.themeauth;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.util.StrUtil;

import jakarta.annotation.PostConstruct;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.SystemInfoGetter;
import run.halo.app.infra.model.License;

import site.melvitro.core.auth.AuthProbeOutcome;
import site.melvitro.core.auth.AuthProbeResult;
import site.melvitro.core.auth.PluginAuthManager;
import site.melvitro.core.auth.ProviderRuntimeCacheInvalidator;
import site.melvitro.core.auth.ProviderRuntimeCacheRegistry;
import site.melvitro.core.auth.expiry.AuthorizationExpiryResolver;
import site.melvitro.core.provider.InstalledProductIdentityResolver;

/**
 * active theme authorization decision service.
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ThemeAuthorizationService implements ProviderRuntimeCacheInvalidator {

    /** authorization probe cache TTL. */
    static final Duration STATE_CACHE_TTL = Duration.ofSeconds(60);

    private final ReactiveExtensionClient reactiveExtensionClient;

    private final SystemInfoGetter systemInfoGetter;

    private final PluginAuthManager pluginAuthManager;

    private final ExternalUrlSupplier externalUrlSupplier;

    private final AuthorizationExpiryResolver expiryResolver;

    /**
     * Initialised in place, so the Lombok-generated constructor does not take it as an argument
     * and it is not injected.
     */
    private final InstalledProductIdentityResolver identityResolver = new InstalledProductIdentityResolver();

    /** per-theme authorization judgment cache; probe result expires by TTL. */
    private final TimedCache<String, ThemeAuthorizationState> stateCache =
            CacheUtil.newTimedCache(STATE_CACHE_TTL.toMillis());

    /**
     * Runs once after injection, so the registry only ever holds a fully built instance and
     * provider changes reach invalidateProviderRuntimeCache.
     */
    @PostConstruct
    void registerProviderCacheInvalidation() {
        ProviderRuntimeCacheRegistry.registerInvalidator(this);
    }

    /**
     * provider runtime cache invalidation: clear all theme authorization judgment caches , ensure new provider configuration immediately takes effect.
     */
    @Override
    public void invalidateProviderRuntimeCache(String providerId) {
        // The size is read before clearing so the debug line can report how many entries were
        // dropped. Every provider id clears every theme because cache keys are theme names and
        // carry no provider.
        int size = stateCache.size();
        stateCache.clear();
        if (size > 0) {
            log.debug("授权中心变更，已清理主题授权判定缓存: providerId={}, count={}",
                    StrUtil.isBlank(providerId) ? "*" : providerId, size);
        }
    }

    /**
     * judge authorization status of currently activated active theme.
     * read failure fail-open: avoid authorization checking failure leading to site being unusable.
     */
    public Mono<ThemeAuthorizationState> inspectActiveTheme() {
        return systemInfoGetter.get()
                .flatMap(systemInfo -> {
                    String themeName = systemInfo.getActivatedThemeName();
                    // A blank activated name means no theme is active, which is reported as
                    // NOT_PROTECTED and therefore allowed.
                    if (StrUtil.isBlank(themeName)) {
                        return Mono.just(unactivatedThemeState());
                    }
                    return inspectTheme(themeName);
                })
                .onErrorResume(error -> {
                    log.error("读取站点激活主题失败，本次按放行处理（拦截器故障不得导致站点不可用）", error);
                    return Mono.just(ThemeAuthorizationState.degraded(
                            ProtectedThemeIdentity.unknown(),
                            "无法读取站点激活主题"));
                });
    }

    /** judge authorization status of given theme; results are cached per theme name. */
    public Mono<ThemeAuthorizationState> inspectTheme(String themeName) {
        // Same result as a blank active theme, so both entry points agree on the case where there
        // is no name.
        if (StrUtil.isBlank(themeName)) {
            return Mono.just(unactivatedThemeState());
        }
        // Passing false leaves the entry's access time unchanged, so reads do not extend it and an
        // entry lives at most 60 seconds after it was stored.
        ThemeAuthorizationState cached = stateCache.get(themeName, false);
        if (cached != null) {
            return Mono.just(cached);
        }
        // The put runs in doOnNext before onErrorResume, so only real judgments are cached,
        // including NOT_PROTECTED for a missing theme. Degraded fallbacks are never stored, and
        // the next request probes again.
        return resolveState(themeName)
                .doOnNext(state -> stateCache.put(themeName, state, STATE_CACHE_TTL.toMillis()))
                .onErrorResume(error -> {
                    log.error("主题【{}】授权状态判定失败，本次按放行处理（拦截器故障不得导致站点不可用）",
                            themeName, error);
                    return Mono.just(ThemeAuthorizationState.degraded(
                            ProtectedThemeIdentity.unknown(themeName),
                            "授权状态判定失败"));
                });
    }

    /**
     * All identity fields are null because no theme is known. The current domain is still filled
     * in for display.
     */
    private ThemeAuthorizationState unactivatedThemeState() {
        return ThemeAuthorizationState.of(
                ProtectedThemeIdentity.unprotected(null, null, null),
                ThemeAuthorizationStatus.NOT_PROTECTED, null, null, null, null, currentDomain());
    }

    /** clear given theme authorization judgment cache (all when blank), handle next request through re-probe . */
    public void invalidate(String themeName) {
        // A blank name clears every cached theme. Otherwise only that key is dropped and other
        // themes keep their cached judgment.
        if (StrUtil.isBlank(themeName)) {
            stateCache.clear();
        } else {
            stateCache.remove(themeName);
        }
    }

    private Mono<ThemeAuthorizationState> resolveState(String themeName) {
        // The checks run in a fixed order. A theme without a declaration is NOT_PROTECTED. A
        // declared but incomplete one becomes INVALID_CERTIFICATE with ANNOTATION_INCOMPLETE. Only
        // a complete declaration is probed, with the theme name and version, and the version may
        // be null.
        return reactiveExtensionClient.fetch(Theme.class, themeName)
                .flatMap(theme -> {
                    ProtectedThemeIdentity identity = identityOf(theme);
                    if (!identity.protectedTheme()) {
                        return Mono.just(ThemeAuthorizationState.of(identity,
                                ThemeAuthorizationStatus.NOT_PROTECTED, null, null, null, null, currentDomain()));
                    }
                    if (!identity.declarationComplete()) {
                        return Mono.just(ThemeAuthorizationState.of(identity,
                                ThemeAuthorizationStatus.INVALID_CERTIFICATE,
                                "ANNOTATION_INCOMPLETE", identity.declarationProblem(),
                                null, null, currentDomain()));
                    }
                    return pluginAuthManager.probeAuthAsync(themeName, identity.version())
                            .map(probe -> fromProbe(identity, probe));
                })
                .switchIfEmpty(Mono.fromSupplier(() -> {
                    log.warn("激活主题【{}】不在扩展存储中，跳过授权拦截", themeName);
                    return ThemeAuthorizationState.of(
                            ProtectedThemeIdentity.unprotected(themeName, themeName, null),
                            ThemeAuthorizationStatus.NOT_PROTECTED, null, null, null, null, currentDomain());
                }));
    }

    private ProtectedThemeIdentity identityOf(Theme theme) {
        Theme.ThemeSpec spec = theme.getSpec();
        // A missing spec or metadata is tolerated. The name becomes null, the display name falls
        // back to the name, and a blank version becomes null.
        String themeName = theme.getMetadata() == null ? null : theme.getMetadata().getName();
        String displayName = spec == null || StrUtil.isBlank(spec.getDisplayName()) ? themeName : spec.getDisplayName();
        String version = spec == null || StrUtil.isBlank(spec.getVersion()) ? null : spec.getVersion();
        // Without a declaration on the metadata the resolver is never called, so such themes
        // cannot end up as incomplete declarations.
        if (!InstalledProductIdentityResolver.hasDeclaration(theme.getMetadata())) {
            return ProtectedThemeIdentity.unprotected(themeName, displayName, version);
        }
        // Both an empty result from the resolver and a RuntimeException while resolving produce an
        // incomplete declaration rather than a failure. resolveState then turns that into
        // INVALID_CERTIFICATE, which denies use.
        try {
            return identityResolver.resolve(theme)
                    .map(identity -> ProtectedThemeIdentity.declared(
                            themeName, displayName, version, identity, false))
                    .orElseGet(() -> ProtectedThemeIdentity.incompleteDeclaration(
                            themeName, displayName, version,
                            "主题授权声明无法解析，请同时填写 provider-id 与 product-key"));
        } catch (RuntimeException error) {
            log.warn("主题【{}】授权声明非法: {}", themeName, error.getMessage());
            return ProtectedThemeIdentity.incompleteDeclaration(
                    themeName, displayName, version, "主题授权声明非法：" + error.getMessage());
        }
    }

    private ThemeAuthorizationState fromProbe(ProtectedThemeIdentity identity, AuthProbeResult probe) {
        ThemeAuthorizationStatus status = ThemeAuthorizationStatus.fromProbe(probe.outcome());
        // The provider id from the probe wins when it is non-blank. For example, a blank probe
        // provider with a declared provider p1 gives p1.
        String providerId = StrUtil.isBlank(probe.providerId()) ? identity.providerId() : probe.providerId();
        return ThemeAuthorizationState.of(identity, status,
                reasonCodeOf(probe.outcome()), probe.detail(), probe.license(), providerId, currentDomain());
    }

    /**
     * for display layer: supplement authorization expiry time of cached state.
     */
    public Mono<ThemeAuthorizationState> withDisplayExpiry(ThemeAuthorizationState state) {
        // A null state completes empty, so callers get no value rather than an error.
        if (state == null) {
            return Mono.empty();
        }
        if (!state.status().expiryRelevant()) {
            return Mono.just(state); // only authorized/expired status needs to show expiry
        }
        // If the resolver completes empty, the state is returned unchanged. Otherwise a new copy
        // carries the expiry, and the cached entry is not modified.
        return expiryResolver.resolveAuthorizationExpiry(state.providerId(), state.license())
                .map(state::withAuthorizationExpireTime)
                .defaultIfEmpty(state);
    }

    /**
     * The switch covers every AuthProbeOutcome with no default, so a new outcome must be added
     * here before it compiles. AUTHORIZED has no reason code, and several codes are renamed, such
     * as NO_CERTIFICATE to LICENSE_MISSING and UNBOUND to PAT_NOT_BOUND.
     */
    private static String reasonCodeOf(AuthProbeOutcome outcome) {
        return switch (outcome) {
            case AUTHORIZED -> null;
            case NO_CERTIFICATE -> "LICENSE_MISSING";
            case INVALID_CERTIFICATE -> "LICENSE_PARSE_FAILED";
            case DOMAIN_MISMATCH -> "DOMAIN_MISMATCH";
            case PRODUCT_MISMATCH -> "PRODUCT_MISMATCH";
            case NOT_AUTHORIZED -> "NOT_AUTHORIZED";
            case EXPIRED -> "EXPIRED";
            case UNBOUND -> "PAT_NOT_BOUND";
            case CENTER_DISABLED -> "CENTER_DISABLED";
            case CENTER_NOT_TRUSTED -> "CENTER_NOT_TRUSTED";
            case CENTER_UNKNOWN -> "CENTER_UNKNOWN";
            case CENTER_UNREACHABLE -> "CENTER_UNREACHABLE";
            case NO_EXTERNAL_URL -> "EXTERNAL_URL_MISSING";
        };
    }

    /** theme's native license declarations with non-blank names, for display. */
    public Mono<List<License>> displayLicenses(String themeName) {
        if (StrUtil.isBlank(themeName)) {
            return Mono.just(List.of());
        }
        // A missing theme, a null spec or license list, or any error all give an empty list. Null
        // entries and licenses with blank names are dropped.
        return reactiveExtensionClient.fetch(Theme.class, themeName)
                .map(theme -> theme.getSpec() == null || theme.getSpec().getLicense() == null
                        ? List.<License>of()
                        : theme.getSpec().getLicense().stream()
                        .filter(Objects::nonNull)
                        .filter(license -> StrUtil.isNotBlank(license.getName()))
                        .toList())
                .defaultIfEmpty(List.of())
                .onErrorReturn(List.of());
    }

    private String currentDomain() {
        try {
            // The authority is the host plus the port when one is set. For example, host blog.test
            // with port 8090 gives blog.test:8090. A null URL or a read error gives null.
            URL externalUrl = externalUrlSupplier.getRaw();
            return externalUrl == null ? null : externalUrl.getAuthority();
        } catch (RuntimeException error) {
            log.debug("读取站点外部访问地址失败: {}", error.getMessage());
            return null;
        }
    }
}
