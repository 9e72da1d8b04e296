/*
 * Progress frame for a report download. It shows itself on construction, with a label that
 * setMessage replaces and a bar that finishElement and previousElement step by one. The bar runs
 * from 1 to the step count from DescargaInformeAction, and the caller disposes of the frame.
 */
package es.gob.cytavex.miniapplet;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Ventana de progreso de la descarga de un informe: un mensaje y una barra de
 * DESCARGA_INFORME_NUMBER_OF_STEPS posiciones que empieza en la 1.
 */
public class MiniAfirmaWindow extends JFrame {

    private static final long serialVersionUID = 1L;

    private final JLabel messageLabel = new JLabel("Conectando con la DGT...");
    /**
     * The bar starts at its minimum, 1. JProgressBar clamps out-of-range values, so extra steps
     * stay at the maximum or at 1.
     */
    private final JProgressBar progressBar = new JProgressBar(1, DescargaInformeAction.DESCARGA_INFORME_NUMBER_OF_STEPS);

    public MiniAfirmaWindow() {
        super("Descarga de informe");
        messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        progressBar.setStringPainted(true);
        add(messageLabel, BorderLayout.CENTER);
        add(progressBar, BorderLayout.SOUTH);
        setSize(420, 110);
        setLocationRelativeTo(null);
        // Becomes visible here, so creating the window is enough to show it.
        setVisible(true);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public void finishElement() {
        progressBar.setValue(progressBar.getValue() + 1);
    }

    public void previousElement() {
        progressBar.setValue(progressBar.getValue() - 1);
    }
}
