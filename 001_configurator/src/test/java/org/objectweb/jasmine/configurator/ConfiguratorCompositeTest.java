/*
 * Checks that a composite hands each prefix-key property to the configurator registered under that
 * prefix, turning numeric and boolean strings into Integer and Boolean, and that configure writes
 * every member's file. The first test uses a plain composite, which refuses keys that match no
 * prefix. The second uses a Velocity composite, which keeps such keys in its own context and
 * merges them with the members' values in getProperties and toString. Each member gets a fresh
 * context and writes into the JUnit temporary folder, so the tests share no state.
 */
package org.objectweb.jasmine.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.jasmine.configurator.statik.velocity.AbstractVelocityCompositeConfigurator;
import org.objectweb.jasmine.configurator.statik.velocity.VelocityConfiguratorImpl;

/*
 * Configurators grouped under prefixes, with or without a Velocity context of their own
 */
public class ConfiguratorCompositeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each member renders test.vm into a file named for its role inside the temporary folder, so
	 * two members in one test never overwrite each other's output.
	 */
	private VelocityConfiguratorImpl member(String fileName) {
		return new VelocityConfiguratorImpl(new VelocityContext(), getClass().getClassLoader(), "test.vm",
				new File(tmp.getRoot(), fileName).getPath());
	}

	@Test
	public void compositeRoutesConvertedValuesByPrefix() throws Exception {
		// An empty anonymous subclass is enough to create the abstract composite with only its
		// inherited behaviour.
		AbstractConfiguratorComposite composite = new AbstractConfiguratorComposite() {
		};
		VelocityConfiguratorImpl web = member("web.conf");
		VelocityConfiguratorImpl db = member("db.conf");
		composite.addConfigurator("web", web);
		composite.addConfigurator("db", db);

		assertTrue(composite.setProperty("web-port", "8080"));
		assertTrue(composite.setProperty("db-enabled", "true"));
		assertTrue(composite.setProperty("db-secure", "false"));
		assertTrue(composite.setProperty("db-name", "base1"));
		// mail-host matches no registered prefix, so the plain composite returns false and stores
		// nothing; the null from getProperty below confirms it.
		assertFalse(composite.setProperty("mail-host", "smtp"));

		// The string "8080" must reach the member as an Integer: 8080 is boxed, and Integer.equals
		// would fail against a String.
		assertEquals(8080, web.getProperty("web-port"));
		assertEquals(Boolean.TRUE, composite.getProperty("db-enabled"));
		assertEquals(Boolean.FALSE, composite.getProperty("db-secure"));
		assertEquals("base1", composite.getProperty("db-name"));
		assertEquals(null, composite.getProperty("mail-host"));

		Properties properties = composite.getProperties();
		assertEquals(8080, properties.get("web-port"));
		assertEquals("base1", properties.get("db-name"));
		// Each listed value is expected to end with a newline, which is how "8080\n" finds the
		// web-port entry.
		assertTrue(composite.toString().contains("8080\n"));

		composite.configure();
		assertTrue(new File(tmp.getRoot(), "web.conf").exists());
		assertTrue(new File(tmp.getRoot(), "db.conf").exists());

		// Once db is removed, no member owns the db prefix, so the key accepted earlier is now
		// refused.
		composite.removeConfigurator(db);
		assertFalse(composite.setProperty("db-name", "base2"));
	}

	@Test
	public void velocityCompositeKeepsUnownedKeysInItsContext() throws Exception {
		AbstractVelocityCompositeConfigurator composite = new AbstractVelocityCompositeConfigurator() {
		};
		VelocityConfiguratorImpl web = member("web.conf");
		composite.addConfigurator("web", web);

		assertTrue(composite.setProperty("web-port", "8080"));
		// owner matches no prefix, yet the Velocity composite still accepts it and keeps it in its
		// own context rather than in the member.
		assertTrue(composite.setProperty("owner", "admin"));

		assertEquals(8080, web.getProperty("web-port"));
		assertEquals(null, web.getProperty("owner"));
		assertEquals("admin", composite.getContext().get("owner"));
		assertEquals("admin", composite.getProperty("owner"));
		assertEquals(8080, composite.getProperty("web-port"));

		Properties properties = composite.getProperties();
		assertEquals("admin", properties.get("owner"));
		assertEquals(8080, properties.get("web-port"));
		// getProperties also exposes the composite itself under the key this.
		assertSame(composite, properties.get("this"));

		String listing = composite.toString();
		assertTrue(listing.contains("admin\n"));
		assertTrue(listing.contains("8080\n"));

		composite.configure();
		assertTrue(new File(tmp.getRoot(), "web.conf").exists());
	}

}
