/*
 * Drives badge printing end to end through the applet. A local DgtSite serves the PDFs, and the
 * test clicks the print dialog's buttons as a user would. Results are checked both as listener
 * events gathered in a queue and as new files counted in ~/PDF. The applet, the queue and the
 * Printers singleton are shared static state, so groups left pending by one method are still
 * present in the next.
 */
package es.gob.cytavex.miniapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.gob.cytavex.miniapplet.distintivos.core.Printers;
import es.gob.cytavex.miniapplet.distintivos.listeners.PrintersListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.DgtSite;

/**
 * La impresión de distintivos por el applet, con los PDF de la aplicación web stand-in y la cola
 * PDF de CUPS (stubs/impresora.sh). Los métodos van en orden: endJobs llega solo sin grupos pendientes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DistintivosTest {

    /**
     * Same line format ExtraParamsProcessor reads; tests swap the session id or append keys to
     * make a run fail.
     */
    private static final String PARAMS = "SessionName=ITVSESSIONID\nSessionId=6B1D2E3F4A5B\nUserAgent=Mozilla/5.0\nhttps=true\n";
    /**
     * Base badge URL; tests append a plate, and one test swaps "C&" for "B&".
     */
    private static final String HTTP = "http://localhost:8080/distintivo?tipo=C&matricula=";
    /**
     * Folder where the PDF print queue writes; counting its entries shows how many jobs reached
     * the printer.
     */
    private static final File SALIDA = new File(System.getProperty("user.home"), "PDF");
    private static DgtSite sede;
    private static MiniAfirmaApplet applet;
    /**
     * Filled by the listener registered in arranca and drained with timed polls, so events wait
     * here until a test reads them.
     */
    private static final BlockingQueue<String> eventos = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void arranca() throws Exception {
        sede = new DgtSite().start();
        applet = new MiniAfirmaApplet();
        applet.init();
        // A second listener besides the applet's own from init; it records every event except
        // errors, which are checked through the applet's dialog instead.
        Printers.instance().addListener(new PrintersListener() {
            public void startJob(String tipo) { eventos.add("start " + tipo); }
            public void printProgress(String tipo, int pos, int total, int printed) { eventos.add(tipo + " " + pos + "/" + total + " " + printed); }
            public void endJob(String tipo) { eventos.add("end " + tipo); }
            public void endJobs() { eventos.add("endJobs"); }
            public void error(String message) { }
        });
    }

    @AfterClass
    public static void para() {
        sede.stop();
    }

    /** Imprime el tipo pulsando Print en el diálogo y devuelve sus eventos hasta endJob y los ficheros nuevos en ~/PDF. */
    private static List<String> imprime(String tipo, String error, int esperados) throws Exception {
        int antes = ficheros();
        applet.printJobs(tipo);
        Dialogos.pulsa("Print", "Print");
        if (error != null) aviso(error);
        List<String> lista = new ArrayList<>();
        // Each poll waits up to 60 s. A timeout yields null, and e.equals then throws, which fails
        // the test rather than hanging.
        for (String e = ""; !e.equals("end " + tipo);) lista.add(e = eventos.poll(60, TimeUnit.SECONDS));
        // Files can appear after the end event, so this waits up to 100 × 200 ms = 20 s for the
        // expected number.
        for (int i = 0; i < 100 && ficheros() - antes < esperados; i++) Thread.sleep(200);
        lista.add("ficheros " + (ficheros() - antes));
        return lista;
    }

    /** Comprueba el texto del aviso de error que el applet muestra al usuario y lo cierra. */
    private static void aviso(String texto) throws Exception {
        // Reads the message from the first JOptionPane inside the dialog.
        JOptionPane aviso = Dialogos.busca(Dialogos.espera("Impresión de distintivos"), JOptionPane.class, null);
        assertEquals(texto, aviso.getMessage());
        Dialogos.cierra("Impresión de distintivos");
    }

    private static int ficheros() {
        String[] f = SALIDA.list();
        // list() gives null when the folder does not exist yet, counted as zero files.
        return f == null ? 0 : f.length;
    }

    @Test
    public void a_colaEImpresion() throws Exception {
        applet.configuraImpresion(PARAMS);
        // Queued as "c", yet the checks below count two jobs under "C", so the test expects both
        // to join one group.
        applet.addJob(HTTP + "1234BCD", "c");
        applet.addJob("https://localhost:9443/distintivo?tipo=C&matricula=2345CDF", "C");
        applet.addJob(HTTP.replace("C&", "B&") + "3456DFG", "B");
        assertEquals("B;C", applet.getTiposPendientes());
        assertEquals(2, applet.getTrabajosPendientes("C"));
        assertEquals(1, applet.getTrabajosPendientes("B"));

        // Progress goes from 0 to total, with the printed count after it; two jobs give two files.
        assertEquals("[start C, C 0/2 0, C 1/2 1, C 2/2 2, end C, ficheros 2]", imprime("C", null, 2).toString());
        assertEquals("B", applet.getTiposPendientes());
        // Here endJobs comes before "end B", since B is the last pending group.
        assertEquals("[start B, B 0/1 0, B 1/1 1, endJobs, end B, ficheros 1]", imprime("B", null, 1).toString());
        assertEquals("", applet.getTiposPendientes());
    }

    @Test
    public void b_falloYReintento() throws Exception {
        applet.configuraImpresion(PARAMS);
        applet.addJob(HTTP + "7890JKL", "L0");
        // This URL has no document. Progress reaches 2/2 with only 1 printed, the dialog reports
        // one failed job, and that job stays queued.
        applet.addJob("http://localhost:8080/noexiste", "L0");
        assertEquals("[start L0, L0 0/2 0, L0 1/2 1, L0 2/2 1, end L0, ficheros 1]",
            imprime("L0", "No se han podido realizar 1 trabajo/s", 1).toString());
        assertEquals(1, applet.getTrabajosPendientes("L0"));
        // The retry sends only the job that failed, which fails again: 0 printed and no file.
        assertEquals("[start L0, L0 0/1 0, L0 1/1 0, end L0, ficheros 0]",
            imprime("L0", "No se han podido realizar 1 trabajo/s", 0).toString());

        // A different session id makes the download fail, and the job stays pending.
        applet.configuraImpresion(PARAMS.replace("6B1D2E3F4A5B", "caducada"));
        applet.addJob(HTTP + "7890JKL", "LE");
        assertEquals("[start LE, LE 0/1 0, LE 1/1 0, end LE, ficheros 0]",
            imprime("LE", "No se han podido realizar 1 trabajo/s", 0).toString());
        assertEquals(1, applet.getTrabajosPendientes("LE"));

        // Un ajuste no numérico falla en el hilo de impresión; corregido, el grupo se imprime
        applet.configuraImpresion(PARAMS + "pdfbox.offsetX=diez\n");
        applet.addJob(HTTP + "7890JKL", "LC");
        applet.printJobs("LC");
        Dialogos.pulsa("Print", "Print");
        // Only start and the first progress event arrive. The loop below waits on isPrinting
        // because no end event comes.
        assertEquals("start LC", eventos.poll(60, TimeUnit.SECONDS));
        assertEquals("LC 0/1 0", eventos.poll(60, TimeUnit.SECONDS));
        // Waits up to 50 × 200 ms = 10 s for the group's print run to stop before reconfiguring.
        for (int i = 0; i < 50 && Printers.instance().getGroup("LC").isPrinting(); i++) Thread.sleep(200);
        applet.configuraImpresion(PARAMS);
        // The same pending group prints once the settings are valid again.
        assertEquals("[start LC, LC 0/1 0, LC 1/1 1, end LC, ficheros 1]", imprime("LC", null, 1).toString());
    }

    /** La primera orden del contenido de la página transformada: la matriz "cm". */
    private static String matriz(String tipo, String params) throws Exception {
        // Sets the pdfbox.* values that transformPDF reads for this call.
        applet.configuraImpresion(params);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            // An A0 input page, so the crop box sizes checked afterwards come from the transform,
            // not from the source.
            doc.addPage(new PDPage(PDRectangle.A0));
            doc.save(pdf);
        }
        try (PDDocument doc = Printers.instance().transformPDF(tipo, pdf.toByteArray())) {
            PDPage page = doc.getPage(0);
            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();
            // The first seven tokens are the six matrix numbers and the "cm" operator. The regex
            // strips the COS and operator wrapper text so they print as bare values, and the crop
            // box size is appended.
            return parser.getTokens().subList(0, 7).toString().replaceAll("COSFloat\\{|COSInt\\{|\\}|PDFOperator\\{|", "")
                + " " + page.getCropBox().getWidth() + "x" + page.getCropBox().getHeight();
        }
    }

    @Test
    public void c_transformaciones() throws Exception {
        String params = "pdfbox.offsetX=10\npdfbox.offsetY=20\n";
        // For type LB the configured 10,20 offset becomes 3,23, on an A4-sized box of 595.27563 ×
        // 841.8898 pt.
        assertEquals("[1, 0, 0, 1, 3, 23, cm] 595.27563x841.8898", matriz("LB", params));
        // Type "0" with the unknown paper name "XX" still gets A4, with the Y offset at 21.
        assertEquals("[1, 0, 0, 1, 10, 21, cm] 595.27563x841.8898", matriz("0", params + "pdfbox.paper=XX"));
        // A6 is 297.63782 × 419.52756 pt, and the offsets stay as configured.
        assertEquals("[1, 0, 0, 1, 10, 20, cm] 297.63782x419.52756", matriz("OTRO", params + "pdfbox.paper=A6"));
        // Rotation 90 with scale 2 gives a = 2·cos 90 = 0, b = 2·sin 90 = 2, c = −2, d = 0; no
        // offsets, so the translation is 0,0; the paper is LEGAL, 612 × 1008 pt.
        assertEquals("[0, 2, -2, 0, 0, 0, cm] 612.0x1008.0", matriz("OTRO", "pdfbox.rotation=90\npdfbox.scale=2\npdfbox.paper=LEGAL"));
    }

    @Test
    public void d_impresoras() throws Exception {
        // Assumes the system has a printer named "PDF" and none named "NOEXISTE".
        assertTrue(applet.existeImpresora("PDF"));
        assertFalse(applet.existeImpresora("NOEXISTE"));

        // Una impresora a fichero elegida en el diálogo se rechaza y el trabajo queda pendiente
        int antes = ficheros();
        applet.configuraImpresion(PARAMS);
        applet.addJob(HTTP + "7890JKL", "LB");
        applet.printJobs("LB");
        final JComboBox<?> nombre = Dialogos.busca(Dialogos.espera("Print"), JComboBox.class, null);
        // Changes the dialog's printer on the event thread to one that writes to a file, which the
        // applet refuses with an error dialog.
        SwingUtilities.invokeAndWait(() -> nombre.setSelectedItem("PDFCreator"));
        Dialogos.pulsa("Print", "Print");
        aviso("No se permite el envío a fichero.");
        assertEquals(1, applet.getTrabajosPendientes("LB"));
        // Nothing new may appear in ~/PDF.
        assertEquals(antes, ficheros());
    }
}
