package org.objectweb.jasmine.configurator.statik.velocity;

import org.apache.velocity.VelocityContext;
import org.objectweb.jasmine.configurator.Configurator;

/**
 * M=M:C F=C P=
 * Interface listing configuration method for File Creator classes
 */
public interface VelocityConfigurator  extends Configurator {

	/* M=M:S F=F:C P=
	 * Accessor to the velocity context
	 */
	public VelocityContext getContext();

	/* M=M:S F=F:C P=
	 * gives the file name related to template
	 */
	public String getTemplateFile();

	/* M=M:S F=F:C P=
	 * provide here the generated file name
	 */
	public String getGeneratedFileName();


	
}
