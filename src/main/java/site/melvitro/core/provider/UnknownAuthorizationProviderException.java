/*
 * Signals that a provider id cannot be used as an authorization site, carrying the id and a status
 * that chooses the message text. The public constructor always records UNKNOWN, and the protected
 * one lets subclasses record another status. The message is built before the fields are assigned.
 */
package site.melvitro.core.provider;

/**
 * providerId 未在授权站注册表中注册的异常。
 *
 * <p>{@code registrationStatus} 携带失败原因，
 * 区分"渠道从未注册"与"渠道存在但未过核对/被禁用"。
 * 单参构造委派 {@code UNKNOWN}，默认未注册。
 */
public class UnknownAuthorizationProviderException extends RuntimeException {

    private final String providerId;

    private final ProviderRegistrationStatus registrationStatus;

    public UnknownAuthorizationProviderException(String providerId) {
        this(providerId, ProviderRegistrationStatus.UNKNOWN);
    }

    protected UnknownAuthorizationProviderException(String providerId,
                                                    ProviderRegistrationStatus registrationStatus) {
        super(messageOf(providerId, registrationStatus));
        this.providerId = providerId;
        this.registrationStatus = registrationStatus;
    }

    private static String messageOf(String providerId, ProviderRegistrationStatus registrationStatus) {
        // DISABLED and UNVERIFIED each get their own text. Every other status, UNKNOWN included,
        // falls to the not-registered text. A null status throws NullPointerException here.
        return switch (registrationStatus) {
            case DISABLED -> "授权站已禁用: " + providerId;
            case UNVERIFIED -> "授权站身份未通过核对: " + providerId;
            default -> "授权站未注册: " + providerId;
        };
    }

    public String providerId() {
        return providerId;
    }

    public ProviderRegistrationStatus registrationStatus() {
        return registrationStatus;
    }
}
