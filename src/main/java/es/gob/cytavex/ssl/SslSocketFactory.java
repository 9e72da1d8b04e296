/*
 * Builds a TLS SSLContext from the given key manager and the JVM's default trust managers, then
 * hands every SSLSocketFactory call to that context's factory. HttpsDownloadAction builds one per
 * instance and sets it on each connection it opens.
 */
package es.gob.cytavex.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Factor&iacute;a de sockets TLS que presenta el certificado de cliente del KeyManager y
 * conf&iacute;a en los certificados de confianza por defecto de la JVM.
 */
public class SslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    public SslSocketFactory(KeyManager keyManager) throws GeneralSecurityException {
        // Initialising with a null KeyStore makes the factory use the JVM's default trust store,
        // so servers are verified as on a default connection.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((java.security.KeyStore) null);
        // "TLS" lets the provider negotiate whichever TLS versions it supports.
        SSLContext context = SSLContext.getInstance("TLS");
        // The single client key manager goes first; a null SecureRandom selects the default
        // source.
        context.init(new javax.net.ssl.KeyManager[] { keyManager }, tmf.getTrustManagers(), null);
        // Fetched once and shared by every override below, so each socket presents the client
        // certificate.
        factory = context.getSocketFactory();
    }

    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * HttpsURLConnection may ask for an unconnected socket; SocketFactory's inherited version
     * throws for that, so this delegation is needed.
     */
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    /**
     * Layered form: wraps an already connected socket, such as one through a proxy, in TLS;
     * autoClose decides whether closing the TLS socket also closes it.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
