/*
 * Runs the same download as HttpDownloadAction over HTTPS, presenting the user's private key entry
 * as the client certificate. The constructor builds one socket factory from that entry. Every
 * connection that setConnection opens gets it through the overridden openConnection.
 */
package es.gob.cytavex.miniapplet;

import es.gob.cytavex.ssl.KeyManager;
import es.gob.cytavex.ssl.SslSocketFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

/**
 * La misma descarga que HttpDownloadAction, por HTTPS con el certificado de cliente del usuario.
 */
public class HttpsDownloadAction extends HttpDownloadAction {

    private final SslSocketFactory socketFactory;

    public HttpsDownloadAction(KeyStore.PrivateKeyEntry privateKeyEntry) throws IOException {
        try {
            // Key or TLS setup errors come out as IOException, so callers handle a single
            // exception type.
            socketFactory = new SslSocketFactory(new KeyManager(privateKeyEntry));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    HttpURLConnection openConnection(URL url) throws IOException {
        // Only https URLs give an HttpsURLConnection here; the factory must be set before the
        // connection connects.
        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        https.setSSLSocketFactory(socketFactory);
        return https;
    }
}
