/*
 * Empty Feign interface whose type-level annotation declares a JSON Content-Type header.
 */
package com.gardatra.request.feign;

import feign.Headers;

@Headers({"Content-Type: application/json"})
public interface FeignAPI {
}
