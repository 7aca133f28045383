/*
 * Demonstrates PriorityHttpClient with five workers: 100 GET requests at priority 2, then a POST
 * at priority 10 and a GET at priority 1, waiting only on the POST's future.
 */
package com.gardatra.utils.http;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class ExampleUsage {
    public static void main(String[] args) throws Exception {
        // 创建客户端，最大并发数5
        PriorityHttpClient client = new PriorityHttpClient(5);

        // 提交100个低优先级请求
        for (int i = 0; i < 100; i++) {
            PriorityHttpClient.RequestConfig lowPriorityRequest =
                    new PriorityHttpClient.RequestConfig()
                            .url("https://api.vvhan.com/api/visitor.info?t="+i);

            // The first five submissions start threads at once; the rest wait in the priority
            // queue.
            client.submitRequest(lowPriorityRequest, 2); // 优先级2
        }

        // 提交高优先级请求
        PriorityHttpClient.RequestConfig highPriorityRequest =
                new PriorityHttpClient.RequestConfig()
                        .url("https://api.example.com/important")
                        .method("POST")
                        .body("important data")
                        .headers(Map.of("Authorization", "Bearer token"));

        // 提交获取状态请求
        PriorityHttpClient.RequestConfig lowPriorityRequest =
                new PriorityHttpClient.RequestConfig()
                        .url("https://api.example.com/status");

        // Although it is submitted after the 100 GETs, this task is taken before any priority-2
        // task still waiting, and the priority-1 task comes last.
        var highPriorityFuture = client.submitRequest(highPriorityRequest, 10);
        client.submitRequest(lowPriorityRequest, 1);

        // 获取高优先级请求的结果
        try {
            // get blocks until the response arrives. An exception thrown inside the task, such as
            // an IOException from send, comes wrapped in ExecutionException.
            HttpResponse<String> response = highPriorityFuture.get();
            System.out.println("High priority response: " + response.statusCode());
        } catch (ExecutionException e) {
            System.err.println("Request failed: " + e.getCause());
        }

        // Queued requests still finish after shutdown, but this call doesn't wait for them.
        client.shutdown();
    }
}
