package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ein Land mit seinen Regionen (country.gz).
 */
public class Country implements Serializable {

	public static final long serialVersionUID = 1L;

	private final String id;
	private String name;
	private final List<Region> regions = new ArrayList<Region>();

	public Country(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Kurzes Kennzeichen, z.B. "D" oder "CH". */
	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Live-Liste. */
	public List<Region> getRegions() {
		return regions;
	}

	/** Hängt die Region an und verweist sie auf dieses Land. */
	public void addRegion(Region region) {
		regions.add(region);
		region.setCountry(this);
	}
}
