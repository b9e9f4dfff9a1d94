/*
 * Unchecked exception built from an error code string; unlike BusinessException it accepts codes
 * that ErrorCode lacks.
 */
package com.ralnozo.oa.base.exception;

public class CustomException extends RuntimeException {
    private String errorCode;

    public CustomException(String errCode){
        super(errCode + ":"+ messageOf(errCode));
        errorCode = errCode;
    }

    // 部分错误码（如 IOException、DataAccessException）在 ErrorCode 中没有对应项
    private static String messageOf(String errCode) {
        try {
            return ErrorCode.valueOf(errCode).getMsg();
        } catch (IllegalArgumentException e) {
            // Unknown codes get empty text, so new CustomException("IOException") has the message
            // "IOException:".
            return "";
        }
    }

}
