/*
 * Splits the text on LF or CRLF into Properties, keeping lines with a key before the first '=' and
 * trimming key and value.
 */
package es.gob.cytavex.miniapplet;

import java.util.Properties;

/**
 * Convierte los par&aacute;metros de la p&aacute;gina, uno "clave=valor" por l&iacute;nea.
 */
public final class ExtraParamsProcessor {

    private ExtraParamsProcessor() {
    }

    public static Properties convertToProperties(String params) {
        Properties properties = new Properties();
        if (params == null) return properties;
        for (String line : params.split("\r?\n")) {
            int i = line.indexOf('=');
            // A line like "a=b=c" gives key a and value "b=c". Lines without '=' or starting with
            // it are dropped. A repeated key keeps its last value.
            if (i > 0) properties.setProperty(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        return properties;
    }
}
