package de.elbelio.tourenplaner.common.map;

/**
 * Freier Punkt außerhalb des Wegenetzes, verbunden durch CustomPath bzw. UpdatingCustomPath.
 */
public class CustomLandmark extends UserLandmark {

	public static final long serialVersionUID = 1L;

	public CustomLandmark(double x, double y, double z) {
		super(x, y, z);
	}

	@Override
	public boolean isCustom() {
		return true;
	}
}
