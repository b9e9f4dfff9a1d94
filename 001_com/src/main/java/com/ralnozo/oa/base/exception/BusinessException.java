/*
 * Unchecked exception holding an ErrorCode constant name, with a message made from that code and
 * its text.
 */
package com.ralnozo.oa.base.exception;

public class BusinessException extends RuntimeException {
    private String errorCode;
    public BusinessException(String errCode){
        // valueOf throws IllegalArgumentException for a code with no ErrorCode constant, so only
        // known codes can be passed here.
        super(errCode + ":"+ ErrorCode.valueOf(errCode).getMsg());
        errorCode = errCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
