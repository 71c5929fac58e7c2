/*
 * Gives an HTTPS connection a socket factory built from a TLS context that uses the default trust
 * managers.
 */
package com.quatanex.app;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TlsConfig {

    // TLS with the platform's trusted certificates; the hostname check stays as it is
    public static void configure(HttpURLConnection con) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Plain HTTP connections are left unchanged.
        if (con instanceof HttpsURLConnection) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory load the platform's default trust store.
            tmf.init((KeyStore) null);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            ((HttpsURLConnection) con).setSSLSocketFactory(context.getSocketFactory());
        }
    }
}
