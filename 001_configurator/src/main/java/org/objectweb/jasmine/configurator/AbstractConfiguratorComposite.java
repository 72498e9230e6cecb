package org.objectweb.jasmine.configurator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.objectweb.jasmine.util.JasmineWrapperUtil;

/**
 * Abstract Implementation of a {@link ConfiguratorComposite}
 */
public abstract class AbstractConfiguratorComposite implements ConfiguratorComposite {

	/* M=M:S F=F:S P=
	 * The configurators composite has a list of configurator using
	 * an Hashmap
	 */
	protected Map < String, Configurator > configurators = new HashMap < String, Configurator > ();

	/*
	 * Add an configurator to the list of managed configurator
	 */
	public void addConfigurator(String prefix, Configurator configurator) {
		// Registering under a prefix already in use replaces the earlier configurator.
		configurators.put(prefix, configurator);
	}

	/*
	 * Remove the configurator from the list
	 */
	public void removeConfigurator(Configurator configurator) {
		// Removes only the first entry whose value equals the configurator; if it was registered
		// under several prefixes, the others stay.
		configurators.values().remove(configurator);
	}

	/* M=M:S F=F:F P=
	 * Configuration of {@link Configurator} objects we use a decorator
	 */
	public void configure() throws ConfigurationException {

		// HashMap order is not insertion order, so configurators run in no fixed order, and the
		// first ConfigurationException stops the rest.
		Set < String > prefixes = configurators.keySet();
		for (String prefix: prefixes) {
			configurators.get(prefix).configure();
		}
	}

	/** 
	 * M=M:S F=F:C P=
	 * we aggreagate all of the properties of <code>Configurator</code> from configurators hashmap  
	 * @return properties
	 */
	public Properties getProperties() {
		//we reuse the JasmineWrapperUtil.concatProperties method
		Properties properties = new Properties();
		Set < String > prefixes = configurators.keySet();
		for (String prefix: prefixes) {
			// Sub-configurators are merged in HashMap order.
			JasmineWrapperUtil.concatProperties(properties, configurators.get(prefix).getProperties());
		}
		return properties;
	}

	/** 
	 * M=M:S F=F:C P=
	 * @see org.objectweb.jasmine.configurator.Configurator#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {

		//we search for a configurator matching the first field of key
		//prefix-rest-of-the-key
		StringTokenizer tokenizer = new StringTokenizer(key, "-");
		// The prefix is the text before the first "-", and the whole key is passed on: "db-url"
		// goes to the "db" configurator as "db-url". An empty key, or one made only of dashes,
		// yields null.
		if (tokenizer.hasMoreTokens()) {
			String prefix = tokenizer.nextToken();
			if (configurators.containsKey(prefix)) {
				return configurators.get(prefix).getProperty(key);
			}
		}
		return null;
	}

	/* 
	 * M=M:S F=F:C P=
	 * To avoid casting needs, we need to check type and cast if possible the value
	 */
	public boolean setProperty(String key, Object value) {

		Object val = null;

		val = value;

		if (value instanceof String) {
			String sValue = (String) value;
			// Only exact lower-case "true" or "false" become Boolean, and any all-digit string
			// becomes Integer. Digits beyond int range, such as "3000000000", make parseInt throw
			// NumberFormatException.
			if (sValue.matches("true") || sValue.matches("false")) {
				val = Boolean.parseBoolean(sValue);
			}
			if (sValue.matches("\\d+")) {
				val = Integer.parseInt(sValue);
			}
		}

		StringTokenizer tokenizer = new StringTokenizer(key, "-");
		if (tokenizer.hasMoreTokens()) {
			String prefix = tokenizer.nextToken();
			if (configurators.containsKey(prefix)) {
				configurators.get(prefix).setProperty(key, val);
				return true;
			}
		}
		// If no configurator owns the prefix, nothing is stored.
		return false;

	}

	//to show registered properties
	/* 
	 * M=M:S F=F:C P=
	 * display all registered properties, recursively (use configurators composite/decorator pattern)
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		// Only values are printed, one per line, in hash order. Keys are not printed.
		Iterator iter = getProperties().keySet().iterator();
		while (iter.hasNext()) {
			Object value = getProperties().get(iter.next());
			// The composite's own "this" entry is skipped, as printing it would call this method again.
			if (value == this) continue;
			buffer.append(value);
			buffer.append("\n");
		}
		return buffer.toString();
	}

}
