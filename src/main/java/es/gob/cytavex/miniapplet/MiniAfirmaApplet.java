/*
 * Applet whose public methods the page's JavaScript calls. init loads one client key from the
 * keystore named in javax.net.ssl system properties and registers the applet as a print listener.
 * The three report calls each build a progress window and a DescargaInformeAction, run it
 * privileged, and keep it as lastAction, so getInforme and getLog read the results of the latest
 * call. The print methods delegate to the Printers singleton, and configuraImpresion hands it the
 * loaded key. Listener callbacks write to standard output; errors also open a dialog.
 */
package es.gob.cytavex.miniapplet;

import es.gob.cytavex.miniapplet.distintivos.core.Printers;
import es.gob.cytavex.miniapplet.distintivos.listeners.PrintersListener;
import es.gob.cytavex.miniapplet.distintivos.models.GroupJob;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * Applet al que llama el JavaScript de la p&aacute;gina: descarga informes de la DGT e imprime
 * distintivos ambientales con el certificado del usuario.
 */
public final class MiniAfirmaApplet extends JApplet implements PrintersListener {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null if init could not load a key, and is passed on as is to downloads and print
     * configuration.
     */
    private KeyStore.PrivateKeyEntry privateKey;
    /**
     * Replaced in execute's finally block, even when the action throws. It is null until the first
     * report call.
     */
    private DescargaInformeAction lastAction;

    /**
     * Carga la primera clave del almac&eacute;n que indican javax.net.ssl.keyStore,
     * javax.net.ssl.keyStorePassword y javax.net.ssl.keyStoreType (PKCS12 si no se indica).
     */
    public void init() {
        try {
            // With no password property the password is empty; it is used both to load the store
            // and to open the key entry.
            char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", "PKCS12"));
            // If javax.net.ssl.keyStore is unset, the stream constructor gets null and throws; the
            // catch below logs it and privateKey stays null.
            InputStream is = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
            ks.load(is, password);
            is.close();
            // Stops at the first key entry in alias order, because privateKey is then no longer
            // null.
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements() && privateKey == null;) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    privateKey = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(password));
                }
            }
        } catch (Exception e) {
            Logger.getLogger(MiniAfirmaApplet.class.getName()).log(Level.SEVERE, "No se ha podido cargar el certificado", e);
        }
        // Registered even when key loading failed, so print events reach the applet either way.
        Printers.instance().addListener(this);
    }

    public int descargaInforme(String justificantePreImpreso, String userAgent) {
        return execute(justificantePreImpreso, userAgent, null, false);
    }

    public int verificaMatricula(String justificantePreImpreso, String userAgent) {
        // Same flow as descargaInforme, but it overrides the action's report type before running.
        return execute(justificantePreImpreso, userAgent, "INTEVE_REDUCIDO", false);
    }

    public int pruebaConexion(String userAgent) {
        // Sends a fixed request string with empty leading fields; testConnection makes execute run
        // action::testConnection instead of the action itself.
        return execute(";;M", userAgent, null, true);
    }

    private int execute(String justificantePreImpreso, String userAgent, String tipoInforme, boolean testConnection) {
        // Visible as soon as it is built, and disposed in finally whether the action returns or
        // throws.
        MiniAfirmaWindow window = new MiniAfirmaWindow();
        final DescargaInformeAction action = new DescargaInformeAction(privateKey, justificantePreImpreso, userAgent, window);
        if (tipoInforme != null) action.tipoInforme = tipoInforme;
        try {
            // Both branches are PrivilegedAction<Integer>, so one doPrivileged call runs either
            // the full download or the connection test.
            PrivilegedAction<Integer> job = testConnection ? action::testConnection : action;
            return AccessController.doPrivileged(job);
        } finally {
            window.dispose();
            lastAction = action;
        }
    }

    public String getInforme() {
        // Requires a prior report call, since lastAction is null before the first one.
        return lastAction.getB64Document();
    }

    public String getLog() {
        return lastAction.getB64ConsoleLog();
    }

    public String getTextoError(int estado) {
        return DescargaInformeAction.getErrorTextFromStatus(estado);
    }

    public void configuraImpresion(String params) {
        Printers.instance().configure(params, privateKey);
    }

    public void addJob(String url, String tipo) {
        Printers.instance().addJob(url, tipo);
    }

    public void printJobs(String tipo) {
        Printers.instance().printJobs(tipo);
    }

    public int getTrabajosPendientes(String tipo) {
        return Printers.instance().getGroup(tipo).getJobs().size();
    }

    public String getTiposPendientes() {
        // Joins the group types with ';' in the order Printers returns them; groups B and C give
        // "B;C", and no groups give "".
        String tipos = "";
        for (GroupJob group : Printers.instance().getGroups()) {
            tipos += (tipos.isEmpty() ? "" : ";") + group.getTipo();
        }
        return tipos;
    }

    public boolean existeImpresora(String nombre) {
        return Printers.instance().findPrinter(nombre) != null;
    }

    public void startJob(String tipo) {
        System.out.println("Inicio de la impresión de " + tipo);
    }

    public void printProgress(String tipo, int pos, int total, int printed) {
        System.out.println("Impresión de " + tipo + ": " + pos + "/" + total + " (" + printed + " impresos)");
    }

    public void endJob(String tipo) {
        System.out.println("Fin de la impresión de " + tipo);
    }

    public void endJobs() {
        System.out.println("Fin de todos los trabajos de impresión");
    }

    /**
     * Unlike the other callbacks it also opens a modal dialog, titled "Impresión de distintivos",
     * and tests look the dialog up by that title.
     */
    public void error(String message) {
        System.out.println("Error de impresión: " + message);
        JOptionPane.showMessageDialog(this, message, "Impresión de distintivos", JOptionPane.ERROR_MESSAGE);
    }
}
