/*
 * Calls the applet's report methods as the page would, against a local DgtSite started once for
 * the class. Tests check the return codes, the matching error texts, and the Base64 report and log
 * read back afterwards. Calls that open a dialog run on a single-thread executor while the test
 * thread answers through Dialogos; the rest run directly on the test thread.
 */
package es.gob.cytavex.miniapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DgtSite;

/** Los informes de la DGT, por el applet como los pide la página, contra la sede stand-in. */
public class InformesTest {

    private static final String UA = "Mozilla/5.0";
    private static DgtSite sede;
    private static MiniAfirmaApplet applet;
    /**
     * A single worker, so dialog-raising calls run one at a time, in submission order.
     */
    private static final ExecutorService hilo = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void arranca() throws Exception {
        sede = new DgtSite().start();
        applet = new MiniAfirmaApplet();
        applet.init();
    }

    @AfterClass
    public static void para() {
        sede.stop();
    }

    private static String informe() throws Exception {
        // getInforme holds the latest report as Base64; it is decoded and loaded with PDFBox to
        // compare its text.
        try (PDDocument pdf = PDDocument.load(Base64.getDecoder().decode(applet.getInforme()))) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    private static String log() {
        // Decoded with the platform's default charset.
        return new String(Base64.getDecoder().decode(applet.getLog()));
    }

    /** La llamada corre en otro hilo, como la de la página, mientras la prueba contesta a los diálogos. */
    private static Future<Integer> enHilo(Callable<Integer> llamada) {
        return hilo.submit(llamada);
    }

    @Test
    public void informePorMatricula() throws Exception {
        // Request strings have three ';'-separated fields; 0 is the success code, after which
        // getInforme holds the PDF.
        assertEquals(0, applet.descargaInforme("100000000001;1234BCD;M", UA));
        String texto = informe();
        assertTrue(texto, texto.contains("Matrícula: 1234BCD") && texto.contains("Solicitante: ESPAÑOL ESPAÑOL JUAN"));
    }

    @Test
    public void informePorBastidor() throws Exception {
        // With type "B" the second field is not a plate, yet the report still shows one.
        assertEquals(0, applet.descargaInforme("100000000002;VSSZZZ6JZ9R012345;B", UA));
        assertTrue(informe().contains("Matrícula: 2345CDF"));
    }

    @Test
    public void informePrevio() throws Exception {
        // With an empty first field, a dialog offers the earlier report for this plate, and
        // "Informe previo" returns that one.
        Future<Integer> r = enHilo(() -> applet.descargaInforme(";3456DFG;M", UA));
        Dialogos.pulsa("Existe un informe previo 15/11/2026", "Informe previo");
        assertEquals(0, (int) r.get(20, TimeUnit.SECONDS));
        assertTrue(informe().contains("Fecha del informe: 15/11/2026"));

        r = enHilo(() -> applet.descargaInforme(";3456DFG;M", UA));
        // Closing that dialog instead leads to a cancellation prompt; cancelling gives code 14.
        Dialogos.cierra("Existe un informe previo");
        Dialogos.pulsa("Cancelación de informe", "Cancelar solicitud");
        assertEquals(14, (int) r.get(20, TimeUnit.SECONDS));

        r = enHilo(() -> applet.descargaInforme("100000000003;3456DFG;M", UA));
        // With the first field filled, "Solicitar nuevo" gets a fresh report without the earlier
        // report's date.
        Dialogos.pulsa("Existe un informe previo", "Solicitar nuevo");
        assertEquals(0, (int) r.get(20, TimeUnit.SECONDS));
        assertTrue(informe().contains("Matrícula: 3456DFG"));
        assertFalse(informe().contains("15/11/2026"));

        r = enHilo(() -> applet.descargaInforme(";4567FGH;M", UA));
        // For this plate a text prompt appears first; the test types a 22-character value before
        // picking the earlier report.
        Dialogos.busca(Dialogos.espera("Por favor, introduzca el NRC"), JTextField.class, null).setText("0123456789ABCDEF012345");
        Dialogos.pulsa("Por favor, introduzca el NRC", "Informe previo");
        assertEquals(0, (int) r.get(20, TimeUnit.SECONDS));
        assertTrue(informe().contains("Fecha del informe: 20/11/2026"));
    }

    @Test
    public void errores() {
        // Each row pairs the expected code with the actual one; all the calls run in order while
        // the array is built, before any assertion.
        int[][] casos = {
            { 7, applet.descargaInforme("100000000004;9999ZZZ;M", UA) },
            { 8, applet.descargaInforme("100000000004;VF3AAAAA000000009;B", UA) },
            { 8, applet.descargaInforme("100000000004;;B", UA) },
            { 9, applet.descargaInforme("100000000004;ZFA19900001234567;B", UA) },
            { 2, applet.descargaInforme(";7890JKL;M", UA) },
            { 2, applet.descargaInforme("12AB;7890JKL;M", UA) },
            { 4, applet.descargaInforme("100000000008;7890JKL;M", UA) },
            { 3, applet.descargaInforme("100000000009;7890JKL;M", UA) },
            { 15, applet.descargaInforme("123456789012;1234BCD;X", UA) },
        };
        String[] textos = { "La matrícula no existe", "El bastidor no existe", "El bastidor no existe",
            "No se puede obtener el informe con el bastidor para este vehículo. Debe solicitarlo con la matrícula",
            "Tasa no válida", "Tasa no válida", "Tasa no encontrada", "Tasa no aplicable",
            "Tipo de identificador no válido (debe ser matrícula o bastidor)" };
        // Checks each code, and that getTextoError maps it to the text at the same index.
        for (int i = 0; i < casos.length; i++) {
            assertEquals(casos[i][0], casos[i][1]);
            assertEquals(textos[i], applet.getTextoError(casos[i][1]));
        }
    }

    @Test
    public void sedeParada() throws Exception {
        // With the site down the download gives code 11; finally restarts the site so other tests
        // in the class still have one.
        sede.stop();
        try {
            assertEquals(11, applet.descargaInforme("100000000004;1234BCD;M", UA));
            assertEquals("Error de comunicación con la DGT", applet.getTextoError(11));
        } finally {
            sede = new DgtSite().start();
        }
    }

    @Test
    public void verificaMatricula() {
        // Two-field request strings; these plates produce codes 0, 6, 7 and 5.
        assertEquals(0, applet.verificaMatricula(";1234BCD", UA));
        assertEquals(6, applet.verificaMatricula(";2345CDF", UA));
        assertEquals(7, applet.verificaMatricula(";9999ZZZ", UA));
        assertEquals(5, applet.verificaMatricula(";12", UA));
    }

    @Test
    public void pruebaConexion() {
        // The connection test returns 1, while the log holds the HTTP 200 and the start of the
        // error page body.
        assertEquals(1, applet.pruebaConexion(UA));
        assertTrue(log().contains("Returned code: 200" + System.lineSeparator() + "<html><body><p>Se ha producido un error"));
    }

    @Test
    public void logConPorcentaje() {
        // A '%' in the request must reach the log unchanged.
        assertEquals(15, applet.descargaInforme("10%;1234BCD;X", UA));
        // Dos veces: una segunda llamada da el mismo texto.
        assertTrue(log().contains("tasa: 10%" + System.lineSeparator()));
        assertTrue(log().contains("tasa: 10%" + System.lineSeparator()));
    }
}
