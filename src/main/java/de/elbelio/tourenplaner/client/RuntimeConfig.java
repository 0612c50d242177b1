package de.elbelio.tourenplaner.client;

/**
 * Process-wide runtime configuration for code without a reference to the application.
 */
public class RuntimeConfig {

	private static final RuntimeConfig instance = new RuntimeConfig();

	/** Application directory, ends with a separator. */
	public String applicationDir;

	private RuntimeConfig() {
	}

	public static RuntimeConfig getInstance() {
		return instance;
	}
}
