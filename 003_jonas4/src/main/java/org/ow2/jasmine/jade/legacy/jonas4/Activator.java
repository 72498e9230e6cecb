package org.ow2.jasmine.jade.legacy.jonas4;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

/**
 * Installs the JOnAS archive into a configured local directory and removes
 * it again when the bundle stops.
 */
public class Activator implements BundleActivator, ManagedService {

    /** service pid of this managed service */
    private static final String PID = "org.ow2.jasmine.jade.wrapper.jonas4";

    private Dictionary properties = null;
    private ServiceRegistration registration = null;
    private BundleContext context = null;
    private LogService logger = null;

    /** local directory where JOnAS gets installed */
    private String dirLocal = null;
    /** JOnAS installation directory inside the local directory */
    private String dirInstall = null;
    /** name of the JOnAS main directory */
    private static final String JONAS_DIR = new StringBuffer().append(
            "JONAS_4_8_4").append(File.separator).toString();
    /** name of the JOnAS archive shipped in the bundle */
    private static final String ARCHIVE = "jonas4.8.4-tomcat5.5.17.tgz";
    /** whether the installation has been done */
    private boolean started = false;

    /**
     * @see org.osgi.framework.BundleActivator#start(BundleContext)
     */
    public void start(final BundleContext context) throws Exception {
        if (!started) {
            this.context = context;
            final ServiceReference serviceReference = context
                    .getServiceReference(LogService.class.getName());
            logger = (LogService) context.getService(serviceReference);
            // The service.pid property lets Configuration Admin deliver this PID's configuration
            // to updated, which it may call at once from its own thread: registered last.
            registration = context.registerService(ManagedService.class
                    .getName(), this, getDefaults());
        }
    }

    /**
     * @see org.osgi.framework.BundleActivator#stop(BundleContext)
     */
    public void stop(final BundleContext context) throws Exception {

        uninstall();
        // Resetting the flag lets the next configuration update install again after a restart.
        started = false;

    }

    /**
     * Installs JOnAS on the first configuration update.
     */
    public void updated(final Dictionary properties)
            throws ConfigurationException {
        // A null dictionary means no configuration exists yet for this PID, and it is ignored.
        if (properties != null) {
            this.properties = properties;
            try {
                // Only the first non-null update installs. Later updates just replace the stored
                // properties, so a changed local.dir is not applied until stop resets the flag.
                if (!started) {

                    // starting code
                    dirLocal = getDirLocal();
                    // JONAS_DIR ends with a separator, so "/opt/jade/" gives
                    // "/opt/jade/JONAS_4_8_4/".
                    dirInstall = new StringBuffer().append(dirLocal).append(
                            JONAS_DIR).toString();
                    // The flag becomes true only if install succeeds, so a failed install is
                    // retried on the next update.
                    started = install();
                }
            } catch (final Exception e) {
                // Errors, such as a missing or non-String local.dir, are printed and swallowed;
                // started stays false.
                e.printStackTrace();
            }
        }
    }

    /**
     * @return the configured local directory, ending with a separator
     */
    private String getDirLocal() {
        String dirLocal = (String) properties.get("local.dir");
        // For example, "/opt/jade" becomes "/opt/jade/", so file names can be appended directly.
        if (!dirLocal.endsWith(File.separator)) {
            dirLocal = new StringBuffer().append(dirLocal).append(
                    File.separator).toString();
        }
        return dirLocal;
    }

    /**
     * @return the default service properties
     */
    private Dictionary getDefaults() {
        final Dictionary defaults = new Hashtable();
        defaults.put(Constants.SERVICE_PID, PID);
        return defaults;
    }

