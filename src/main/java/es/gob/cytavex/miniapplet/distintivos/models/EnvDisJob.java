/*
 * One queued badge print: the URL to fetch, the type it was queued under, and a printed flag;
 * toString labels it by type and URL.
 */
package es.gob.cytavex.miniapplet.distintivos.models;

/**
 * Trabajo de impresi&oacute;n de un distintivo ambiental.
 */
public class EnvDisJob {

	private final String url;
	private final String tipo;
	/**
	 * False until setPrinted(true) is called.
	 */
	private boolean printed;

	public EnvDisJob(String url, String tipo) {
		this.url = url;
		this.tipo = tipo;
	}

	public String getUrl() {
		return url;
	}

	public boolean isPrinted() {
		return printed;
	}

	public void setPrinted(boolean printed) {
		this.printed = printed;
	}

	public String toString() {
		return "Distintivo " + tipo + " (" + url + ")";
	}
}
