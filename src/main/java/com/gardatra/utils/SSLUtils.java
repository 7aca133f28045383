/*
 * Builds, once when the class loads, an X509 trust manager backed by the JDK's default trust store
 * and a TLS socket factory that uses it. It hands both out with OkHttp's standard hostname
 * verifier for HTTP client setup. Any setup failure is rethrown as IllegalStateException during
 * class initialization.
 */
package com.gardatra.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * 为OkHttp提供SSL设置：使用JDK默认信任库校验证书，并校验主机名
 */
public class SSLUtils {
    /**
     * This field must stay declared before SOCKET_FACTORY, because static fields initialize in
     * order and socketFactory() reads this one.
     */
    private static final X509TrustManager TRUST_MANAGER = defaultTrustManager();
    private static final SSLSocketFactory SOCKET_FACTORY = socketFactory();

    public static X509TrustManager getX509TrustManager() {
        return TRUST_MANAGER;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        return SOCKET_FACTORY;
    }

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JDK's default trust store.
            factory.init((KeyStore) null);
            // The first X509TrustManager found is returned; if none exists, the exception below
            // stops class loading.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
            throw new IllegalStateException("No X509TrustManager");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLSocketFactory socketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and null randomness selects
            // the default SecureRandom.
            context.init(null, new TrustManager[]{TRUST_MANAGER}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return OkHostnameVerifier.INSTANCE;
    }
}
