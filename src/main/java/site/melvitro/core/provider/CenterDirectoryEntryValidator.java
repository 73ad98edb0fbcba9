/*
 * Decides, for each entry of a center directory, whether it can be imported into the local
 * registry, is only discoverable, or is skipped. validate runs cheap local checks first (status,
 * public HTTPS addresses, whether an AuthorizationProvider can be built) and only then calls the
 * injected ProviderRegistrationValidator, turning every outcome, errors included, into an
 * EntryValidation value instead of a failed Mono. validateAll first rejects every entry whose
 * providerId or issuer collides with another entry's, then validates the rest with bounded
 * concurrency while keeping input order.
 */
package site.melvitro.core.provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 复用授权中心候选校验，校验目录条目能否进入本地注册表。
 */
public final class CenterDirectoryEntryValidator {

    /**
     * Upper bound on validations in flight at once inside validateAll.
     */
    private static final int DEFAULT_MAX_CONCURRENCY = 4;

    private final ProviderRegistrationValidator registrationValidator;

    public CenterDirectoryEntryValidator() {
        this(new ProviderRegistrationValidator());
    }

    public CenterDirectoryEntryValidator(ProviderRegistrationValidator registrationValidator) {
        this.registrationValidator = Objects.requireNonNull(
                registrationValidator, "registrationValidator must not be null");
    }

    /**
     * Checks run in a fixed order and the first failure decides the result; a null entry, missing
     * or unknown status, unsafe address or unbuildable provider never reaches the registration
     * validator.
     */
    public Mono<EntryValidation> validate(CenterDirectoryEntry entry) {
        if (entry == null) {
            return Mono.just(EntryValidation.rejected(
                    null, FailureCode.INVALID_ENTRY, "目录条目为空"));
        }
        if (entry.status() == CenterDirectoryStatus.PENDING) {
            return Mono.just(EntryValidation.skipped(
                    entry, Outcome.PENDING, "目录条目状态为 pending，审核通过前不导入"));
        }
        if (entry.status() == CenterDirectoryStatus.SUSPENDED) {
            return Mono.just(EntryValidation.skipped(
                    entry, Outcome.SUSPENDED, "目录条目状态为 suspended，已吊销不可解析"));
        }
        // Catches a null status and any status other than APPROVED not handled above.
        if (entry.status() != CenterDirectoryStatus.APPROVED) {
            return Mono.just(EntryValidation.rejected(
                    entry, FailureCode.INVALID_ENTRY, "目录条目缺少合法的 status"));
        }
        // Address problems are reported separately as UNSAFE_ADDRESS, carrying the normalizer's
        // message, before the broader structure check below.
        try {
            ProviderUrl.normalizePublicHttpsBaseUrl(entry.apiBaseUrl(), "目录条目 API 地址");
            ProviderUrl.normalizePublicHttpsBaseUrl(entry.webBaseUrl(), "目录条目网站地址");
        } catch (IllegalArgumentException error) {
            return Mono.just(EntryValidation.rejected(
                    entry, FailureCode.UNSAFE_ADDRESS, error.getMessage()));
        }
        // Any other construction failure, such as a blank issuer or display name or an identifier
        // that ProviderId.normalize rejects, lands here as INVALID_ENTRY.
        if (discoveryProvider(entry) == null) {
            return Mono.just(EntryValidation.rejected(
                    entry, FailureCode.INVALID_ENTRY, "目录条目结构或身份标识不合法"));
        }
        // A failed registration check keeps its result for callers; an error signal becomes a
        // rejection that records only the exception's simple class name, so the returned Mono does
        // not error from registration.
        return registrationValidator.validate(toCandidate(entry), false)
                .map(result -> result.passed()
                        ? EntryValidation.accepted(entry, result)
                        : EntryValidation.rejected(
                                entry, FailureCode.REGISTRATION_REJECTED, result.message(), result))
                .onErrorResume(error -> Mono.just(EntryValidation.rejected(
                        entry, FailureCode.REGISTRATION_REJECTED,
                        "目录条目校验异常: " + error.getClass().getSimpleName())));
    }

