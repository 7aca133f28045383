/*
 * Runs HTTP requests on a fixed-size thread pool whose unbounded queue hands out higher-priority
 * tasks first. submitRequest wraps a RequestConfig in an HttpTask. The pool's newTaskFor turns
 * that task into a PriorityFutureTask holding the priority, where the queue's comparator can read
 * it. A worker then builds the request and sends it through the one shared HttpClient, and the
 * Future yields the response with a String body.
 */
package com.gardatra.utils.http;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityHttpClient {
    private ExecutorService executor=null;
    private HttpClient httpClient=null;

    /**
     * maxConcurrency is both the core and the maximum pool size, and the queue is unbounded, so at
     * most that many requests run at once and the rest wait. The comparator casts each queued
     * Runnable to PriorityFutureTask and reverses the order so larger numbers come first; equal
     * priorities have no guaranteed order.
     */
    public PriorityHttpClient(int maxConcurrency) {
        // 优先级阻塞队列（高优先级先执行）
        PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<>(
                11,
                Comparator.comparing(r -> ((PriorityFutureTask<?>) r).getPriority()).reversed()
        );

        // 配置线程池
        executor = new ThreadPoolExecutor(
                maxConcurrency,
                maxConcurrency,
                0L,
                TimeUnit.MILLISECONDS,
                queue,
                new ThreadPoolExecutor.CallerRunsPolicy()
        ) {
            // 队列中保存的是包装后的任务，需保留优先级以便排序
            @Override
            protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                // Callables other than HttpTask are queued at priority 0.
                int priority = callable instanceof HttpTask ? ((HttpTask) callable).getPriority() : 0;
                return new PriorityFutureTask<>(callable, priority);
            }
        };

        // 配置HTTP客户端
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .version(HttpClient.Version.HTTP_2)
                .build();
    }

    /**
     * Returns at once; a larger priority value is picked sooner once a worker is free.
     */
    public Future<HttpResponse<String>> submitRequest(RequestConfig config, int priority) {
        HttpTask task = new HttpTask(config, priority);
        return executor.submit(task);
    }

    public void shutdown() {
        executor.shutdown();
    }

    /**
     * 带优先级的线程池任务包装
     */
    private static class PriorityFutureTask<T> extends FutureTask<T> {
        private final int priority;

        PriorityFutureTask(Callable<T> callable, int priority) {
            super(callable);
            this.priority = priority;
        }

        int getPriority() {
            return priority;
        }
    }

    /**
     * HTTP任务（包含优先级）
     */
    private class HttpTask implements Callable<HttpResponse<String>>, Comparable<HttpTask> {
        private final RequestConfig config;
        private final int priority;

        public HttpTask(RequestConfig config, int priority) {
            this.config = config;
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Blocks its pool thread until the whole body is read. A non-2xx status comes back as a
         * normal response, not an exception.
         */
        @Override
        public HttpResponse<String> call() throws Exception {
            // 构建请求
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(config.url))
                    .timeout(Duration.ofSeconds(config.timeoutSeconds));

            // 设置HTTP方法
            switch (config.method.toUpperCase()) {
                // The method name is matched case-insensitively, and anything unrecognized becomes
                // GET. POST and PUT need body() called first, because the builder rejects a null
                // publisher.
                case "POST": builder.POST(config.bodyPublisher); break;
                case "PUT": builder.PUT(config.bodyPublisher); break;
                case "DELETE": builder.DELETE(); break;
                default: builder.GET(); break;
            }

            // 添加请求头
            if (config.headers != null) {
                // Headers the Java client restricts, such as Host, make the builder throw
                // IllegalArgumentException.
                config.headers.forEach(builder::header);
            }

            HttpRequest request = builder.build();
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        }

        @Override
        public int compareTo(HttpTask other) {
            // The arguments are swapped so that a higher priority sorts first, as in the queue's
            // comparator.
            return Integer.compare(other.priority, this.priority);
        }
    }

    /**
     * 请求配置类
     */
    public static class RequestConfig {
        /**
         * url has no default, and URI.create fails on null or malformed text.
         */
        private String url;
        private String method = "GET";
        private HttpRequest.BodyPublisher bodyPublisher;
        private Map<String, String> headers;
        private int timeoutSeconds = 30;

        public RequestConfig url(String url) {
            this.url = url;
            return this;
        }

        public RequestConfig method(String method) {
            this.method = method;
            return this;
        }

        public RequestConfig body(String body) {
            this.bodyPublisher = HttpRequest.BodyPublishers.ofString(body);
            return this;
        }

        /**
         * The map is kept by reference and read only when the task runs.
         */
        public RequestConfig headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public RequestConfig timeout(int seconds) {
            this.timeoutSeconds = seconds;
            return this;
        }
    }
}
