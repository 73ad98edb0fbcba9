/*
 * Checks that the authorization center behind a candidate HTTPS API base is the one it claims to
 * be, by fetching its provider manifest and turning the outcome into a ValidationResult. Both
 * entry points first build an AuthorizationProvider, either from a Candidate or from a hinted URL.
 * fetchManifest then issues one GET, readManifest sorts the HTTP status, parseManifest decodes the
 * JSON, and a verify step compares the manifest with the provider. Redirect, network, status and
 * parse problems travel as ProbeFailure error signals and become FAILED or WEAK results at the
 * end, so callers normally receive a result rather than an error.
 */
package site.melvitro.core.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.netty.channel.ChannelOption;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

/** 登记前探测候选基础地址背后的真实授权中心：拉取 Manifest 并核对声明事实。 */
public class ProviderRegistrationValidator {

    /**
     * Appended to the API base as plain text by manifestUri, with no joining logic, so any path or
     * trailing slash on the base stays in front of it.
     */
    public static final String MANIFEST_PATH = "/apis/public.product.melvitro.site/v1alpha1/provider-manifest";

    /**
     * One shared mapper with default settings; Jackson mappers can be used from many threads once
     * built.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();
    /**
     * Serves as the Netty response timeout in the default client, as the Reactor timeout over the
     * whole exchange including the body read, and as the number of seconds shown in the timeout
     * message.
     */
    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(10);
    /**
     * 5,000 ms for the TCP connect, so a dead host fails well inside the 10 s probe window.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    /**
     * 256 × 1024 = 262,144 bytes of in-memory body buffering, and only for the default client. A
     * larger body fails to decode, and fetchManifest reports that as UNREACHABLE because the error
     * is not a ProbeFailure.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    private final WebClient webClient;
    private final ProviderManifestValidator manifestValidator;

    /**
     * Uses the client from createWebClient, which does not follow redirects and has the timeouts
     * and size cap applied.
     */
    public ProviderRegistrationValidator() {
        this(createWebClient(), new ProviderManifestValidator());
    }

    public ProviderRegistrationValidator(WebClient webClient) {
        this(webClient, new ProviderManifestValidator());
    }

    /**
     * A WebClient is required. A null manifestValidator is replaced with a default one instead of
     * being rejected.
     */
    public ProviderRegistrationValidator(WebClient webClient, ProviderManifestValidator manifestValidator) {
        this.webClient = Objects.requireNonNull(webClient, "webClient must not be null");
        this.manifestValidator = manifestValidator == null ? new ProviderManifestValidator() : manifestValidator;
    }

    /**
     * Format problems found by toProvider return INVALID_FORMAT at once, without any network call.
     * The allowWeakVerification flag only changes the result when the manifest is unavailable; see
     * ProbeFailure.toResult.
     */
    public Mono<ValidationResult> validate(Candidate candidate, boolean allowWeakVerification) {
        final AuthorizationProvider provider;
        try {
            provider = toProvider(candidate);
        } catch (IllegalArgumentException error) {
            return Mono.just(ValidationResult.failed(FailureCode.INVALID_FORMAT, error.getMessage()));
        }
        // verifyManifest handles mismatches itself. Every probe failure reaches onErrorResume as a
        // ProbeFailure, because fetchManifest wraps every other error.
        return fetchManifest(provider)
            .map(manifest -> verifyManifest(provider, manifest))
            .onErrorResume(
                ProbeFailure.class,
                failure -> Mono.just(failure.toResult(provider, allowWeakVerification)));
    }

    /**
     * 从提示的授权站 API 地址读取 Manifest，核对其 providerId、issuer 与 API 地址是否与提示一致，
     * 并据此产出授权中心候选。
     */
    public Mono<ValidationResult> validateHint(String providerId, String hintApiBaseUrl) {
        // The skeleton reuses providerId as issuer and display name, and the hint as both URLs,
        // with no capabilities. verifyHint reads only its providerId and apiBaseUrl, and failure
        // results carry the skeleton.
        final AuthorizationProvider skeleton;
        try {
            var hintUri = ProviderUrl.normalizePublicHttpsBaseUrl(hintApiBaseUrl, "授权站 API 地址");
            skeleton = new AuthorizationProvider(providerId, providerId, providerId, hintUri, hintUri, Set.of());
        } catch (IllegalArgumentException error) {
            return Mono.just(ValidationResult.failed(FailureCode.INVALID_FORMAT, error.getMessage()));
        }
        // Weak verification is never allowed here, so a missing or unreadable manifest always
        // makes the hint fail.
        return fetchManifest(skeleton)
            .map(manifest -> verifyHint(skeleton, manifest))
            .onErrorResume(ProbeFailure.class, failure -> Mono.just(failure.toResult(skeleton, false)));
    }

