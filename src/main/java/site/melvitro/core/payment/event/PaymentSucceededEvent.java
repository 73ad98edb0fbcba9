/*
 * Halo shared Spring event that hands listeners the PaymentInfo of a succeeded payment; the final
 * field keeps the reference given to the constructor.
 */
package site.melvitro.core.payment.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.plugin.SharedEvent;

import site.melvitro.core.payment.scheme.PaymentInfo;

@SharedEvent
@Getter
public class PaymentSucceededEvent extends ApplicationEvent {
    private final PaymentInfo paymentInfo;

    public PaymentSucceededEvent(Object source, PaymentInfo paymentInfo) {
        super(source);
        this.paymentInfo = paymentInfo;
    }
}
