/*
 * Obtains a vehicle report by driving a fixed sequence of HTTPS form pages, and runs as a
 * privileged action whose run method returns an integer status code. The constructor splits a
 * semicolon-separated input into a fee number, an identifier and an identifier type. run checks
 * the type, then calls getCompleteReport, repeating it while the result is a web error, and turns
 * exceptions into status codes. Each step opens a new connection, posts form fields only after
 * checking that their names appear in the page just read, and classifies the reply by searching it
 * for known marker texts. Cookies are carried by hand in one shared CookieManager, every page read
 * replaces htmlDocument and b64Document, and progress reaches the window through stepCount,
 * advanceStep and previousElement.
 */
package es.gob.cytavex.miniapplet;

import es.gob.cytavex.core.misc.Base64;
import es.gob.cytavex.ssl.KeyManager;
import es.gob.cytavex.ssl.SslSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.hccp.net.CookieManager;

/**
 * Keeps all request state in instance fields that each step overwrites: connection, cookies, last
 * page, step counter and log. The steps of getCompleteReport therefore depend on running in order
 * on one instance.
 */
public class DescargaInformeAction implements PrivilegedAction<Integer> {

    
    /* CONSTANTES */
    // Constantes para el registro de eventos
    private static final String NO_REFERER_URL = "";
    /**
     * Steps 0 and 1 share one address. Step 0 fetches the search form by GET, and step 1 posts
     * that form back to the same page.
     */
    private static final String COMPLETE_REPORT_URL_STEP_0 = "https://sedeapl.dgt.gob.es:9443/WEB_INTV_INTER/xhtml/acciones/iniciarSolicitudInforme.jsf";
    private static final String COMPLETE_REPORT_URL_STEP_1 = "https://sedeapl.dgt.gob.es:9443/WEB_INTV_INTER/xhtml/acciones/iniciarSolicitudInforme.jsf";
    /**
     * Target of both the previous-report choice post and the fee post. It is also sent as the
     * referer of the confirmation post and, when a previous report is downloaded, of the download
     * post.
     */
    private static final String COMPLETE_REPORT_URL_STEP_2 = "https://sedeapl.dgt.gob.es:9443/WEB_INTV_INTER/xhtml/acciones/datosPago.jsf ";
    private static final String COMPLETE_REPORT_URL_STEP_3 = "https://sedeapl.dgt.gob.es:9443/WEB_INTV_INTER/xhtml/acciones/solicitarResumenSolicitud.jsf";
    private static final String COMPLETE_REPORT_URL_STEP_4 = "https://sedeapl.dgt.gob.es:9443/WEB_INTV_INTER/xhtml/acciones/descargarInforme.jsf";
    /**
     * The brief flow reuses one page for its GET and for its plate lookup post, in the same way as
     * the first two steps of the complete flow.
     */
    private static final String BRIEF_REPORT_URL_STEP_0 = "https://sedeapl.dgt.gob.es:9443/WEB_INTV_INTER/xhtml/acciones/iniciarDatosVerificacion.jsf";
    private static final String BRIEF_REPORT_URL_STEP_1 = "https://sedeapl.dgt.gob.es:9443/WEB_INTV_INTER/xhtml/acciones/iniciarDatosVerificacion.jsf";
    /**
     * Target value for stepCount, which starts at 1. advanceAllPendingSteps calls advanceStep
     * until stepCount reaches this value, so a fresh run finishes at most two more progress
     * elements.
     */
    public static final int DESCARGA_INFORME_NUMBER_OF_STEPS = 3;
    /**
     * Progress texts passed to window.setMessage. The plate and chassis texts get the identifier
     * appended after a colon, and the fee text gets the fee number.
     */
    private static final String   MESSAGE_STEP_1_GETTING_REPORT_FOR_PLATE = "Solicitando informe para matrícula";
    private static final String   MESSAGE_STEP_1_GETTING_REPORT_FOR_CHASSIS_NUMBER = "Solicitando informe para bastidor";
    private static final String   MESSAGE_STEP_2_APPLYING_TAX = "Aplicando tasa";
    private static final String   MESSAGE_STEP_2_RECOVERING_PREVIOUS_REPORT = "Recuperando informe previo";
    private static final String   MESSAGE_STEP_3_DOWNLOADING_REPORT = "Descargando informe";

    
    // Constantes para el informe
    public static final int DESCARGA_INFORME_ACTION_STATUS_SUCCESS = 0;
    public static final int DESCARGA_INFORME_ACTION_STATUS_PREVIOUS_REPORT = 1;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED = 2;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_NOT_APPLICABLE = 3;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_INVALID = 4;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_PLATE = 5;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_PLATE_WITH_INCIDENCES = 6;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE = 7;
    
    /**
     * Codes 8 to 10 come from the chassis-number checks on the step 1 reply.
     */
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_CHASSIS_NUMBER = 8;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_CHASSIS_REPORT_NOT_AVAILABLE = 9; // No se puede obtener informe con un nº de bastidor para matrículas duplicadas
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_CHASSIS_NUMBER = 10;
    
    /**
     * run sets the network error for any IOException, including the one sendPostWithParameters
     * throws for a response code above 399. The web error (12) is the only code that makes run
     * repeat the complete flow.
     */
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_NETWORK_ERROR = 11;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT = 12;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT_WITH_RETRY_MESSAGE = 13;

    
    /**
     * Cancel comes from the previous-report dialogs and undefined identifier from a type other
     * than M or B. Price mismatch comes from the confirmation reply, and bad-conformed form from
     * run when sendPostWithParameters refuses to post.
     */
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_REPORT_REQUEST_CANCEL_BY_USER = 14;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED_REPORT_IDENTIFIER = 15;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_PRICE_MISMATCH = 16;
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_FORM = 17;
        
   
    
    /**
     * Catch-all code for unrecognised pages and unexpected exceptions. Like 17, it has no case in
     * getErrorTextFromStatus and gets the default technical-error text.
     */
    public static final int DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED = 100;
    
    // Opciones seleccionadas
    public static final int OPTION_SELECTED_CANCEL = 0;
    public static final int OPTION_SELECTED_DOWNLOAD_PREVIOUS_REPORT = 1;
    public static final int OPTION_SELECTED_REQUEST_NEW_REPORT = 2;
    
    /* ATRIBUTOS */
    
    // Configuracion general
    KeyStore.PrivateKeyEntry privateKeyEntry;
    /**
     * Sent as User-Agent only when it is non-null and non-empty.
     */
    String                   userAgent;
    /**
     * Replaced by every call to prepareConnectionToUrlWithReferer. getInputStream,
     * showConnectionReceivedHeaders and the response-code checks all read whichever connection was
     * opened last.
     */
    URLConnection            connection;
    /**
     * Created new by configureCookies at the start of each flow, so a retried attempt starts
     * without the cookies of the failed one. It must exist before any request is sent or read.
     */
    CookieManager            cookieManager;
    
