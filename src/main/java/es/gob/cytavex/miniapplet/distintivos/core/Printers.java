/*
 * Queues print jobs by type, downloads each job's PDF, adjusts its first page with PDFBox and
 * prints it on a printer the user picks in a native dialog. addJob groups URLs into GroupJob
 * entries keyed by upper-cased type. printJobs starts a background thread for one type that
 * downloads each job through downloadPDFData, prints it through print and transformPDF, and
 * reports progress to the registered listeners; afterwards it drops printed jobs and empty groups.
 * configure must run before printing, because transformPDF and downloadPDFData read the params and
 * key it stores. The jobs map and listener list are shared between callers and the print thread,
 * and the instance lock guards them.
 */
package es.gob.cytavex.miniapplet.distintivos.core;

import es.gob.cytavex.miniapplet.ExtraParamsProcessor;
import es.gob.cytavex.miniapplet.HttpDownloadAction;
import es.gob.cytavex.miniapplet.HttpsDownloadAction;
import es.gob.cytavex.miniapplet.MiniAfirmaApplet;
import es.gob.cytavex.miniapplet.distintivos.listeners.PrintersListener;
import es.gob.cytavex.miniapplet.distintivos.models.EnvDisJob;
import es.gob.cytavex.miniapplet.distintivos.models.GroupJob;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.DialogTypeSelection;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.util.Matrix;

public class Printers {

	/**
	 * canPrint compares upper-cased names against these entries, so each entry must be written in
	 * upper case to ever match.
	 */
	public static String[] NOT_PRINTERS = { "MICROSOFT PRINT TO PDF", "PDFCREATOR", "SEND TO ONENOTE",
			"ENVIAR A ONENOTE", "ONENOTE", "MICROSOFT XPS DOCUMENT WRITER" };

	/**
	 * Created on the first call to instance() and reused by every later call.
	 */
	private static Printers SINGLETON = null;

	/**
	 * Passed to HttpsDownloadAction for URLs that start with "https".
	 */
	private KeyStore.PrivateKeyEntry privateKey;

	/**
	 * Devuelve la instancia de los trabajos de impresi&oacute;n.
	 * 
	 * @return Devuelve la instancia de los trabajos de impresi&oacute;n.
	 */
	public static Printers instance() {
		if (SINGLETON == null) {
			SINGLETON = new Printers();
		}
		return SINGLETON;
	}

	/**
	 * Listeners de eventos de impresi&oacute;n.
	 */
	private final List<PrintersListener> listeners;

	/**
	 * Lista de trabajos de impresi&oacute;n organizados por lotes de tipo.
	 */
	private final HashMap<String, GroupJob> jobs;

	/**
	 * Parsed from the string given to configure. It holds the pdfbox.* layout keys, the session
	 * values and "https". downloadPDFData also writes a "filter" key into it.
	 */
	private Properties params;

	private Printers() {
		listeners = new ArrayList<PrintersListener>();
		jobs = new HashMap<String, GroupJob>();
	}

	public void configure(String params, KeyStore.PrivateKeyEntry pke) {
		this.privateKey = pke;
		this.params = ExtraParamsProcessor.convertToProperties(params);
	}

	/**
	 * The OneNote names are refused by prefix, so a name that only begins with one of them is
	 * refused too. The other entries are refused only on an exact upper-cased match.
	 */
	private boolean canPrint(final String name) {
		final String tmp = name.toUpperCase();
		if (tmp.startsWith("SEND TO ONENOTE") || tmp.startsWith("ENVIAR A ONENOTE")) {
			return false;
		}
		return !Arrays.asList(NOT_PRINTERS).contains(tmp);
	}

	/**
	 * Adiciona un trabajo a la lista del tipo indicado.
	 * 
	 * @param url
	 *            URL del trabajo.
	 * @param tipo
	 *            Tipo del trabajo.
	 */
	public synchronized void addJob(String url, String tipo) {
		// Upper-casing makes "l0" and "L0" share one group. getGroup and printJobs do not
		// upper-case, so callers must pass the type in upper case.
		tipo = tipo.toUpperCase();
		System.out.println(url + "::" + tipo);
		if (!jobs.containsKey(tipo)) {

			jobs.put(tipo, new GroupJob(tipo));
		}
		// Each call appends a new EnvDisJob, even when the same URL is already queued.
		jobs.get(tipo).getJobs().add(new EnvDisJob(url, tipo));
	}

