package org.ow2.jasmine.jade.legacy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Shared by the bundles' integration tests: a Felix framework running the host's Log,
 * Config Admin and File Install bundles (put in target/felix/bundle by the root build)
 * and the built bundle under test (system property bundle.jar, set by the build).
 */
public class FelixHost {

    /** File Install's folder */
    private final File load;

    private final Framework framework;

    public final Bundle bundle;

    public FelixHost(File dir) throws Exception {
        // dir must already exist, since mkdir does not create parents.
        load = new File(dir, "load");
        load.mkdir();
        Map<String, String> config = new HashMap<String, String>();
        // Bundle cache under dir, so every host starts with an empty cache.
        config.put(Constants.FRAMEWORK_STORAGE, new File(dir, "cache").getPath());
        config.put("felix.fileinstall.dir", load.getPath());
        // File Install scans every 100 ms, so a dropped .cfg is seen well within await's 20 s.
        config.put("felix.fileinstall.poll", "100");
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        // the Log service first: the Activators look it up in start()
        for (String name : new String[] {"log", "configadmin", "fileinstall"}) {
            // The path is relative to the working directory, so tests must run from a module one
            // level below the root.
            context.installBundle(new File(new StringBuffer().append("../target/felix/bundle/org.apache.felix.")
                    .append(name).append(".jar").toString()).toURI().toString()).start();
        }
        // bundle.jar must be set; new File(null) throws NullPointerException.
        bundle = context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
        bundle.start();
    }

    /**
     * Drops <pid>.cfg into File Install's folder, which hands it to Config Admin, as a user does.
     */
    public void configure(String pid, File localDir) throws IOException {
        // Overwrites any earlier file for the same pid; the file holds only the local.dir line.
        Files.write(new File(load, pid + ".cfg").toPath(), ("local.dir=" + localDir).getBytes());
    }

    /**
     * @return whether the condition holds within 20 seconds
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 checks 100 ms apart, 20 s in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // A last check after the final sleep, so a condition that turns true at the very end still
        // counts.
        return condition.getAsBoolean();
    }

    public void stop() throws Exception {
        // Framework.stop() only starts the shutdown; waitForStop blocks up to 10 s for it to
        // finish.
        framework.stop();
        framework.waitForStop(10000);
    }

}
