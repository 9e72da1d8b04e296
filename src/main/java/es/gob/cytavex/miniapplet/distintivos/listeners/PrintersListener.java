package es.gob.cytavex.miniapplet.distintivos.listeners;

/**
 * Recibe los eventos de la impresi&oacute;n de los distintivos.
 */
public interface PrintersListener {

	void startJob(String tipo);

	void printProgress(String tipo, int pos, int total, int printed);

	void endJob(String tipo);

	void endJobs();

	void error(String message);
}
