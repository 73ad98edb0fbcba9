/*
 * Immutable settings of the remote payment platform: base URL and bearer token.
 */
package site.melvitro.core.payment.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RemoteConfig {
    private final String baseUrl;
    private final String token;
}