    /**
     * Returns results in the same order as the input; null or empty input gives an empty list.
     */
    public Mono<List<EntryValidation>> validateAll(List<CenterDirectoryEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return Mono.just(List.of());
        }
        // Duplicates are computed over the whole list up front, so every entry sharing a value is
        // rejected, not only the later ones. Example: providerIds "a.b" and " A.B " both normalize
        // to "a.b", and both entries are rejected as duplicate providerId.
        Set<String> duplicateProviderIds = duplicateIdentityValues(
                entries, CenterDirectoryEntry::providerId);
        Set<String> duplicateIssuers = duplicateIdentityValues(
                entries, CenterDirectoryEntry::issuer);
        // flatMapSequential runs up to four validations concurrently yet emits results in source
        // order, so index i of the list matches entry i.
        return Flux.fromIterable(entries)
                .flatMapSequential(entry -> {
                    String duplicateReason = duplicateIdentityReason(
                            entry, duplicateProviderIds, duplicateIssuers);
                    return duplicateReason == null
                            ? validate(entry)
                            : Mono.just(EntryValidation.rejected(
                                    entry, FailureCode.INVALID_ENTRY, duplicateReason));
                }, DEFAULT_MAX_CONCURRENCY)
                .collectList();
    }

    /**
     * Collects normalized values seen more than once; null entries and null or blank values are
     * ignored, so blank fields never count as duplicates.
     */
    private static Set<String> duplicateIdentityValues(
            List<CenterDirectoryEntry> entries, IdentityValueExtractor extractor) {
        Set<String> seen = new HashSet<>();
        Set<String> duplicates = new HashSet<>();
        for (CenterDirectoryEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String value = normalizeIdentityValue(extractor.valueOf(entry));
            if (value != null && !seen.add(value)) {
                duplicates.add(value);
            }
        }
        // An unmodifiable view, unlike Set.copyOf, answers false when asked for a null value.
        return Collections.unmodifiableSet(duplicates);
    }

    /**
     * Null entries get no duplicate reason and fall through to validate, which rejects them.
     */
    private static String duplicateIdentityReason(
            CenterDirectoryEntry entry, Set<String> duplicateProviderIds, Set<String> duplicateIssuers) {
        if (entry == null) {
            return null;
        }
        boolean duplicateProviderId = duplicateProviderIds.contains(
                normalizeIdentityValue(entry.providerId()));
        boolean duplicateIssuer = duplicateIssuers.contains(
                normalizeIdentityValue(entry.issuer()));
        if (duplicateProviderId && duplicateIssuer) {
            return "目录存在重复 providerId 与 issuer，拒绝导入";
        }
        if (duplicateProviderId) {
            return "目录存在重复 providerId，拒绝导入";
        }
        if (duplicateIssuer) {
            return "目录存在重复 issuer，拒绝导入";
        }
        return null;
    }

    /**
     * Trimmed and lower-cased with Locale.ROOT so comparison does not depend on the default
     * locale; null stands for no value.
     */
    private static String normalizeIdentityValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Passes the entry's raw, unnormalized strings.
     */
    private static ProviderRegistrationValidator.Candidate toCandidate(
            CenterDirectoryEntry entry) {
        return new ProviderRegistrationValidator.Candidate(
                entry.providerId(), entry.issuer(), entry.displayName(),
                entry.apiBaseUrl(), entry.webBaseUrl(), entry.capabilities());
    }

    /**
     * Builds the provider view used for discovery, returning null instead of throwing when any
     * field fails; addresses must pass the public HTTPS check and then AuthorizationProvider's own
     * normalization.
     */
    private static AuthorizationProvider discoveryProvider(CenterDirectoryEntry entry) {
        if (entry == null) {
            return null;
        }
        try {
            return new AuthorizationProvider(
                    entry.providerId(),
                    entry.issuer(),
                    entry.displayName(),
                    ProviderUrl.normalizePublicHttpsBaseUrl(entry.apiBaseUrl(), "目录条目 API 地址"),
                    ProviderUrl.normalizePublicHttpsBaseUrl(entry.webBaseUrl(), "目录条目网站地址"),
                    entry.capabilities() == null ? Set.of() : Set.copyOf(entry.capabilities()));
        } catch (RuntimeException error) {
            return null;
        }
    }

    /**
     * PENDING and SUSPENDED mark skipped entries; only REJECTED carries a failure code.
     */
    public enum Outcome {
        ACCEPTED,
        PENDING,
        SUSPENDED,
        REJECTED
    }

    public enum FailureCode {
        INVALID_ENTRY,
        UNSAFE_ADDRESS,
        REGISTRATION_REJECTED
    }

    /**
     * Outcome record for one entry; failureCode is null unless outcome is REJECTED, and result is
     * present only when the registration validator produced one.
     */
    public record EntryValidation(
            CenterDirectoryEntry entry,
            Outcome outcome,
            FailureCode failureCode,
            String message,
            ProviderRegistrationValidator.ValidationResult result) {

        public boolean imported() {
            return outcome == Outcome.ACCEPTED;
        }

        /**
         * A registration rejection, including one converted from an error, still leaves the entry
         * discoverable when a provider can be built, which validate already ensured before calling
         * the registration validator; duplicate and earlier rejections use other codes and are
         * never discoverable.
         */
        public boolean discoverable() {
            return outcome == Outcome.ACCEPTED
                    || (outcome == Outcome.REJECTED
                            && failureCode == FailureCode.REGISTRATION_REJECTED
                            && discoveryProvider() != null);
        }

        public AuthorizationProvider discoveryProvider() {
            return CenterDirectoryEntryValidator.discoveryProvider(entry);
        }

        /**
         * Null for skipped entries, early rejections and errors converted to rejections.
         */
        public AuthorizationProvider provider() {
            return result == null ? null : result.provider();
        }

        static EntryValidation accepted(
                CenterDirectoryEntry entry,
                ProviderRegistrationValidator.ValidationResult result) {
            return new EntryValidation(entry, Outcome.ACCEPTED, null, result.message(), result);
        }

        static EntryValidation skipped(
                CenterDirectoryEntry entry, Outcome outcome, String message) {
            return new EntryValidation(entry, outcome, null, message, null);
        }

        static EntryValidation rejected(
                CenterDirectoryEntry entry, FailureCode failureCode, String message) {
            return new EntryValidation(entry, Outcome.REJECTED, failureCode, message, null);
        }

        static EntryValidation rejected(
                CenterDirectoryEntry entry,
                FailureCode failureCode,
                String message,
                ProviderRegistrationValidator.ValidationResult result) {
            return new EntryValidation(entry, Outcome.REJECTED, failureCode, message, result);
        }
    }

    @FunctionalInterface
    private interface IdentityValueExtractor {
        String valueOf(CenterDirectoryEntry entry);
    }
}
