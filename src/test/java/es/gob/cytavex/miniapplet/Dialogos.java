package es.gob.cytavex.miniapplet;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Responde a los diálogos como lo haría el usuario: los busca por su título y pulsa sus botones. */
final class Dialogos {

    private Dialogos() {
    }

    /**
     * Espera (hasta 20 s) un diálogo visible cuyo título empieza por el indicado. Después deja pasar
     * 0,5 s: JOptionPane borra su valor al recibir el evento de mostrarse, y un botón pulsado antes
     * se pierde (el diálogo devuelve -1, como si se hubiera cerrado).
     */
    static Dialog espera(String titulo) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith(titulo)) {
                    Thread.sleep(500);
                    return (Dialog) w;
                }
            }
            Thread.sleep(100);
        }
        fail("No se ha abierto el diálogo " + titulo);
        return null;
    }

    static void pulsa(String titulo, String boton) throws Exception {
        final AbstractButton b = busca(espera(titulo), AbstractButton.class, boton);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static void cierra(String titulo) throws Exception {
        final Dialog d = espera(titulo);
        SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
    }

    /** El primer componente de la clase indicada (con ese texto, si es un botón) dentro del contenedor. */
    static <T extends Component> T busca(Container c, Class<T> clase, String texto) {
        for (Component hijo : c.getComponents()) {
            if (clase.isInstance(hijo) && (texto == null || texto.equals(((AbstractButton) hijo).getText()))) return clase.cast(hijo);
            if (hijo instanceof Container) {
                T t = busca((Container) hijo, clase, texto);
                if (t != null) return t;
            }
        }
        return null;
    }
}
