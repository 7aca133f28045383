/*
 * Single-method callback that receives a result as an untyped Object.
 */
package com.gardatra.utils;

public interface SuccessCallback {
    void success(Object obj);
}
