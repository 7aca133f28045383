/*
 * Follows HTTP redirects one hop at a time with HttpURLConnection to find where a URL finally
 * lands. Each pass opens a connection with automatic following off and stops on any status other
 * than 301, 302, 303, 307 or 308. Otherwise it resolves the Location header against the current
 * URL and counts the hop. More than MAX_REDIRECTS hops raises IOException.
 */
package com.gardatra.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 重定向解析器工具类
 * 手动处理重定向，获取最终URL
 */
public class RedirectResolver {
    
    /**
     * 手动处理重定向，获取最终URL
     * @param originalUrl 原始短链接
     * @return 最终跳转到的完整URL
     */
    public static String resolveRedirects(String originalUrl) throws IOException {
        String currentUrl = originalUrl;
        int redirectCount = 0;
        final int MAX_REDIRECTS = 10; // 最大重定向次数，防止无限循环

        while (redirectCount <= MAX_REDIRECTS) {
            URL url = new URL(currentUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
            
            // 设置不自动跟随重定向，以便我们手动处理
            conn.setInstanceFollowRedirects(false);
            
            // getResponseCode performs the request; a connection failure throws IOException out of
            // the method after finally disconnects.
            int status = conn.getResponseCode();
            
            // 如果不是重定向状态码，说明已经到达最终URL
            if (status != HttpURLConnection.HTTP_MOVED_PERM &&    // 301
                status != HttpURLConnection.HTTP_MOVED_TEMP &&    // 302
                status != HttpURLConnection.HTTP_SEE_OTHER &&     // 303
                status != 307 && // 307 Temporary Redirect
                status != 308) {  // 308 Permanent Redirect
                
                break;
            }

            // 从Location头部获取重定向URL
            String location = conn.getHeaderField("Location");
            
            // 处理相对路径 - 如果location不是绝对URL，需要将其与当前URL合并
            URL base = new URL(currentUrl);
            // Relative locations resolve against the current URL, e.g. base path /a/b with
            // Location "c" gives /a/c, and "/c" gives /c.
            URL next = new URL(base, location);
            
            currentUrl = next.toString();
            redirectCount++;
            } finally {
                conn.disconnect();
            }
        }

        // 检查是否因为过多重定向而停止
        if (redirectCount > MAX_REDIRECTS) {
            throw new IOException("Too many redirects (超过 " + MAX_REDIRECTS + " 次)");
        }

        return currentUrl;
    }
}
