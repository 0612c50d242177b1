package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Ein Datenimport: Id, Datum, Autor (versions.gz).
 */
public class ImportVersion implements Serializable {

	public static final long serialVersionUID = 1L;
}