    // Atributos para el PrivilegedAction 
    String b64Document;
    /**
     * Both are overwritten by every getHtmlFromInputStream call. After a successful complete flow,
     * b64Document holds the Base64 of the final download reply.
     */
    String htmlDocument;
    /**
     * Identifier type from the third input field, compared with M and B ignoring case. matricula
     * holds the identifier for either type, plate or chassis.
     */
    String tipo;
    String matricula;
    String tasa;
    /**
     * Set to INTEVE in the constructor. run compares it with the two flow names to pick the
     * complete or the brief flow.
     */
    String tipoInforme;
    /**
     * Empty until the NRC dialog stores the typed value. A non-empty value makes getCompleteReport
     * add the reference to the previous-report post.
     */
    String nrc;
    MiniAfirmaWindow window;
    /**
     * Number of the progress step being shown. advanceStep raises it, and the retry loop in run
     * lowers it back to 1 with matching previousElement calls.
     */
    int stepCount;
    /**
     * Collects every showOnConsoleAndLog message, each followed by a literal %n, for
     * getB64ConsoleLog.
     */
    String consoleLog;
    
    /**
     * Splits the input on semicolons: field 0 is the fee, field 1 the identifier, and field 2 the
     * type, used only when there are exactly three fields. For example, "T1;1234ABC" gives fee T1,
     * identifier 1234ABC and type M. "T1;X;B;Z" has four fields, so its B is ignored and the type
     * is again M. Trailing empty fields are dropped by split, and an input without a semicolon has
     * no field 1 and throws ArrayIndexOutOfBoundsException.
     */
    DescargaInformeAction(KeyStore.PrivateKeyEntry privateKeyEntry, String justificantePreImpreso, String userAgent, MiniAfirmaWindow window) {
        this.privateKeyEntry = privateKeyEntry;
        this.userAgent = userAgent;
        
        String parts[] = justificantePreImpreso.split(";");
        if (parts.length == 3) this.tipo = parts[2];
        else this.tipo = "M"; // Siempre se pide el de matrícula por defecto
        this.matricula = parts[1];
        this.tasa = parts[0];
        this.tipoInforme = "INTEVE"; // Siempre se pide el completo por defecto
        this.nrc = "";
        
        this.window = window;
        stepCount = 1; // Mensaje para paso 1 (se incrementa en los pasos para completar la barra)
        consoleLog = "";
    }

    /**
     * Posts a form-encoded body to url and returns the response stream. It first checks that every
     * parameter name appears in html, the page the form came from, and throws
     * BadConformedFormException otherwise, so nothing is sent when the page has changed shape.
     * Held cookies are attached before connect. A response code above 399 throws IOException; 3xx
     * codes pass through, because redirects are not followed.
     */
    public InputStream sendPostWithParameters(String url, String html, String parameters,String referer) throws MalformedURLException, IOException,Exception {
        if(!verifyUrlParameters(html, parameters))
        {
            printDebugMessage("No se puede enviar el formulario (posible fallo DGT)",DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT);
            throw new BadConformedFormException();
        }
        prepareConnectionToUrlWithReferer(url, referer);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 

        connection.setDoOutput(true); // Se ponen a true para que se establezca el método POST.  
        // Cookies go on before connect, since request headers can no longer be changed once the
        // connection is open.
        cookieManager.setCookies(connection);
        connection.connect();
        
        // Se añaden los parametros pasados y se vacía el flujo de salida desde el que se envían
        byte[] data = parameters.getBytes();
        OutputStream os = connection.getOutputStream();
        os.write(data);
        os.close();
        
        showOnConsoleAndLog("Returned code: " + ((HttpURLConnection)connection).getResponseCode());
        // A code of 400 or more ends the flow, and run turns the resulting IOException into the
        // network-error status.
        if(((HttpURLConnection)connection).getResponseCode() > 399)
        {
            throw new IOException();
        }
        // getInputStream also records the response cookies, which the next request in the flow
        // needs.
        return getInputStream();
    }
    
    /**
     * Opens, but does not connect, a new connection for url and stores it in the connection field,
     * replacing the previous one. The cast to HttpsURLConnection means only https URLs work here.
     * A new socket factory is built from privateKeyEntry for every connection.
     */
    public void prepareConnectionToUrlWithReferer (String url, String referer) throws IOException,Exception {
        URL connectionURL = new URL(url);
        connection = connectionURL.openConnection();
        ((HttpsURLConnection)connection).setSSLSocketFactory(new SslSocketFactory(new KeyManager(privateKeyEntry)));
        connection.setRequestProperty("Accept", "text/html, application/xhtml+xml, image/jxr, */*");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Language", "es-ES, es; q=0.8, en-US; q=0.5, en; q=0.3");
        connection.setRequestProperty("Connection", "Keep-Alive");
        if(referer!=null && referer!="")
            connection.setRequestProperty("Referer", referer);
        ((HttpURLConnection)connection).setInstanceFollowRedirects(false);
        if(userAgent!=null && !userAgent.equals(""))
            connection.setRequestProperty ("User-Agent",userAgent);       
    }

    /**
     * Clearing the JVM-wide CookieHandler stops HttpURLConnection from handling cookies on its
     * own, so cookieManager is the only place they are kept. The new manager starts empty, so each
     * flow opens a new session.
     */
    public void configureCookies() throws Exception {
        CookieHandler.setDefault(null);
        cookieManager = new CookieManager();
    }
    
