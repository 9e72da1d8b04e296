/*
 * Supplies one private key entry to a TLS client under a single fixed alias. Client alias queries
 * return that alias whatever key types or issuers are asked for. The chain and key lookups ignore
 * their alias argument and read the entry. The server-side methods return null.
 */
package es.gob.cytavex.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Ofrece como certificado de cliente la clave privada del usuario y su cadena.
 */
public class KeyManager implements X509KeyManager {

    /**
     * Any value works, since no method compares aliases.
     */
    private static final String ALIAS = "cliente";

    private final KeyStore.PrivateKeyEntry privateKeyEntry;

    public KeyManager(KeyStore.PrivateKeyEntry privateKeyEntry) {
        this.privateKeyEntry = privateKeyEntry;
    }

    /**
     * Ignores the key types and issuers requested, so every handshake offers this certificate.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return ALIAS;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { ALIAS };
    }

    public X509Certificate[] getCertificateChain(String alias) {
        // Copies the chain into a new X509Certificate array, casting each element.
        Certificate[] chain = privateKeyEntry.getCertificateChain();
        X509Certificate[] ret = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) ret[i] = (X509Certificate) chain[i];
        return ret;
    }

    public PrivateKey getPrivateKey(String alias) {
        // Returns the same key for every alias, including unknown ones.
        return privateKeyEntry.getPrivateKey();
    }

    // Solo se usa como cliente: no ofrece claves de servidor.
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }
}
