package org.objectweb.jasmine.configurator;

import java.util.Properties;

/** 
 * M=M:S F=C P=
 * Generic Configurator, for each implementation we will have to define one interface on that model
 */

public interface Configurator {

	/**
	 * M=M:S F=F:F P=
	 * configure initiate the configuration task, it just need parameters
	 * can access to them by a simple method. At the end of configure you can
	 * start to get some properties of this configurator
	 */
	public abstract void configure() throws ConfigurationException;

	/** 
	 * M=M:S F=F:C P=
	 */
	public abstract boolean setProperty(String key, Object value);

	/** 
	 * M=M:S F=F:C P=
	 */
	public abstract Object getProperty(String key);

	/** 
	 * M=M:S F=F:C P=
	 */
	public abstract Properties getProperties();

}
