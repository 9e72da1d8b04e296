package es.gob.cytavex.core.misc;

/**
 * Codificaci&oacute;n Base64 est&aacute;ndar, sin saltos de l&iacute;nea.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
