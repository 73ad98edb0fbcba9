/*
 * Mutable Lombok bean sent to a payment provider: payment id, order id, payment type and channel.
 */
package site.melvitro.core.payment.model;

import lombok.Data;

import site.melvitro.core.payment.enums.PaymentChannel;
import site.melvitro.core.payment.enums.PaymentType;

@Data
public class PaymentRequest {
    private String paymentId;
    private String orderId;
    private PaymentType paymentType;
    private PaymentChannel paymentChannel;
}
