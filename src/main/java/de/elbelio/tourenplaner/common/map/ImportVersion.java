/*
 * Immutable record of one data import, with all four values set once in the constructor.
 */
package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Ein Datenimport: Id, Datum, Autor (versions.gz).
 */
public class ImportVersion implements Serializable {

	public static final long serialVersionUID = 1L;

	private final int id;
	/**
	 * Kept as the given text, not parsed into a date type.
	 */
	private final String date;
	private final String author;
	private final String description;

	public ImportVersion(int id, String date, String author, String description) {
		this.id = id;
		this.date = date;
		this.author = author;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getAuthor() {
		return author;
	}
}
