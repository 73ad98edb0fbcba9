/*
 * Runtime exception with a numeric code, defaulting to 500, that can turn itself into a
 * PaymentResult so callers return the failure as a value instead of an error.
 */
package site.melvitro.core.payment.exception;

import site.melvitro.core.payment.enums.PaymentStatus;
import site.melvitro.core.payment.model.PaymentResult;

public class PaymentException extends RuntimeException {
    private final int code;

    public PaymentException(String message) {
        this(500, message);
    }

    public PaymentException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Status is always UNKNOWN, and the exception message fills both fields.
     */
    public PaymentResult toPaymentResult() {
        PaymentResult result = new PaymentResult();

        result.setStatus(PaymentStatus.UNKNOWN);

        result.setMessage(getMessage());
        result.setResponse(new PaymentResult.Response(code, getMessage()));
        return result;
    }
}
