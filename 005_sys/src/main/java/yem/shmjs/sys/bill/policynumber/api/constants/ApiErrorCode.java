/*
 * Pairs each open API error with an HTTP-style status code text and a Chinese message, returned by
 * code() and message().
 */
package yem.shmjs.sys.bill.policynumber.api.constants;

/**
 * Error codes and messages of the open APIs.
 */
public enum ApiErrorCode {

    UNLEGAL_PARAMETERS("400", "参数不合法"),
    NO_MATCH_RECORD("404", "未找到匹配的记录"),
    INTERNAL_SERVER_ERROR("500", "服务器内部错误");

    private final String code;
    private final String message;

    ApiErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String code() {
        return code;
    }

    public String message() {
        return message;
    }
}
