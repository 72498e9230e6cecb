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
 * This class is a non abstract implementation of VelocityConfigurator interface
 * it should be used only when we are sure that the attributes are correct.
 */
public class VelocityConfiguratorImpl implements VelocityConfigurator {

	/* M=M:S F=F:S P=
	 * velocity engine instance used to generate the file
	 */
	private VelocityEngine ve = null;

	/* M=M:S F=F:S P=
	 * context used to pass variables to the velocity template
	 */
	private VelocityContext context = null;

	/* M=M:S F=F:S P=
	 * Template object to be merged in order to generate file
	 */
	private Template template = null;

	/* M=M:S F=F:S P=
	 * Name of the velocity templates
	 */
	private String templateName = null;

	/* M=M:S F=F:S P=
	 * file to be generated
	 */
	private String fileName = null;

	/*
	 * public constructors
	 */
	public VelocityConfiguratorImpl() {
		ve = new VelocityEngine();
		context = new VelocityContext();
		// Exposes this configurator to templates as $this.
		context.put("this", this);
	}

	public VelocityConfiguratorImpl(ClassLoader cl) {
		try {
			ve = new VelocityEngine();
			context = new VelocityContext();
			context.put("this", this);

			// set the resource loader 
			//a ClassLoader based loader is used instead of filesystem based loader
			ve.setProperty("resource.loader", "class");

			/*we must specify which classloader is used to load the resource
			 **/
			ve.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			// The classloader property is set only when one is given.
			if (cl != null)
				ve.setProperty("class.resource.loader.classloader", cl);

			// Make the  velocity init
			ve.init();

		} catch (ResourceNotFoundException rnfe) {
			// Setup failures are only printed, never thrown, so the object is still built.
			System.out.println("cannot find template " + getTemplateFile());
		} catch (ParseErrorException pee) {
			System.out.println("Syntax error in template " + getTemplateFile() + ":" + pee);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public VelocityConfiguratorImpl(VelocityContext vcontext, ClassLoader cl) {
		try {
			ve = new VelocityEngine();
			// Chains vcontext as the inner context. Puts go to the new outer context and leave
			// vcontext unchanged, and the "this" entry hides any "this" in vcontext.
			context = new VelocityContext(vcontext);
			context.put("this", this);
			// set the resource loader 
			//a ClassLoader based loader is used instead of filesystem based loader
			ve.setProperty("resource.loader", "class");

			/*we must specify which classloader is used to load the resource
			 **/
			ve.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			if (cl != null)
				ve.setProperty("class.resource.loader.classloader", cl);

			// Make the  velocity init
			ve.init();

		} catch (ResourceNotFoundException rnfe) {
			System.out.println("cannot find template " + getTemplateFile());
		} catch (ParseErrorException pee) {
			System.out.println("Syntax error in template " + getTemplateFile() + ":" + pee);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public VelocityConfiguratorImpl(VelocityContext vcontext, ClassLoader cl, String templateName, String fileName) {
		try {
			ve = new VelocityEngine();
			context = new VelocityContext(vcontext);
			context.put("this", this);
			// set the resource loader 
			//a ClassLoader based loader is used instead of filesystem based loader
			ve.setProperty("resource.loader", "class");

			/*we must specify which classloader is used to load the resource
			 **/
			ve.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			if (cl != null)
				ve.setProperty("class.resource.loader.classloader", cl);

			// Make the  velocity init
			ve.init();

			// These are assigned only after init() succeeds. If setup throws, both stay null, and
			// the error messages below print "null" for the template.
			this.templateName = templateName;
			this.fileName = fileName;

		} catch (ResourceNotFoundException rnfe) {
			System.out.println("cannot find template " + getTemplateFile());
		} catch (ParseErrorException pee) {
			System.out.println("Syntax error in template " + getTemplateFile() + ":" + pee);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The configure method writes the generated file from the template
	 * @throws ConfigurationException 
	 */
	public void configure() throws ConfigurationException {

		try {
			// Every failure, checked or not, reaches callers as ConfigurationException.
			write(getGeneratedFileName());
		} catch (ResourceNotFoundException rnfe) {
			throw new ConfigurationException(rnfe);
		} catch (ParseErrorException pee) {
			throw new ConfigurationException(pee);
		} catch (Exception e) {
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
		// are missing here.
		for (Object key : context.getKeys()) {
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

	/* M=M:S F=F:C P=
	 * generates the file name
	 */
	public String getGeneratedFileName() {
		// The lookup also sees "install-dir" set in a chained context. Any object works, since
		// only its toString is used.
		Object installDirValue = context.get("install-dir");
		String installDir = installDirValue != null ? installDirValue.toString() : null;
		if (installDir != null) {
			File file = new File(installDir);
			// The prefix is used only when it names an existing directory. For example,
			// install-dir "build" with fileName "server.xml" gives "build" + separator +
			// "server.xml". Otherwise fileName alone is used, relative to the working directory.
			if (file.exists() && file.isDirectory()) {
				return installDir + File.separator + fileName;
			}
		}

		return fileName;
	}

	/**
	 * M=M:S F=F:C P=
	 * provide here path to the template 
	 */
	public String getTemplateFile() {
		return templateName;
	}

	/**
	 * M=M:S F=F:S P=
	 * helper funtion - write to file the content of template + context	 */
	private void write(String filename) throws ResourceNotFoundException, ParseErrorException, Exception {
		File file = new File(filename);
		// createNewFile makes no parent directories. FileWriter truncates any existing content.
		if (!file.exists())
			file.createNewFile();
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		StringWriter writer = new StringWriter();

		// The template is fetched through the engine on every write. A null template produces an
		// empty file.
		template = ve.getTemplate(getTemplateFile());
		if (template != null) {
			template.merge(context, writer);
		}

		String buffer = writer.getBuffer().toString();

		// Strips only leading space characters, one per pass, so "  <x/>" becomes "<x/>". Leading
		// tabs and newlines are kept.
		while (buffer.startsWith(" ")) {
			buffer = buffer.replaceFirst(" ", "");
		}

		// FileWriter encodes with the platform default charset.
		out.write(buffer);
		out.close();
	}

}
