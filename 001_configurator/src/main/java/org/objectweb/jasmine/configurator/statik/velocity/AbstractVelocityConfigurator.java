package org.objectweb.jasmine.configurator.statik.velocity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.objectweb.jasmine.configurator.ConfigurationException;

/** 
 * M=M:S F=C P=
 * Abstract configurator generating a file by merging a Velocity template
 * with the Velocity context
 */
public abstract class AbstractVelocityConfigurator implements VelocityConfigurator {

	/* M=M:S F=F:S P=
	 * velocity engine instance used to generate the file
	 */
	protected VelocityEngine ve = null;
	
	/* M=M:S F=F:S P=
	 * context used to pass variables to the velocity template
	 */
	protected VelocityContext context = null;
	
	/* M=M:S F=F:S P=
	 * Template object to be merged in order to generate file
	 */
	protected Template template = null ;

	/*
	 * public constructors
	 */
	public AbstractVelocityConfigurator(){
			// This constructor sets no resource loader and never calls init().
			ve = new VelocityEngine();
			context = new VelocityContext();
			context.put("this", this);
	}
	
	public AbstractVelocityConfigurator(ClassLoader cl) {
		try {
			ve = new VelocityEngine();
			context = new VelocityContext();
			// Exposes this configurator to templates as $this.
			context.put("this", this);
			
			// set the resource loader 
			//a ClassLoader based loader is used instead of filesystem based loader
			ve.setProperty("resource.loader", "class");

			/*we must specify which classloader is used to load the resource
			 **/
			ve.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			// The classloader property is set only when one is given.
			if (cl!=null) ve.setProperty("class.resource.loader.classloader", cl);

			// Make the  velocity init
			ve.init();

            } catch (ResourceNotFoundException rnfe){
                // Setup failures are only printed, never thrown, so the object is still built.
                System.out.println ("cannot find template " + getTemplateFile());
            } catch (ParseErrorException pee)
            {
                System.out.println("Syntax error in template " + getTemplateFile() + ":" + pee );
            } catch (Exception e) {
                e.printStackTrace();
            }
	}
	
	public AbstractVelocityConfigurator(VelocityContext vcontext, ClassLoader cl) {
		try {
			ve = new VelocityEngine();
			// Wrapping chains vcontext as the inner context. Lookups fall through to it, while
			// puts go to the new outer context, so the caller's context is never modified. The
			// "this" entry put here hides any "this" in vcontext.
			context = new VelocityContext(vcontext);
			context.put("this", this);
			// set the resource loader 
			//a ClassLoader based loader is used instead of filesystem based loader
			ve.setProperty("resource.loader", "class");

			/*we must specify which classloader is used to load the resource
			 **/
			ve.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			if (cl!=null) ve.setProperty("class.resource.loader.classloader", cl);

			// Make the  velocity init
			ve.init();

            } catch (ResourceNotFoundException rnfe){
                System.out.println ("cannot find template " + getTemplateFile());
            } catch (ParseErrorException pee)
            {
                System.out.println("Syntax error in template " + getTemplateFile() + ":" + pee );
            } catch (Exception e) {
                e.printStackTrace();
            }
	}

	/**
	 * The configure method writes the generated file from the template
	 * @throws ConfigurationException 
	 */
	public void configure() throws ConfigurationException{

		try {
			// Every failure, checked or not, reaches callers as ConfigurationException.
			write(getGeneratedFileName());
		}catch (ResourceNotFoundException rnfe){
			throw new ConfigurationException(rnfe);
		}catch (ParseErrorException pee ){
			throw new ConfigurationException(pee);
		}catch (Exception e){
			throw new ConfigurationException(e);
		}
	}
	/** 
	 * M=M:S F=F:C P=
	 * We use the velocity context to set properties
	 * @see org.objectweb.jasmine.configurator.statik.velocity.VelocityConfigurator#setProperty(java.lang.String, java.lang.Object)
	 */
	public boolean setProperty(String key, Object value) {
		// Stored in the outer context, this hides the same key in a chained context. It always
		// returns true.
		context.put(key, value);
		return true;
	}

	/** 
	 * M=M:S F=F:C P=
	 * @see org.objectweb.jasmine.configurator.statik.velocity.VelocityConfigurator#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		return context.get(key);
		}

	/** 
	 * M=M:S F=F:C P=
	 * The properties are generated from VelocityContext
	 */
	public Properties getProperties() {
		Properties properties = new Properties();
		// getKeys lists only the outer context's keys, so values inherited from a chained context
		// are readable through getProperty but missing here.
		for (Object key : context.getKeys()){
			properties.put(key, context.get(key.toString()));
		}
		return properties;
	}

	/** 
	 * M=M:S F=F:C P=
	 * Accessor to the velocity context
	 */
	public VelocityContext getContext() {
		return context;
	}

    /**
	 * M=M:S F=F:S P=
	 * helper funtion - write to file the content of template + context	 */
	private void write(String filename) throws ResourceNotFoundException,ParseErrorException, Exception {
		File file = new File(filename);
		// createNewFile makes no parent directories. A missing directory throws IOException, which
		// configure wraps. FileWriter then truncates any existing content.
		if (!file.exists()) file.createNewFile();
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		out.write(generate());
		out.close();
	}

	/**
	 * M=M:S F=F:S P=
	 * helper function -  do the merge and get the content of a string
	 */
	private String generate() throws ResourceNotFoundException,ParseErrorException, Exception{
		// The template is fetched through the engine on every call. A null template yields an
		// empty file.
		template = ve.getTemplate(getTemplateFile());
		StringWriter writer = new StringWriter();
		if (template != null) {
			template.merge(context, writer);
		}
		return new String(writer.getBuffer());
	}
}
