import java.io.File;

import org.apache.velocity.VelocityContext;
import org.objectweb.jasmine.configurator.AbstractConfiguratorComposite;
import org.objectweb.jasmine.configurator.statik.velocity.VelocityConfiguratorImpl;

/**
 * Example: two configurators grouped under the prefixes "http" and "db"
 * write httpd.conf and db.properties from example.vm into the directory
 * given as argument (target/example by default)
 */
public class Example extends AbstractConfiguratorComposite {

	public static void main(String[] args) throws Exception {
		// Without an argument the files go to target/example, relative to the working directory.
		File dir = new File(args.length > 0 ? args[0] : "target/example");
		dir.mkdirs();
		// both configurators read install-dir through the context they share
		VelocityContext shared = new VelocityContext();
		shared.put("install-dir", dir.getPath());
		ClassLoader cl = Example.class.getClassLoader();

		Example example = new Example();
		// Both configurators render the same example.vm. Only the output file differs, and the
		// prefix decides which "http-…" or "db-…" keys each one receives.
		example.addConfigurator("http", new VelocityConfiguratorImpl(shared, cl, "example.vm", "httpd.conf"));
		example.addConfigurator("db", new VelocityConfiguratorImpl(shared, cl, "example.vm", "db.properties"));
		// "8080" and "5432" become Integer, "true" becomes Boolean
		example.setProperty("http-port", "8080");
		example.setProperty("http-keepalive", "true");
		example.setProperty("db-port", "5432");
		example.setProperty("db-name", "inventory");
		// Renders every member, so both files are written by this one call.
		example.configure();

		System.out.println("wrote " + new File(dir, "httpd.conf") + " and " + new File(dir, "db.properties"));
	}

}
