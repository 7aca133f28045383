/*
 * Unchecked exception with a status code and a message; the exception and text constructors set
 * code 2, and the no-argument one leaves both fields null.
 */
package com.gardatra.request.feign;

/**
 * 自定义异常
 */
public class BusinessException extends RuntimeException {
    // 2:业务异常
    private Integer code;

    private String message;


    public BusinessException() {
        super();
    }

    public BusinessException(Exception e) {
        super(e);
        code = 2;
        message = e.getLocalizedMessage();
    }

    public BusinessException(String errmsg) {
        super(errmsg);
        this.code = 2;
        this.message = errmsg;
    }

    public BusinessException(int code, String errmsg) {
        super(errmsg);
        this.code = code;
        this.message = errmsg;
    }

    @Override
    public String toString() {
        // Code 2 with message x prints {"code":2, "message":"x"}; null fields print as null.
        return "{\"code\":" + code + ", \"message\":\"" + message + "\"}";
    }

}