    /**
     * The checks run in order: contract version, providerId, issuer equal to providerId, API base
     * equal to the hint, then web URL and display name. The first one that fails decides the
     * message. Any IllegalArgumentException, including one from the normalizing helpers, becomes
     * MANIFEST_MISMATCH.
     */
    private ValidationResult verifyHint(AuthorizationProvider skeleton, ProviderManifest manifest) {
        try {
            // Comparing from the literal side means a null contractVersion is rejected instead of
            // throwing a NullPointerException.
            if (!"provider-manifest-v1".equals(manifest.contractVersion())) {
                throw new IllegalArgumentException("不支持的 Provider Manifest 版本");
            }
            var providerId = ProviderId.normalize(manifest.providerId());
            if (!skeleton.providerId().equals(providerId)) {
                throw new IllegalArgumentException("hint 指向的 Provider Manifest 的 providerId 与注释不一致");
            }
            var issuer = requireHintText(manifest.issuer(), "issuer");
            // The issuer is only trimmed, not normalized, so it must match the normalized
            // providerId exactly.
            if (!providerId.equals(issuer)) {
                throw new IllegalArgumentException("hint 指向的 Provider Manifest 的 issuer 与 providerId 不一致");
            }
            var apiBaseUrl = ProviderUrl.normalizePublicHttpsBaseUrl(manifest.apiBaseUrl(), "授权站 API 地址");
            if (!skeleton.apiBaseUrl().equals(apiBaseUrl)) {
                throw new IllegalArgumentException("hint 指向的 Provider Manifest 的 API 地址与提示不一致");
            }
            var webBaseUrl = ProviderUrl.normalizePublicHttpsBaseUrl(manifest.webBaseUrl(), "授权站网站地址");
            var displayName = requireHintText(manifest.displayName(), "授权站名称");
            if (manifest.capabilities() != null && manifest.capabilities().contains(null)) {
                throw new IllegalArgumentException("hint 指向的 Provider Manifest 的能力列表含空值");
            }
            // Set.copyOf collapses duplicate capability names and does not keep their order.
            var capabilities = manifest.capabilities() == null ? Set.<String>of() : Set.copyOf(manifest.capabilities());
            var provider = new AuthorizationProvider(
                providerId, issuer, displayName, apiBaseUrl, webBaseUrl, capabilities);
            // The returned manifest carries the normalized values rather than the text received,
            // but its capabilities list is passed on as received and may be null.
            return ValidationResult.verified(
                provider,
                new ProviderManifest(
                    "provider-manifest-v1",
                    providerId,
                    issuer,
                    displayName,
                    apiBaseUrl.toString(),
                    webBaseUrl.toString(),
                    manifest.capabilities()));
        } catch (IllegalArgumentException error) {
            return ValidationResult.failed(FailureCode.MANIFEST_MISMATCH, error.getMessage());
        }
    }

