/*
 * Stand-in de la clase CookieManager de org.hccp.net (código externo que ningún repositorio sirve):
 * solo los métodos que llama el applet, que pasan el trabajo al java.net.CookieManager del JDK.
 */
package org.hccp.net;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class CookieManager {

    private final java.net.CookieManager cookies = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /** Añade a la petición las cookies guardadas para su URL. */
    public void setCookies(URLConnection conn) throws IOException {
        for (Map.Entry<String, List<String>> header : cookies.get(uri(conn), conn.getRequestProperties()).entrySet()) {
            if (!header.getValue().isEmpty()) conn.setRequestProperty(header.getKey(), String.join("; ", header.getValue()));
        }
    }

    /** Guarda las cookies que trae la respuesta. */
    public void storeCookies(URLConnection conn) throws IOException {
        cookies.put(uri(conn), conn.getHeaderFields());
    }

    private static URI uri(URLConnection conn) throws IOException {
        try {
            return conn.getURL().toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
