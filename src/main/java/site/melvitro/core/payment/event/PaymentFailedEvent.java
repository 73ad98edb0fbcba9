/*
 * Spring application event, marked as a Halo shared event, that hands listeners the PaymentInfo of
 * a failed payment through its Lombok getter.
 */
package site.melvitro.core.payment.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.plugin.SharedEvent;

import site.melvitro.core.payment.scheme.PaymentInfo;

@SharedEvent
@Getter
public class PaymentFailedEvent extends ApplicationEvent {

    private final PaymentInfo paymentInfo;

    public PaymentFailedEvent(Object source, PaymentInfo paymentInfo) {
        super(source);
        this.paymentInfo = paymentInfo;
    }
}
