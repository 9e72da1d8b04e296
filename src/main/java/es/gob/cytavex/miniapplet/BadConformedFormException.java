package es.gob.cytavex.miniapplet;

/**
 * La p&aacute;gina recibida no contiene alguno de los campos del formulario que se iba a enviar.
 */
public class BadConformedFormException extends Exception {

    private static final long serialVersionUID = 1L;
}
