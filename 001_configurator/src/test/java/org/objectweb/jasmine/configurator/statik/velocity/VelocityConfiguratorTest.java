/*
 * Checks the file a Velocity configurator renders from test.vm. It covers where the file is
 * written, a bad install-dir, and a missing template, and it checks that an abstract subclass
 * naming only its template and output file renders the same way.
 */
package org.objectweb.jasmine.configurator.statik.velocity;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.velocity.VelocityContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.jasmine.configurator.ConfigurationException;

/*
 * A file written from a template, by VelocityConfiguratorImpl or by a subclass
 */
public class VelocityConfiguratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fresh context for each configurator keeps properties set in one test from leaking into
	 * another.
	 */
	private VelocityConfiguratorImpl configurator(String template, String fileName) {
		return new VelocityConfiguratorImpl(new VelocityContext(), getClass().getClassLoader(), template, fileName);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void writesIntoInstallDirWithLeadingSpacesStripped() throws Exception {
		VelocityConfiguratorImpl c = configurator("test.vm", "out.conf");
		c.setProperty("install-dir", tmp.getRoot());
		c.setProperty("value", 42);
		c.configure();
		// The output name is relative, so finding it under tmp shows that an existing install-dir
		// is used as the parent. The exact match means no leading spaces may remain.
		assertEquals("value=42\n", read(new File(tmp.getRoot(), "out.conf")));
	}

	@Test
	public void installDirUsedOnlyWhenItIsAnExistingDirectory() throws Exception {
		File target = new File(tmp.getRoot(), "plain.conf");
		// A missing path and a regular file both fail as install-dir, so the absolute target path
		// is used as given. Deleting the target first keeps the previous round's file from passing
		// the check.
		for (Object installDir : new Object[] { new File(tmp.getRoot(), "missing"), tmp.newFile("regular") }) {
			target.delete();
			VelocityConfiguratorImpl c = configurator("test.vm", target.getPath());
			c.setProperty("install-dir", installDir);
			c.setProperty("value", "x");
			c.configure();
			assertEquals("value=x\n", read(target));
		}
	}

	@Test(expected = ConfigurationException.class)
	public void missingTemplateEndsInConfigurationException() throws Exception {
		// No no-such.vm exists on the class path, and the failure must surface wrapped in
		// ConfigurationException.
		configurator("no-such.vm", new File(tmp.getRoot(), "out.conf").getPath()).configure();
	}

	@Test
	public void subclassWritesItsTemplate() throws Exception {
		final File target = new File(tmp.getRoot(), "sub.conf");
		AbstractVelocityConfigurator c = new AbstractVelocityConfigurator(getClass().getClassLoader()) {
			public String getTemplateFile() {
				return "test.vm";
			}

			public String getGeneratedFileName() {
				return target.getPath();
			}
		};
		c.setProperty("value", "sub");
		c.configure();
		// trim allows any trailing line ending here, unlike the exact match in the first test.
		assertEquals("value=sub", read(target).trim());
	}

}
