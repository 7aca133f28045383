/*
 * Runtime exception whose getMessage returns its own private message field instead of the
 * inherited detail message.
 */
package com.gardatra.request.feign.decoder;

public class FeignError extends RuntimeException {
    private String message;

    public FeignError() {
    }

    @Override
    public String getMessage() {
        return message;
    }

}
