/*
 * Stand-in de la sede de la DGT (sus páginas JSF de informes de vehículos) y de los PDF de
 * distintivos ambientales de la aplicación web de ITV. No es el servicio real: un HttpsServer en
 * 127.0.0.1:9443 que pide certificado de cliente, con sus propias reglas y los datos de
 * stubs/datos.txt (vehículos, tasas y sesiones de la aplicación web); los distintivos se sirven
 * también por HTTP en 127.0.0.1:8080. El estado (sesiones, tasas usadas, informes nuevos) vive en
 * memoria y se pierde al pararlo.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class DgtSite {

    private static final String PAGES = "/WEB_INTV_INTER/xhtml/acciones/";
    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String PLATE = "[0-9]{4}[B-DF-HJ-NP-TV-Z]{3}|[A-Z]{1,2}[0-9]{4}[A-Z]{0,2}";
    private static final String CHASSIS = "[A-HJ-NPR-Z0-9]{17}";
    private static final String TAX = "[0-9]{12}";

    // Los campos de cada formulario: el cliente no envía un formulario cuyos campos no estén en la página.
    private static final String[] IDENTIFY_FORM = { "javax.faces.ViewState", "radioSelec", "solicitarInformeForm",
        "solicitarInformeForm:habilitar", "solicitarInformeForm:iTextBastidor", "solicitarInformeForm:iTextMatricula",
        "solicitarInformeForm:iTextNive", "solicitarInformeForm:motivoSolicitudSelect", "solicitarInformeForm:radioIdVehiculo",
        "solicitarInformeForm:solicitarInformeButton", "solicitarInformeForm:tipoInformeSelect",
        "solicitarInformeForm:verificada", "tipoIdentificador" };
    private static final String[] PREVIOUS_FORM = { "javax.faces.ViewState", "solicitarInformeForm",
        "solicitarInformeForm:j_id136", "solicitarInformeForm:listadoPagoNRC:0:informePrevioCheck" };
    private static final String[] PAYMENT_FORM = { "javax.faces.ViewState", "solicitarInformeForm",
        "solicitarInformeForm:iTextTasa", "solicitarInformeForm:solicitarInformeButton", "solicitarInformeForm:tipoPago",
        "tipoIdentificador" };
    private static final String[] SUMMARY_FORM = { "javax.faces.ViewState", "solicitarPagoInformeForm",
        "solicitarPagoInformeForm:datosAfirmar", "solicitarPagoInformeForm:datosFirmados", "solicitarPagoInformeForm:j_id117" };
    private static final String[] DOWNLOAD_FORM = { "botoneraForm", "botoneraForm:j_id48", "javax.faces.ViewState" };
    private static final String[] VERIFY_FORM = { "javax.faces.ViewState", "verificarMatriculaForm",
        "verificarMatriculaForm:habilitar", "verificarMatriculaForm:iTextMatricula", "verificarMatriculaForm:j_id26" };

    /** Estado de una sesión de la sede: la página en la que está, el vehículo, la tasa y la fecha del informe. */
    private static class Session {
        String page;
        String[] vehicle;
        String tax;
        String date;
    }

    // Vehículo: matrícula, bastidor, marca y modelo, incidencias, fecha del informe previo, NRC.
    private final List<String[]> vehicles = new ArrayList<>();
    private final Map<String, Boolean> taxesUsed = new HashMap<>();
    private final Set<String> webSessions = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private HttpsServer https;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        new DgtSite().start();
        System.out.println("Sede de la DGT stand-in en https://sedeapl.dgt.gob.es:9443/, distintivos en http://localhost:8080/");
    }

    /** Lee stubs/datos.txt y arranca los dos servidores. */
    public DgtSite start() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/datos.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (f[0].equals("V")) vehicles.add(Arrays.copyOfRange(f, 1, 8));
            else if (f[0].equals("T")) taxesUsed.put(f[1], f[2].equals("S"));
            else if (f[0].equals("S")) webSessions.add(f[1] + "=" + f[2]);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load("stubs/sede.p12"), PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("stubs/confianza.p12"));
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        for (HttpServer server : new HttpServer[] { https, http }) {
            server.createContext("/", this::handle);
            server.start();
        }
        return this;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private static KeyStore load(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(file)) {
            ks.load(is, PASSWORD);
        }
        return ks;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> cookies = parse(ex.getRequestHeaders().getFirst("Cookie"), ";\\s*");
            if (path.equals("/distintivo")) {
                badge(ex, cookies);
            } else if (ex instanceof HttpsExchange && path.startsWith(PAGES)) {
                String page = path.substring(PAGES.length());
                if (ex.getRequestMethod().equals("GET")) {
                    open(ex, page);
                } else {
                    Session session = sessions.get(cookies.get(SESSION_COOKIE));
                    Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), "&");
                    if (session == null) send(ex, page("<p>Se ha producido un error: la sesi&oacute;n no existe o ha caducado</p>"));
                    else post(ex, session, page, form);
                }
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Un GET a una de las dos páginas de inicio abre una sesión nueva y devuelve su formulario. */
    private void open(HttpExchange ex, String page) throws IOException {
        Session session = new Session();
        String html;
        if (page.equals("iniciarSolicitudInforme.jsf")) {
            session.page = "identificar";
            html = page("<h1>Solicitud de informe de veh&iacute;culo</h1>", IDENTIFY_FORM);
        } else if (page.equals("iniciarDatosVerificacion.jsf")) {
            session.page = "verificar";
            html = page("<h1>Verificaci&oacute;n de matr&iacute;cula</h1>", VERIFY_FORM);
        } else {
            notFound(ex);
            return;
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, session);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/WEB_INTV_INTER");
        send(ex, html);
    }

    /** Los POST siguen el orden de las páginas de la sesión; cualquier otro da error. */
    private void post(HttpExchange ex, Session session, String page, Map<String, String> form) throws Exception {
        String step = session.page + " " + page;
        if (step.equals("identificar iniciarSolicitudInforme.jsf")) identify(ex, session, form);
        else if (step.equals("previo datosPago.jsf")) previous(ex, session, form);
        else if (step.equals("pago datosPago.jsf")) {
            session.tax = form.get("solicitarInformeForm:iTextTasa");
            session.page = "resumen";
            send(ex, page("<h1>Resumen de la solicitud</h1><p>Matr&iacute;cula " + session.vehicle[0] + ", tasa "
                + session.tax + "</p>", SUMMARY_FORM));
        }
        else if (step.equals("resumen solicitarResumenSolicitud.jsf")) confirm(ex, session);
        else if (step.equals("descarga descargarInforme.jsf")) {
            X509Certificate holder = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
            String[] v = session.vehicle;
            session.page = "fin";
            send(ex, 200, "application/pdf", pdf(PDRectangle.A4, "INFORME DEL VEHÍCULO", "Matrícula: " + v[0],
                "Bastidor: " + v[1], "Marca y modelo: " + v[2], "Incidencias: " + (v[3].equals("S") ? "SÍ" : "NO"),
                "Fecha del informe: " + session.date,
                "Solicitante: " + holder.getSubjectX500Principal().getName().replaceAll("^.*CN=([^,]*).*$", "$1")));
        }
        else if (step.equals("verificar iniciarDatosVerificacion.jsf")) {
            String plate = form.get("verificarMatriculaForm:iTextMatricula").trim().toUpperCase();
            List<String[]> found = find(0, plate);
            session.page = "fin";
            if (!plate.matches(PLATE)) send(ex, error("El campo Matr&iacute;cula no es v&aacute;lido"));
            else if (found.isEmpty()) send(ex, error("Se ha producido un error interno en el servicio"));
            else send(ex, page("<p>El veh&iacute;culo con matr&iacute;cula " + plate + " figura "
                + (found.get(0)[3].equals("S") ? "con" : "sin") + " incidencias</p>"));
        }
        else send(ex, page("<p>Se ha producido un error: la p&aacute;gina no corresponde a la solicitud en curso</p>"));
    }

    /** Paso 1: el vehículo por su matrícula o su bastidor. */
    private void identify(HttpExchange ex, Session session, Map<String, String> form) throws IOException {
        boolean byChassis = "bastidor".equals(form.get("tipoIdentificador"));
        String id = form.get(byChassis ? "solicitarInformeForm:iTextBastidor" : "solicitarInformeForm:iTextMatricula");
        id = id == null ? "" : id.trim().toUpperCase();
        List<String[]> found = find(byChassis ? 1 : 0, id);
        if (byChassis && id.isEmpty()) send(ex, error("El campo Bastidor es obligatorio"));
        else if (byChassis && !id.matches(CHASSIS)) send(ex, error("El campo Bastidor no es v&aacute;lido"));
        else if (byChassis && found.isEmpty()) send(ex, error("No se puede facilitar informaci&oacute;n del bastidor " + id));
        else if (found.size() > 1) send(ex, error("El veh&iacute;culo informado tiene asociadas m&aacute;s de una matr&iacute;cula. "
            + "S&oacute;lo es posible obtener el informe a trav&eacute;s de la matr&iacute;cula"));
        else if (!byChassis && id.isEmpty()) send(ex, error("El campo Identificaci&oacute;n del veh&iacute;culo es obligatorio"));
        else if (!byChassis && !id.matches(PLATE)) send(ex, error("El campo Matr&iacute;cula no es v&aacute;lido"));
        else if (found.isEmpty()) send(ex, error("Se ha producido un error interno en el servicio"));
        else {
            String[] v = found.get(0);
            session.vehicle = v;
            if (v[4] == null || v[4].isEmpty()) {
                payment(ex, session);
            } else {
                session.page = "previo";
                boolean bank = v[5] != null && !v[5].isEmpty();
                String[] fields = Arrays.copyOf(PREVIOUS_FORM, PREVIOUS_FORM.length + (bank ? 1 : 0));
                if (bank) fields[PREVIOUS_FORM.length] = "solicitarInformeForm:nrc";
                send(ex, page("<h1>Informe previo</h1><p>Existe un informe de este veh&iacute;culo con fecha <span id=\"fechaRegistroText\">"
                    + v[4] + "</span></p>" + (bank ? "<p>Para recuperarlo, indique el N&uacute;mero de referencia completo "
                    + "de un pago (NRC) que le facilit&oacute; su entidad bancaria</p>" : ""), fields));
            }
        }
    }

    /** Paso 1B: recuperar el informe previo (con el NRC si se pagó por banco) o pedir uno nuevo. */
    private void previous(HttpExchange ex, Session session, Map<String, String> form) throws IOException {
        String[] v = session.vehicle;
        if (!"on".equals(form.get("solicitarInformeForm:listadoPagoNRC:0:informePrevioCheck"))) {
            payment(ex, session);
        } else if (v[5] != null && !v[5].isEmpty() && !v[5].equals(form.get("solicitarInformeForm:nrc"))) {
            send(ex, error("El NRC indicado no corresponde al pago del informe previo"));
        } else {
            session.date = v[4];
            session.page = "descarga";
            send(ex, page("<h1>Informe previo disponible</h1>", DOWNLOAD_FORM));
        }
    }

    private void payment(HttpExchange ex, Session session) throws IOException {
        session.page = "pago";
        send(ex, page("<h1>Datos del pago</h1><p>Matr&iacute;cula " + session.vehicle[0] + "</p>", PAYMENT_FORM));
    }

    /** Paso 3: se aplica la tasa; el informe nuevo pasa a ser el informe previo del vehículo. */
    private void confirm(HttpExchange ex, Session session) throws IOException {
        String tax = session.tax == null ? "" : session.tax.trim();
        if (tax.isEmpty()) send(ex, error("El campo N&uacute;mero de Tasa es obligatorio"));
        else if (!tax.matches(TAX)) send(ex, error("El campo N&uacute;mero de Tasa no es v&aacute;lido"));
        else if (!taxesUsed.containsKey(tax)) send(ex, error("Tasa " + tax + " no existente en el sistema"));
        else if (taxesUsed.get(tax)) send(ex, error("La tasa " + tax + " no es aplicable: ya ha sido utilizada"));
        else {
            taxesUsed.put(tax, true);
            session.date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            session.vehicle[4] = session.date;
            session.vehicle[5] = null;
            session.page = "descarga";
            send(ex, page("<h1>Solicitud realizada</h1>", DOWNLOAD_FORM));
        }
    }

    /** Un distintivo, solo con la cookie de una sesión abierta de la aplicación web. */
    private void badge(HttpExchange ex, Map<String, String> cookies) throws IOException {
        boolean session = false;
        for (Map.Entry<String, String> c : cookies.entrySet()) session |= webSessions.contains(c.getKey() + "=" + c.getValue());
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), "&");
        if (!session) send(ex, 403, "text/plain", "Sin sesion".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/pdf", pdf(PDRectangle.A6, "DISTINTIVO AMBIENTAL " + query.get("tipo"),
            "Matrícula: " + query.get("matricula")));
    }

    private List<String[]> find(int field, String value) {
        List<String[]> found = new ArrayList<>();
        for (String[] v : vehicles) if (v[field].equals(value)) found.add(v);
        return found;
    }

    private static String page(String body, String... fields) {
        StringBuilder sb = new StringBuilder("<html><body>").append(body).append("<form method=\"post\">");
        for (String f : fields) sb.append("<input type=\"hidden\" name=\"").append(f).append("\"/>");
        return sb.append("</form></body></html>").toString();
    }

    private static String error(String message) {
        return page("<ul id=\"mensajesErrorListaINTV\"><li>" + message + "</li></ul>");
    }

    private static byte[] pdf(PDRectangle size, String... lines) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(size);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                cs.newLineAtOffset(30, size.getHeight() - 40);
                for (String line : lines) {
                    cs.showText(line);
                    cs.newLineAtOffset(0, -18);
                }
                cs.endText();
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            doc.save(os);
            return os.toByteArray();
        }
    }

    private static Map<String, String> parse(String text, String separator) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text != null) for (String pair : text.split(separator)) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) != -1;) os.write(buffer, 0, n);
        return os.toByteArray();
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "No existe".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
