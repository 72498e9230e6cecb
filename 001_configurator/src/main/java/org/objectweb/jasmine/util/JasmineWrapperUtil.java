package org.objectweb.jasmine.util;

import java.util.Properties;

/**
 * Helper methods shared by the configurators
 */
public class JasmineWrapperUtil {

	/*
	 * adds every entry of <code>added</code> to <code>properties</code>,
	 * an entry already there under the same key is replaced
	 */
	public static void concatProperties(Properties properties, Properties added) {
		// Both arguments must be non-null, since Hashtable.putAll throws NullPointerException
		// otherwise.
		properties.putAll(added);
	}

}
