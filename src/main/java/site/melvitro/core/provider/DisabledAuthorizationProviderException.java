/*
 * Signals a disabled provider with status DISABLED; catches of
 * UnknownAuthorizationProviderException also receive it.
 */
package site.melvitro.core.provider;

public class DisabledAuthorizationProviderException extends UnknownAuthorizationProviderException {

    public DisabledAuthorizationProviderException(String providerId) {
        super(providerId, ProviderRegistrationStatus.DISABLED);
    }
}
