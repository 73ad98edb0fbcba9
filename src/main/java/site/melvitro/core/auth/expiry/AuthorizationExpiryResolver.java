/*
 * Turns an authorization probe result into expiry text. Only authorized or expired outcomes
 * continue, and a license without expiry text stops there. An offline certificate returns its own
 * expiry. An online-check certificate is looked up through MarketplaceRemoteClient by provider id,
 * product key and domain. Every no-answer path, including remote errors, ends as an empty Mono
 * rather than an error, so callers treat the product as having no expiry.
 */
package site.melvitro.core.auth.expiry;

import cn.hutool.core.util.StrUtil;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import site.melvitro.core.auth.AuthLicense;
import site.melvitro.core.auth.AuthProbeOutcome;
import site.melvitro.core.auth.AuthProbeResult;
import site.melvitro.core.store.client.MarketplaceRemoteClient;

/**
 * 已安装授权产品的到期时间折算器。
 * 把各授权结论统一折算为到期时间：非在线校验证书直接取证书中的到期时间，
 * 在线校验证书向授权中心查询当前站点的授权记录。
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class AuthorizationExpiryResolver {

    private final MarketplaceRemoteClient marketplaceRemoteClient;

    /**
     * 折算单个产品授权结论的到期时间。仅正常授权与已过期结论携带到期语义，
     * 缺少授权上下文或查询不到中心授权记录时返回空流，该产品不参与到期检查。
     */
    public Mono<String> resolveAuthorizationExpiry(AuthProbeResult result) {
        // A null result, or any outcome other than AUTHORIZED or EXPIRED, stops here before the
        // license is read.
        if (result == null || !countsForAuthorizationExpiry(result.outcome())) {
            log.debug("授权结论不属于到期语义，不折算到期时间: outcome={}",
                result == null ? null : result.outcome());
            return Mono.empty();
        }
        return resolveAuthorizationExpiry(result.providerId(), result.license());
    }

    public Mono<String> resolveAuthorizationExpiry(String providerId, AuthLicense license) {
        // Online certificates also need their own non-blank expiry text here. A certificate
        // without it is never sent to the remote lookup.
        if (license == null || StrUtil.isBlank(license.getExpireTime())) {
            log.debug("没有可用于判定到期时间的授权证书，不折算到期时间");
            return Mono.empty();
        }
        if (!isOnlineCheckCertificate(license)) {
            // The text is returned unparsed; AuthorizationExpiryTime parses it later, and bad text
            // then counts as no expiry.
            return Mono.just(license.getExpireTime());
        }
        return queryAuthorizationExpiry(providerId, license);
    }

    /** 向授权中心查询当前站点的有效授权记录，取其到期时间；长期有效、查不到或查询失败时返回空流。 */
    private Mono<String> queryAuthorizationExpiry(String providerId, AuthLicense license) {
        String productKey = license.getProductKey();
        String authDomain = license.getAuthDomain();
        // All three identifiers are required, because together they form the lookup key for the
        // current site's record.
        if (StrUtil.isBlank(providerId) || StrUtil.isBlank(productKey) || StrUtil.isBlank(authDomain)) {
            log.debug("授权证书缺少产品、域名或授权中心标识，无法折算授权到期时间: productKey={}", productKey);
            return Mono.empty();
        }
        return marketplaceRemoteClient.findCurrentSiteAuthorization(providerId, productKey, authDomain)
                .flatMap(authorization -> {
                    // A blank remote expiry means the record never ends, so it becomes empty
                    // instead of being passed on.
                    String expireTime = StrUtil.trimToNull(authorization.expireTime());
                    if (expireTime == null) {
                        log.debug("产品【{}】的授权记录长期有效，不折算到期时间", productKey);
                        return Mono.<String>empty();
                    }
                    return Mono.just(expireTime);
                })
                .switchIfEmpty(Mono.defer(() -> {
                    log.debug("产品【{}】未查询到授权中心的有效授权记录，无法折算授权到期时间", productKey);
                    return Mono.<String>empty();
                }))
                .onErrorResume(e -> {
                    log.debug("产品【{}】授权记录查询失败，无法折算授权到期时间: {}", productKey, e.getMessage());
                    return Mono.empty();
                });
    }

    /** 仅授权与已过期结论携带到期语义；其余结论不属于到期检查语义。 */
    public static boolean countsForAuthorizationExpiry(AuthProbeOutcome outcome) {
        return outcome == AuthProbeOutcome.AUTHORIZED || outcome == AuthProbeOutcome.EXPIRED;
    }

    /** 携带 nonce 或签发时间的证书视为在线校验证书。 */
    public static boolean isOnlineCheckCertificate(AuthLicense license) {
        // Either signal is enough. A certificate with a blank nonce and an issue time of 0 or less
        // counts as offline and keeps its local expiry.
        return license != null
            && (StrUtil.isNotBlank(license.getNonce()) || license.getIssueTime() > 0L);
    }
}
