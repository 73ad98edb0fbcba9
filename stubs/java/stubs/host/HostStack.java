/*
 * The host example together with the two remote stand-ins, as the README's start command and the
 * host tests run them: the center stand-in, the payment stand-in (with a bearer token) and the
 * host whose seed points at both. Port 0 picks a free port.
 */
package stubs.host;

import stubs.remote.CenterStandIn;
import stubs.remote.PaymentStandIn;

public record HostStack(CenterStandIn center, PaymentStandIn payment, HaloHost host) {

    public static final String PAYMENT_TOKEN = "payment-token";

    public static HostStack start(int hostPort, int centerPort, int paymentPort) {
        var center = CenterStandIn.start(centerPort);
        var payment = PaymentStandIn.start(paymentPort, PAYMENT_TOKEN);
        var host = HaloHost.start(HostOptions.builder()
            .port(hostPort)
            .centerUrl(center.baseUrl())
            .paymentUrl(payment.baseUrl())
            .paymentToken(PAYMENT_TOKEN)
            .build());
        return new HostStack(center, payment, host);
    }

    public void stop() {
        host.stop();
        payment.stop();
        center.stop();
    }
}