    /**
     * Copies the archive to the local directory and extracts it there,
     * unless the JOnAS directory is already there.
     * 
     * @return true on success
     */
    private boolean install() {        
        logger.log(LogService.LOG_INFO, new StringBuffer().append(
                "The JOnAS directory is localised on : ").append(dirLocal)
                .toString());
        try {
            final File dir = new File(dirLocal);
            // Installation only happens when the JOnAS directory is missing; if it is already there,
            // nothing is copied or extracted and the method still returns true. The local directory
            // is created when missing; mkdir creates just the last path level, so the parent must
            // already exist.
            if (!new File(dirInstall).exists()) {
                if (!dir.exists() && !dir.mkdir()) {
                    throw new IOException(new StringBuffer().append(
                            "Cannot create directory ").append(dirLocal)
                            .toString());
                }
                final File archive = new File(new StringBuffer().append(
                        dirLocal).append(ARCHIVE).toString());
                if (!archive.exists()) {
                    logger
                            .log(LogService.LOG_INFO,
                                    "copying the 'jonas4.8.4-tomcat5.5.17.tgz' file to the local dir...");

                    final URL url = context.getBundle().getResource(ARCHIVE);
                    logger.log(LogService.LOG_INFO, context.getBundle()
                            .getLocation());
                    logger.log(LogService.LOG_INFO, url.getFile());
                    final BufferedInputStream fis = new BufferedInputStream(url
                            .openConnection().getInputStream());
                    final FileOutputStream out = new FileOutputStream(archive);                    
                    logger.log(LogService.LOG_INFO, "available : "
                            + fis.available());
                    final byte[] bytes = new byte[4096];
                    int count;
                    // The copy runs until read reports the end of the stream.
                    while ((count = fis.read(bytes)) != -1) {
                        // only write the bytes actually read
                        if (count > 0) {
                            out.write(bytes, 0, count);
                        }
                    }
                    out.flush();
                    fis.close();
                    out.close();

                    logger.log(LogService.LOG_INFO, "done");
                }
                final Runtime runtime = Runtime.getRuntime();
                logger
                        .log(LogService.LOG_INFO,
                                "extracting the 'jonas4.8.4-tomcat5.5.17.tgz' in the local dir...");
                logger.log(LogService.LOG_INFO, new StringBuffer().append(
                        "tar xf ").append(dirLocal).append(ARCHIVE).append(
                        " --directory=").append(dirLocal).toString());
                // The arguments are passed as an array, so no shell parses them and a path with
                // spaces stays a single argument; the archive is extracted into dirLocal itself.
                final Process process = runtime.exec(new String[] {
                        "tar",
                        "xf",
                        new StringBuffer().append(dirLocal).append(ARCHIVE)
                                .toString(),
                        new StringBuffer().append("--directory=").append(
                                dirLocal).toString() });
                // Blocks until tar exits, so extraction is finished before install returns.
                process.waitFor();

                logger.log(LogService.LOG_INFO, "done");
            }
            return true;
        } catch (final IOException e) {
            logger.log(LogService.LOG_ERROR, "failed", e);
            e.printStackTrace();
            return false;
        } catch (final InterruptedException e) {
            logger.log(LogService.LOG_ERROR, "failed", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the JOnAS installation directory.
     */
    private void uninstall() {
        // delete jonas directory
        logger.log(LogService.LOG_INFO, "deleting JOnAS directory...");
        try {
            final Process process = Runtime.getRuntime().exec(
                    new String[] { "rm", "-r", String.valueOf(dirInstall) });
            // A non-zero exit status from rm is logged but not thrown, so stop always continues.
            if (process.waitFor() != 0) {
                logger.log(LogService.LOG_ERROR,
                        "Error while erasing the JOnAS directory");
            } else {
                logger.log(LogService.LOG_INFO, "done");
            }
        } catch (final IOException e) {
            logger.log(LogService.LOG_ERROR,
                    "Error while erasing the JOnAS directory", e);
        } catch (final InterruptedException e) {
            logger.log(LogService.LOG_ERROR,
                    "Error while erasing the JOnAS directory", e);
        }
    }

}
