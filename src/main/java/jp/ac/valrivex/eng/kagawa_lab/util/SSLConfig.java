/*
 * Holds the Docker API base URL and, for https URLs, a client TLS context built from the Docker
 * Machine certificate files under the user's home. It then hands out HTTP clients that use that
 * context. initialize must run before buildURL or getClient, since both read the static state it
 * sets.
 */
package jp.ac.valrivex.eng.kagawa_lab.util;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.security.Security;

import javax.net.ssl.SSLException;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SSLConfig {
    
    private static String urlPrefix;
    private static SslContext context = null;

    private static final String dockerPath = System.getProperty("user.home") + File.separator + ".docker" + File.separator + "machine" + File.separator + "certs";
    private static final String caPath = dockerPath + File.separator + "ca.pem";
    private static final String certPath = dockerPath + File.separator + "cert.pem";
    private static final String keyPath = dockerPath + File.separator + "key.pem";
    private static final String version = "v1.25";

    /**
     * Returns null when build throws SSLException, and getClient then falls back to a client
     * without this context.
     */
    public static SslContext createSSLContext() {
        SslContextBuilder builder = SslContextBuilder.forClient();
        builder.keyManager(new File(certPath), new File(keyPath));
        builder.trustManager(new File(caPath));
        try {
            return builder.build();
        } catch (SSLException e) {
        }
        return null;
    }

    public static String buildURL(String path) {
        return urlPrefix + "/" + version + path;
    }
    /**
     * Only an https prefix assigns the context. An http prefix leaves any context from an earlier
     * call in place.
     */
    public static void initialize(String prefix) {
        urlPrefix = prefix;
        if (urlPrefix.startsWith("https")) {
            Security.addProvider(new BouncyCastleProvider());
            context = createSSLContext();
        }
    }
    /**
     * Each call builds a new client, which the caller is expected to close.
     */
    public static AsyncHttpClient getClient() {
        if (context == null) {
            return new DefaultAsyncHttpClient();
        } else {
            return new DefaultAsyncHttpClient(
                    new DefaultAsyncHttpClientConfig.Builder()
                    .setSslContext(context).build());
        }
    }
}