    /**
     * The default hostname verifier is static, so this one applies to every HttpsURLConnection
     * created afterwards anywhere in the JVM, not only to this class.
     */
    public void prepareSslConnection() throws Exception {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
           @Override
           public boolean verify(String hostname, SSLSession session) {
                // Solo se llega aquí si el nombre del certificado no coincide con el host: se rechaza
                return false;
            }
        });     
    }
    
    /**
     * Cookies are stored once the stream is open and the response headers are available. The
     * stream itself is returned unread.
     */
    public InputStream getInputStream() throws IOException,Exception {
        InputStream is = connection.getInputStream();
        cookieManager.storeCookies(connection);
        showConnectionReceivedHeaders();
        return is;
    }
    
    /**
     * Reads the stream to its end in 16384-byte chunks, closes it and decodes the bytes with the
     * platform default charset. Besides returning the text, it overwrites htmlDocument and
     * b64Document, so the last page read is what getB64Document and getB64ConsoleLog report. A
     * null stream returns null and leaves both fields unchanged.
     */
    public String getHtmlFromInputStream(InputStream ins) throws IOException,Exception {
        if (ins == null) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        baos.reset();
        int n;
        while ((n = ins.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, n);
        }
        ins.close();
        baos.flush();
        String ret = new String(baos.toByteArray());
        // The Base64 is taken from the raw bytes, not from the decoded text, so binary content
        // such as a downloaded file keeps its exact bytes.
        b64Document = (Base64.encode(baos.toByteArray()));
        System.out.println(b64Document);
        htmlDocument = ret;
        return ret;
    }
    
    /**
     * Prints to standard output only, not to consoleLog, so headers never appear in
     * getB64ConsoleLog. The HTTP status line shows up under a null key.
     */
    public void showConnectionReceivedHeaders() {
        Set<Map.Entry<String, List<String>>> headers = connection.getHeaderFields().entrySet();
        for (Map.Entry<String, List<String>> header : headers) {
            System.out.println("Key : " + header.getKey() + 
                         " ,Value : " + header.getValue());
        }
        
    }
    
    public String getB64Document() {
        return b64Document;
    }
    
    public String getB64ConsoleLog() {
        // showOnConsoleAndLog ends every message with "%n", and format turns each one into a line
        // separator. consoleLog itself is left unformatted, so a later call formats it the same way.
        // Before any page has been read, htmlDocument is null and the text starts with "null".
        return Base64.encode((htmlDocument+String.format(consoleLog)).getBytes());
    }
    
    /**
     * Indica si una determinada cadena se encuenta dentro de otra cadena.
     * @param source Cadena sobre la que se verifica que se encuentra la subcadena.
     * @param subcadena La cadena que se verifica que se encuentra dentro de "source".
     * @return Devuelve true si "subcadena" se encuentra dentro de "source" y en otro caso false.
     */
    public Boolean isPresent(String source, String subcadena){
        // The comparison ignores case, so every marker search in both flows does too. A null
        // source throws NullPointerException.
        if(source.toLowerCase().indexOf(subcadena.toLowerCase()) > -1) return true;
        else return false;
    }
    
    /**
     * Returns the ten characters that start 19 characters after the first occurrence of
     * fechaRegistroText. The marker is 17 characters long, so the two characters right after it
     * are skipped. Returns an empty string when the marker is absent.
     */
    public String getDateOfPreviousReportFromHtml(String html) {
        String report = "";
        if(isPresent(html,"fechaRegistroText")) {
            report = html.substring(html.indexOf("fechaRegistroText") + 19,html.indexOf("fechaRegistroText") + 29);
        }
        return report;
    }

    /**
     * Maps a status code to a user-facing Spanish text. Network and web errors share one text, and
     * codes without a case, such as 17 and 100, fall to the default.
     */
    public static String getErrorTextFromStatus(int status)
    {
        switch (status)
        {
            case DESCARGA_INFORME_ACTION_STATUS_SUCCESS:
                return "ok (sin error)";
            case DESCARGA_INFORME_ACTION_STATUS_PREVIOUS_REPORT:
                return "Informe previo (sin error)";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED:
                return "Tasa no válida";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_NOT_APPLICABLE:
                return "Tasa no aplicable";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_INVALID:
                return "Tasa no encontrada";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_PLATE:
                return "Matrícula incorrecta";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_PLATE_WITH_INCIDENCES:
                return "Matrícula con incidencias";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE:
                return "La matrícula no existe";

            case DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_CHASSIS_NUMBER:
                return "El bastidor no existe";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_CHASSIS_REPORT_NOT_AVAILABLE:
                return "No se puede obtener el informe con el bastidor para este vehículo. Debe solicitarlo con la matrícula";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_CHASSIS_NUMBER:
                return "Bastidor incorrecto";
            
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_NETWORK_ERROR:
                return "Error de comunicación con la DGT";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT:
                return "Error de comunicación con la DGT";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT_WITH_RETRY_MESSAGE:
                return "Error DGT: No se ha podido recuperar el informe correctamente. Por favor, vuelva a intentarlo pasados unos minutos";
                
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_REPORT_REQUEST_CANCEL_BY_USER:
                return "Descarga de informe cancelada por el usuario";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED_REPORT_IDENTIFIER:
                return "Tipo de identificador no válido (debe ser matrícula o bastidor)";
            case DESCARGA_INFORME_ACTION_STATUS_ERROR_PRICE_MISMATCH:
                return "El importe de la tasa recibida no coincide con el precio actual de la tasa";
            default:
                return "Error técnico";
        }
    }
    
    /** Muestra un texto en consola
     * @param message Texto a mostrar en la línea de comandos
     * @param status Código del mensaje
     */
    public void printDebugMessage (String message, int status) {
        // Each of the three lines also goes into consoleLog through showOnConsoleAndLog. The
        // status is only printed and changes no state.
        showOnConsoleAndLog("**********************************************");
        showOnConsoleAndLog("STATUS: " + status + " | " + message);
        showOnConsoleAndLog("**********************************************");
    }
    
    public void showOnConsoleAndLog(String message) {
        System.out.println(message);
        // "%n" stays literal until getB64ConsoleLog formats the log. A "%" of the message is
        // doubled so that the format gives it back as it was.
        consoleLog += message.replace("%", "%%") + "%n";
    }
    
    /** Muestra el nombre de la opción seleccionada en consola
     * @param selected Opción seleccionada (número)
     * @param options Array con las opciones posibles
     */
    public void printSelectedOption (int selected, Object [] options) {
        // JOptionPane.CLOSED_OPTION is -1, below OPTION_SELECTED_CANCEL, so closing a dialog is
        // logged as Cancel. An index past the end of options is logged as !!! instead of throwing.
        if (selected < OPTION_SELECTED_CANCEL) showOnConsoleAndLog("Opción elegida: " + selected + " - Cancel"); 
        else if (selected > options.length - 1) showOnConsoleAndLog("Opción elegida: " + selected + " - !!!"); 
        else showOnConsoleAndLog("Opción elegida: " + selected + " - " + options[selected]); 
    }
    
    /**
     * Returns true only for the second button, Cancelar solicitud, whose index 1 equals
     * OPTION_SELECTED_CANCEL + 1. Volver (0) or closing the dialog (-1) returns false, and the
     * callers then show their own dialog again.
     */
    public Boolean didConfirmToExit() {
        showOnConsoleAndLog("Se pregunta si se quiere cancelar la solicitud de informe...");
        Object[] options = {"Volver", "Cancelar solicitud"};
        int n = JOptionPane.showOptionDialog(null,
            "¿Desea cancelar la solicitud de informe?",
            "Cancelación de informe",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
        printSelectedOption(n,options);
        if(n == OPTION_SELECTED_CANCEL + 1) return true;
        else return false;
    }

    /**
     * Picks the dialog by whether the step 1 page asked for a payment reference. Only the dialog
     * without NRC shows the date read from html.
     */
    public int getUserOptionForPreviousReport(Boolean nrcRequested, String html) {
        if(!nrcRequested) return getUserOptionForPreviousReportWithoutNrc(getDateOfPreviousReportFromHtml(html));
        return getUserOptionForPreviousReportWithNrc(); 
    }
    
    /**
     * Loops until the user picks a button or confirms cancellation. Closing the window leaves n at
     * -1, so if didConfirmToExit is declined the loop shows the dialog again. Button 1 returns at
     * once, while button 0 ends the loop and reaches the download-previous result. nrc is not
     * touched and keeps its empty constructor value.
     */
    public int getUserOptionForPreviousReportWithoutNrc(String dateString) {
        showOnConsoleAndLog("Se pregunta si se quiere descargar informe previo o solicitar uno nuevo...");
        int n = JOptionPane.CLOSED_OPTION; // JOptionPane.showOptionDialog devuelve -1 al cerrar por la X
        Object[] options = {"Informe previo", "Solicitar nuevo"};
        
        while(n != 0 && n != 1) {  // 0 = Informe previo; 1 = Solicitar nuevo
            n = JOptionPane.showOptionDialog(null,
                "Se ha detectado un informe previo con fecha " + dateString + "\n" + 
                "¿Desea descargar el informe previo o solicitar uno nuevo?\n" +
                "(si solicita un informe nuevo, el informe previo será descartado)",
                "Existe un informe previo " + dateString,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
            printSelectedOption(n,options);
            
            if (n == JOptionPane.CLOSED_OPTION) {
                if(didConfirmToExit()) return OPTION_SELECTED_CANCEL;
            }
            else if(n == 1) return OPTION_SELECTED_REQUEST_NEW_REPORT; // Solicitar nuevo
            // Si se cierra sin confirmar la cancelación, se vuelve a mostrar el JOptionPane
        }
        return OPTION_SELECTED_DOWNLOAD_PREVIOUS_REPORT;
    }
    
    /**
     * Shows a dialog with a text field and loops while no NRC has been accepted. Button 0 reads
     * the trimmed field into nrc; an empty value shows a warning and the dialog comes back. Button
     * 1 clears nrc and asks for a new report. Closing the window asks didConfirmToExit before
     * either cancelling or showing the dialog again.
     */
    public int getUserOptionForPreviousReportWithNrc() {
        showOnConsoleAndLog("Se solicita NRC...");
        Object[] options = {"Informe previo", "Solicitar nuevo"};
        // Ten columns only sets the field's width; it does not limit how many characters can be
        // typed.
        JTextField nrcTextField = new JTextField(10);
        Object[] message = {
            "<html>Se ha detectado que ud. ya solicitó y pagó un informe de este mismo vehículo.<br />" +
            "Si la primera vez que lo solicitó no lo pudo obtener, seleccione 'Informe previo' e<br />" +
            "introduzca el NRC facilitado por su entidad bancaria para recuperarlo. Si lo que<br />" +
            "solicita es un informe nuevo, pulse 'Solicitar nuevo'<br /></html>", "<html><br />NRC (" +
            "Número de Referencia Completo del pago): </html>", nrcTextField,
        };
        
        String nrcString = "";
        
        // Necesario para salir de la pantalla al pulsar en Aceptar o Cancelar
        while (nrcString.equals("")) {
            showOnConsoleAndLog("nrcValue: " + nrcString);
            int n = JOptionPane.showOptionDialog(null, message,
                    "Por favor, introduzca el NRC del pago",
                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                    options, null);
            printSelectedOption(n,options);

            if (n == JOptionPane.CLOSED_OPTION) {
                if(didConfirmToExit()) return OPTION_SELECTED_CANCEL; // Cancelar
            }
            else if (n == 0) { // Aceptar, quiere descargar informe previo pero se le solicita NRC
                nrcString = nrcTextField.getText().trim();
                nrc = nrcString;
                if (nrcString.equals("")) { // No se ha introducido NRC
                    JOptionPane.showMessageDialog(null, "Por favor, para descargar el informe previo introduzca el NRC del pago");
                }
            }
            else {
                this.nrc ="";
                return OPTION_SELECTED_REQUEST_NEW_REPORT; // Solicitar nuevo
            }
        }
        showOnConsoleAndLog("Valor nrc: " + nrcString);
        return OPTION_SELECTED_DOWNLOAD_PREVIOUS_REPORT;
    }
    
    /**
     * Keeps stepCount in step with the window's progress display, where each call finishes one
     * element.
     */
    public void advanceStep() {
        stepCount++;
        window.finishElement();
    }
    
    /**
     * Called on early exits so the progress ends full. With stepCount at 1 it makes two
     * advanceStep calls; at 3 or more it makes none.
     */
    public void advanceAllPendingSteps() {
        while (stepCount < DESCARGA_INFORME_NUMBER_OF_STEPS) advanceStep();
    }
    
    public int verifyReportIdentifierType() {
        // Accepts M or B in either case, for example "b". Anything else, such as "C", makes run
        // return code 15 before any connection is made.
        if(tipo.toUpperCase().equals("M") || tipo.toUpperCase().equals("B")) return DESCARGA_INFORME_ACTION_STATUS_SUCCESS;
        else return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED_REPORT_IDENTIFIER;
    }

    /**
     * Checks only parameter names. Each pair is split at =, the name is URL-decoded, and it must
     * occur in html, ignoring case. For example, solicitarInformeForm%3AiTextTasa=123 is checked
     * as solicitarInformeForm:iTextTasa, and its value is never looked at. A missing or
     * undecodable name is logged and returns false.
     */
    public boolean verifyUrlParameters(String html, String parameters)
    {
        String[] list = parameters.split("&");
        for(int i=0;i<list.length;i++)
        {
            String[] p = list[i].split("=");
            try {
                if(!(isPresent(html, URLDecoder.decode(p[0], "UTF-8")))) {
                    showOnConsoleAndLog("No se encuentra el parámetro: " + p[0]);
                    return false;
                }
            } catch (Exception e) {
                showOnConsoleAndLog("Error al decodificar el parámetro: " + p[0]);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Runs a two-request plate check: a GET of the check page, then a post of the plate, with the
     * reply classified by marker text. Only type M is accepted. Each request moves the progress
     * one step, so the method ends with stepCount at 3.
     */
    public Integer getBriefReport() throws IOException,Exception {
        
        if(!tipo.toUpperCase().equals("M")) {
            advanceAllPendingSteps();
            return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED_REPORT_IDENTIFIER;
        }
        
        showOnConsoleAndLog("START BRIEF REPORT");
        
        configureCookies();
        prepareSslConnection();
        
        showOnConsoleAndLog("*** STEP 0");
        prepareConnectionToUrlWithReferer(BRIEF_REPORT_URL_STEP_0,NO_REFERER_URL);
        // connect opens the GET, and getInputStream then reads the page and stores the session
        // cookies that the post needs.
        connection.connect();
        String htmlStep0 = getHtmlFromInputStream(this.getInputStream());
            cookieManager.storeCookies(connection);
            window.setMessage(MESSAGE_STEP_1_GETTING_REPORT_FOR_PLATE + ": " + matricula);
            advanceStep();
            
        showOnConsoleAndLog("*** STEP 1");
        // The ViewState and field names are fixed in the string. sendPostWithParameters still
        // checks that each name is on the step 0 page before posting.
        String htmlStep1 = getHtmlFromInputStream(sendPostWithParameters(BRIEF_REPORT_URL_STEP_1,htmlStep0, "javax.faces.ViewState=j_id24&verificarMatriculaForm=verificarMatriculaForm&verificarMatriculaForm%3Ahabilitar=true&verificarMatriculaForm%3AiTextMatricula="+URLEncoder.encode(matricula, "UTF-8")+"&verificarMatriculaForm%3Aj_id26=Consultar",BRIEF_REPORT_URL_STEP_1));
       
        window.setMessage(MESSAGE_STEP_3_DOWNLOADING_REPORT);
        advanceStep();
        
        // Markers are tested in order and the first match wins. A page containing both sin
        // incidencias and con incidencias is therefore reported as success.
        if(isPresent(htmlStep1, "sin incidencias")) {
            printDebugMessage("La matrícula " + matricula + " no tiene incidencias",DESCARGA_INFORME_ACTION_STATUS_SUCCESS); 
            return DESCARGA_INFORME_ACTION_STATUS_SUCCESS;
        }
        else if(isPresent(htmlStep1, "con incidencias")) {
            printDebugMessage("La matrícula " + matricula + " tiene alguna incidencia",DESCARGA_INFORME_ACTION_STATUS_ERROR_PLATE_WITH_INCIDENCES);
            return DESCARGA_INFORME_ACTION_STATUS_ERROR_PLATE_WITH_INCIDENCES;
        }
        else if(isPresent(htmlStep1, "Se ha producido un error interno en el servicio")) {
            printDebugMessage("Se ha producido un error interno (probalemente no existe la matrícula (" + matricula + "))",DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE); 
            return DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE;
        }
        else if(isPresent(htmlStep1, "El campo Matr&iacute;cula no es v&aacute;lido")) {
            printDebugMessage("El campo Matrícula (" + matricula + ") no es válido",DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_PLATE);
            return DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_PLATE;
        }
        else {
            // A page without any known marker is reported as the undefined error, not as success.
            printDebugMessage("Error no identificado (probalemente no existe la matrícula (" + matricula + "))",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
            return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
        }
    }
    
    /**
     * Walks the report site in four to six requests: GET the search page, post the identifier,
     * optionally answer a previous-report prompt, post the fee, confirm, and post the download.
     * htmlStep1 is reused as the latest page, so each post is checked against the page read just
     * before it. Every error check returns a status at once, and the first matching marker decides
     * which one.
     */
    public Integer getCompleteReport() throws IOException,Exception {
        String htmlStep0;
        String htmlStep1;
        String htmlStep3;
        String htmlStep4;
        
        // previousReportExists and requestNewReport together choose the path. With no previous
        // report, the fee is posted and confirmed; with a previous report and a new one requested,
        // the same happens after the prompt; with a previous report kept, the flow goes straight
        // to the download.
        Boolean previousReportExists = false;
        Boolean requestNewReport = false;
        Boolean nrcRequested = false;
        Boolean useNrc = false;
        
        showOnConsoleAndLog("START COMPLETE REPORT");
        showOnConsoleAndLog("URLS: ");
        showOnConsoleAndLog(COMPLETE_REPORT_URL_STEP_0);
        showOnConsoleAndLog(COMPLETE_REPORT_URL_STEP_1);
        showOnConsoleAndLog(COMPLETE_REPORT_URL_STEP_2);
        showOnConsoleAndLog(COMPLETE_REPORT_URL_STEP_3);
        showOnConsoleAndLog(COMPLETE_REPORT_URL_STEP_4);
        
        configureCookies();
        prepareSslConnection();
        
        showOnConsoleAndLog("*** STEP 0");
        prepareConnectionToUrlWithReferer(COMPLETE_REPORT_URL_STEP_0,NO_REFERER_URL);
        
        connection.connect();
        System.out.println("*****************************************");       
        // getCipherSuite needs a connected HttpsURLConnection, so it has to come after connect.
        System.out.println("connection.connect() cipherSuite: " + ((HttpsURLConnection)connection).getCipherSuite());
        System.out.println("*****************************************");       
        
        htmlStep0 = getHtmlFromInputStream(this.getInputStream());
        
        // A generic error on the first page returns code 12, which run retries with a new session.
        if (isPresent(htmlStep0, "Se ha producido un error")) {
            printDebugMessage("Se ha producido un error",DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT);
            return DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT;
        }
        
        showOnConsoleAndLog("*** STEP 1");
        
        String postParameterForCompleteReport;
        // Dependiendo de si el identificador es la matrícula o el número de bastidor, se envía el formulario de forma diferente
        if(tipo.toUpperCase().equals("M")) { 
            window.setMessage(MESSAGE_STEP_1_GETTING_REPORT_FOR_PLATE + ": " + matricula);
            showOnConsoleAndLog("Se solicita informe para la matrícula: " + matricula);
            // The plate and chassis bodies send the same form. Only the selected radio value and
            // which text field carries the URL-encoded identifier differ.
            postParameterForCompleteReport = "javax.faces.ViewState=j_id2&radioSelec=matricula&solicitarInformeForm=solicitarInformeForm&solicitarInformeForm%3Ahabilitar=true" +
                    "&solicitarInformeForm%3AiTextBastidor=&solicitarInformeForm%3AiTextMatricula=" + URLEncoder.encode(matricula, "UTF-8") + "&" +
                    "solicitarInformeForm%3AiTextNive=&solicitarInformeForm%3AmotivoSolicitudSelect=0&solicitarInformeForm%3AradioIdVehiculo=matricula&" +
                    "solicitarInformeForm%3AsolicitarInformeButton=Solicitar+informe&solicitarInformeForm%3AtipoInformeSelect=0&solicitarInformeForm%3Averificada=false&tipoIdentificador=matricula";
        }
        else  {
            window.setMessage(MESSAGE_STEP_1_GETTING_REPORT_FOR_CHASSIS_NUMBER + ": " + matricula);
            showOnConsoleAndLog("Se solicita informe para el bastidor: " + matricula);
            postParameterForCompleteReport = "javax.faces.ViewState=j_id2&radioSelec=bastidor&solicitarInformeForm=solicitarInformeForm&solicitarInformeForm%3Ahabilitar=true" +
                    "&solicitarInformeForm%3AiTextBastidor=" + URLEncoder.encode(matricula, "UTF-8") + "&solicitarInformeForm%3AiTextMatricula=&" +
                    "solicitarInformeForm%3AiTextNive=&solicitarInformeForm%3AmotivoSolicitudSelect=0&solicitarInformeForm%3AradioIdVehiculo=bastidor&" +
                    "solicitarInformeForm%3AsolicitarInformeButton=Solicitar+informe&solicitarInformeForm%3AtipoInformeSelect=0&solicitarInformeForm%3Averificada=false&tipoIdentificador=bastidor";
        }
        // The referer is the page itself, because the form is posted back to the address it was
        // loaded from.
        htmlStep1 = getHtmlFromInputStream(sendPostWithParameters(COMPLETE_REPORT_URL_STEP_1,htmlStep0,postParameterForCompleteReport,COMPLETE_REPORT_URL_STEP_1));
        
        // Se verifica si existe informe previo con esa matrícula
        if (isPresent(htmlStep1, "Informe previo")){
            printDebugMessage("Existe informe previo",DESCARGA_INFORME_ACTION_STATUS_PREVIOUS_REPORT);
            previousReportExists = true; 
            // This payment-reference text switches the later prompt to the dialog that asks for an
            // NRC.
            if(isPresent(htmlStep1, "mero de referencia completo de un pago")) { 
                printDebugMessage("Se solicita NRC",DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT_WITH_RETRY_MESSAGE); 
                nrcRequested = true;
            }
        }
        else { 
            // These checks run only when no previous report was found. If none matches, the flow
            // goes on to the next step with this page.
            if(isPresent(htmlStep1, "El campo Matr&iacute;cula no es v&aacute;lido")) {
                printDebugMessage("El campo matrícula no es válido",DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE;
            }
            else if(isPresent(htmlStep1, "El campo Identificaci&oacute;n del veh&iacute;culo es obligatorio")) {
                printDebugMessage("El campo de matrícula se ha recibido vacío",DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE;
            }
            else if(isPresent(htmlStep1, "Se ha producido un error interno en el servicio")) {
                printDebugMessage("Se ha producido un error interno (probalemente no existe la matrícula (" + matricula + "))",DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_PLATE;
            }
            else if(isPresent(htmlStep1, "El campo Bastidor es obligatorio")) {
                printDebugMessage("El campo Bastidor se ha recibido vacío",DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_CHASSIS_NUMBER);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_CHASSIS_NUMBER;
            }
            else if(isPresent(htmlStep1, "El campo Bastidor no es v&aacute;lido")) {
                printDebugMessage("El campo Bastidor (" + matricula + ") no es válido",DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_CHASSIS_NUMBER);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_CHASSIS_NUMBER;
            }
            else if(isPresent(htmlStep1, "El veh&iacute;culo informado tiene asociadas m&aacute;s de una matr&iacute;cula. S&oacute;lo es posible obtener el informe a trav&eacute;s de la matr&iacute;cula")) {
                printDebugMessage("El vehículo informado tiene asociadas más de una matrícula. Sólo es posible obtener el informe a través de la matrícula",DESCARGA_INFORME_ACTION_STATUS_ERROR_CHASSIS_REPORT_NOT_AVAILABLE);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_CHASSIS_REPORT_NOT_AVAILABLE;
            }
            else if(isPresent(htmlStep1, "No se puede facilitar informaci&oacute;n del bastidor")) {
                printDebugMessage("No se puede facilitar información (probalemente no existe el bastidor (" + matricula + "))",DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_CHASSIS_NUMBER);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_INVALID_CHASSIS_NUMBER;
            }
            else if (isPresent(htmlStep1, "IllegalArgumentException")) {
                printDebugMessage("Excepción por argumento ilegal (STEP_1)",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            else if (isPresent(htmlStep1, "Se ha producido un error")) {
                printDebugMessage("Se ha producido un error",DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT;
            }
            else if (isPresent(htmlStep1, "mensajesErrorListaINTV")) {
                printDebugMessage("mensajesErrorListaINTV: ",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            
        }
        // First progress step is done, and stepCount goes from 1 to 2.
        advanceStep();
        
        String htmlStep2 = htmlStep1;
        
        if(previousReportExists) { //Hay informe previo
            showOnConsoleAndLog("*** STEP 1B (existe informe previo)");
            String postParameterForPreviousReport;
            
            // A dialog result of 0 (cancel), or any other value not handled above, ends the flow
            // with code 14 after filling the progress.
            switch (getUserOptionForPreviousReport(nrcRequested, htmlStep1)) {
            case OPTION_SELECTED_DOWNLOAD_PREVIOUS_REPORT:
                // useNrc is set only when the NRC dialog stored a non-empty value, because the
                // other dialog leaves nrc empty.
                if(!nrc.equals("")) useNrc = true;
                break;
            case OPTION_SELECTED_REQUEST_NEW_REPORT:
                requestNewReport = true;
                break;
            default:
                advanceAllPendingSteps();
                printDebugMessage("Descarga de informe cancelada por el usuario ", DESCARGA_INFORME_ACTION_STATUS_ERROR_REPORT_REQUEST_CANCEL_BY_USER);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_REPORT_REQUEST_CANCEL_BY_USER;
            }
            
            if (requestNewReport) {
                showOnConsoleAndLog("Se solicita informe nuevo");
                window.setMessage(MESSAGE_STEP_2_APPLYING_TAX + ": " + tasa);
                // All three choices post the same Continuar button. The previous-report choices
                // add the checkbox field with row index 0, and the NRC choice also adds the
                // URL-encoded reference.
                postParameterForPreviousReport = "javax.faces.ViewState=j_id2&solicitarInformeForm=solicitarInformeForm&solicitarInformeForm%3A"
                        + "j_id136=Continuar";
            }
            else {
                if(!useNrc) {
                    showOnConsoleAndLog("Se descarga informe previo");
                    window.setMessage(MESSAGE_STEP_2_RECOVERING_PREVIOUS_REPORT);
                    postParameterForPreviousReport = "javax.faces.ViewState=j_id2&solicitarInformeForm=solicitarInformeForm&solicitarInfor" +
                    "meForm%3Aj_id136=Continuar&solicitarInformeForm%3AlistadoPagoNRC%3A0%3AinformePrevioCheck=on";
                }
                else {
                    showOnConsoleAndLog("Se descarga informe previo con NRC: " + nrc);

                    window.setMessage(MESSAGE_STEP_2_RECOVERING_PREVIOUS_REPORT);
                    postParameterForPreviousReport = "javax.faces.ViewState=j_id2&solicitarInformeForm=solicitarInformeForm&solicitarInfor" +
                    "meForm%3Aj_id136=Continuar&solicitarInformeForm%3AlistadoPagoNRC%3A0%3AinformePrevioCheck=on&" +
                    "solicitarInformeForm%3Anrc=" + URLEncoder.encode(nrc, "UTF-8");
                }
            }
            // STEP_0 and STEP_1 hold the same address, so the referer here is the page that was
            // posted to in step 1.
            htmlStep2 = getHtmlFromInputStream(sendPostWithParameters(COMPLETE_REPORT_URL_STEP_2,htmlStep1,postParameterForPreviousReport,COMPLETE_REPORT_URL_STEP_0));
            if (isPresent(htmlStep2, "IllegalArgumentException")) {
                printDebugMessage("Excepción por argumento ilegal (STEP_1B)",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            else if (isPresent(htmlStep2, "mensajesErrorListaINTV")) {
                printDebugMessage("mensajesErrorListaINTV: ",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            // The reply to the prompt becomes the page that the next post is checked against.
            htmlStep1 = htmlStep2;
        }
        
        showOnConsoleAndLog("*** STEP 2");
        
        // Runs for a first request and for a new report after a previous one. Downloading a
        // previous report skips both the fee and the confirmation.
        if(!previousReportExists || requestNewReport) {        
            window.setMessage(MESSAGE_STEP_2_APPLYING_TAX + ": " + tasa);

            showOnConsoleAndLog("Se envía la tasa: " + tasa);
            String postParameterForTax = "javax.faces.ViewState=j_id3&solicitarInformeForm=solicitarInformeForm&solicitarInformeForm%3AiTextTasa=" + URLEncoder.encode(tasa, "UTF-8") + "&solicitarInformeForm%3AsolicitarInformeButton=Solicitar&solicitarInformeForm%3AtipoPago=tasa&tipoIdentificador=tasa";
            // Both branches send the same body and differ only in the referer: the step 1 address
            // when no previous report existed, the step 2 address after the prompt.
            if(!previousReportExists) {
                htmlStep2 = getHtmlFromInputStream(sendPostWithParameters(COMPLETE_REPORT_URL_STEP_2,htmlStep1,postParameterForTax,COMPLETE_REPORT_URL_STEP_1));
            }
            else if (requestNewReport) {
                htmlStep2 = getHtmlFromInputStream(sendPostWithParameters(COMPLETE_REPORT_URL_STEP_2,htmlStep1,postParameterForTax,COMPLETE_REPORT_URL_STEP_2));
            }
            if (isPresent(htmlStep2, "IllegalArgumentException")) {
                printDebugMessage("Excepción por argumento ilegal (STEP_2)",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            else if (isPresent(htmlStep2, "Se ha producido un error")) {
                printDebugMessage("Se ha producido un error",DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT;
            }
            else if (isPresent(htmlStep2, "mensajesErrorListaINTV")) {
                printDebugMessage("mensajesErrorListaINTV: ",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            htmlStep1 = htmlStep2;
        }
        // Second progress step is done, and stepCount is now 3, so any later
        // advanceAllPendingSteps call does nothing.
        advanceStep();
        
        if(!previousReportExists || requestNewReport) {
            showOnConsoleAndLog("*** STEP 3");
            showOnConsoleAndLog("Se confirma la solicitud");
            // Fee problems are detected on the reply to this confirmation post, not on the step 2
            // page, so the fee-related markers are checked here.
            htmlStep3 = getHtmlFromInputStream(sendPostWithParameters(COMPLETE_REPORT_URL_STEP_3,htmlStep1,"javax.faces.ViewState=j_id4&solicitarPagoInformeForm" +
                "=solicitarPagoInformeForm&solicitarPagoInformeForm%3AdatosAfirmar=&solicitarPagoInformeForm%3AdatosFirmados=&solicitarPagoInformeForm%3Aj_id117=Solicitar",COMPLETE_REPORT_URL_STEP_2));
            // Two markers start with a space, so only matches preceded by a space count for them.
            if (isPresent(htmlStep3, " no es aplicable")) {
                printDebugMessage("La tasa no es aplicable",DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_NOT_APPLICABLE);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_NOT_APPLICABLE;
            }
            else if (isPresent(htmlStep3, " no existente en el sistema")) {
                printDebugMessage("La tasa no existe en el sistema",DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_INVALID);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_INVALID;
            }
            else if (isPresent(htmlStep3, "no autorizado para aplicar el tipo de tasa")) {
                printDebugMessage("Trámite no autorizado para aplicar el tipo de tasa solicitado",DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED;
            }
            else if(isPresent(htmlStep3, "El campo N&uacute;mero de Tasa no es v&aacute;lido")) {
                printDebugMessage("El número de tasa no es válido",DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED;
            }
            else if(isPresent(htmlStep3, "El campo N&uacute;mero de Tasa es obligatorio")) {
                printDebugMessage("El número de tasa no es válido",DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED;
            }
            else if(isPresent(htmlStep3, "no coincide con el precio actual de la tasa")) {
                printDebugMessage("El importe de la tasa recibida no coincide con el precio actual de la tasa",DESCARGA_INFORME_ACTION_STATUS_ERROR_PRICE_MISMATCH);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_PRICE_MISMATCH;
            }
            else if(isPresent(htmlStep3, "El campo Justificante es obligatorio")) {
                printDebugMessage("El número de tasa no es válido",DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_TAX_BAD_CONFORMED;
            }
            else if(isPresent(htmlStep3, "Pasados unos minutos vuelva a intentarlo introduciendo los mismos datos")) {
                printDebugMessage("Error web DGT (reintente en unos minutos): ",DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT_WITH_RETRY_MESSAGE);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT_WITH_RETRY_MESSAGE;
            }
            else if (isPresent(htmlStep3, "IllegalArgumentException")) {
                printDebugMessage("Excepción por argumento ilegal (STEP_3)",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            else if (isPresent(htmlStep3, "Se ha producido un error")) {
                printDebugMessage("Se ha producido un error",DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT;
            }
            else if (isPresent(htmlStep3, "mensajesErrorListaINTV")) {
                printDebugMessage("mensajesErrorListaINTV: ",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            htmlStep1 = htmlStep3;
        }
        
        showOnConsoleAndLog("*** STEP 4");
        window.setMessage(MESSAGE_STEP_3_DOWNLOADING_REPORT);
        showOnConsoleAndLog("Se descarga el informe");
            // The download post's ViewState and referer depend on whether the confirmation step
            // ran.
            if(previousReportExists && !requestNewReport) {
            htmlStep4 = getHtmlFromInputStream(sendPostWithParameters(COMPLETE_REPORT_URL_STEP_4,htmlStep1,
                "botoneraForm=botoneraForm&botoneraForm%3Aj_id48=Descargar+informe&javax.faces.ViewState=j_id3",COMPLETE_REPORT_URL_STEP_2));
            }
            else {
            htmlStep4 = getHtmlFromInputStream(sendPostWithParameters(COMPLETE_REPORT_URL_STEP_4,htmlStep1,
                "botoneraForm=botoneraForm&botoneraForm%3Aj_id48=Descargar+informe&javax.faces.ViewState=j_id5",COMPLETE_REPORT_URL_STEP_3));
            }
        
            // A download reply without any error marker counts as success, and its bytes stay in
            // b64Document for getB64Document.
            if(isPresent(htmlStep4, "Se ha producido un error")) {
                printDebugMessage("Se ha producido un error",DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT;
            }
            else if(isPresent(htmlStep4, "IllegalArgumentException")) {
                printDebugMessage("Excepción por argumento ilegal (STEP_4)",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
            else if(isPresent(htmlStep4, "mensajesErrorListaINTV")) {
                printDebugMessage("mensajesErrorListaINTV: ",DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED);
                return DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            }
        return DESCARGA_INFORME_ACTION_STATUS_SUCCESS;
    }
    
    /**
     * Sends an empty-body POST to the first page and logs the response code, headers and page. It
     * returns 1 in every case. Exceptions are only logged, including the IOException thrown here
     * for a code above 399.
     */
    public Integer testConnection() {
        try {
                configureCookies();
                prepareSslConnection();
                prepareConnectionToUrlWithReferer(COMPLETE_REPORT_URL_STEP_0,NO_REFERER_URL);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
        
                connection.setDoOutput(true);  
                cookieManager.setCookies(connection);
                connection.connect();
                
                // Opening and closing the output stream sends the request with no body.
                connection.getOutputStream().close();
        
                showOnConsoleAndLog("Returned code: " + ((HttpURLConnection)connection).getResponseCode());
                if(((HttpURLConnection)connection).getResponseCode() > 399)
                {
                    throw new IOException();
                }
                showConnectionReceivedHeaders();
                cookieManager.storeCookies(connection);
                showOnConsoleAndLog(getHtmlFromInputStream(((HttpURLConnection)connection).getInputStream()));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DescargaInformeAction.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DescargaInformeAction.class.getName()).log(Level.SEVERE, null, ex); 
        } catch (Exception e) {
            Logger.getLogger(DescargaInformeAction.class.getName()).log(Level.SEVERE, null, e);
        }
        return 1;
     }
    
    /**
     * After the type check, runs the complete flow and runs it again while the result is code 12,
     * at most 10 more times, so up to 11 attempts in all. Before each rerun, the window's progress
     * is stepped back until stepCount is 1. Exceptions become status codes, and any result above 0
     * fills the remaining progress before returning.
     */
    @Override
    public Integer run() {
        showOnConsoleAndLog("run");
        int reportResult;
        int retry         = 0;
        int maxRetries    = 10;
        
        showOnConsoleAndLog("Recibido identificador tipo: " + tipo);
        showOnConsoleAndLog("             indentificador: " + matricula);
        showOnConsoleAndLog("                       tasa: " + tasa);
        
        reportResult = verifyReportIdentifierType();
        // An invalid type returns code 15 before any connection is opened.
        if(reportResult > DESCARGA_INFORME_ACTION_STATUS_SUCCESS) {
            advanceAllPendingSteps();
            return reportResult;
        }    
           
        try {    
            // Picks the flow by tipoInforme. The constructor sets INTEVE, so the complete flow
            // runs unless the field is changed first.
            if (tipoInforme == "INTEVE") {
                reportResult = getCompleteReport();
                while (reportResult == DESCARGA_INFORME_ACTION_STATUS_ERROR_WEB_DGT && retry < maxRetries) {
                    // Undoes the progress of the failed attempt. From stepCount 3 this calls
                    // previousElement twice and leaves stepCount at 1, the constructor state.
                    while (stepCount>1){
                        window.previousElement();
                        stepCount--;
                    }
                        
                    // getCompleteReport calls configureCookies again, so each retry starts a new
                    // cookie session.
                    reportResult = getCompleteReport();
                    retry++;
                }
            }
            else if(tipoInforme == "INTEVE_REDUCIDO") reportResult = getBriefReport();
            else reportResult = DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
            
        } 
        catch (IOException ex) { // Error de red (la web de la DGT no responde)
            // This also covers the response-code failure thrown by sendPostWithParameters.
            advanceAllPendingSteps();
            Logger.getLogger(HttpsDownloadAction.class.getName()).log(Level.SEVERE, null, ex);
            reportResult = DESCARGA_INFORME_ACTION_STATUS_ERROR_NETWORK_ERROR;
        }
        catch (BadConformedFormException ex) { // Error formulario mal conformado
            // Raised when a form field name is missing from the page, before anything is posted.
            advanceAllPendingSteps();
            Logger.getLogger(HttpsDownloadAction.class.getName()).log(Level.SEVERE, null, ex);
            reportResult = DESCARGA_INFORME_ACTION_STATUS_ERROR_BAD_CONFORMED_FORM;
        }
        catch (Exception ex) {
            advanceAllPendingSteps();
            Logger.getLogger(DescargaInformeAction.class.getName()).log(Level.SEVERE, null, ex);
            reportResult = DESCARGA_INFORME_ACTION_STATUS_ERROR_UNDEFINED;
        }
        showOnConsoleAndLog("reportResult: " + reportResult +  " - " + getErrorTextFromStatus(reportResult));

        // Early error returns from getCompleteReport can leave stepCount at 1 or 2, and this call
        // fills the rest.
        if (reportResult > DESCARGA_INFORME_ACTION_STATUS_SUCCESS) {
            advanceAllPendingSteps();
        }
        return reportResult;
    }
}
