/*
 * Settings of the host example: loopback port (0 picks a free one), work folder (plug-ins root
 * lives under it), seed folder, the remote stand-ins' addresses put into the seed, the site's
 * external URL (defaults to the host's own address) and the PaymentProvider extensions the host
 * reports as enabled.
 */
package stubs.host;

import java.nio.file.Path;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class HostOptions {
    @Builder.Default
    int port = 8090;
    @Builder.Default
    Path workDir = Path.of("target", "halo-host");
    @Builder.Default
    Path seedDir = Path.of("stubs", "seed");
    @Builder.Default
    String centerUrl = "https://localhost:8443";
    @Builder.Default
    String paymentUrl = "https://localhost:8444";
    @Builder.Default
    String paymentToken = "payment-token";
    String externalUrl;
    @Builder.Default
    List<Object> extensions = List.of();
}
