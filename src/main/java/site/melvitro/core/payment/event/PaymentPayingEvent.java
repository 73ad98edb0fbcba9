/*
 * Halo shared Spring event holding the PaymentInfo of a payment being processed; the source is the
 * publishing object, as in any ApplicationEvent.
 */
package site.melvitro.core.payment.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.plugin.SharedEvent;

import site.melvitro.core.payment.scheme.PaymentInfo;

/**
 * 支付处理中事件
 */
@SharedEvent
@Getter
public class PaymentPayingEvent extends ApplicationEvent {

    private final PaymentInfo paymentInfo;

    public PaymentPayingEvent(Object source, PaymentInfo paymentInfo) {
        super(source);
        this.paymentInfo = paymentInfo;
    }
}
