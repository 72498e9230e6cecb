package org.objectweb.jasmine.configurator.statik.velocity;

import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.objectweb.jasmine.configurator.AbstractConfiguratorComposite;
import org.objectweb.jasmine.util.JasmineWrapperUtil;

/**
 * Abstract composite configurator based on Velocity templates
 * it inherits from {@link AbstractConfiguratorComposite} methods to support composite
 * and adds support for velocity templates
 * with this class, you need to and provide the full filename of the Velocity template
 */
public abstract class AbstractVelocityCompositeConfigurator 
extends AbstractConfiguratorComposite
implements VelocityConfigurator {

	/* M=M:S F=F:S P=
	 * velocity engine instance used to generate the file
	 */
	protected VelocityEngine ve = null;

	/* M=M:S F=F:S P=
	 * context used to pass variables to the velocity template
	 */
	protected VelocityContext context = null;

	/*
	 * public constructors
	 */
	public AbstractVelocityCompositeConfigurator() {
		ve = new VelocityEngine();
		context = new VelocityContext();
		// Exposes this configurator to templates as $this. The entry also shows up in
		// getProperties.
		context.put("this", this);
	}

	/* M=M:S F=F:C P=
	 * Accessor to the velocity context
	 */
	public VelocityContext getContext() {
		return context;
	}

	/* M=M:S F=F:C P=
	 * provide here the generated file name
	 */
	public String getGeneratedFileName() {
		// Returns null unless a subclass overrides it.
		return null;
	}

	/* M=M:S F=F:C P=
	 * provide here path to the template 
	 */
	public String getTemplateFile() {
		return null;
	}

	/* 
	 * return the properties from velocitycontext
	 * @see org.objectweb.jasmine.configurator.AbstractConfiguratorComposite#getProperties()
	 */
	@Override
	public Properties getProperties() {
		Properties props = super.getProperties();
		Properties myprops = new Properties();
		// Only the context's own keys are listed. Entries that Velocity keeps in a chained inner
		// context are not.
		for (Object key : context.getKeys()){
			myprops.put(key, context.get(key.toString()));
		}
		
		JasmineWrapperUtil.concatProperties(props, myprops);
		
		return props;
	}

	/* 
	 * return property from velocityContext
	 * @see org.objectweb.jasmine.configurator.AbstractConfiguratorComposite#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String key) {
		Object o=super.getProperty(key);
		if (o==null){
			// Falls back to the context when no sub-configurator owns the prefix, or when the
			// owner returns null.
			return context.get(key);
		}
		return o;
	}


	/**
	 * @see org.objectweb.jasmine.configurator.AbstractConfiguratorComposite#setProperty(java.lang.String, java.lang.Object)
	 * first try to set the property in registered subconfigurators
	 * default to setting it into velcityContext
	 */
	@Override
	public boolean setProperty(String key, Object value) {
		// Keys without a registered prefix go into the context unconverted, so "42" stays a String
		// here. The method reports true in every case.
		if (!super.setProperty(key, value)){
			context.put(key, value);
			return true;
		}
		
		return true;
	}
	
	
}
