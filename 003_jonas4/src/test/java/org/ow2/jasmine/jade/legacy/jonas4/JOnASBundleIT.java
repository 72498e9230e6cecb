package org.ow2.jasmine.jade.legacy.jonas4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.jasmine.jade.legacy.FelixHost;

/*
 * The built bundle in Felix installs JOnAS on its configuration, removes it on stop,
 * and installs it again after a restart
 */
public class JOnASBundleIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installsIntoExistingDirAndAgainAfterRestart() throws Exception {
        FelixHost host = new FelixHost(tmp.newFolder("felix"));
        try {
            // a local.dir that exists already
            File local = tmp.newFolder("local");
            final File jonas = new File(local, "JONAS_4_8_4");
            // length() is 0 for a missing file, so this waits until README.txt exists with
            // content.
            BooleanSupplier installed = () -> new File(jonas, "README.txt").length() > 0;
            host.configure("org.ow2.jasmine.jade.wrapper.jonas4", local);
            assertTrue(FelixHost.await(installed));

            host.bundle.stop();
            // Only the JONAS_4_8_4 directory goes; local itself was created by the test.
            assertFalse(jonas.exists());

            // No new .cfg is written: the configuration given before is enough to install again.
            host.bundle.start();
            assertTrue(FelixHost.await(installed));
        } finally {
            host.stop();
        }
    }

}
