package org.objectweb.jasmine.configurator;

/**
 * M=M:S F=C P=
 * Raised when a {@link Configurator} cannot complete its configuration,
 * it wraps the cause of the failure
 */
public class ConfigurationException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

}
