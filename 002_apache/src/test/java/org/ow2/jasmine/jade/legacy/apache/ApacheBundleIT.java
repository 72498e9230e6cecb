package org.ow2.jasmine.jade.legacy.apache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.jasmine.jade.legacy.FelixHost;

/*
 * The built bundle in Felix installs Apache on its configuration and removes it on stop
 */
public class ApacheBundleIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installsOnConfigurationStopsAndRemovesOnBundleStop() throws Exception {
        FelixHost host = new FelixHost(tmp.newFolder("felix"));
        try {
            // a local.dir that does not exist yet
            File local = new File(tmp.getRoot(), "local");
            final File apache2 = new File(local, "apache2");
            final File archive = new File(local, "apache-2.2.2.tgz");
            // Installed means apachectl is executable and the .tgz is no longer in local.dir.
            BooleanSupplier installed = () -> new File(apache2, "bin/apachectl").canExecute() && !archive.exists();
            // local.dir does not exist yet, so the install has to create it.
            host.configure("org.ow2.jasmine.jade.wrapper.apache", local);
            assertTrue(FelixHost.await(installed));

            // the pid file names a process of the test: stopping the bundle ends it
            Process server = new ProcessBuilder("sleep", "60").start();
            new File(apache2, "logs").mkdir();
            // The pid file names the sleep process, so a stop that skips it leaves waitFor to time
            // out after 10 s.
            Files.write(new File(apache2, "logs/httpd.pid").toPath(), String.valueOf(server.pid()).getBytes());
            host.bundle.stop();
            assertTrue(server.waitFor(10, TimeUnit.SECONDS));
            // The same stop must also delete the apache2 directory.
            assertFalse(apache2.exists());

            // started again, the same configuration installs it again; without a pid file stop still removes it
            host.bundle.start();
            assertTrue(FelixHost.await(installed));
            host.bundle.stop();
            assertFalse(apache2.exists());
        } finally {
            // Runs even when an assertion fails, so Felix does not stay running.
            host.stop();
        }
    }

}