    /**
     * Returns the trimmed text. A null or blank value throws, and verifyHint reports it as
     * MANIFEST_MISMATCH.
     */
    private static String requireHintText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + "不能为空");
        }
        return value.trim();
    }

    /** 待登记的授权中心候选信息。 */
    public record Candidate(
        String providerId,
        String issuer,
        String displayName,
        String apiBaseUrl,
        String webBaseUrl,
        List<String> capabilities) {}

    /**
     * WEAK still counts as passed; see passed().
     */
    public enum Outcome {
        VERIFIED,
        WEAK,
        FAILED
    }

    public enum FailureCode {
        INVALID_FORMAT,
        UNREACHABLE,
        REDIRECTED,
        MANIFEST_UNAVAILABLE,
        MANIFEST_MISMATCH
    }

    /**
     * manifest is set only for VERIFIED and failureCode only for FAILED. provider is null for
     * INVALID_FORMAT and for failures from verifyManifest or verifyHint, and is set for probe
     * failures.
     */
    public record ValidationResult(
        Outcome outcome,
        AuthorizationProvider provider,
        ProviderManifest manifest,
        FailureCode failureCode,
        String message,
        String suggestion) {

        public boolean passed() {
            return outcome != Outcome.FAILED;
        }

        static ValidationResult verified(AuthorizationProvider provider, ProviderManifest manifest) {
            return new ValidationResult(Outcome.VERIFIED, provider, manifest, null, "Provider Manifest 核对通过", null);
        }

        /**
         * Keeps the provider as declared, unchecked, with no manifest and no failure code.
         */
        static ValidationResult weak(AuthorizationProvider provider, String message) {
            return new ValidationResult(
                Outcome.WEAK,
                provider,
                null,
                null,
                message,
                "中心身份未经过 Manifest 核对；建议补齐 Provider Manifest 端点后重新校验");
        }

        static ValidationResult failed(FailureCode failureCode, String message) {
            return failed(failureCode, message, null);
        }

        /**
         * provider is null for format and mismatch failures and is set for probe failures, so
         * callers can still show which center was probed.
         */
        static ValidationResult failed(FailureCode failureCode, String message, AuthorizationProvider provider) {
            return new ValidationResult(Outcome.FAILED, provider, null, failureCode, message, suggestionFor(failureCode));
        }

        private static String suggestionFor(FailureCode failureCode) {
            // A switch expression over an enum must cover every constant, so adding a FailureCode
            // without a suggestion here will not compile.
            return switch (failureCode) {
                case INVALID_FORMAT ->
                    "请检查 providerId（反向域名格式）与不含凭据、查询参数、片段的 HTTPS 基础地址";
                case UNREACHABLE -> "确认授权中心已启动、HTTPS 地址外网可达且证书链完整后重试";
                case REDIRECTED -> "请填写可直连的 HTTPS 基础地址，避免登记会跳转的入口";
                case MANIFEST_UNAVAILABLE ->
                    "若该中心尚未实现 Provider Manifest，可显式启用弱校验模式后重试，"
                        + "并自行承担身份无法核对的风险";
                case MANIFEST_MISMATCH -> "请核对 providerId、issuer、基础地址与协议能力是否与远端授权中心一致";
            };
        }
    }

    /**
     * Mono.timeout covers connecting, status and body together. ProbeFailure signals pass through
     * unchanged, while timeouts, TLS or connection errors and decode-limit errors all become
     * UNREACHABLE.
     */
    private Mono<ProviderManifest> fetchManifest(AuthorizationProvider provider) {
        return webClient.get()
            .uri(manifestUri(provider.apiBaseUrl()))
            .accept(MediaType.APPLICATION_JSON)
            .exchangeToMono(ProviderRegistrationValidator::readManifest)
            .timeout(PROBE_TIMEOUT)
            .onErrorMap(error -> error instanceof ProbeFailure
                ? error
                : new ProbeFailure(FailureCode.UNREACHABLE, describeNetworkError(error)));
    }

    /**
     * A 3xx becomes REDIRECTED; redirects reach this point because the default client does not
     * follow them. Any other non-2xx status, such as 404 or 500, becomes MANIFEST_UNAVAILABLE.
     */
    private static Mono<ProviderManifest> readManifest(ClientResponse response) {
        HttpStatusCode status = response.statusCode();
        // The unused body is released before the error is emitted.
        if (status.is3xxRedirection()) {
            return response.releaseBody()
                .then(Mono.error(new ProbeFailure(
                    FailureCode.REDIRECTED, "基础地址返回重定向: HTTP " + status.value())));
        }
        if (!status.is2xxSuccessful()) {
            return response.releaseBody()
                .then(Mono.error(new ProbeFailure(
                    FailureCode.MANIFEST_UNAVAILABLE, "Provider Manifest 端点不可用: HTTP " + status.value())));
        }
        // Without defaultIfEmpty, a 2xx response with no body would skip flatMap and leave
        // validate completing empty instead of with a result.
        return response.bodyToMono(String.class)
            .defaultIfEmpty("")
            .flatMap(ProviderRegistrationValidator::parseManifest);
    }

    /**
     * A blank body, including whitespace only, and JSON that cannot be mapped both count as
     * MANIFEST_UNAVAILABLE, not MISMATCH, so weak mode can accept them.
     */
    private static Mono<ProviderManifest> parseManifest(String body) {
        if (body.isBlank()) {
            return Mono.error(new ProbeFailure(FailureCode.MANIFEST_UNAVAILABLE, "Provider Manifest 响应为空"));
        }
        try {
            return Mono.just(JSON_MAPPER.readValue(body, ProviderManifest.class));
        } catch (JsonProcessingException error) {
            return Mono.error(new ProbeFailure(
                FailureCode.MANIFEST_UNAVAILABLE, "Provider Manifest 响应不是合法的 provider-manifest-v1 文档"));
        }
    }

    /**
     * Field-by-field comparison is delegated to manifestValidator. Its IllegalArgumentException
     * becomes MANIFEST_MISMATCH without a provider.
     */
    private ValidationResult verifyManifest(AuthorizationProvider provider, ProviderManifest manifest) {
        try {
            return ValidationResult.verified(provider, manifestValidator.verify(provider, manifest));
        } catch (IllegalArgumentException error) {
            return ValidationResult.failed(FailureCode.MANIFEST_MISMATCH, error.getMessage());
        }
    }

    /**
     * A null candidate and URL text that URI.create cannot parse both throw
     * IllegalArgumentException, which validate reports as INVALID_FORMAT. Null URLs are passed on
     * as null, and null capabilities become an empty set.
     */
    private AuthorizationProvider toProvider(Candidate candidate) {
        if (candidate == null) {
            throw new IllegalArgumentException("授权中心登记信息不能为空");
        }
        return new AuthorizationProvider(
            candidate.providerId(),
            candidate.issuer(),
            candidate.displayName(),
            candidate.apiBaseUrl() == null ? null : URI.create(candidate.apiBaseUrl()),
            candidate.webBaseUrl() == null ? null : URI.create(candidate.webBaseUrl()),
            candidate.capabilities() == null ? Set.of() : Set.copyOf(candidate.capabilities()));
    }

    private static URI manifestUri(URI apiBaseUrl) {
        return URI.create(apiBaseUrl.toString() + MANIFEST_PATH);
    }

    /**
     * Reactor may wrap the cause, so it is unwrapped first. Both the JDK TimeoutException raised
     * by Mono.timeout and Netty's timeout exception produce the timeout message with PROBE_TIMEOUT
     * in seconds (10). Any other cause is described by its simple class name plus its message, if
     * that message is not blank.
     */
    private static String describeNetworkError(Throwable error) {
        Throwable cause = Exceptions.unwrap(error);
        if (cause instanceof TimeoutException || cause instanceof io.netty.handler.timeout.TimeoutException) {
            return "授权中心在 " + PROBE_TIMEOUT.toSeconds() + " 秒内未完成基础地址探测";
        }
        String message = cause.getMessage();
        return "授权中心基础地址不可达: "
            + cause.getClass().getSimpleName()
            + (message == null || message.isBlank() ? "" : " " + message);
    }

    /**
     * Redirects are turned off so that 3xx responses reach readManifest. The no-cache header asks
     * intermediaries for a fresh manifest.
     */
    private static WebClient createWebClient() {
        return WebClient.builder()
            .clientConnector(new ReactorClientHttpConnector(HttpClient.create()
                .followRedirect(false)
                .responseTimeout(PROBE_TIMEOUT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)))
            .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(MAX_RESPONSE_BYTES))
            .defaultHeader(HttpHeaders.CACHE_CONTROL, "no-cache")
            .build();
    }

    /** 携带结构化失败码的内部探测失败，由 `validate` 与 `validateHint` 转换为对外的 `ValidationResult`。 */
    private static final class ProbeFailure extends RuntimeException {

        private final FailureCode failureCode;

        private ProbeFailure(FailureCode failureCode, String message) {
            super(message);
            this.failureCode = failureCode;
        }

        /**
         * Only MANIFEST_UNAVAILABLE with the flag set becomes WEAK. UNREACHABLE and REDIRECTED
         * always fail, even in weak mode.
         */
        private ValidationResult toResult(AuthorizationProvider provider, boolean allowWeakVerification) {
            if (failureCode == FailureCode.MANIFEST_UNAVAILABLE && allowWeakVerification) {
                return ValidationResult.weak(provider, getMessage());
            }
            return ValidationResult.failed(failureCode, getMessage(), provider);
        }
    }
}