	/**
	 * Devuele el grupo de trabajos del tipo indicado.
	 * 
	 * @return El grupo de trabajos del tipo indicado.
	 * @param tipo
	 *            Tipo del trabajo que se desea recuperar.
	 */
	public synchronized GroupJob getGroup(String tipo) {
		// The empty group returned here is not stored, so changes to it never reach the jobs map.
		if (!jobs.containsKey(tipo)) {
			return new GroupJob(tipo);
		}
		return jobs.get(tipo);
	}

	/**
	 * Devuelve la lista de los grupos de trabajos.
	 * 
	 * @return La lista de los grupos de trabajos.
	 */
	public synchronized List<GroupJob> getGroups() {
		// The list is a copy, but the GroupJob objects in it are the shared ones.
		return new ArrayList<GroupJob>(jobs.values());
	}

	/**
	 * The whole transformed document is printed through PDFPageable, and it is closed in the
	 * finally block even if printing fails. Returns true only when loading and printing both
	 * succeed; an IOException or PrinterException is logged and gives false.
	 */
	public boolean print(final PrinterJob job, String tipo, final byte[] data) {
		try {
			final PDDocument doc = transformPDF(tipo, data);
			job.setPageable(new PDFPageable(doc));
			try {
				job.print();
			} finally {
				doc.close();
			}
			return true;

		} catch (PrinterException ex) {
			Logger.getLogger(Printers.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(Printers.class.getName()).log(Level.SEVERE, null, ex);
		}
		return false;

	}
	
	/**
	 * A missing or empty pdfbox.* value falls back to offset 0, rotation 0 and scale 1. A
	 * non-numeric value throws NumberFormatException, which print does not catch.
	 */
	public PDDocument transformPDF (final String tipo, final byte[] data) throws IOException {
		PDDocument doc = PDDocument.load(data);

		int offsetX = this.params.getProperty("pdfbox.offsetX") == null
				|| this.params.getProperty("pdfbox.offsetX").isEmpty() ? 0
						: Integer.parseInt(this.params.getProperty("pdfbox.offsetX"));

		int offsetY = this.params.getProperty("pdfbox.offsetY") == null
				|| this.params.getProperty("pdfbox.offsetY").isEmpty() ? 0
						: Integer.parseInt(this.params.getProperty("pdfbox.offsetY"));

		int rotation = this.params.getProperty("pdfbox.rotation") == null
				|| this.params.getProperty("pdfbox.rotation").isEmpty() ? 0
						: Integer.parseInt(this.params.getProperty("pdfbox.rotation"));

		float scale = this.params.getProperty("pdfbox.scale") == null
				|| this.params.getProperty("pdfbox.scale").isEmpty() ? 1
						: Float.parseFloat(this.params.getProperty("pdfbox.scale"));
		
		String paper = this.params.getProperty("pdfbox.paper");

		System.out.println("offsetX: " + offsetX);
		System.out.println("offsetY: " + offsetY);
		System.out.println("rotation: " + rotation);
		System.out.println("scale: " + scale);
		System.out.println("paper: " + paper);
		
		// Only the first page is changed. PREPEND puts the new operators before the existing
		// content, so the transform applies to everything already drawn on the page.
		PDPage page = doc.getDocumentCatalog().getPages().get(0);
		PDPageContentStream contentStream = new PDPageContentStream(doc, page,
				PDPageContentStream.AppendMode.PREPEND, false, false);

		// Ajuste adicional del desplazamiento segun el tipo de distintivo.
		if (tipo.equals("L0") || tipo.equals("LE") || tipo.equals("LC") || tipo.equals("LB")) {
			// For example, offsetX 10 and offsetY 5 become 3 and 8 for an L type, while a plain
			// type such as "E" gives 10 and 6.
			offsetX -= 7;
			offsetY += 3;
		} else if (tipo.equals("0") || tipo.equals("E") || tipo.equals("C") || tipo.equals("B")) {
			offsetY++;
		}
		
		// Rotation is given in degrees, so 90 becomes π/2 radians. Reordering the rotate,
		// translate and scale calls changes the combined matrix, because matrix products do not
		// commute.
		Matrix orient = new Matrix();
		orient.rotate(Math.toRadians(rotation));
		orient.translate(offsetX, offsetY);
		orient.scale(scale, scale);
		contentStream.transform(orient);

		contentStream.close();
		
		// A missing or unrecognised paper name gives A4. The match is case-sensitive, so "a3" also
		// gives A4.
		if (paper == null) {
			page.setCropBox(PDRectangle.A4);
		} else {	
			if (paper.equals("A0")) {
				page.setCropBox(PDRectangle.A0);
			} else if (paper.equals("A1")) {
				page.setCropBox(PDRectangle.A1);
			} else if (paper.equals("A2")) {
				page.setCropBox(PDRectangle.A2);
			} else if (paper.equals("A3")) {
				page.setCropBox(PDRectangle.A3);
			} else if (paper.equals("A4")) {
				page.setCropBox(PDRectangle.A4);
			} else if (paper.equals("A5")) {
				page.setCropBox(PDRectangle.A5);
			} else if (paper.equals("A6")) {
				page.setCropBox(PDRectangle.A6);
			} else if (paper.equals("LETTER")) {
				page.setCropBox(PDRectangle.LETTER);
			} else if (paper.equals("LEGAL")) {
				page.setCropBox(PDRectangle.LEGAL);
			} else {
				page.setCropBox(PDRectangle.A4);
			}
		}
		
		return doc;
	}

	/**
	 * Returns null rather than an empty array when no service passes canPrint.
	 */
	private PrintService[] getAvaliableServices() {
		final List<PrintService> l = new ArrayList<PrintService>();
		PrintService[] tmp = PrintServiceLookup.lookupPrintServices(null, null);
		for (int i = 0; i < tmp.length; i++) {
			if (canPrint(tmp[i].getName())) {
				l.add(tmp[i]);
			}
		}

		if (l.size() > 0) {
			tmp = new PrintService[l.size()];
			for (int i = 0; i < l.size(); i++) {
				tmp[i] = l.get(i);
			}
			return tmp;
		}
		return null;

	}

	/**
	 * Does nothing if the type has no group or its group is already printing. Setting the flag
	 * under the lock stops a second call from starting another thread for the same type.
	 */
	public synchronized void printJobs(final String tipo) {
		if (jobs.containsKey(tipo)) {
			final GroupJob gJob = jobs.get(tipo);
			if (!gJob.isPrinting()) {
				gJob.setPrinting(true);
				new Thread() {
					public void run() {
						try {
							int errors = 0, printed = 0, pos = 0;
							PrinterJob job = PrinterJob.getPrinterJob();

							PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

							aset.add(DialogTypeSelection.NATIVE);
							PrintService[] available = getAvaliableServices();
							// The dialog opens only when at least one acceptable printer exists.
							// If the user cancels, the code skips to the final setPrinting(false).
							if (available != null && (available.length > 0) && job.printDialog(aset)) {
								// A Destination attribute means the user picked print-to-file in
								// the dialog, and a service that canPrint refuses (PDF, XPS,
								// OneNote) writes to a file too. Both are refused and no job is
								// sent.
								if (aset.get(Destination.class) == null && canPrint(job.getPrintService().getName())) {
									gJob.setService(job.getPrintService());
									for (int i = 0; i < listeners.size(); i++) {
										listeners.get(i).startJob(tipo);
										listeners.get(i).printProgress(tipo, pos,
												gJob.getJobs().size(), printed);
									}
									// The size is read on every pass, so jobs that addJob appends
									// during the run are also handled in this run.
									for (int i = 0; i < gJob.getJobs().size(); i++) {
										EnvDisJob j = gJob.getJobs().get(i);
										// A job whose download or print fails stays unprinted and
										// is kept for a later printJobs call, since only printed
										// jobs are removed.
										if (!j.isPrinted()) {
											byte[] doc = downloadPDFData(j.getUrl());
											if (doc != null) {
												if (print(job, tipo, doc)) {
													j.setPrinted(true);
													printed++;
												} else {
													errors++;
													Logger.getLogger(Printers.class.getName()).log(Level.SEVERE,
															j + ": No se pudo realizar el trabajo.");
												}
											} else {
												errors++;
												Logger.getLogger(Printers.class.getName()).log(Level.SEVERE,
														j + ": No se pudo realizar el trabajo.");
											}
										}
										// pos counts every job visited, and printed counts only
										// successes. For example, three jobs with one failed
										// download end with pos 3, printed 2 and errors 1.
										pos++;
										for (int y = 0; y < listeners.size(); y++) {
											listeners.get(y).printProgress(tipo, pos,
													gJob.getJobs().size(), printed);
										}
									}
									// Under the lock of addJob and printJobs, so that a job added
									// meanwhile is neither lost with its group nor races the map.
									synchronized (Printers.this) {
										// Walking backwards keeps the indices of entries not yet
										// visited unchanged while items are removed.
										for (int i = gJob.getJobs().size() - 1; i >= 0; i--) {
											if (gJob.getJobs().get(i).isPrinted()) {
												gJob.getJobs().remove(i);
											}
										}
										gJob.setPrinting(false);
										// endJobs fires only when this empties the last remaining
										// group of any type.
										if (gJob.getJobs().isEmpty()) {
											jobs.remove(tipo);
											if (jobs.isEmpty()) {
												for (int i = 0; i < listeners.size(); i++) {
													listeners.get(i).endJobs();
												}
											}
										}
									}
									// endJob fires whether or not some jobs failed; the error
									// count is reported separately below.
									for (int i = 0; i < listeners.size(); i++) {
										listeners.get(i).endJob(tipo);
									}
									if (errors > 0) {
										for (int i = 0; i < listeners.size(); i++) {
											listeners.get(i).error("No se han podido realizar " + errors + " trabajo/s");
										}
									}
								} else {
									for (int i = 0; i < listeners.size(); i++) {
										listeners.get(i).error("No se permite el env\u00edo a fichero.");
									}
								}
							}
							// Reached both after a normal run and after a cancelled dialog. It
							// clears the flag without taking the lock.
							gJob.setPrinting(false);
						} catch (Exception ex) {
							gJob.setPrinting(false);
							Logger.getLogger(Printers.class.getName()).log(Level.SEVERE, null, ex);
						}

					}
				}.start();
			}
		}
	}

	/**
	 * Copies the "https" parameter into "filter" before every download. URLs that start with
	 * lowercase "https" use the key-bearing HTTPS action; all others use plain HTTP. Returns the
	 * body collected in memory, or null after logging a failure.
	 */
	private byte[] downloadPDFData(String url) {
		this.params.setProperty("filter", this.params.getProperty("https"));
		HttpDownloadAction hda;
		try {
			if (url.startsWith("https"))
				hda = new HttpsDownloadAction(this.privateKey);
			else
				hda = new HttpDownloadAction();
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			hda.setConnection(url, this.params.getProperty("SessionName"), this.params.getProperty("SessionId"),
					this.params.getProperty("UserAgent"), this.params.getProperty("LastRefresh"),
					this.params.getProperty("LastRefreshName"));
			hda.setOutputStream(baos);
			// Runs the download with this code's own permissions. A checked exception from the
			// action arrives wrapped in PrivilegedActionException.
			AccessController.doPrivileged(hda);
			return baos.toByteArray();
		} catch (PrivilegedActionException e) {
			Logger.getLogger(MiniAfirmaApplet.class.getName()).log(Level.SEVERE, null, e);
		} catch (IOException e) {
			Logger.getLogger(MiniAfirmaApplet.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * Busca un servicio de impresora.
	 * 
	 * @param nombre
	 *            Nombre de la impresora a buscar.
	 * @return El servicio de la impresora encontrado o null si no encuentra
	 *         dicha impresora.
	 */
	public synchronized PrintService findPrinter(String nombre) {
		// Only the service name is trimmed, not nombre, and the result is not filtered by
		// canPrint, so a file-writing service can be returned.
		final PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService ps : pss)
			if (ps.getName().trim().equals(nombre))
				return ps;

		return null;
	}

	public synchronized void addListener(PrintersListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(PrintersListener listener) {
		listeners.remove(listener);
	}

	public synchronized List<PrintersListener> getListeners() {
		// Returns the live list, not a copy, so changes to it affect the print thread's listener
		// loops.
		return listeners;
	}
}
