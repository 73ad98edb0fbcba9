/*
 * Mutable Lombok bean a payment provider answers with: ids, status, message and a nested
 * code/message Response.
 */
package site.melvitro.core.payment.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import site.melvitro.core.payment.enums.PaymentStatus;

@Data
public class PaymentResult {
    private String paymentId;
    private String orderId;
    private PaymentStatus status;
    private String message;
    private Response response;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Response {
        private int code;
        private String message;
    }
}
