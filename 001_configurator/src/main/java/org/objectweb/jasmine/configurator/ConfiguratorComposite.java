package org.objectweb.jasmine.configurator;

/** 
 * M=M:C F=C P=
 * Because we need to specialise the <code>Configurator</code> we must specialise
 * its ConfiguratorComposite also
 */
public interface ConfiguratorComposite extends Configurator {

	/** 
	 * M=M:S F=F:C P=
	 */
	public abstract void addConfigurator(String prefix, Configurator configurator);
	    
	/** 
	 * M=M:S F=F:C P=
	 */
	public abstract void removeConfigurator(Configurator configurator);
	
}
