package de.elbelio.tourenplaner.client.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * Eine an den Server gemeldete Aenderung (Objekttyp "ORT" oder "PFAD", Modus wie ORTSIZE oder
 * PATHSTATE, ID und Wert); wird mit ihrer Entstehungszeit in feedback.gz gehalten.
 */
public class FeedbackInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String objectType;
	private final String mode;
	private final long id;
	private final String value;
	private final long time;

	public FeedbackInfo(String objectType, String mode, long id, String value) {
		this.objectType = objectType;
		this.mode = mode;
		this.id = id;
		this.value = value;
		this.time = System.currentTimeMillis();
	}

	public String getObjecttype() {
		return objectType;
	}

	public String getMode() {
		return mode;
	}

	public long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	// Entstehungszeit in ms
	public long getTime() {
		return time;
	}

	// gleich bei gleichem Objekttyp, Modus, ID und Wert (die Zeit zaehlt nicht)
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FeedbackInfo))
			return false;
		FeedbackInfo other = (FeedbackInfo) obj;
		return id == other.id && Objects.equals(objectType, other.objectType) && Objects.equals(mode, other.mode)
				&& Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(objectType, mode, id, value);
	}
}
