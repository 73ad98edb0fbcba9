/*
 * Carries a business error code and an optional suggestion alongside the message. The console
 * endpoint turns the code into an HTTP status and uses the code's title when the message is null
 * or blank.
 */
package site.melvitro.core.provider;

/**
 * 授权中心管理业务错误。
 */
public class AuthorizationCenterException extends RuntimeException {

    private final Code code;
    private final String suggestion;

    /**
     * Each constant holds a fixed title used as the error body's title; the endpoint's status
     * switch must cover every constant.
     */
    public enum Code {
        INVALID_REQUEST("请求参数不正确"),
        ALREADY_EXISTS("授权中心已存在"),
        NOT_FOUND("授权中心未登记"),
        VERIFICATION_FAILED("授权中心校验未通过"),
        INTERNAL_ERROR("授权中心操作失败");

        private final String title;

        Code(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public AuthorizationCenterException(Code code, String message) {
        this(code, message, null);
    }

    public AuthorizationCenterException(Code code, String message, String suggestion) {
        super(message);
        this.code = code;
        this.suggestion = suggestion;
    }

    public Code getCode() {
        return code;
    }

    public String getSuggestion() {
        return suggestion;
    }
}
