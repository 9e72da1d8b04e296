package es.gob.cytavex.miniapplet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Descarga una URL con las cookies de sesi&oacute;n de la p&aacute;gina y copia su contenido en
 * el flujo de salida indicado.
 */
public class HttpDownloadAction implements PrivilegedExceptionAction<Void> {

    HttpURLConnection connection;
    OutputStream outputStream;

    /**
     * Abre la conexi&oacute;n y le a&ntilde;ade las cookies "sessionName=sessionId" y
     * "lastRefreshName=lastRefresh" (se omite la que no tiene nombre) y el User-Agent.
     */
    public void setConnection(String url, String sessionName, String sessionId, String userAgent,
            String lastRefresh, String lastRefreshName) throws IOException {
        connection = openConnection(new URL(url));
        String cookies = "";
        if (sessionName != null) cookies = sessionName + "=" + sessionId;
        if (lastRefreshName != null) cookies += (cookies.isEmpty() ? "" : "; ") + lastRefreshName + "=" + lastRefresh;
        if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
    }

    HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    public void setOutputStream(OutputStream os) {
        this.outputStream = os;
    }

    public Void run() throws IOException {
        if (connection.getResponseCode() > 399) {
            throw new IOException("Error " + connection.getResponseCode() + " al descargar " + connection.getURL());
        }
        InputStream is = connection.getInputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = is.read(buffer)) != -1) {
            outputStream.write(buffer, 0, n);
        }
        is.close();
        return null;
    }
}
