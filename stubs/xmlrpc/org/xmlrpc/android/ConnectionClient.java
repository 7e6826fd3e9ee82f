// Stand-in for the XML-RPC client org.xmlrpc.android, which no registry serves: the HTTP client it
// posts through, over OkHttp. Credentials answer a server's 401 challenge with HTTP Basic auth; the
// port constructor sets up TLS from the platform's key and trust stores and sends to that port.
package org.xmlrpc.android;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectionClient {
    private final OkHttpClient m_client;
    private final int m_port;

    public ConnectionClient(PasswordAuthentication credentials) {
        m_client = builder(credentials).build();
        m_port = -1;
    }

    public ConnectionClient(PasswordAuthentication credentials, int port)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        X509TrustManager trustManager = null;
        for (TrustManager manager : trust.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                trustManager = (X509TrustManager) manager;
            }
        }
        if (trustManager == null) {
            throw new KeyStoreException("No X509 trust manager");
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), new TrustManager[]{trustManager}, null);
        m_client = builder(credentials).sslSocketFactory(tls.getSocketFactory(), trustManager).build();
        m_port = port;
    }

    private static OkHttpClient.Builder builder(PasswordAuthentication credentials) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (credentials != null) {
            String basic = Credentials.basic(credentials.getUserName(), new String(credentials.getPassword()));
            builder.authenticator((route, response) ->
                    basic.equals(response.request().header("Authorization")) ? null
                            : response.request().newBuilder().header("Authorization", basic).build());
        }
        return builder;
    }

    Response execute(Request request, int timeoutMillis) throws IOException {
        if (m_port > 0) {
            request = request.newBuilder().url(request.url().newBuilder().port(m_port).build()).build();
        }
        OkHttpClient client = m_client.newBuilder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
        return client.newCall(request).execute();
    }
}
