/*
 * Collects the badge jobs queued under one type, with a flag for a running print and the print
 * service chosen for the group.
 */
package es.gob.cytavex.miniapplet.distintivos.models;

import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;

/**
 * Lote de trabajos de impresi&oacute;n de un mismo tipo de distintivo.
 */
public class GroupJob {

	private final String tipo;
	private final List<EnvDisJob> jobs = new ArrayList<EnvDisJob>();
	private boolean printing;
	private PrintService service;

	public GroupJob(String tipo) {
		this.tipo = tipo;
	}

	public String getTipo() {
		return tipo;
	}

	/**
	 * Returns the internal list itself, so callers change it in place and its size is the pending
	 * count.
	 */
	public List<EnvDisJob> getJobs() {
		return jobs;
	}

	/**
	 * Tests poll this to wait until a print run has stopped.
	 */
	public boolean isPrinting() {
		return printing;
	}

	public void setPrinting(boolean printing) {
		this.printing = printing;
	}

	public void setService(PrintService service) {
		this.service = service;
	}
}
